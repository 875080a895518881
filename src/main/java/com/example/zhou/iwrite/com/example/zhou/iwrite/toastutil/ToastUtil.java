// 自定义 Toast：一行文字放在给定背景图上，文字用给定颜色。
// Used as new ToastUtil().Short(ctx, text).setToastBackground(textColor, drawableRes).show().
package com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {
    private Toast mToast;
    private TextView mtv_message;

    /**
     * Must be called before setToastBackground or show, because it creates both the Toast and the
     * TextView they use.
     */
    public ToastUtil Short(Context context, String message) {
        // makeText keeps the text on the Toast itself; the TextView is what is drawn.
        mToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        mtv_message = new TextView(context);
        mtv_message.setText(message);
        mtv_message.setGravity(Gravity.CENTER);
        // Converts 10 dp to pixels; e.g. a density of 2.0 gives 20 px on every side.
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        mtv_message.setPadding(pad, pad, pad, pad);
        // The custom view replaces the platform's standard toast layout, which is why colour and
        // background are set on mtv_message.
        mToast.setView(mtv_message);
        return this;
    }

    public ToastUtil setToastBackground(int messageColor, int backgroundRes) {
        mtv_message.setTextColor(messageColor);
        mtv_message.setBackgroundResource(backgroundRes);
        return this;
    }

    public void show() {
        mToast.show();
    }
}
