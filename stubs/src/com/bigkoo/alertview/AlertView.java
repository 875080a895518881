// Stand-in for the com.bigkoo AlertView library (no registry serves it): the Builder chain the
// app uses, shown as an android.app.AlertDialog list. The callers pass a null title and put the
// article title in the message; a dialog cannot show a message and a list together, so the
// message becomes the dialog title.
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertView {
    public enum Style { ActionSheet }

    private final Builder mBuilder;

    private AlertView(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        final Builder b = mBuilder;
        List<String> items = new ArrayList<>();
        if (b.mDestructive != null) {
            items.addAll(Arrays.asList(b.mDestructive));
        }
        if (b.mOthers != null) {
            items.addAll(Arrays.asList(b.mOthers));
        }
        String head = b.mTitle == null ? b.mMessage
                : (b.mMessage == null ? b.mTitle : b.mTitle + "\n" + b.mMessage);
        AlertDialog.Builder dlg = new AlertDialog.Builder(b.mContext).setTitle(head)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (b.mListener != null) {
                            b.mListener.onItemClick(AlertView.this, which);
                        }
                    }
                });
        if (b.mCancelText != null) {
            dlg.setNegativeButton(b.mCancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (b.mListener != null) {
                        b.mListener.onItemClick(AlertView.this, -1);
                    }
                }
            });
        }
        dlg.show();
    }

    public static class Builder {
        private Context mContext;
        private String mTitle;
        private String mMessage;
        private String mCancelText;
        private String[] mDestructive;
        private String[] mOthers;
        private OnItemClickListener mListener;

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        // Only the action sheet is used, so the style changes nothing.
        public Builder setStyle(Style style) {
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            mCancelText = cancelText;
            return this;
        }

        public Builder setDestructive(String... destructive) {
            mDestructive = destructive;
            return this;
        }

        public Builder setOthers(String[] others) {
            mOthers = others;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            mListener = listener;
            return this;
        }

        public AlertView build() {
            return new AlertView(this);
        }
    }
}
