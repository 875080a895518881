package com.example.zhou.iwrite;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * While a school chat is open (TalkMainActivity/TalkMainActivity1 start it with extra GROUP_TYPEID
 * and stop it in onDestroy): asks the server for the group's muted users (get_lockuser_asp) now and
 * again every 20 seconds, and broadcasts the reply ("usercount=N;" then "userid=..;username=..;<br>"
 * per user) as DNLOCKRECIVER / LOCK_STATE to the chat.
 */
public class DnLockStateService extends Service {
    private static final long REFRESH_MILLIS = 20 * 1000;
    private Handler mh_Handler;
    private String mstr_GroupTypeId;
    private final Runnable mr_Refresh = new Runnable() {
        @Override
        public void run() {
            dnLoadLockState();
            mh_Handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mh_Handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("GROUP_TYPEID") != null) {
            mstr_GroupTypeId = intent.getStringExtra("GROUP_TYPEID");
            mh_Handler.removeCallbacks(mr_Refresh);
            mh_Handler.post(mr_Refresh);
        }
        return START_NOT_STICKY;
    }

    private void dnLoadLockState() {
        final String strUrl = getResources().getString(R.string.get_lockuser_asp) + mstr_GroupTypeId;
        new Thread() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS).build();
                try {
                    Response response = client.newCall(new Request.Builder().get().url(strUrl).build()).execute();
                    if (response.isSuccessful()) {
                        Intent intent = new Intent("com.example.zhou.iwrite.DNLOCKRECIVER");
                        intent.putExtra("LOCK_STATE", response.body().string().trim());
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
