// Stand-in for Tencent's GDT ad SDK (com.qq.e): an interstitial that never has an ad. loadAD()
// reports onNoAD on the main looper; show(), close() and destroy() show nothing.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final UnifiedInterstitialADListener mListener;
    private boolean mDestroyed;

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        mListener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mListener != null) {
                    mListener.onNoAD(new AdError(5004, "没有广告"));
                }
            }
        });
    }

    public void show() {
    }

    public void close() {
    }

    public void destroy() {
        mDestroyed = true;
    }
}
