// Stand-in for Tencent's GDT ad SDK (com.qq.e): the view of a native express ad. The stand-in
// never loads one, so render() and destroy() have nothing to do.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {
    public NativeExpressADView(Context context) {
        super(context);
    }

    public void render() {
    }

    public void destroy() {
    }
}
