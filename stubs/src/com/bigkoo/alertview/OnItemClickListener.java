// Stand-in for the com.bigkoo AlertView library (no registry serves it): the item callback.
// position is the item's index (destructive items first, then others), -1 for the cancel button.
package com.bigkoo.alertview;

public interface OnItemClickListener {
    void onItemClick(Object alertView, int position);
}
