/*
 * Started service that posts a user's newest help request as a chat message. onStartCommand
 * gathers the extras, the net name from the config preferences, the user image path and a
 * timestamp on the main thread. It then runs doShareHelp on a new thread, which GETs the request
 * list, cuts out the first item and POSTs the message form. The thread calls stopSelf with its own
 * start id; START_NOT_STICKY means a killed process does not redo the share.
 */
package com.example.zhou.iwrite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shares the latest help request of user msgUid into the school group msgId (PushHelpActivity's
 * "分享到学堂"): reads the user's own requests (get_search_help_asp, newest first) and posts the
 * first one as a link message, the way the article screens share (save_sharemsg_main1_asp), then stops.
 */
public class ShareHelpService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both msgUid and msgId are required; if either is missing, no thread starts.
        if (intent != null && intent.getStringExtra("msgUid") != null && intent.getStringExtra("msgId") != null) {
            final String strUid = intent.getStringExtra("msgUid");
            final String strGroupId = intent.getStringExtra("msgId");
            SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            final String strNetName = sp.getString(getResources().getString(R.string.net_name), "");
            final String strUserImg = CacheInfoMgr.Instance().getUserServImgPath(this);
            final String strTalkType = getResources().getString(R.string.talk_sky_txt);
            // The time is stamped when the command arrives, not when the post is sent, in the form
            // yyyy-MM-dd HH:mm:ss.
            final String strMsgTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // Copied into a final local so the thread can pass it to stopSelf(int). That call
            // stops the service only if no newer start has arrived since, so overlapping shares
            // are not cut short.
            final int nStartId = startId;
            new Thread() {
                @Override
                public void run() {
                    doShareHelp(strUid, strGroupId, strNetName, strUserImg, strTalkType, strMsgTime);
                    stopSelf(nStartId);
                }
            }.start();
        }
        return START_NOT_STICKY;
    }

    private void doShareHelp(String strUid, String strGroupId, String strNetName, String strUserImg,
                             String strTalkType, String strMsgTime) {
        // A fresh client per share, with 15-second connect and read timeouts, used for both the
        // list request and the post.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        try {
            // Asks for page 1 of this user's own requests; strUid is appended to the query as it
            // is.
            String strUrl = getResources().getString(R.string.get_search_help_asp) + "?username=" + strUid + "&page=1";
            Response response = okHttpClient.newCall(new Request.Builder().get().url(strUrl).build()).execute();
            if (!response.isSuccessful()) return;
            String strList = response.body().string().trim();
            // The reply is split on "<br>", and the text before the first "<br>" is taken as the
            // first item. A reply with no "<br>", including an empty one, shares nothing.
            int index = strList.indexOf("<br>");
            if (index < 0) return;
            String strItem = strList.substring(0, index);
            // helptitle and helplink are taken from the item by CacheInfoMgr.getValueByKey, and
            // semicolons are stripped from the title.
            String strTitle = CacheInfoMgr.getValueByKey(strItem, "helptitle").replace(";", "");
            String strLink = getResources().getString(R.string.help_address) + CacheInfoMgr.getValueByKey(strItem, "helplink");
            String strEnd = getResources().getString(R.string.share_cntend);
            // Builds a visible line "求助：(title)【点击打开】", then write_name=ex_help_title and
            // write_subtype=link, each ended by share_cntend. Putting ex_help_title in the name is
            // what makes TalkListMainAdapter.showWrite take its help-page branch for this message.
            String strMsg = "求助：(" + strTitle + ")【点击打开】" + strEnd
                    + getResources().getString(R.string.write_name) + "=" + getResources().getString(R.string.ex_help_title) + strEnd
                    + getResources().getString(R.string.write_subtype) + "=" + strLink + strEnd;
            FormBody formBody = new FormBody.Builder()
                    .add("senduid", strUid)
                    .add("senduserimg", strUserImg)
                    .add("talktype", strTalkType)
                    .add("msg", strMsg)
                    .add("talkdate", strMsgTime)
                    .add("groupid", strGroupId)
                    .add("netname", strNetName)
                    .build();
            // The post reuses the same client. Its reply is only logged: a non-2xx status, or an
            // IOException from either request, ends the share with nothing shown to the user.
            response = okHttpClient.newCall(new Request.Builder().post(formBody)
                    .url(getResources().getString(R.string.save_sharemsg_main1_asp)).build()).execute();
            if (response.isSuccessful()) {
                Log.i("zlq-sharehelp", response.body().string().trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not offered, so onBind returns null.
        return null;
    }
}
