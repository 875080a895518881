/*
 * Shows one group's chat and keeps it current by polling a server, and also handles sending
 * messages, choosing a chat background and showing ads. The first load and each reload run a
 * blocking HTTP GET on a new thread and hand the response body to TalkGroupHandler on the main
 * thread. The body is split on MSG_FLIT_KEY into records, each record becomes a HashMap in
 * msgListData, and the TalkGroupAdapter draws that same list. After each load or reload result,
 * startNextReload arms a 4.5 s timer that calls reload_Content again, passing mi_MaxMsgID as
 * newid. mb_canReloadContent lets only one request run at a time: it is cleared when a reload
 * starts and set again by the handler on every outcome. Sending posts a form on another thread,
 * and a successful send triggers an immediate reload.
 */
package com.example.zhou.iwrite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Toast;

import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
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
import okhttp3.Response;

/**
 * Both ad listener interfaces are implemented on the same object, and this activity is passed as
 * the listener to both the banner and the interstitial. The shared callbacks such as onADReceive,
 * onNoAD and onADClosed therefore fire for either ad, and bloadInsertAdOK is what tells them
 * apart.
 */
public class TalkGroupActivity extends AppCompatActivity implements View.OnClickListener, UnifiedInterstitialADListener,
        UnifiedBannerADListener {

    private ImageButton btn_talk_return;
    private Button btn_more_tip;
    private Button btn_talk_tip;
    private ImageButton btn_talkrefrsh;
    private EditText et_talk_input;
    private Button btn_talk_send;
    private RecyclerView lv_talk_content;
    /**
     * True from the moment showAD requests an interstitial until onNoAD or onADClosed clears it;
     * while true, the shared ad callbacks act on the interstitial instead of the banner.
     */
    private boolean bloadInsertAdOK = false;
    private BroadcastReceiver altuserReceiver;

    private TalkGroupAdapter talkListAdapter;
    /**
     * The same list object is given to the adapter in init_UI, so it must only be changed on the
     * main thread and followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String,String>> msgListData;
    /**
     * Highest message id reported by the last response, sent as newid on the next request; a
     * missing or non-numeric maxmsgid sets it back to 0.
     */
    private int mi_MaxMsgID;
    /**
     * Read once in onCreate; a record whose senduid equals it is shown as "send", any other as
     * "recv". It is "" when no user id is stored.
     */
    private String mstr_LocalUid;

    /**
     * Number of timer-driven reloads since the last reset; send, refresh, a returning photo push
     * and any reload that brings records set it back to 0.
     */
    private int mi_LoadTimes;

    /**
     * False while a load or reload request is in flight and set true by the handler on every
     * outcome. It starts false, so no reload can run until the first load has answered.
     */
    private boolean mb_canReloadContent;
    private boolean mb_isWaitingReload;
    private boolean mb_isActivityClosed;
    /**
     * Starts at 1 and no shown code changes it, so every request asks for page 1.
     */
    private int mi_loadpage;
    /**
     * Set once the first reload request is sent; after that, every record a reload adds is counted
     * in mi_newmsgCount.
     */
    private boolean mb_haveReload;
    /**
     * Records added by reloads during this visit; onDestroy adds the total to the database.
     */
    private int mi_newmsgCount;

    private ImageButton ibtn_setbackground;
    /**
     * Root view that holds the chat background and takes focus in onResume, so focus starts there
     * instead of on the input field.
     */
    private View focus;
    /**
     * Preference value meaning "use the built-in bg_activity drawable".
     */
    private final static String NOBACKHOTO = "NONE";
    private static final String BACKPHOTOFILE = "zlqbackphoto.jpg";

    private static final int PHOTO_REQUEST_CUT = 3;// 结果

    /**
     * The limit is tested with ">", so polling ends after 61 timer reloads in a row that bring
     * nothing, which is about 61 × 4.5 s ≈ 275 s of waiting plus request time.
     */
    private static final int MAX_NULLLOAD_TIMES = 60;

    /**
     * Codes for the what field of messages that the network threads post to msgHandler. Both load
     * and reload failures arrive as MSG_LOAD_NOK.
     */
    private static final int MSG_LOAD_OK = 2628;
    private static final int MSG_LOAD_NOK = 2629;

    private static final int MSG_SEND_OK = 1618;
    private static final int MSG_SEND_NOK = 1619;

    private static final int MSG_RELOAD_OK = 3630;

    /**
     * Created in onCreate on the main thread, so every message it handles runs on the main thread
     * and can touch the list and views.
     */
    private Handler msgHandler;

    /**
     * Used both as map keys for the adapter and as the keys searched for inside the body of a
     * "link" message.
     */
    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";

    private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择

    private ImageButton ibtn_sel_img;

    private ImageButton ibtn_search;
    /**
     * Separator between records in a response. Only text that comes before a separator is parsed,
     * so anything after the last one is dropped; "a<br>b<br>c" yields records a and b only.
     */
    static final String MSG_FLIT_KEY = "<br>";

    /**
     * Cleared in onDestroy, so messages that arrive after that are ignored by the handler.
     */
    private boolean mb_isActivityRun;
    /**
     * Taken from the GRPID extra and used as groupid in every request, the lock link and the
     * database update.
     */
    private String  mstr_GroupId;
    private boolean mb_isBigGroupMgr;
    /**
     * True selects the primary server resources for every endpoint and false the alternates ending
     * in 1; set by init_talkLinkSrc.
     */
    private boolean mb_istalkLinkMain;

    private UnifiedBannerView bv;
    private ViewGroup bannerContainer;
    private UnifiedInterstitialAD iad;

    private boolean mb_isLockTalk;

    /**
     * Holds the activity through a WeakReference so that a message posted late by a network thread
     * does not keep a finished activity in memory. It does nothing if the activity has been
     * collected or mb_isActivityRun is false.
     */
    private static class TalkGroupHandler extends Handler {
        private final WeakReference<TalkGroupActivity> mActivity;
        public TalkGroupHandler(TalkGroupActivity activity) {
            mActivity = new WeakReference<TalkGroupActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TalkGroupActivity activity = mActivity.get();
            if (activity != null) {
                if ( activity.mb_isActivityRun == true ) {
                    switch (msg.what) {
                        case MSG_LOAD_OK: {
                            String result = (String) msg.obj;
                            // The new max id is stored before the list is rebuilt, so the next
                            // reload asks only for messages after it.
                            activity.saveNewMsgIDAndMsgCount(result);
                            // A full load replaces the list, unlike MSG_RELOAD_OK, which appends.
                            activity.msgListData.clear();
                            activity.showMsgList(result);
                            activity.mb_canReloadContent = true;
                            // 延时持续拉取最新数据
                            activity.startNextReload();
                        }
                        break;
                        // Both initial load and reload failures arrive here; re-enabling reloads
                        // and arming the timer keeps polling going after a network error.
                        case MSG_LOAD_NOK: {
                            Toast.makeText(activity, "load MSG failed!", Toast.LENGTH_SHORT).show();
                            activity.mb_canReloadContent = true;
                            // 延时拉取最新数据
                            activity.startNextReload();
                        }
                        break;
                        case MSG_SEND_OK: {
                            // If a request is already in flight, reload_Content returns at once,
                            // and the new message shows up on the next timer reload instead.
                            activity.reload_Content();
                        }
                        break;
                        case MSG_SEND_NOK: {
                            Toast.makeText(activity, "聊天内容发送失败，请检查网络！", Toast.LENGTH_SHORT).show();
                        }
                        break;
                        // Reload results are appended without clearing, then polling continues.
                        case MSG_RELOAD_OK: {
                            String result = (String) msg.obj;
                            activity.saveNewMsgIDAndMsgCount(result);
                            activity.showMsgListOther(result);
                            activity.mb_canReloadContent = true;
                            // 延时持续拉取最新数据
                            activity.startNextReload();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkgroup);
        focus = findViewById(R.id.talkmainfocus);
        Intent intent = getIntent();
        // The group id may be null if the extra is missing; it is used as given afterwards.
        mstr_GroupId = intent.getStringExtra("GRPID");

        mb_isBigGroupMgr = false;
        // Only USERLEVEL MEM_LEVEL_MAIN ("4") makes this user a group manager, which turns on the
        // lock-user option in every message.
        if ( intent != null ) {
            String strLevel = intent.getStringExtra("USERLEVEL");
            if ( strLevel != null ) {
                if ( strLevel.equals(String.valueOf(CacheInfoMgr.MEM_LEVEL_MAIN)) ) {
                    mb_isBigGroupMgr = true;
                }
            }
        }

        // Must run before any link getter is called, because they all read mb_istalkLinkMain.
        init_talkLinkSrc();

        mi_MaxMsgID = 0;
        mi_LoadTimes = 0;
        mi_newmsgCount = 0;
        mb_canReloadContent = false;
        mb_isWaitingReload  = false;
        mb_isActivityClosed = false;
        mi_loadpage = 1;
        mb_haveReload = false;

        // A broadcast carrying ALT_USERNAME fills the input box with an "@name" prefix, so the
        // user can address that member.
        altuserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strNetName = intent.getStringExtra("ALT_USERNAME");
                setAltUserNetName(strNetName);
            }
        };

        IntentFilter intentFilter =new IntentFilter();
        intentFilter.addAction("com.example.zhou.iwrite.ALTUSER");
        // Registered here for the activity's whole life and unregistered in onDestroy.
        registerReceiver(altuserReceiver, intentFilter);

        mstr_LocalUid = getLocalUserId();

        mb_isActivityRun = true;

        // Created before load_Content; the network threads skip posting when msgHandler is null,
        // so a response that arrived without it would be lost.
        msgHandler = new TalkGroupHandler(this);

        // Order matters: init_UI creates msgListData and the adapter that load results fill, and
        // init_BackGround paints the focus view that was found above.
        init_UI();
        init_BackGround();
        load_Content();
        CacheInfoMgr.Instance().addReadTimes();

        // Must be set before showAdvertisement, because getBanner adds the banner view to this
        // container.
        bannerContainer = (ViewGroup) this.findViewById(R.id.talk_banner_container);
        showAdvertisement();
    }

    /**
     * Reads the can_send_score preference; any "A" in it, as in "xAy", switches every endpoint to
     * the alternate resource. A missing value reads as "" and keeps the primary endpoints.
     */
    private void init_talkLinkSrc() {
        mb_istalkLinkMain = true;
        String strkey = getResources().getString(R.string.can_send_score);
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String strCanSendScore = sp.getString(strkey, "");
        if ( strCanSendScore.contains("A") ) {
            mb_istalkLinkMain = false;
        }
    }

    /**
     * Shows ads only when both an app id and a banner id are set. The banner needs ad type 2 or
     * more; the interstitial also needs an insert id, type 4 or more and the static
     * mb_canshowTalkAd flag. Type 3 shows only the banner, and type 4 shows both.
     */
    private void showAdvertisement() {
        String strAdAppID = null;
        String strBannerID = null;
        String strInsertID = null;

        strAdAppID = CacheInfoMgr.Instance().getAdAppID(this);
        strBannerID = CacheInfoMgr.Instance().getAdBannerID(this);
        if ( strAdAppID != null && strAdAppID.length() > 0 ){
            if ( strBannerID != null && strBannerID.length() > 0 ) {
                if ( CacheInfoMgr.Instance().getAdverseType() >= 2 ) {
                    getBanner().loadAD();
                    Log.i("AD_DEMO", "调用loadAD");
                }

                strInsertID = CacheInfoMgr.Instance().getAdInsertID(this);
                if ( strInsertID != null && strInsertID.length() > 0 ) {
                    if (CacheInfoMgr.Instance().getAdverseType() >= 4) {
                        if ( CacheInfoMgr.mb_canshowTalkAd ) {
                            showAD();
                            // Cleared after one interstitial, so later openings of this screen
                            // skip it while the flag stays false.
                            CacheInfoMgr.mb_canshowTalkAd = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes out and destroys any previous banner before creating a new one, so the container never
     * holds more than one banner from this method.
     */
    private UnifiedBannerView getBanner() {
        String strAdId = CacheInfoMgr.Instance().getAdAppID(this);
        String posId = CacheInfoMgr.Instance().getAdBannerID(this);
        if (this.bv != null) {
            bannerContainer.removeView(this.bv);
            this.bv.destroy();
        }
        this.bv = new UnifiedBannerView(this, strAdId, posId, this);
        bannerContainer.addView(this.bv, getUnifiedBannerLayoutParams());
        return this.bv;
    }

    /**
     * Banner is as wide as the screen with a 6.4:1 ratio; a 1080 px wide screen gives a height of
     * round(168.75) = 169 px.
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }

    @Override
    public void onNoAD(AdError adError) {
        Log.i("GDT-", String.format("onNoAD, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
        // Fires for either ad; clearing the flag makes a later onADClosed treat the close as the
        // banner's.
        this.bloadInsertAdOK = false;
    }

    @Override
    public void onADOpened() {
        Log.i("GDT-", "onADOpened");
    }

    @Override
    public void onADExposure() {
        Log.i("GDT-Banner", "onADExposure");
    }

    @Override
    public void onADReceive() {
        Log.i("GDT-Banner", "onADReceive");
        // While an interstitial load is pending, a receive callback shows it; when the flag is
        // false nothing more is needed, because the banner is already in the container.
        if (this.bloadInsertAdOK) {
            if ( this.iad != null ) {
                iad.show();
            }
        }
    }

    @Override
    public void onADClosed() {
        Log.i("GDT-Banner", "onADClosed");
        // With no interstitial pending, a close belongs to the banner, so the container is emptied
        // and the banner destroyed. Clearing the flag afterwards makes the next close count as a
        // banner close.
        if ( this.bloadInsertAdOK == false ) {
            if ( this.bv != null ) {
                bannerContainer.removeAllViews();
                this.bv.destroy();
                this.bv = null;
            }
        }
        this.bloadInsertAdOK = false;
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
     * Closes and destroys any earlier interstitial, so after the first block iad is always null
     * and a fresh ad object is built on every call.
     */
    private UnifiedInterstitialAD get_search_IAD() {
        if ( this.iad != null ) {
            this.iad.close();
            this.iad.destroy();
            this.iad = null;
        }

        if ( this.iad == null ) {
            String strAdId = CacheInfoMgr.Instance().getAdAppID(this);
            String posId = CacheInfoMgr.Instance().getAdInsertID(this);
            this.iad = new UnifiedInterstitialAD(this, strAdId, posId, this);
        }

        return this.iad;
    }

    /**
     * Requests an interstitial and sets the flag that routes the shared callbacks to it.
     */
    private void showAD() {
        get_search_IAD().loadAD();
        this.bloadInsertAdOK = true;
    }

    private void setAltUserNetName( String strCallName ) {
        if ( et_talk_input != null ) {
            if( strCallName != null && strCallName.length() > 0 ) {
                et_talk_input.setText("@" + strCallName + "，");
                et_talk_input.setSelection(et_talk_input.getText().toString().length());
            }
        }
    }

    /**
     * Only the maxmsgid value is read here; a response with maxmsgid 120 sets mi_MaxMsgID to 120,
     * and a missing or non-numeric value sets it to 0.
     */
    private void saveNewMsgIDAndMsgCount(String msgData) {
        String strMaxMsgID = "";
        strMaxMsgID = CacheInfoMgr.getValueByKey(msgData, "maxmsgid");
        if(CacheInfoMgr.isNumeric(strMaxMsgID) == true) {
            this.mi_MaxMsgID = Integer.parseInt(strMaxMsgID);
        } else {
            this.mi_MaxMsgID = 0;
        }
    }

    /**
     * Adds records from an incremental reload. Every record is inserted at iDataCount, the size
     * before this batch, so each one lands ahead of the ones just added. Records A, B added to a
     * list of 5 end up as position 5 = B and position 6 = A, the same reversal as the full load.
     * These entries are marked canDelMsg. The list is only notified and scrolled, and the count of
     * empty reloads reset, when at least one record was parsed.
     */
    private void showMsgListOther(String msgData) {
        if ( msgData == null || msgData.length() <= 0 ) {
            return;
        }
        if ( msgListData == null ) {
            return;
        }
        if ( this.mb_isActivityClosed ) {
            return;
        }

        String strGrpUserLevel = "notLockTalk";
        if ( mb_isBigGroupMgr ) {
            strGrpUserLevel = "canLockTalk";
        }

        // Captured once before the loop; every record in this batch is inserted at this index.
        int iDataCount = msgListData.size();

        int iFlitIndex = msgData.indexOf(MSG_FLIT_KEY);
        boolean bUpdate = false;
        // Each pass takes the text before the next separator as one record and keeps the rest for
        // the next pass. The parsing matches showMsgList, so a change to record keys has to be
        // made in both places.
        while (iFlitIndex >= 0 && msgData.length() > 0) {
            String strmsgpart = "";
            strmsgpart = msgData.substring(0, iFlitIndex);
            msgData = msgData.substring(iFlitIndex + MSG_FLIT_KEY.length());

            HashMap<String, String> map = new HashMap<String, String>();
            String strMsgType = "";

            String sendid = "";
            String recvid = "";
            String sendimg = "";
            String recvimg = "";
            String msgid = "";
            String msgcnttype = "";
            String strrecvnetname = "";

            sendid = CacheInfoMgr.getValueByKey(strmsgpart, "senduid").trim();
            recvid = CacheInfoMgr.getValueByKey(strmsgpart, "recvuid").trim();
            sendimg = CacheInfoMgr.getValueByKey(strmsgpart, "senduserimg").trim();
            recvimg = CacheInfoMgr.getValueByKey(strmsgpart, "recvuserimg").trim();
            msgid = CacheInfoMgr.getValueByKey(strmsgpart, "messageid").trim();
            msgcnttype = CacheInfoMgr.getValueByKey(strmsgpart, "cnttype").trim();
            strrecvnetname = CacheInfoMgr.getValueByKey(strmsgpart, "sendnetname").trim();

            // 判断收发信息
            strMsgType = "send";
            // mstr_LocalUid is never null, because the preference read has "" as its default.
            if (mstr_LocalUid.equals(sendid) == false) {
                strMsgType = "recv";
            }
            // This key holds the sender's net name taken from sendnetname.
            map.put("RecvNetName", strrecvnetname);
            map.put("msgtype", strMsgType);
            map.put("imgUrl", sendimg);
            map.put("msgUid", sendid);
            map.put("msgId", msgid);
            map.put("msgDelLink", getTalkDelMsgLink());
            map.put("msgCntType", msgcnttype);
            map.put("talkCanLock", strGrpUserLevel);
            map.put("talkLockLink", getTalkLockUserLink(sendid, mstr_GroupId));

            String strmsgcnt = CacheInfoMgr.getValueByKey(strmsgpart, "msg").trim();
            // For "link" records, the title and link are read up to the share_cntend marker, and
            // the shown text is cut just before the first marker; a body with no marker is shown
            // whole.
            if (msgcnttype.equals("link")) {
                // 解析标题和链接
                String tmptitle = CacheInfoMgr.getValueByKeySplit(strmsgcnt, TITLE, getResources().getString(R.string.share_cntend));
                map.put(TITLE, tmptitle);
                String tmplink = CacheInfoMgr.getValueByKeySplit(strmsgcnt, LINK, getResources().getString(R.string.share_cntend));
                map.put(LINK, tmplink);
                //解析内容
                int subIndex = strmsgcnt.indexOf(getResources().getString(R.string.share_cntend));
                if (subIndex >= 0) {
                    strmsgcnt = strmsgcnt.substring(0, subIndex);
                }
            } else {
                map.put(TITLE, "");
                map.put(LINK, "");
            }
            map.put("msgCnt", strmsgcnt);

            // strmsgpart is reused to hold the date, so this has to stay the last read from the
            // record.
            strmsgpart = CacheInfoMgr.getValueByKey(strmsgpart, "talkdate").trim();
            map.put("msgTime", strmsgpart);

            map.put("POPTYPE", "POPUINFO");
            map.put("msgCanDel", "canDelMsg");
            msgListData.add(iDataCount, map);

            bUpdate = true;

            // mb_haveReload is already true by the time a reload result is handled, because
            // reload_Content sets it right after starting the request.
            if ( mb_haveReload ) {
                mi_newmsgCount++;
            }
            iFlitIndex = msgData.indexOf(MSG_FLIT_KEY);
        }

        if(bUpdate==true) {
            mi_LoadTimes = 0;
            talkListAdapter.notifyDataSetChanged();
            if (msgListData.size() > 0) {
                lv_talk_content.smoothScrollToPosition(msgListData.size()-1);
            }
        }
    }

    /**
     * Adds the count of reloaded records to this group's row of XGrpMsgNum. Counts of zero or
     * less are skipped, and database errors are only printed.
     */
    private void saveAddMsgCount( int inewmsgCount ) {
        if ( inewmsgCount <= 0 ) {
            return;
        }
        MyOpenHelper dbOpen = new MyOpenHelper(this);
        // Updates only an existing row for the group; if there is none, nothing changes and the
        // count is lost.
        String sqlstr = "update XGrpMsgNum set msgnum = msgnum + ?  where groupid = ? ;";
        SQLiteDatabase db;
        try {
            db = dbOpen.getReadableDatabase();
            if (db != null) {
                // Both values are passed as bound arguments instead of being joined into the SQL
                // text.
                db.execSQL(sqlstr, new Object[]{inewmsgCount, mstr_GroupId});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the group id and target uid to the lock endpoint as given, for example
     * base?groupid=g1&username=u7. The adapter gets this link only to lock that sender.
     */
    private String getTalkLockUserLink( String strTargetUid, String strGroupid ) {
        String strlink = "";
        strlink = getResources().getString(R.string.save_rejectuser_asp) +
                "?groupid=" + strGroupid + "&username=" + strTargetUid;
        return strlink;
    }

    /**
     * Chooses the primary or alternate delete endpoint according to mb_istalkLinkMain; every
     * record carries this link for the adapter.
     */
    private String getTalkDelMsgLink() {
        String strlink = "";
        strlink = getResources().getString(R.string.del_group_msg_asp);
        if ( mb_istalkLinkMain == false ) {
            strlink = getResources().getString(R.string.del_group_msg_asp1);
        }
        return strlink;
    }

    /**
     * Builds the list from a full load, which the handler clears first. Each record is inserted at
     * index 0, so the list ends up in reverse response order: R1, R2, R3 become R3, R2, R1. The
     * view then scrolls to the last entry.
     */
    private void showMsgList( String msgData ) {
        if ( msgData == null || msgData.length() <= 0 ) {
            return;
        }
        if ( msgListData == null ) {
            return;
        }
        if ( this.mb_isActivityClosed ) {
            return;
        }

        // The adapter is told the manager and endpoint settings before any row is added, so every
        // row is drawn with them.
        talkListAdapter.setBigGroupMgr(mb_isBigGroupMgr);
        talkListAdapter.setTalkLinkMain(mb_istalkLinkMain);

        String strGrpUserLevel = "notLockTalk";
        if ( mb_isBigGroupMgr ) {
            strGrpUserLevel = "canLockTalk";
        }

        // Same record parsing as showMsgListOther; only the insert position and the msgCanDel
        // value differ.
        int iFlitIndex = msgData.indexOf(MSG_FLIT_KEY);
        while (iFlitIndex >= 0 && msgData.length() > 0) {
            String strmsgpart = "";
            strmsgpart = msgData.substring(0, iFlitIndex);
            msgData = msgData.substring(iFlitIndex + MSG_FLIT_KEY.length());

            HashMap<String, String> map = new HashMap<String, String>();
            String strMsgType = "";

            String sendid = "";
            String recvid = "";
            String sendimg = "";
            String recvimg = "";
            String msgid = "";
            String msgcnttype = "";
            String strrecvnetname = "";

            sendid = CacheInfoMgr.getValueByKey(strmsgpart, "senduid").trim();
            recvid = CacheInfoMgr.getValueByKey(strmsgpart, "recvuid").trim();
            sendimg = CacheInfoMgr.getValueByKey(strmsgpart, "senduserimg").trim();
            recvimg = CacheInfoMgr.getValueByKey(strmsgpart, "recvuserimg").trim();
            msgid = CacheInfoMgr.getValueByKey(strmsgpart, "messageid").trim();
            msgcnttype = CacheInfoMgr.getValueByKey(strmsgpart, "cnttype").trim();
            strrecvnetname = CacheInfoMgr.getValueByKey(strmsgpart, "sendnetname").trim();

            // 判断收发信息
            strMsgType = "send";
            if (mstr_LocalUid.equals(sendid) == false) {
                strMsgType = "recv";
            }
            map.put("RecvNetName", strrecvnetname);
            map.put("msgtype", strMsgType);
            map.put("imgUrl", sendimg);
            map.put("msgUid", sendid);
            map.put("msgId", msgid);
            map.put("msgDelLink", getTalkDelMsgLink());
            map.put("msgCntType", msgcnttype);
            map.put("talkCanLock", strGrpUserLevel);
            map.put("talkLockLink", getTalkLockUserLink(sendid, mstr_GroupId));

            String strmsgcnt = CacheInfoMgr.getValueByKey(strmsgpart, "msg").trim();
            if (msgcnttype.equals("link")) {
                // 解析标题和链接
                String tmptitle = CacheInfoMgr.getValueByKeySplit(strmsgcnt, TITLE, getResources().getString(R.string.share_cntend));
                map.put(TITLE, tmptitle);
                String tmplink = CacheInfoMgr.getValueByKeySplit(strmsgcnt, LINK, getResources().getString(R.string.share_cntend));
                map.put(LINK, tmplink);
                //解析内容
                int subIndex = strmsgcnt.indexOf(getResources().getString(R.string.share_cntend));
                if (subIndex >= 0) {
                    strmsgcnt = strmsgcnt.substring(0, subIndex);
                }
            } else {
                map.put(TITLE, "");
                map.put(LINK, "");
            }
            map.put("msgCnt", strmsgcnt);

            strmsgpart = CacheInfoMgr.getValueByKey(strmsgpart, "talkdate").trim();
            map.put("msgTime", strmsgpart);

            map.put("POPTYPE", "POPUINFO");
            // Fully loaded messages get notDelMsg, and only messages added by a reload get
            // canDelMsg.
            map.put("msgCanDel", "notDelMsg");
            msgListData.add(0, map);

            iFlitIndex = msgData.indexOf(MSG_FLIT_KEY);
        }

        // Called even when no record was parsed, unlike the reload path.
        talkListAdapter.notifyDataSetChanged();

        if (msgListData.size() > 0) {
            lv_talk_content.smoothScrollToPosition(msgListData.size()-1);
        }
    }

    private void init_UI() {

        et_talk_input = (EditText)findViewById(R.id.et_talkmain_input);

        btn_talk_send = (Button)findViewById(R.id.btn_talkmain_send);
        btn_talk_return = (ImageButton)findViewById(R.id.btn_talkmain_return);
        ibtn_sel_img = (ImageButton)findViewById(R.id.ibtn_sendimg);
        btn_more_tip = (Button)findViewById(R.id.btn_more_tip);
        btn_talk_tip = (Button)findViewById(R.id.btn_talk_tip);
        btn_talkrefrsh = (ImageButton)findViewById(R.id.btn_talkrefrsh);
        ibtn_setbackground = (ImageButton)findViewById(R.id.ibtn_setbackground);
        ibtn_search = (ImageButton)findViewById(R.id.ibtn_search);
        // The background button is hidden below API 16, because init_BackGround can only apply a
        // picture with setBackground from that level on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ibtn_setbackground.setVisibility(View.VISIBLE);
        } else{
            ibtn_setbackground.setVisibility(View.GONE);
        }

        btn_talk_send.setOnClickListener(this);
        ibtn_sel_img.setOnClickListener(this);
        btn_more_tip.setOnClickListener(this);
        btn_talk_tip.setOnClickListener(this);
        btn_talkrefrsh.setOnClickListener(this);
        ibtn_setbackground.setOnClickListener(this);
        ibtn_search.setOnClickListener(this);

        btn_talk_return.setOnClickListener(this);

        // Turns the send label red while pressed and black on release. Returning false lets the
        // click still reach onClick.
        btn_talk_send.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() ) {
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

        lv_talk_content = (RecyclerView) findViewById(R.id.lv_talkmain_content);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        lv_talk_content.setLayoutManager(linearLayoutManager);

        // The adapter holds this exact list object, so the handler methods change it in place and
        // never replace it.
        msgListData = new ArrayList<HashMap<String,String>>();
        talkListAdapter =  new TalkGroupAdapter(this, msgListData);
        lv_talk_content.setAdapter(talkListAdapter);
    }

    /**
     * Arms a single 4.5 s timer for the next incremental reload. mb_isWaitingReload keeps a second
     * timer from being queued while one is pending. It is set before the closed check, so once the
     * activity is closed the flag stays true and no later call schedules again. mi_LoadTimes counts
     * the reloads since one last brought records; once it exceeds MAX_NULLLOAD_TIMES, polling stops
     * until the counter is reset and a reload runs.
     */
    private void startNextReload() {
        if ( mb_isWaitingReload ) {
            return;
        }
        mb_isWaitingReload = true;
        if ( mb_isActivityClosed ) {
            return;
        }
        if ( mi_LoadTimes > MAX_NULLLOAD_TIMES ) {
            mb_isWaitingReload = false;
            return;
        }
        // A Handler made here posts to the main thread, so the delayed run can safely touch the
        // flags and call reload_Content.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mb_isWaitingReload = false;
                if ( !mb_isActivityClosed ) {
                    reload_Content();
                    // Counted even when reload_Content skips because a request is still in flight.
                    mi_LoadTimes += 1;
                }
            }
        }, 4500);
    }

    /**
     * Starts one incremental reload. It does nothing while a request is in flight, and with no
     * stored user id it sends nothing, so nothing arms the next poll.
     */
    private void reload_Content() {
        if(!mb_canReloadContent) {
            return;
        }
        String strBaseLink = "";
        strBaseLink = getReloadLink();

        String strLinkData = "";
        String strUserID = "";
        strUserID = getLocalUserId();
        if ( strUserID != null && strUserID.length() > 0 ) {
            // For example base?userid1=u1&page=1&newid=120&groupid=g1; newid makes the server
            // return only newer messages.
            strLinkData = strBaseLink + "?userid1=" + strUserID + "&page=" + mi_loadpage + "&newid=" + mi_MaxMsgID + "&groupid=" + mstr_GroupId;
            if ( this.mb_isActivityClosed ) {
                return;
            }
            DownLoad_Link_String_Other(strLinkData);
            // Cleared after starting the request; the handler sets it again when the result,
            // success or failure, arrives.
            mb_canReloadContent = false;
            mb_haveReload = true;
        }
    }

    private String getReloadLink() {
        String strlink = "";
        strlink = getResources().getString(R.string.get_grpmsg_other_asp);
        if ( mb_istalkLinkMain == false ) {
            strlink = getResources().getString(R.string.get_grpmsg_other_asp1);
        }
        return strlink;
    }

    /**
     * The initial full load; unlike reload_Content it is not gated, and mi_MaxMsgID is still 0
     * here, so newid=0 is sent.
     */
    private void load_Content() {
        String strBaseLink = "";
        strBaseLink = getLoadLink();

        String strLinkData = "";
        String strUserID = "";
        strUserID = getLocalUserId();
        if ( strUserID != null && strUserID.length() > 0 ) {
            strLinkData = strBaseLink + "?userid1=" + strUserID + "&page=" + mi_loadpage + "&newid=" + mi_MaxMsgID + "&groupid=" + mstr_GroupId;
            DownLoad_Link_String(strLinkData);
        }
    }

    private String getLoadLink() {
        String strlink = "";
        strlink = getResources().getString(R.string.get_grpmsg_main_asp);
        if ( mb_istalkLinkMain == false ) {
            strlink = getResources().getString(R.string.get_grpmsg_main_asp1);
        }
        return strlink;
    }

    /**
     * Each time the screen comes back, focus is moved to the root view.
     */
    protected void onResume() {
        super.onResume();
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Setting these flags first makes a pending timer run and any late network result do
        // nothing.
        this.mb_isActivityClosed = true;
        this.mb_isActivityRun = false;
        // Saves the reload count once, when the activity ends.
        saveAddMsgCount(this.mi_newmsgCount);
        if ( altuserReceiver != null ) {
            unregisterReceiver(altuserReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_talkmain_send : {
                try {
                    // The input is trimmed, cut to 1000 characters (1500 becomes 1000) and checked
                    // for blocked words. The box is cleared before the send starts, so a blocked
                    // message stays in it for editing.
                    String strInput = et_talk_input.getText().toString().trim();
                    if (strInput.length() > 0) {
                        int iInputLen = strInput.length();
                        strInput = strInput.substring(0, (iInputLen > 1000 ? 1000 : iInputLen));
                        if (isMsgValid(strInput)) {
                            et_talk_input.setText("");
                            saveMsgtoServer(strInput);
                            // Resetting the counter alone does not restart a stopped poll; the
                            // MSG_SEND_OK → reload → MSG_RELOAD_OK path calls startNextReload
                            // again.
                            mi_LoadTimes = 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.btn_talkself: {
                Intent talksefintent = new Intent(this, TalkCenterActivity.class);
                talksefintent.putExtra(getResources().getString(R.string.talk_cennter_type), getResources().getString(R.string.talk_type_all));
                startActivity(talksefintent);
                btn_talk_tip.setVisibility(View.INVISIBLE);
                btn_more_tip.setVisibility(View.INVISIBLE);
            }
            break;
            case R.id.btn_talk_tip: {
                Intent talkcenterintent = new Intent(this, TalkCenterActivity.class);
                talkcenterintent.putExtra(getResources().getString(R.string.talk_cennter_type), getResources().getString(R.string.talk_type_all));
                startActivity(talkcenterintent);
                btn_talk_tip.setVisibility(View.INVISIBLE);
                btn_more_tip.setVisibility(View.INVISIBLE);
            }
            break;
            case R.id.btn_talkmain_return: {
                finish();
            }
            break;
            case R.id.btn_talkrefrsh: {
                // The reload is skipped if a request is in flight, but the empty-reload counter is
                // still reset.
                reload_Content();
                mi_LoadTimes = 0;
            }
            break;
            case R.id.ibtn_entertype: {
                procEntertypeSet();
            }
            break;
            case R.id.ibtn_search : {
                Intent intentSearch = new Intent(this, SearchActivity.class);
                intentSearch.putExtra("SEARCH_TYPE", "SEARCH_LOCAL");
                startActivity(intentSearch);
            }
            break;
            case R.id.ibtn_sendimg : {
                // Opens the photo upload screen with the group id as both the receiver id and the
                // receiver image; the result comes back through onActivityResult with
                // PUSH_PHOTO_CODE.
                String strSenduid = getLocalUserId();
                String strSendimgPath = CacheInfoMgr.Instance().getUserServImgPath(this);
                String strRecvuid = mstr_GroupId;
                String strRecvimgPath = mstr_GroupId;
                Intent intentPushPhoto = new Intent(this, PushPhotoActivity.class);
                intentPushPhoto.putExtra("SendUid", strSenduid);
                intentPushPhoto.putExtra("SendImg", strSendimgPath);
                intentPushPhoto.putExtra("RecvUid", strRecvuid);
                intentPushPhoto.putExtra("RecvImg", strRecvimgPath);
                String strupaddress = getUploadImgLink();
                intentPushPhoto.putExtra("UpImgAsp", strupaddress);
                startActivityForResult(intentPushPhoto, getResources().getInteger(R.integer.PUSH_PHOTO_CODE));
            }
            break;
            case R.id.ibtn_setbackground:
                // Opens the background picker dialog; only reachable on API 16+ because the button
                // is hidden otherwise.
                procSelBakGround();
                break;
            case R.id.ibtn_talkhelp: {
                Intent talkhelpintent = new Intent(this, WebViewActivity.class);
                String strLink = getResources().getString(R.string.get_talkhelp_asp);
                talkhelpintent.putExtra("LINK",strLink);
                talkhelpintent.putExtra("TITLE", "");
                startActivity(talkhelpintent);
            }
            break;
            default:
                break;
        }
    }

    private String getUploadImgLink() {
        String strLink = getResources().getString(R.string.upload_grpbigphoto_address);
        if ( mb_istalkLinkMain == false ) {
            strLink = getResources().getString(R.string.upload_grpbigphoto_address1);
        }
        return strLink;
    }

    /**
     * Shows a two-button dialog with the stored enter type highlighted and saves 1 or 2 when a
     * button is clicked; any other stored value highlights neither button.
     */
    private void procEntertypeSet(){
        final AlertDialog selEnterDlg = new AlertDialog.Builder(this).create();
        selEnterDlg.show();
        Window win = selEnterDlg.getWindow();
        win.setContentView(R.layout.enter_sel_dlg);
        Button btnEnter1 = (Button)win.findViewById(R.id.btn_enter1);
        Button btnEnter2 = (Button)win.findViewById(R.id.btn_enter2);

        int iEntertype = CacheInfoMgr.Instance().getEnterType(this);

        if ( iEntertype == 1 ) {
            btnEnter1.setBackgroundColor(Color.argb(210, 186, 250, 104));
        } else if (iEntertype == 2) {
            btnEnter2.setBackgroundColor(Color.argb(210, 186, 250, 104));
        }

        btnEnter1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selEnterDlg.dismiss();
                CacheInfoMgr.Instance().saveEnterType(1, TalkGroupActivity.this);
            }
        });

        btnEnter2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selEnterDlg.dismiss();
                CacheInfoMgr.Instance().saveEnterType(2, TalkGroupActivity.this);
            }
        });
    }

    /**
     * Blocks a message when it contains any listed substring anywhere, even inside a longer word.
     * The test is case-sensitive, which is why both cases of some entries are listed. Empty input
     * passes, and send only calls this for non-empty text.
     */
    private boolean isMsgValid( String msg ) {
        if ( msg == null || msg.length() <= 0 ) {
            return true;
        }
        if ( msg.contains("QQ")  || msg.contains("qq")
                || msg.contains("SB") || msg.contains("sb")
                || msg.contains("傻逼") || msg.contains("傻B")
                || msg.contains("妈逼") || msg.contains("微信")
                || msg.contains("婊子") || msg.contains("神经")
                || msg.contains("我操") || msg.contains("操你妈")
                || msg.contains("老公") || msg.contains("老婆")
                || msg.contains("情书") || msg.contains("恋爱")
                || msg.contains("亲嘴") || msg.contains("表白")
                || msg.contains("鸡巴") || msg.contains("男朋友")
                || msg.contains("女朋友") || msg.contains("喜欢我")
                || msg.contains("喜欢你") || msg.contains("男友")
                || msg.contains("女友") || msg.contains("贱人")
                || msg.contains("滚") || msg.contains("他妈的")
                || msg.contains("有病") || msg.contains("老子")
                || msg.contains("找死") || msg.contains("脑残")
                || msg.contains("智障") || msg.contains("二逼")) {
            Toast.makeText(this, "不可发敏感或者骂人的信息！", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // After a photo push returns, the chat is reloaded whatever the result code, and the
        // empty-reload counter is reset.
        if (requestCode == getResources().getInteger(R.integer.PUSH_PHOTO_CODE)) {
            reload_Content();
            mi_LoadTimes = 0;
        }
        else if (requestCode == PHOTO_REQUEST_GALLERY)
        {
            // Copies the picked image as a JPEG at quality 85 into BACKPHOTOFILE, then records it
            // in preferences and applies it. The preference is written only after the file is
            // saved, so a failed write keeps the previous background setting; a pick with no
            // readable path or no decodable picture keeps it too.
            if (data != null)
            {
                Uri uri = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // Asks the media provider for the picked image's file path; the path stays null if
                // the cursor is null, empty or has no DATA column.
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                String picturePath = null;
                if (cursor != null) {
                    if (cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0) {
                        picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    }
                    cursor.close();
                }
                Bitmap bmp = BitmapFactory.decodeFile(picturePath);
                if (bmp == null) {
                    // The base class is still told about the result before returning, as on the
                    // normal path.
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                File zlqsystemdb = new File(CacheInfoMgr.Instance().getSystemDBPath(this, BACKPHOTOFILE));
                // mkdir creates only the last directory level.
                if ( !zlqsystemdb.exists() ) {
                    zlqsystemdb.mkdir();
                }

                File zlqFile = new File(zlqsystemdb, BACKPHOTOFILE);

                try {
                    FileOutputStream fos = new FileOutputStream(zlqFile);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.flush();
                    fos.close();
                    // The preference is written and the background reapplied only after the file
                    // has been flushed and closed.
                    setBackGround(true);
                    init_BackGround();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The values are gathered on the calling thread and captured as finals for the worker thread.
     * Empty or null messages are ignored.
     */
    private void saveMsgtoServer(String msg) {
        if ( msg == null || msg.length() <= 0 ) {
            return;
        }
        final String strSendUid = getLocalUserId();
        final String strSendUserImg = CacheInfoMgr.Instance().getUserServImgPath(this);
        final String strSendMsg = tryFormatMsg(msg);
        final String strMsgTime = getLocalDateTime();
        final String strGroupId = this.mstr_GroupId;
        final String strNetName = getLocalUserNetName();
        final String strCntType = getMsgType(msg);

        // The POST runs on its own thread with 15 s connect and read timeouts. The result only
        // reaches the screen through MSG_SEND_OK or MSG_SEND_NOK on msgHandler.
        new Thread() {//开启新线程
            public void run() {
                String strUrl = getSaveMsgLink();
                    OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                    //设置超时
                    httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                    httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                    OkHttpClient httpclient = httpBuilder.build();

                    // Form fields the save endpoint receives; talktype is always empty and cnttype
                    // comes from getMsgType.
                    FormBody.Builder formBodyBuilder = new FormBody.Builder()
                                .add("senduid", strSendUid)
                                .add("senduserimg", strSendUserImg)
                                .add("talktype", "")
                                .add("msg", strSendMsg)
                                .add("talkdate", strMsgTime)
                                .add("groupid", strGroupId)
                                .add("netname", strNetName)
                                .add("cnttype", strCntType);
                    FormBody formBody = formBodyBuilder.build();
                    Request request = new Request.Builder().post(formBody).url(strUrl).build();
                    Call call = httpclient.newCall(request);
                    try {
                        Response response = call.execute();
                        if (response.isSuccessful()) {
                            String result = response.body().string().trim();
                            Log.i("zlq-result", result);
                            if (msgHandler != null) {
                                Message msgProc = msgHandler.obtainMessage();
                                msgProc.what = MSG_SEND_OK;
                                msgProc.obj = result;
                                msgHandler.sendMessage(msgProc);
                            }
                        } else {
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
        }.start();
    }

    private String getSaveMsgLink(){
        String strlink = "";
        strlink = getResources().getString(R.string.save_talkgrp_msg_asp);
        if ( mb_istalkLinkMain == false ) {
            strlink = getResources().getString(R.string.save_talkgrp_msg_asp1);
        }
        return strlink;
    }

    /**
     * Local device time in the pattern yyyy-MM-dd HH:mm:ss, sent as the message's talkdate.
     */
    private String getLocalDateTime() {
        //设置日期格式
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date());
    }

    /**
     * Returns "" when no net name has been saved.
     */
    private String getLocalUserNetName() {
        String perference = getResources().getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(perference, MODE_PRIVATE);
        String perferenceKey = getResources().getString(R.string.net_name);
        return sp.getString(perferenceKey, "");
    }

    /**
     * Returns "" when no user id is stored and pops debug info in that case; callers treat "" as
     * "not logged in" and skip their requests.
     */
    private String getLocalUserId() {
        String perference = getResources().getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(perference , MODE_PRIVATE);
        String perferenceKey = getResources().getString(R.string.user_key);
        String strUserid = "";
        strUserid = sp.getString(perferenceKey, "");
        if ( strUserid != null ) {
            if ( strUserid.length() <= 0 ) {
                CacheInfoMgr.PopDebugInfo(this, "TalkCenter-getLocalUserId-zlq-UserID=", strUserid);
            }
        } else {
            CacheInfoMgr.PopDebugInfo(this, "TalkCenter-getLocalUserId-zlq-UserID=", strUserid);
        }

        return strUserid;
    }

    /**
     * Used for reloads: a 2xx body is posted as MSG_RELOAD_OK and appended, while a failure is
     * posted as MSG_LOAD_NOK, which shows a toast and keeps polling.
     */
    private void DownLoad_Link_String_Other( final String strLink) {
        new Thread() {//开启新线程
            public void run() {
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                //设置超时
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpclient = httpBuilder.build();
                Request request = new Request.Builder().get().url(strLink).build();
                Call call = httpclient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string().trim();
                        if ( msgHandler != null ) {
                            Message msgProc = msgHandler.obtainMessage();
                            msgProc.what = MSG_RELOAD_OK;
                            msgProc.obj = result;
                            msgHandler.sendMessage(msgProc);
                        }
                    }
                    else {
                        if ( msgHandler != null ) {
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if ( msgHandler != null ) {
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * Used for the initial load: a 2xx body is posted as MSG_LOAD_OK, which clears and rebuilds
     * the list.
     */
    private void DownLoad_Link_String( final String strLink) {
        new Thread() {//开启新线程
            public void run() {
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                //设置超时
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpclient = httpBuilder.build();
                Request request = new Request.Builder().get().url(strLink).build();
                Call call = httpclient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string().trim();
                        if ( msgHandler != null ) {
                            Message msgProc = msgHandler.obtainMessage();
                            msgProc.what = MSG_LOAD_OK;
                            msgProc.obj = result;
                            msgHandler.sendMessage(msgProc);
                        }
                    }
                    else {
                        if ( msgHandler != null ) {
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if ( msgHandler != null ) {
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * Sends a GET with the same timeouts and only logs the outcome; nothing is posted to the
     * handler.
     */
    private void OnlyProc_Link( final String strLink) {
        new Thread() {//开启新线程
            public void run() {
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                //设置超时
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpclient = httpBuilder.build();
                Request request = new Request.Builder().get().url(strLink).build();
                Call call = httpclient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string().trim();
                        Log.i("zlq-unlock successfull!", result);
                    }
                    else {
                        Log.i("zlq-unlock fail!", null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("zlq-unlock fail!", null);
                }
            }
        }.start();
    }

    /**
     * Dialog with three choices: pick a gallery image (handled in onActivityResult as
     * PHOTO_REQUEST_GALLERY), restore the default background, or cancel.
     */
    private void procSelBakGround() {
        final AlertDialog selPhotoDlg = new AlertDialog.Builder(this).create();
        selPhotoDlg.show();
        Window win = selPhotoDlg.getWindow();
        win.setContentView(R.layout.alertsel_dialog);
        Button btnRecover = (Button)win.findViewById(R.id.btn_recover);
        Button btnGallary = (Button)win.findViewById(R.id.btn_gallary);
        Button btnCanc = (Button)win.findViewById(R.id.btn_cancel);

        btnGallary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                selPhotoDlg.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });

        btnCanc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selPhotoDlg.dismiss();
            }
        });

        btnRecover.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selPhotoDlg.dismiss();
                // The default drawable is shown at once, and the NONE preference makes
                // init_BackGround use it later too.
                focus.setBackgroundResource(R.drawable.bg_activity);
                setBackGround(false);
            }
        });
    }

    private void setBackGround(boolean bSet) {
        // save the background file name, or NONE for the default background.
        String perference = getResources().getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(perference , MODE_PRIVATE);
        String perferenceKey = getResources().getString(R.string.talk_ground_file);

        SharedPreferences.Editor editor = sp.edit();
        if ( bSet == false ) {
            editor.putString(perferenceKey, NOBACKHOTO);
        } else {
            editor.putString(perferenceKey, BACKPHOTOFILE);
        }
        // commit writes synchronously, so init_BackGround called right after sees the new value.
        editor.commit();

    }

    /**
     * Applies the background named in the preference, using NONE when unset. If the file named
     * there is missing, the current background is kept, and below API 16 a picture is never
     * applied.
     */
    private void init_BackGround() {
        String perference = getResources().getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(perference , MODE_PRIVATE);
        String perferenceKey = getResources().getString(R.string.talk_ground_file);
        String strGroundFile = sp.getString(perferenceKey, NOBACKHOTO);
        if ( strGroundFile.equals(NOBACKHOTO) ) {
            focus.setBackgroundResource(R.drawable.bg_activity);
        } else {
            String strFullName = CacheInfoMgr.Instance().getSystemDBFilePath(this, strGroundFile);
            File zlqFile = new File(strFullName);
            if ( zlqFile.exists() ) {
                try {
                    BitmapDrawable bmpDraw = new BitmapDrawable(BitmapFactory.decodeFile(strFullName));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        focus.setBackground(bmpDraw);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every outgoing message is sent with cnttype "text", so only incoming records can take the
     * link parsing path.
     */
    private String getMsgType( String strMsg ) {
        return "text";
    }

    /**
     * Returns the text unchanged; saveMsgtoServer sends whatever this returns.
     */
    private String tryFormatMsg( String strMsg ) {
        return strMsg;
    }
}
