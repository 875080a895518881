// Stand-in for the com.bigkoo ConvenientBanner library (no registry serves it): a page click.
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
