package com.example.zhou.iwrite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the server for the user's state (answers, asks, score, messages, fans...) and broadcasts
 * the key=value; reply as DNLOADRECIVER / USER_STATE, again every minute while the app runs
 * (MainActivity starts it and stops it in onDestroy). DnLockStateService polls the same way.
 */
public class DnUserStateService extends Service {
    private Handler mh_Handler;
    private final Runnable mr_Refresh = new Runnable() {
        @Override
        public void run() {
            String strUrl = getStateUrl();
            if (strUrl != null) dnLoadState(strUrl);
            mh_Handler.postDelayed(this, getRefreshMillis());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mh_Handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (readStart(intent)) {
            mh_Handler.removeCallbacks(mr_Refresh);
            mh_Handler.post(mr_Refresh);
        }
        return START_NOT_STICKY;
    }

    /** Takes what the start intent carries; false when there is nothing to ask for. */
    protected boolean readStart(Intent intent) {
        return true;
    }

    protected long getRefreshMillis() {
        return 60 * 1000;
    }

    /** The URL to ask, or null (no user id yet). */
    protected String getStateUrl() {
        String strUserId = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE)
                .getString(getResources().getString(R.string.user_key), "");
        return strUserId.length() <= 0 ? null : getResources().getString(R.string.get_userstate_asp) + strUserId;
    }

    protected String getAction() {
        return "com.example.zhou.iwrite.DNLOADRECIVER";
    }

    protected String getExtraKey() {
        return CacheInfoMgr.USERSTATE_KEY;
    }

    private void dnLoadState(final String strUrl) {
        new Thread() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS).build();
                try {
                    Response response = client.newCall(new Request.Builder().get().url(strUrl).build()).execute();
                    if (response.isSuccessful()) {
                        Intent intent = new Intent(getAction());
                        intent.putExtra(getExtraKey(), response.body().string().trim());
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        mh_Handler.removeCallbacks(mr_Refresh);
        super.onDestroy();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
}
