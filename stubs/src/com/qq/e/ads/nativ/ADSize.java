// Stand-in for Tencent's GDT ad SDK (com.qq.e): the requested size of a native express ad.
package com.qq.e.ads.nativ;

public class ADSize {
    private final int mWidth;
    private final int mHeight;

    public ADSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
