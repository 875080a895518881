/*
 * Each start that carries LINK resolves the target file on the calling thread and hands the HTTP
 * fetch to its own worker thread, which stops the service by start id when it finishes. A start
 * without LINK does nothing. Returning START_NOT_STICKY means the system does not recreate the
 * service after killing it.
 */
package com.example.zhou.iwrite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the file at extra LINK into folder DIR as FILE (the share image of the reader
 * screens), then stops. Without DIR the app's own files folder is used, without FILE the last
 * part of the link.
 */
public class DnLoadImgService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("LINK") != null) {
            final String strLink = intent.getStringExtra("LINK");
            String strDir = intent.getStringExtra("DIR");
            String strFile = intent.getStringExtra("FILE");
            final File dir = new File(strDir != null ? strDir : getFilesDir().getPath());
            // Without FILE the name is everything after the last '/', e.g. a link ending
            // "/img/share.png" saves as "share.png".
            final File file = new File(dir, strFile != null ? strFile : strLink.substring(strLink.lastIndexOf('/') + 1));
            final int nStartId = startId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downLoadFile(strLink, dir, file);
                    // stopSelf with this start id stops the service only if no later start has
                    // come in, so a download that finishes early does not end one that is still
                    // running.
                    stopSelf(nStartId);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private void downLoadFile(String strLink, File dir, File file) {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build();
        try {
            Response response = client.newCall(new Request.Builder().get().url(strLink).build()).execute();
            // The file is written only for a successful response and only when the folder exists
            // or can be created; otherwise nothing is written and the response is just closed.
            if (response.isSuccessful() && (dir.exists() || dir.mkdirs())) {
                InputStream in = response.body().byteStream();
                FileOutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at the end of the stream, which ends the copy.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
            }
            response.close();
        } catch (Exception e) {
            // Any failure, a timeout included (15 s to connect, 30 s to read), is only logged and
            // the caller is not told.
            Log.i("zlq-download fail", strLink + " " + e);
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
}
