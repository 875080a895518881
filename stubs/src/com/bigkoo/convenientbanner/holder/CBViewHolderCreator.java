// Stand-in for the com.bigkoo ConvenientBanner library (no registry serves it): makes the holder
// of each page and names the page layout.
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public interface CBViewHolderCreator {
    Holder createHolder(View itemView);

    int getLayoutId();
}
