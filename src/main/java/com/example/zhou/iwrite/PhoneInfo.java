// 手机信息：从 android.os.Build 和屏幕尺寸拼出设备说明（只用于日志，不需要任何权限）。
package com.example.zhou.iwrite;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Keeps only the context; every call reads the current build and display values again.
 */
public class PhoneInfo {
    private final Context mContext;

    public PhoneInfo(Context context) {
        mContext = context;
    }

    /**
     * Returns "label:value;" pairs built from android.os.Build and the display metrics of the
     * context's resources, e.g. ending "屏幕:1080x1920;".
     */
    public String getDeviceInfo() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        return "品牌:" + Build.BRAND + ";型号:" + Build.MODEL + ";设备:" + Build.DEVICE
                + ";系统:Android " + Build.VERSION.RELEASE + "(SDK " + Build.VERSION.SDK_INT + ")"
                + ";屏幕:" + dm.widthPixels + "x" + dm.heightPixels + ";";
    }
}
