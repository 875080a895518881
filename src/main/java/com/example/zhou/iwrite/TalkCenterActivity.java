/*
 * Runs a chat screen that loads a conversation from a web service, shows it in a RecyclerView,
 * sends typed messages and lets the user set a custom background image. Network calls run on plain
 * threads with OkHttp and report back through TalkCenterHandler, which updates the list on the
 * thread that created it. In single-talk mode a cycle repeats: each load or reload result
 * re-enables reloading and schedules the next poll 4.5 seconds later, which passes mi_MaxMsgID as
 * newid. Senders listed in a local SQLite blacklist are filtered out, the message count and
 * background choice are kept in SharedPreferences, and a banner ad is shown when ad ids are
 * configured.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TalkCenterActivity extends AppCompatActivity implements View.OnClickListener, UnifiedInterstitialADListener, UnifiedBannerADListener {
    /**
     * Separator that ends each message record in a server response; text after the last separator
     * is never parsed as a record.
     */
    static final String MSG_FLIT_KEY = "<br>";
    /**
     * Request code for the gallery pick started from the background dialog, matched in
     * onActivityResult.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    /**
     * what codes posted by the worker threads: send success and failure, first-load success, load
     * or reload failure, and reload success.
     */
    private static final int MSG_SEND_OK = 1010;
    private static final int MSG_SEND_NOK = 1011;
    private static final int MSG_LOAD_OK = 2020;
    private static final int MSG_LOAD_NOK = 2021;
    private static final int MSG_RELOAD_OK = 3030;
    /**
     * File name written for a custom background; the same name is stored in preferences to mark
     * that a custom image is in use.
     */
    private static final String BACKPHOTOFILE = "zlqbackphoto.jpg";
    /**
     * Preference value meaning the default background drawable is used.
     */
    private static final String NOBACKHOTO = "NONE";

    /**
     * Bundle from the launching intent under the key userid; its userid and imgurl entries
     * identify the other party of the chat.
     */
    private Bundle mbdl_UserData;
    private String mstr_LocalUid;
    /**
     * Cleared in onDestroy; the handler drops every message once it is false, so replies arriving
     * after the screen closes change nothing.
     */
    private boolean mb_isActivityRun;
    private Handler msgHandler;
    /**
     * Set when a send succeeds; onDestroy then awards 10 points once.
     */
    private boolean mb_canGiveScore;
    /**
     * Talk type string from the intent, compared against the single and all types from resources
     * to choose behavior throughout.
     */
    private String mstr_talkType;

    /**
     * View whose background is replaced and which takes focus in onResume.
     */
    private View focus;
    private Button btn_talk_send;
    private Button btn_talk_return;
    private Button btn_new_msg;
    private EditText et_talk_input;
    private RecyclerView lv_talk_content;
    private TalkListAdapter talkListAdapter;
    private ArrayList<HashMap<String, String>> msgListData;
    /**
     * Largest message id reported by the last load or reload response, passed as newid in the
     * reload URL; 0 when the response had no number.
     */
    private int mi_MaxMsgID;
    /**
     * Page number sent in both URLs; init_UI sets it to 1.
     */
    private int mi_loadpage;
    /**
     * Set in onDestroy; stops the poll cycle and makes both show methods ignore results.
     */
    private boolean mb_isActivityClosed;
    private TextView tv_talk_title;
    private ImageButton ibtn_sel_img;
    private ImageButton ibtn_search;
    private ImageButton ibtn_setbackground;
    /**
     * False while a reload request is in flight; reload_Content clears it after starting the
     * download and every handler result sets it again, so the timed cycle does not overlap its own
     * requests.
     */
    private boolean mb_canReloadContent;
    /**
     * True while a delayed reload is posted, so startNextReload never queues a second timer.
     */
    private boolean mb_isWaitingReload;
    private int mi_SendMsgCount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkcenter);
        focus = findViewById(R.id.talkfocus);
        mb_canReloadContent = false;
        mb_isWaitingReload = false;
        mb_isActivityClosed = false;
        mi_SendMsgCount = 0;
        Intent user_intent = getIntent();
        mbdl_UserData = user_intent.getBundleExtra("userid");
        mstr_talkType = user_intent.getStringExtra(getResources().getString(R.string.talk_cennter_type));
        // A missing or empty extra falls back to single-talk mode.
        if (mstr_talkType == null || mstr_talkType.length() <= 0) {
            mstr_talkType = getResources().getString(R.string.talk_type_single);
        }
        mstr_LocalUid = getLocalUserId();
        mb_isActivityRun = true;
        // Created before load_Content starts a worker thread; the workers post to it and skip
        // posting when it is null.
        msgHandler = new TalkCenterHandler(this);

        // init_UI runs first because it creates msgListData and the adapter that the load result
        // fills; init_BackGround needs focus, bound above.
        init_UI();
        init_BackGround();
        load_Content();
        CacheInfoMgr.Instance().addReadTimes();
        // Looked up before showAdvertisement, which adds the banner into this container.
        bannerContainer = (ViewGroup) this.findViewById(R.id.talk_banner_container);
        showAdvertisement();

    }

    /**
     * Loads a banner only when both the app id and banner id are non-empty and the cached ad type
     * is 2 or more; otherwise the container stays empty.
     */
    private  void showAdvertisement() {
        String appid = CacheInfoMgr.Instance().getAdAppID(this);
        String bannerid = CacheInfoMgr.Instance().getAdBannerID(this);
        if (appid == null || appid.length() <=0 || bannerid == null || bannerid.length() <= 0) {
            return;
        }
        if (CacheInfoMgr.Instance().getAdverseType() >= 2) {
            this.getBanner().loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }
    }

    private UnifiedBannerView bv;
    private ViewGroup bannerContainer;
    /**
     * Replaces any existing banner: the old view is removed from the container and destroyed
     * before a new one is built with this activity as listener, so the container holds a single
     * banner.
     */
    private UnifiedBannerView getBanner() {
        String appid = CacheInfoMgr.Instance().getAdAppID(this);
        String bannerid = CacheInfoMgr.Instance().getAdBannerID(this);
        if (bv != null) {
            bannerContainer.removeView(bv);
            bv.destroy();
        }
        bv = new UnifiedBannerView(this, appid, bannerid, this);
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;
    }

    /**
     * Sizes the banner to the full screen width at a 6.4:1 ratio; on a 1080-pixel-wide screen the
     * height is round(1080 / 6.4) = round(168.75) = 169.
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x,
                Math.round(screenSize.x / 6.4f));
    }

    /**
     * The ad callbacks only log, except onADClosed, which also tears the banner down.
     */
    @Override
    public void onNoAD(AdError adError) {
        Log.i(
                "GDT-",
                String.format("onNoAD, error code: %d, error msg: %s",
                        adError.getErrorCode(), adError.getErrorMsg()));
    }

    @Override
    public void onADOpened() {
        Log.i("GDT-", "onADOpened");
    }

    @Override
    public void onADReceive() {
        Log.i("GDT-Banner", "onADReceive");
    }

    @Override
    public void onADExposure() {
        Log.i("GDT-Banner", "onADExposure");
    }

    /**
     * Empties the container and releases the banner; the null lets a later getBanner skip the
     * removal step.
     */
    @Override
    public void onADClosed() {
        Log.i("GDT-Banner", "onADClosed");
        if (bv != null) {
            bannerContainer.removeAllViews();
            bv.destroy();
            bv = null;
        }
    }

    @Override
    public void onADClicked() {
        Log.i("GDT-Banner", "onADClicked : clickUrl");
    }

    @Override
    public void onADLeftApplication() {
        Log.i("GDT-Banner", "onADLeftApplication");
    }

    @Override
    public void onADOpenOverlay() {
        Log.i("GDT-Banner", "onADOpenOverlay");
    }

    @Override
    public void onADCloseOverlay() {
        Log.i("GDT-Banner", "onADCloseOverlay");
    }

    /**
     * Adds the records of a reload response after the messages already shown. iInsertPos is fixed
     * at the old list size and every record is inserted at that same index, so within one batch
     * later records land before earlier ones: with [X] shown and records A then B, the list
     * becomes [X, B, A]. Records from blacklisted senders are skipped unless the local user sent
     * them.
     */
    private void showMsgListOther(String strjsondata) {
        if (strjsondata == null || strjsondata.length() <= 0 || msgListData == null || mb_isActivityClosed) {
            return;
        }
        int iInsertPos = 0;
        boolean bHasNewMsg = false;
        // The blacklist is read from SQLite on every call, so a newly blocked sender is filtered
        // from the next batch.
        ArrayList<String> blackUsers = new ArrayList<>();
        getBlackUsers(blackUsers);
        //如果是空的,使用这个机会更新
        if (CacheInfoMgr.Instance().getUserServImgPath(this).trim().length() <= 0) {
            // When no server image path is cached yet, the first imgurl value found anywhere in
            // the response is stored.
            String strFirstImgUrl = CacheInfoMgr.getValueByKey(strjsondata, "imgurl");
            CacheInfoMgr.Instance().setUserServImgPath(this, strFirstImgUrl);
        }
        iInsertPos = msgListData.size();
        int iCurFlagIndex = strjsondata.indexOf(MSG_FLIT_KEY);
        while (iCurFlagIndex >= 0) {
            bHasNewMsg = true;
            if (strjsondata.length() <= 0) {
                break;
            }
            // The record is the text before the separator; the remainder after it is searched
            // again at the bottom of the loop.
            String strCurJsonMsg = strjsondata.substring(0, iCurFlagIndex);
            strjsondata = strjsondata.substring(iCurFlagIndex + MSG_FLIT_KEY.length());

            HashMap<String, String> mapCurMsgInfo = new HashMap<>();
            String userId = CacheInfoMgr.getValueByKey(strCurJsonMsg, "senduid").trim();
            CacheInfoMgr.getValueByKey(strCurJsonMsg, "recvuid").trim();
            String userImg = CacheInfoMgr.getValueByKey(strCurJsonMsg, "senduserimg").trim();
            CacheInfoMgr.getValueByKey(strCurJsonMsg, "recvuserimg").trim();
            String msgID = CacheInfoMgr.getValueByKey(strCurJsonMsg, "messageid").trim();
            String cntType = CacheInfoMgr.getValueByKey(strCurJsonMsg, "cnttype").trim();

            // A record counts as sent when its senduid equals the local user id read in onCreate,
            // otherwise as received; the adapter gets this as msgtype.
            String strMsgType = "send";
            if (!mstr_LocalUid.equals(userId)) {
                strMsgType = "recv";
            }
            mapCurMsgInfo.put("RecvNetName", "");
            mapCurMsgInfo.put("msgtype", strMsgType);
            mapCurMsgInfo.put("imgUrl", userImg);
            mapCurMsgInfo.put("msgUid", userId);
            mapCurMsgInfo.put("msgId", msgID);
            mapCurMsgInfo.put("msgDelLink", getResources().getString(R.string.del_talkmsg_asp));
            mapCurMsgInfo.put("msgCntType", cntType);
            mapCurMsgInfo.put("talkCanLock", "notLockTalk");
            mapCurMsgInfo.put("talkLockLink", "");
            String strMsgCnt = CacheInfoMgr.getValueByKey(strCurJsonMsg, "msg").trim();
            mapCurMsgInfo.put("msgCnt", strMsgCnt);
            String strMsgTime = CacheInfoMgr.getValueByKey(strCurJsonMsg, "talkdate").trim();
            mapCurMsgInfo.put("msgTime", strMsgTime);
            // In all-talk mode records get the POPUINFO pop type and are not deletable; in single
            // mode records arriving here are marked deletable, whereas showMsgList marks every
            // first-load record notDelMsg.
            if (mstr_talkType.equals(getResources().getString(R.string.talk_type_all))) {
                mapCurMsgInfo.put("POPTYPE", "POPUINFO");
                mapCurMsgInfo.put("msgCanDel", "notDelMsg");
            } else {
                mapCurMsgInfo.put("POPTYPE", "");
                mapCurMsgInfo.put("msgCanDel", "canDelMsg");
            }
            // Own messages are kept even if the local id is on the blacklist; other records only
            // when their sender is not on it.
            if ((strMsgType == "send") || (isBlackUser(blackUsers, userId) == false)) {
                msgListData.add(iInsertPos, mapCurMsgInfo);
            }
            iCurFlagIndex = strjsondata.indexOf(MSG_FLIT_KEY);
        }
        // The adapter is notified only when the response held at least one separator; the scroll
        // then goes to the last row, where this batch was inserted.
        if (bHasNewMsg && lv_talk_content != null ) {
            talkListAdapter.notifyDataSetChanged();
            if (msgListData.size() > 0)
            lv_talk_content.smoothScrollToPosition(msgListData.size() - 1);

        }
    }

    /**
     * Fills the list from the first load. Each record is inserted at index 0, so the response
     * order is reversed on screen: records A then B give [B, A, followed by any earlier rows].
     * Unlike showMsgListOther, it notifies the adapter even when no record was found.
     */
    private void showMsgList(String strjsondata) {
        if (strjsondata == null || strjsondata.length() <= 0 || msgListData == null || mb_isActivityClosed) {
            return;
        }
        ArrayList<String> blackUsers = new ArrayList<>();
        getBlackUsers(blackUsers);
        //如果是空的,使用这个机会更新
        if (CacheInfoMgr.Instance().getUserServImgPath(this).trim().length() <= 0) {
            String strFirstImgUrl = CacheInfoMgr.getValueByKey(strjsondata, "imgurl");
            CacheInfoMgr.Instance().setUserServImgPath(this, strFirstImgUrl);
        }
        int iCurFlagIndex = strjsondata.indexOf(MSG_FLIT_KEY);
        while(iCurFlagIndex >= 0 ) {
            if (strjsondata.length() <= 0) {
                break;
            }
            String strCurJsonMsg = strjsondata.substring(0, iCurFlagIndex);
            strjsondata = strjsondata.substring(iCurFlagIndex + MSG_FLIT_KEY.length());

            HashMap<String, String> mapCurMsgInfo = new HashMap<>();
            String userId = CacheInfoMgr.getValueByKey(strCurJsonMsg, "senduid").trim();
            CacheInfoMgr.getValueByKey(strCurJsonMsg, "recvuid").trim();
            String userImg = CacheInfoMgr.getValueByKey(strCurJsonMsg, "senduserimg").trim();
            CacheInfoMgr.getValueByKey(strCurJsonMsg, "recvuserimg").trim();
            String msgID = CacheInfoMgr.getValueByKey(strCurJsonMsg, "messageid").trim();
            String cntType = CacheInfoMgr.getValueByKey(strCurJsonMsg, "cnttype").trim();
            String strMsgType = "send";
            if (!mstr_LocalUid.equals(userId)) {
                strMsgType = "recv";
            }
            mapCurMsgInfo.put("RecvNetName", "");
            mapCurMsgInfo.put("msgtype", strMsgType);
            mapCurMsgInfo.put("imgUrl", userImg);
            mapCurMsgInfo.put("msgUid", userId);
            mapCurMsgInfo.put("msgId", msgID);
            mapCurMsgInfo.put("msgDelLink", getResources().getString(R.string.del_talkmsg_asp));
            mapCurMsgInfo.put("msgCntType", cntType);
            mapCurMsgInfo.put("talkCanLock", "notLockTalk");
            mapCurMsgInfo.put("talkLockLink", "");
            String strMsgCnt = CacheInfoMgr.getValueByKey(strCurJsonMsg, "msg").trim();
            mapCurMsgInfo.put("msgCnt", strMsgCnt);
            String strMsgTime = CacheInfoMgr.getValueByKey(strCurJsonMsg, "talkdate").trim();
            mapCurMsgInfo.put("msgTime", strMsgTime);
            if (mstr_talkType.equals(getResources().getString(R.string.talk_type_all))) {
                mapCurMsgInfo.put("POPTYPE", "POPUINFO");
            } else {
                mapCurMsgInfo.put("POPTYPE", "");
            }
            mapCurMsgInfo.put("msgCanDel", "notDelMsg");
            if ((strMsgType == "send") || (isBlackUser(blackUsers, userId) == false)) {
                msgListData.add(0, mapCurMsgInfo);
            }

            iCurFlagIndex = strjsondata.indexOf(MSG_FLIT_KEY);
        }
        // With a list that was empty before, the last row holds the first record of the response
        // because of the reversal.
        talkListAdapter.notifyDataSetChanged();
        if (msgListData.size() > 0 && lv_talk_content != null) {
            lv_talk_content.smoothScrollToPosition(msgListData.size() - 1);
        }
    }

    /**
     * Linear scan with an exact, case-sensitive match; null entries read from the table are
     * skipped, and a null list or id counts as not blacklisted.
     */
    private boolean isBlackUser(ArrayList<String> blackUsers, String strChkUser) {
        if (blackUsers == null || strChkUser == null) {
            return false;
        }
        int iTotalCount = blackUsers.size();
        for (int ii = 0; ii < iTotalCount; ++ii) {
            String strCur = blackUsers.get(ii);
            if (strCur != null && strCur.equals(strChkUser)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the username column of every row in the BlackUser table to users, so callers pass a
     * fresh list. A new helper is opened per call, and the cursor and database are closed before
     * returning.
     */
    private void getBlackUsers(ArrayList<String> users) {
        if (users == null) {
            return;
        }
        //查询本地保存的黑名单用户
        MyOpenHelper dbHelper = new MyOpenHelper(this);
        SQLiteDatabase sdb = dbHelper.getReadableDatabase();
        if (sdb != null) {
            Cursor cursor = sdb.query("BlackUser", null, null, null, null, null, null);
            if (cursor != null) {
                for (boolean flag = cursor.moveToFirst(); flag; flag = cursor.moveToNext()) {
                    // Without a username column, rows add nothing.
                    int iCol = cursor.getColumnIndex("username");
                    if (iCol != -1) {
                        String strVal = cursor.getString(iCol);
                        users.add(strVal);
                    }
                }
                cursor.close();
            }
        }
        if (sdb != null) {
            sdb.close();
        }
    }

    /**
     * Saved message total from the config preferences, 0 when never saved.
     */
    private int getLocalTalkMsgCount() {
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        return sp.getInt(getResources().getString(R.string.talk_msg_count), 0);
    }

    /**
     * Copies CacheInfoMgr's in-memory count into preferences, so callers set the in-memory value
     * first; commit writes synchronously on the calling thread.
     */
    private void saveNewTalkMsgCount() {
        String fileKey = getResources().getString(R.string.config_file);
        String countKey = getResources().getString(R.string.talk_msg_count);
        SharedPreferences sp = getSharedPreferences(fileKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        int imsgcount = CacheInfoMgr.Instance().getTalkMsgCount();
        editor.putInt(countKey, imsgcount);
        editor.commit();
    }

    /**
     * Reload variant: talkmsgcount is added to the cached total, so a cached 40 and a reported 3
     * give 43, then saved. maxmsgid replaces mi_MaxMsgID; a missing or non-numeric value resets it
     * to 0, so the next reload sends newid=0.
     */
    private void saveNewMsgIDAndMsgCount_Other(String strJsonString) {
        String straddcount = CacheInfoMgr.getValueByKey(strJsonString, "talkmsgcount");
        if (CacheInfoMgr.isNumeric(straddcount)) {
            int iaddcount = Integer.parseInt(straddcount);
            int icurtotal = CacheInfoMgr.Instance().getTalkMsgCount();
            icurtotal += iaddcount;
            CacheInfoMgr.Instance().setTalkMsgCount(icurtotal);
            saveNewTalkMsgCount();
        }
        String straddid = CacheInfoMgr.getValueByKey(strJsonString, "maxmsgid");
        if (CacheInfoMgr.isNumeric(straddid)) {
            mi_MaxMsgID = Integer.parseInt(straddid);
        } else {
            mi_MaxMsgID = 0;
        }
    }

    /**
     * First-load variant: talkmsgcount replaces the cached total instead of adding to it; maxmsgid
     * is handled as in the reload variant.
     */
    private void saveNewMsgIDAndMsgCount(String strJsonString) {
        String straddcount = CacheInfoMgr.getValueByKey(strJsonString, "talkmsgcount");
        if (CacheInfoMgr.isNumeric(straddcount)) {
            int iaddcount = Integer.parseInt(straddcount);
            CacheInfoMgr.Instance().setTalkMsgCount(iaddcount);
            saveNewTalkMsgCount();
        }
        String straddid = CacheInfoMgr.getValueByKey(strJsonString, "maxmsgid");
        if (CacheInfoMgr.isNumeric(straddid)) {
            mi_MaxMsgID = Integer.parseInt(straddid);
        } else {
            mi_MaxMsgID = 0;
        }
    }

    /**
     * Binds views and listeners and builds the adapter over msgListData, the same list object both
     * show methods insert into before notifying it.
     */
    private void init_UI() {
        mi_loadpage = 1;
        mb_canGiveScore = false;
        tv_talk_title = (TextView) findViewById(R.id.tv_talk_title);
        tv_talk_title.setText(getResources().getString(R.string.talk_talk_text));
        et_talk_input = (EditText) findViewById(R.id.et_talk_input);
        btn_talk_send = (Button) findViewById(R.id.btn_talk_send);
        btn_talk_return = (Button) findViewById(R.id.btn_talk_return);
        btn_new_msg = (Button) findViewById(R.id.btn_new_msgself);
        ibtn_sel_img = (ImageButton) findViewById(R.id.ibtn_sel_img);
        ibtn_search = (ImageButton) findViewById(R.id.ibtn_search);
        ibtn_setbackground = (ImageButton)findViewById(R.id.ibtn_setbackground);
        // The background button is hidden below API 16 because init_BackGround applies a custom
        // image only through View.setBackground, which needs that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ibtn_setbackground.setVisibility(View.VISIBLE);
        }else {
            ibtn_setbackground.setVisibility(View.GONE);
        }

        btn_talk_send.setOnClickListener(this);
        btn_talk_return.setOnClickListener(this);
        btn_new_msg.setOnClickListener(this);
        ibtn_sel_img.setOnClickListener(this);
        ibtn_setbackground.setOnClickListener(this);
        ibtn_search.setOnClickListener(this);
        // Returning false leaves the event unconsumed, so onClick still fires; the listener only
        // recolors the text while pressed.
        btn_talk_send.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_talk_send.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_talk_send.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });
        // Also returns false, so onClick still runs and finishes the activity.
        btn_talk_return.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_talk_return.setBackgroundColor(Color.GREEN);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_talk_return.setTextColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        lv_talk_content = (RecyclerView) findViewById(R.id.lv_talk_content);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        lv_talk_content.setLayoutManager(layoutManager);

        msgListData = new ArrayList<>();
        talkListAdapter = new TalkListAdapter(this, msgListData);

        lv_talk_content.setAdapter(talkListAdapter);

        // All-talk mode is read-only: the input shows a fixed blue hint and is disabled, and the
        // send and image buttons are hidden.
        if (mstr_talkType.equals(getResources().getString(R.string.talk_type_all))) {
            et_talk_input.setText("提示：点击对方头像可查看信息和聊天");
            et_talk_input.setTextColor(Color.BLUE);
            et_talk_input.setEnabled(false);
            btn_talk_send.setVisibility(View.GONE);
            ibtn_sel_img.setVisibility(View.GONE);
        }
    }

    /**
     * Schedules one reload 4.5 seconds ahead, only in single-talk mode and only when none is
     * pending. The runnable clears the waiting flag first, so the reload's own result can schedule
     * the next one.
     */
    private void startNextReload() {
        if (mb_isWaitingReload || mstr_talkType.equals(getResources().getString(R.string.talk_type_single)) == false) {
            return;
        }
        mb_isWaitingReload = true;
        // The flag stays set on this path, so a closed activity never schedules again.
        if (mb_isActivityClosed) {
            return;
        }
        // Created on the calling thread, the main thread when reached from the handler, so the
        // runnable runs on the same thread as the handler's messages.
        Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mb_isWaitingReload = false;
                if (!mb_isActivityClosed) {
                    reload_Content();
                }
            }
        };
        handler.postDelayed(runnable, 4500);
    }

    /**
     * Builds the new-message URL, shaped like base?userid1=U&userid2=V&page=1&newid=57, and starts
     * a download answered by MSG_RELOAD_OK or MSG_LOAD_NOK. Nothing happens without a local user
     * id or while reloading is disabled.
     */
    private void reload_Content() {
        if (!mb_canReloadContent) {
            return;
        }
        String strbaseurl = getResources().getString(R.string.get_talkmsg_new_asp);
        String user1 = getLocalUserId();
        if (user1 == null || user1.length() <= 0) {
            return;
        }
        String user2 = "";
        // userid2 stays empty in all-talk mode; in single mode a bundle without userid sends the
        // text null.
        if (mstr_talkType.equals(getResources().getString(R.string.talk_type_single))) {
            if (mbdl_UserData != null) {
                user2 = mbdl_UserData.getString("userid", "null");
            }
        }
        StringBuilder sbReloadUrl = new StringBuilder(strbaseurl);
        sbReloadUrl.append("?userid1=");
        sbReloadUrl.append(user1);
        sbReloadUrl.append("&userid2=");
        sbReloadUrl.append(user2);
        sbReloadUrl.append("&page=");
        sbReloadUrl.append(mi_loadpage);
        sbReloadUrl.append("&newid=");
        sbReloadUrl.append(mi_MaxMsgID);
        if (mb_isActivityClosed) {
            return;
        }

        DownLoad_Link_String_Other(sbReloadUrl.toString());
        // Cleared after the request starts; the handler sets it again on success or failure, which
        // re-opens the next poll.
        mb_canReloadContent = false;
    }


    /**
     * First load: the same URL as reload_Content without newid, answered by MSG_LOAD_OK or
     * MSG_LOAD_NOK. With an empty local user id nothing is fetched and no poll cycle ever starts.
     */
    private void load_Content() {
        String strbaseurl = getResources().getString(R.string.get_talkmsg_asp);
        String user1 = getLocalUserId();
        if (user1 == null || user1.length() <= 0) {
            return;
        }
        String user2 = "";
        if (mstr_talkType.equals(getResources().getString(R.string.talk_type_single))) {
            if (mbdl_UserData != null) {
                user2 = mbdl_UserData.getString("userid", "null");
            }
        }
        StringBuilder sbLoadUrl = new StringBuilder(strbaseurl);
        sbLoadUrl.append("?userid1=");
        sbLoadUrl.append(user1);
        sbLoadUrl.append("&userid2=");
        sbLoadUrl.append(user2);
        sbLoadUrl.append("&page=");
        sbLoadUrl.append(mi_loadpage);
        DownLoad_Link_String(sbLoadUrl.toString());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus to the container view so the input field does not hold it when the screen
        // returns.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Set before super and before the score step so a pending reload runnable and any late
        // worker result see the closed state.
        mb_isActivityClosed = true;
        mb_isActivityRun = false;
        super.onDestroy();
        // 10 points are added to the saved score, and a toast shown, only when a send succeeded
        // during this visit and a net name is saved.
        if (mb_canGiveScore) {
            SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String strNetName = sharedPreferences.getString(getResources().getString(R.string.net_name), null);
            if (strNetName != null && strNetName.length() > 0) {
                String scoreKey = getResources().getString(R.string.user_score_key);
                int iCurScore = sharedPreferences.getInt(scoreKey, 0);
                iCurScore += 10;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(scoreKey, iCurScore);
                editor.commit();
                ToastUtil toastCommon = new ToastUtil();
                toastCommon.Short(this, "  聊天赠送 10 个积分  ")
                        .setToastBackground(Color.WHITE, R.drawable.toast_radius)
                        .show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_talk_send:
            {
                try {
                    // Blank or whitespace-only input sends nothing; the field is cleared before
                    // the network result is known.
                    String strSend = et_talk_input.getText().toString().trim();
                    if (strSend.length() > 0) {
                        et_talk_input.setText("");
                        saveMsgtoServer(strSend);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case R.id.btn_talk_return:
            {
                finish();
                break;
            }

            case R.id.btn_new_msgself: {
                // Forces reloading on so the fetch runs even while a timed poll is in flight, then
                // hides the button.
                mb_canReloadContent = true;
                reload_Content();
                btn_new_msg.setVisibility(View.INVISIBLE);
            }break;
            case R.id.ibtn_sel_img: {
                // Hands both parties' ids and image paths plus the upload address to
                // PushPhotoActivity; its result returns to onActivityResult under PUSH_PHOTO_CODE.
                String sendid = getLocalUserId();
                String sendimg = CacheInfoMgr.Instance().getUserServImgPath(this);
                String recvid = mbdl_UserData.getString("userid", "");
                String recvimg = mbdl_UserData.getString("imgurl", "");
                Intent intent_push_photo = new Intent(TalkCenterActivity.this, PushPhotoActivity.class);
                intent_push_photo.putExtra("SendUid", sendid);
                intent_push_photo.putExtra("SendImg", sendimg);
                intent_push_photo.putExtra("RecvUid", recvid);
                intent_push_photo.putExtra("RecvImg", recvimg);
                intent_push_photo.putExtra("UpImgAsp", getResources().getString(R.string.upload_bigphoto_address));
                startActivityForResult(intent_push_photo, getResources().getInteger(R.integer.PUSH_PHOTO_CODE));
            }break;

            case R.id.ibtn_setbackground: {
                procSelBakGround();
            }break;
            case R.id.ibtn_search: {
                // Opens the search screen in local mode.
                Intent searchIntent = new Intent(TalkCenterActivity.this, SearchActivity.class);
                searchIntent.putExtra("SEARCH_TYPE", "SEARCH_LOCAL");
                startActivity(searchIntent);
            }break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a photo push, any result code leads to reload_Content, which still skips the fetch
        // while another reload is in flight.
        if (requestCode == getResources().getInteger(R.integer.PUSH_PHOTO_CODE)) {
            reload_Content();
        } else if (requestCode == PHOTO_REQUEST_GALLERY && data != null){
            // Resolves the picked image to a file path through MediaStore's DATA column. The path
            // is decoded, then rewritten as a JPEG at quality 85. A pick with no readable path or
            // no decodable picture keeps the current background.
            Uri imguri = data.getData();
            String []filePathColunms = {MediaStore.Images.Media.DATA};
            Cursor c = getContentResolver().query(imguri, filePathColunms, null, null, null);
            String imgPath = null;
            if (c != null) {
                int index = c.getColumnIndex(filePathColunms[0]);
                if (c.moveToFirst() && index >= 0) {
                    imgPath = c.getString(index);
                }
                c.close();
            }
            Bitmap resImg = BitmapFactory.decodeFile(imgPath);
            if (resImg == null) {
                // Returns after calling super here so super is not called a second time at the
                // end.
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            // The path from getSystemDBPath is used as a directory, created with mkdir when
            // missing, and the JPEG is written inside it as BACKPHOTOFILE.
            File filePath = new File(CacheInfoMgr.Instance().getSystemDBPath(this, BACKPHOTOFILE));
            if (!filePath.exists()) {
                filePath.mkdir();
            }
            File saveFile = new File(filePath, BACKPHOTOFILE);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(saveFile);
                resImg.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                // The preference is written before init_BackGround reads it, so the new image
                // applies at once.
                setBackGround(true);
                init_BackGround();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static with a weak reference so queued messages do not keep a finished activity reachable;
     * it was created in onCreate, so messages are handled on the main thread where the views and
     * fields are touched.
     */
    private static class TalkCenterHandler extends Handler {
        private final WeakReference<TalkCenterActivity> mActivity;

        public TalkCenterHandler(TalkCenterActivity activity) {
            mActivity = new WeakReference<TalkCenterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TalkCenterActivity activity = mActivity.get();
            if (activity == null || activity.mb_isActivityRun == false) {
                return;
            }
            switch (msg.what) {
                // The success flag enables the score award; reload_Content then fetches new
                // messages unless a reload is already in flight.
                case MSG_SEND_OK: {
                    activity.mb_canGiveScore = true;
                    activity.reload_Content();
                } break;
                case MSG_SEND_NOK: {
                    String showmsg = "聊天内容发送失败，请检查网络！";
                    Toast.makeText(activity, showmsg, Toast.LENGTH_SHORT).show();
                }break;
                // The count and max id are stored before the list is built, and reloading is
                // enabled before startNextReload so the timed reload is allowed to fetch.
                case MSG_LOAD_OK: {
                    String strjsondata = (String)msg.obj;
                    activity.saveNewMsgIDAndMsgCount(strjsondata);
                    activity.showMsgList(strjsondata);
                    activity.mb_canReloadContent = true;
                    activity.startNextReload();
                }break;
                // Same steps as the first load, but with the additive count and the appending
                // display.
                case MSG_RELOAD_OK: {
                    String strjsondata = (String)msg.obj;
                    activity.saveNewMsgIDAndMsgCount_Other(strjsondata);
                    activity.showMsgListOther(strjsondata);
                    activity.mb_canReloadContent = true;
                    activity.startNextReload();
                }break;
                // Shared by first-load and reload failures; polling is re-armed, so in single mode
                // a failed poll is retried 4.5 seconds later.
                case MSG_LOAD_NOK: {
                    Toast.makeText(activity,"load MSG failed!",Toast.LENGTH_SHORT).show();
                    activity.mb_canReloadContent = true;
                    activity.startNextReload();
                }break;
            }
        }
    }

    /**
     * Posts one message as a form to the save address on a new thread. All inputs are read on the
     * calling thread first and captured as finals; the worker reports only MSG_SEND_OK or
     * MSG_SEND_NOK.
     */
    private void saveMsgtoServer(String strSend) {
        if (strSend == null || strSend.length() <= 0) {
            return;
        }
        final String strSendUid = getLocalUserId();
        final String strSendUserImg = CacheInfoMgr.Instance().getUserServImgPath(this);
        final String strRecvUid = mbdl_UserData.getString("userid","");
        final String strRecvUserImg = mbdl_UserData.getString("imgurl","");
        // tryFormatMsg returns the text unchanged and getMsgType labels it text.
        final String strSendMsg = tryFormatMsg(strSend);
        final String strMsgTime = getLocalDateTime();
        final String strCntType = getMsgType(strSend);
        Thread thread = new Thread() {
            @Override
            public void run() {
                String strSaveAspDesc = getResources().getString(R.string.save_talkmsg_asp);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                //设置超时
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient myhttpClient = builder.build();

                RequestBody formBody = new FormBody.Builder()
                        .add("senduid", strSendUid)
                        .add("senduserimg", strSendUserImg)
                        .add("recvuid", strRecvUid)
                        .add("recvuserimg", strRecvUserImg)
                        .add("msg", strSendMsg)
                        .add("talkdate", strMsgTime)
                        .add("cnttype", strCntType)
                        .build();

                Request request = new Request.Builder()
                        .post(formBody)
                        .url(strSaveAspDesc)
                        .build();

                Call call = myhttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The reply body is trimmed and logged; a non-success status closes the
                        // response and reports failure, as does any IOException such as a
                        // 15-second connect or read timeout.
                        String strRet = response.body().string().trim();
                        Log.i("zlq-result",strRet);
                        if (msgHandler != null) {
                            Message pmsg = msgHandler.obtainMessage();
                            pmsg.what = MSG_SEND_OK;
                            pmsg.obj = strRet;
                            msgHandler.sendMessage(pmsg);
                        }
                    } else {
                        response.close();
                        if (msgHandler != null) {
                            msgHandler.sendEmptyMessage(MSG_SEND_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null) {
                        msgHandler.sendEmptyMessage(MSG_SEND_NOK);
                    }
                }

            }
        };
        thread.start();
    }

    private String tryFormatMsg(String strSend) {
        return strSend;
    }

    private String getMsgType(String strSend) {
        return "text";
    }

    /**
     * Device time as year-month-day and 24-hour hours:minutes:seconds, sent as talkdate;
     * SimpleDateFormat uses the default time zone.
     */
    private String getLocalDateTime() {
        String strDate = "";
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate =new Date(System.currentTimeMillis());
        strDate = sdf.format(curDate);
        return strDate;
    }

    /**
     * User id saved at login in the config preferences; an empty string when none is saved, after
     * PopDebugInfo reports it.
     */
    private String getLocalUserId() {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String lastloginuserid = sharedPreferences.getString(getResources().getString(R.string.user_key), "");
        if (lastloginuserid == null || lastloginuserid.length() <= 0) {
            CacheInfoMgr.PopDebugInfo(this, "TalkCenter-getLocalUserId-zlq-UserID=", lastloginuserid);
        }
        return lastloginuserid;
    }

    /**
     * Builds a full image URL from the cached server image path through
     * CacheInfoMgr.getUserImgWholeURL.
     */
    private String getLocalUserImgURL() {
        getResources().getString(R.string.img_ip_address);
        String userserPath = CacheInfoMgr.Instance().getUserServImgPath(this);
        String strUrl = CacheInfoMgr.getUserImgWholeURL(getResources(), userserPath);
        return strUrl;
    }

    /**
     * Reload download: a GET with 15-second timeouts; a successful, trimmed body goes to the
     * handler as MSG_RELOAD_OK, and a failed status or IOException as MSG_LOAD_NOK.
     */
    private void DownLoad_Link_String_Other(final String strUrl
                                      ) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                //设置超时
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient myhttpClient = builder.build();

                Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();

                Call call = myhttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strResponce = response.body().string();
                        strResponce = strResponce.trim();
                        if (msgHandler != null) {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_RELOAD_OK;
                            msg.obj = strResponce;
                            msgHandler.sendMessage(msg);
                        }
                    } else {
                        response.close();
                        if (msgHandler != null) {
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null) {
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }

            }
        };
        thread.start();
    }

    /**
     * First-load download, identical to DownLoad_Link_String_Other except that success is posted
     * as MSG_LOAD_OK, which routes the body to showMsgList.
     */
    private void DownLoad_Link_String(final String strUrl
                                ) {
        Thread thread = new Thread() {
            @Override
            public void run() {

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                //设置超时
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient myhttpClient = builder.build();

                Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();

                Call call = myhttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strResponce = response.body().string();
                        strResponce = strResponce.trim();
                        if (msgHandler != null) {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = strResponce;
                            msgHandler.sendMessage(msg);
                        }
                    } else {
                        response.close();
                        if (msgHandler != null) {
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null) {
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Shows a dialog with a custom layout offering three choices: restore the default background,
     * pick an image from the gallery, or cancel.
     */
    private void procSelBakGround() {
        final AlertDialog selPhotoDlg;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        selPhotoDlg = builder.create();
        selPhotoDlg.show();

        Window window = selPhotoDlg.getWindow();
        window.setContentView(R.layout.alertsel_dialog);

        Button btn_recover = (Button) window.findViewById(R.id.btn_recover);
        Button btn_gallary = (Button) window.findViewById(R.id.btn_gallary);
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_gallary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selPhotoDlg.dismiss();
                // The picked image returns to onActivityResult under PHOTO_REQUEST_GALLERY.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selPhotoDlg.dismiss();
            }
        });
        btn_recover.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selPhotoDlg.dismiss();
                // Resets the view now and stores NONE so later visits use the default too; the
                // saved image file stays on disk.
                focus.setBackgroundResource(R.drawable.bg_activity);
                setBackGround(false);
            }
        });
    }

    /**
     * Stores which background init_BackGround applies: the photo file name when true, NONE when
     * false.
     */
    private void setBackGround(boolean needBack) {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String strFileNameKey = getResources().getString(R.string.talk_ground_file);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (!needBack) {
            editor.putString(strFileNameKey, NOBACKHOTO);
        } else {
            editor.putString(strFileNameKey, BACKPHOTOFILE);
        }
        editor.commit();
    }

    /**
     * Applies the stored choice: NONE, or no saved value, gives the default drawable; a file name
     * is resolved with getSystemDBFilePath and decoded. A missing file, or an API level below 16,
     * leaves the current background unchanged.
     */
    private void init_BackGround() {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String strFileNameKey = getResources().getString(R.string.talk_ground_file);
        String strFileName = sharedPreferences.getString(strFileNameKey, NOBACKHOTO);

        if (strFileName.equals(NOBACKHOTO)) {
            focus.setBackgroundResource(R.drawable.bg_activity);
        } else {
            String strImgPath = CacheInfoMgr.Instance().getSystemDBFilePath(this,strFileName);
            File idfile =  new File(strImgPath);
            if(idfile.exists()) {
                // A decode or apply failure is caught and printed, keeping the previous
                // background.
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(strImgPath);
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        focus.setBackground(drawable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
