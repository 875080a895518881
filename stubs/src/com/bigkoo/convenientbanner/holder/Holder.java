// Stand-in for the com.bigkoo ConvenientBanner library (no registry serves it): one page. It is
// built on the page view inflated from the creator's layout; the constructor calls initView on it
// (the app's holder never calls it itself), and updateUI binds the page's data item.
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public abstract class Holder<T> {
    public Holder(View itemView) {
        initView(itemView);
    }

    protected abstract void initView(View itemView);

    public abstract void updateUI(T data);
}
