/*
 * Runs a group chat screen that downloads one talk channel's messages from a server, polls for
 * newer ones, sends typed text and photos, and lets the user change the screen background. Network
 * work runs on short-lived background threads that report back through TalkMainHandler on the main
 * thread, where the shared list behind the RecyclerView adapter is filled and the next poll is
 * scheduled. A full load replaces the list and later polls append to it, chained by the
 * mb_canReloadContent and mb_isWaitingReload flags so at most one poll is pending. Broadcast
 * receivers update the unread tip, the muted-user list and an @mention in the input box. Ad banner
 * and interstitial callbacks from the imported ad library are handled in the same class.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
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
 * Acts as its own click listener for every button and as the listener for both the banner and the
 * interstitial ad, so the ad callbacks below are shared by the two ad kinds.
 */
public class TalkMainCenterActivity extends AppCompatActivity  implements View.OnClickListener, UnifiedInterstitialADListener, UnifiedBannerADListener {

    /**
     * Message codes carried in Message.what from the worker threads to TalkMainHandler; each value
     * must stay distinct because handleMessage switches on them.
     */
    private static final int MSG_LOAD_OK = 2020;
    private static final int MSG_LOAD_NOK = 2021;
    private static final int MSG_RELOAD_OK = 3030;
    /**
     * Send results use their own pair of codes, but both full loads and polls report failure with
     * MSG_LOAD_NOK.
     */
    private static final int MSG_SEND_OK = 1010;
    private static final int MSG_SEND_NOK = 1011;

    /**
     * Id of the signed-in user, read once in onCreate and compared with each message's sender id
     * to choose between the "send" and "recv" layouts.
     */
    private String mstr_LocalUid;
    /**
     * Non-editable view that takes focus in onResume and also carries the chosen background image.
     */
    private View focus;

    private RecyclerView lv_talk_content;
    /**
     * The same list object is handed to TalkListMainAdapter, so changes made here show up once
     * notifyDataSetChanged is called; every entry is a map of string fields keyed by names such as
     * "msgCnt" and "msgId".
     */
    private ArrayList<HashMap<String, String>> msgListData;
    private TalkListMainAdapter talkListAdapter;

    private EditText et_talk_input;
    private Button btn_talk_send;
    private ImageButton btn_talk_return;

    private Button btn_new_msg;
    private TextView tv_lock_info;
    /**
     * True while the local user is muted; it blocks sending text and photos and shows the unmute
     * button.
     */
    private boolean mb_isLockTalk;

    private Button btn_talk_sky;        //sky
    private Button btn_talk_dragon;     //dragon
    private Button btn_talk_write;      //write
    private Button btn_more_tip;
    private Button btn_talk_tip;

    private ImageButton btn_more;

    private ImageButton btn_talk_self;
    private ImageButton btn_talkrefrsh;
    private ImageButton ibtn_sel_img;
    private ImageButton btn_talk_mgr;
    private ImageButton ibtn_setbackground;
    private ImageButton ibtn_search;
    private ImageButton ibtn_talkhelp;
    private ImageButton ibtn_entertype;

    /**
     * Set from the "talkmgr" value of a full load: 1 or more makes the user a group manager, 2 or
     * more also a big group manager.
     */
    private boolean mb_isBigGroupMgr;
    private boolean mb_isGroupMgr;
    /**
     * Group id from the start intent; it is added to every request URL and passed to the
     * lock-state service and the manager screen.
     */
    private String  mstr_GroupTypeId;
    private LinearLayout layout_plus;
    /**
     * Channel name sent as "talktype" in every request; it starts as the sky channel text and is
     * switched by the three channel buttons.
     */
    private String mstr_talkType;

    /**
     * Highest message id reported by the last response, sent back as "newid" on the next request;
     * reset to 0 when the response has no numeric value.
     */
    private int mi_MaxMsgID;
    /**
     * Counts polls since new messages last arrived; startNextReload stops scheduling once it
     * passes MAX_NULLLOAD_TIMES.
     */
    private int mi_LoadTimes;
    /**
     * Gate that lets only one poll request run at a time: cleared when a poll starts and set again
     * when TalkMainHandler receives any load result.
     */
    private boolean mb_canReloadContent;
    /**
     * True while a delayed poll is posted and has not yet run, so startNextReload never queues a
     * second one.
     */
    private boolean mb_isWaitingReload;

    /**
     * Set in onDestroy so parsing methods, delayed polls and reloads skip their work after the
     * screen closes.
     */
    private boolean mb_isActivityClosed;
    private boolean mb_isActivityRun;
    /**
     * Set after a message is sent successfully; onDestroy then awards the chat bonus once.
     */
    private boolean mb_canGiveScore;

    private int     mi_loadpage;

    /**
     * Three receivers registered in onCreate and unregistered in onDestroy; each forwards one
     * intent extra to a refresh method.
     */
    private BroadcastReceiver userstateReiceiver;
    private BroadcastReceiver lockstateReiceiver;
    private BroadcastReceiver altuserReceiver;

    /**
     * File name of the saved background image; it is also the value stored in preferences when a
     * custom background is active.
     */
    private static final String BACKPHOTOFILE = "zlqbackphoto.jpg";
    /**
     * Preference value meaning the default background drawable is used.
     */
    private static final String NOBACKHOTO = "NONE";
    /**
     * With the check "greater than 5", polling stops after the counter reaches 6, that is after
     * six polls in a row that brought nothing new.
     */
    private static final int MAX_NULLLOAD_TIMES = 5;
    /**
     * Separator between records in server responses; text after the last separator is not parsed
     * as a record.
     */
    static final String MSG_FLIT_KEY = "<br>";

    /**
     * Keys used both for start-intent extras and for the title and link fields of shared-link
     * messages.
     */
    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";

    /**
     * Request code for a crop result; no branch in onActivityResult handles it.
     */
    private static final int PHOTO_REQUEST_CUT = 3;//结果
    private static final int PHOTO_REQUEST_GALLERY = 2;//从相册中选择

    private UnifiedInterstitialAD iad;
    private UnifiedBannerView bv;
    private ViewGroup bannerContainer;
    /**
     * True from the moment an interstitial load is requested until an ad is closed or fails;
     * onADReceive and onADClosed use it to tell the interstitial from the banner.
     */
    private boolean bloadInsertAdOK = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkmain1);

        focus = (View)findViewById(R.id.talkmainfocus);

        mstr_talkType = getResources().getString(R.string.talk_sky_txt);
        Intent startIntent = getIntent();
        mstr_GroupTypeId = startIntent.getStringExtra(getResources().getString(R.string.group_typeid_key));

        String strTalkTitle = startIntent.getStringExtra(TITLE);
        // The title extra replaces the default channel only when one was passed; the length test
        // is on the default resource text.
        if((strTalkTitle != null) && (mstr_talkType.length() > 0))
        {
            mstr_talkType = strTalkTitle;
        }

        mi_MaxMsgID = 0;
        mi_LoadTimes = 0;
        mb_canReloadContent = false;
        mb_isWaitingReload = false;
        mb_isActivityClosed = false;
        mb_isGroupMgr = false;
        mb_isBigGroupMgr = false;
        mb_isLockTalk = false;

        // Receives the user state pushed by the app, carrying the server's total message count,
        // and updates the unread tips.
        userstateReiceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String strState = intent.getStringExtra("USER_STATE");
                refreshTalkState(strState);
            }
        };

        IntentFilter userfilter = new IntentFilter();
        userfilter.addAction("com.example.zhou.iwrite.DNLOADRECIVER");
        registerAppReceiver(userstateReiceiver, userfilter);

        // Receives the list of muted users and updates the mute text and the unmute button.
        lockstateReiceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String strState = intent.getStringExtra("LOCK_STATE");
                refreshLockState(strState);
            }
        };

        IntentFilter lockfilter = new IntentFilter();
        lockfilter.addAction("com.example.zhou.iwrite.DNLOCKRECIVER");
        registerAppReceiver(lockstateReiceiver, lockfilter);

        // Receives a user name to mention and writes it into the input box.
        altuserReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String strAltUserName = intent.getStringExtra("ALT_USERNAME");
                setAltUserNetName(strAltUserName);
            }
        };

        IntentFilter altfilter = new IntentFilter();
        altfilter.addAction("com.example.zhou.iwrite.ALTUSER");
        registerAppReceiver(altuserReceiver, altfilter);

        // The order below matters: the handler must exist before refreshTalkType starts the first
        // download thread that posts to it, and init_UI must have created the buttons and the
        // shared list that refreshTalkType and the results use.
        mstr_LocalUid = getLocalUserId();
        mb_isActivityRun = true;
        msgHandler = new TalkMainHandler(this);
        init_UI();
        init_BackGround();

        refreshTalkType(mstr_talkType);

        // The lock-state service is given the group id so it can report the muted list for this
        // group; onDestroy stops it.
        Intent intent = new Intent(this, DnLockStateService.class);
        intent.putExtra("GROUP_TYPEID", mstr_GroupTypeId);
        startService(intent);

        // Counts this visit in the shared cache.
        CacheInfoMgr.Instance().addReadTimes();

        bannerContainer = (ViewGroup) this.findViewById(R.id.talk_banner_container);
        showAdvertisement();
    }

    /**
     * On API 33 and later a receiver registered at runtime must state whether it is exported;
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, while older versions use the
     * two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Shows ads by level: nothing when the app id or banner id is empty, a banner when the ad type
     * is 2 or more, and also an interstitial when an insert id exists, the type is 4 or more and
     * the static flag still allows it.
     */
    private void showAdvertisement()
    {
        String strAdAppID = CacheInfoMgr.Instance().getAdAppID(this);
        String strAdBannerID = CacheInfoMgr.Instance().getAdBannerID(this);
        if(((strAdAppID == null) || (strAdAppID.length() <= 0)) || ((strAdBannerID == null) || (strAdBannerID.length() <= 0)))
        {
            return;
        }

        if(CacheInfoMgr.Instance().getAdverseType() >= 2)
        {
            getBanner().loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }

        String strAdInsertID = CacheInfoMgr.Instance().getAdInsertID(this);
        if((strAdInsertID == null) || (strAdInsertID.length() <= 0))
        {
            return;
        }

        if(CacheInfoMgr.Instance().getAdverseType() >= 4)
        {
            // The static flag is cleared after the first interstitial, so later openings of this
            // screen in the same process skip it until other code sets the flag again.
            if(CacheInfoMgr.mb_canshowTalkAd)
            {
                showAD();
                CacheInfoMgr.mb_canshowTalkAd = false;
            }
        }
    }

    /**
     * Removes and destroys any earlier banner before creating a new one, so the container never
     * holds two banners.
     */
    private UnifiedBannerView getBanner()
    {
        String strAdAppID = CacheInfoMgr.Instance().getAdAppID(this);
        String strAdBannerID = CacheInfoMgr.Instance().getAdBannerID(this);
        if(bv != null)
        {
            bannerContainer.removeView(bv);
            bv.destroy();
        }

        this.bv = new UnifiedBannerView(this, strAdAppID, strAdBannerID, this);
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;
    }

    /**
     * Banner spans the screen width with a height of width divided by 6.4; on a 1080-pixel-wide
     * screen that is 168.75, rounded to 169.
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams()
    {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }

    /**
     * Called for a failed banner or interstitial; clearing the flag means the next close tears
     * down the banner.
     */
    @Override
    public void onNoAD(AdError error) {
        Log.i("GDT-", String.format("onNoAD, error code: %d, error msg: %s",
                error.getErrorCode(), error.getErrorMsg()));
        bloadInsertAdOK = false;
    }

    @Override
    public void onADOpened() {
        Log.i("GDT-","onADOpened");
    }

    /**
     * Fires for both ad kinds; while an interstitial load is pending it is shown as soon as an ad
     * arrives.
     */
    @Override
    public void onADReceive()
    {
        Log.i("GDT-Banner", "onADReceive");
        if(bloadInsertAdOK)
        {
            if(iad != null)
            {
                iad.show();
            }
        }
    }

    @Override
    public void onADExposure() {
        Log.i("GDT-Banner", "onADExposure");
    }

    /**
     * When no interstitial is pending the close is taken to be the banner's, so the banner is
     * removed from its container and destroyed; the flag is reset in every case.
     */
    @Override
    public void onADClosed()
    {
        Log.i("GDT-Banner", "onADClosed");
        if(!bloadInsertAdOK)
        {
            if(bv != null)
            {
                bannerContainer.removeAllViews();
                bv.destroy();
                bv = null;
            }
        }

        bloadInsertAdOK = false;
    }

    @Override
    public void onADClicked()
    {
        Log.i("GDT-Banner", "onADClicked : " + "clickUrl");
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
     * Always closes and destroys the previous interstitial first, so the following null test
     * always passes and a fresh ad object is built with the current app and insert ids.
     */
    private UnifiedInterstitialAD get_search_IAD()
    {
        if(iad != null)
        {
            iad.close();
            iad.destroy();
            iad = null;
        }

        if(iad == null)
        {
            String strAdAppID = CacheInfoMgr.Instance().getAdAppID(this);
            String strAdInsertID = CacheInfoMgr.Instance().getAdInsertID(this);
            iad = new UnifiedInterstitialAD(this, strAdAppID, strAdInsertID, this);
        }

        return iad;
    }

    /**
     * The flag is set right after the load request so that onADReceive shows the interstitial when
     * it arrives.
     */
    private void showAD()
    {
        get_search_IAD().loadAD();
        bloadInsertAdOK = true;
    }

    private void setAltUserNetName(String strAltUserName)
    {
        if(et_talk_input != null)
        {
            if((strAltUserName != null) && (strAltUserName.length() > 0))
            {
                String strAltName = "@" + strAltUserName + "，";
                et_talk_input.setText(strAltName);
                et_talk_input.setSelection(et_talk_input.getText().toString().length());
            }
        }
    }

    /**
     * Reads the server message count, stores it in the cache and shows both unread tips when it
     * exceeds the count saved locally; for example a server count of 12 against a saved 10 shows
     * them, and 10 against 10 hides them.
     */
    private void refreshTalkState(String strState)
    {
        if((strState != null) && (strState.length() > 0))
        {
            String strMsgCount = CacheInfoMgr.getValueByKey(strState, "talkmsgcount");
            int iTalkMsgCount = CacheInfoMgr.parse2Int(strMsgCount);
            CacheInfoMgr.Instance().setTalkMsgCount(iTalkMsgCount);

            SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            int iLocalTalkCount = pref.getInt(getResources().getString(R.string.talk_msg_count), 0);
            // Guard for a broadcast that arrives before init_UI has looked up the tip buttons.
            if((btn_talk_tip == null) || (btn_more_tip == null))
            {
                return;
            }

            if(iTalkMsgCount > iLocalTalkCount)
            {
                btn_more_tip.setVisibility(View.VISIBLE);
                btn_talk_tip.setVisibility(View.VISIBLE);
            }
            else
            {
                btn_more_tip.setVisibility(View.INVISIBLE);
                btn_talk_tip.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds the mute text from the lock tip resource plus one user name per line and marks the
     * local user muted when any record's user id matches theirs.
     */
    private void refreshLockState(String strState)
    {
        if(((strState == null) || (strState.length() <= 0)))
        {
            return;
        }

        StringBuilder stb = new StringBuilder(getResources().getString(R.string.lock_tip_txt));

        String strUserCount = CacheInfoMgr.getValueByKey(strState, "usercount");
        int iUserCount = 0;
        // A missing or non-numeric user count counts as 0, which clears the mute state and shows
        // the "none" text.
        if(CacheInfoMgr.isNumeric(strUserCount))
        {
            iUserCount = Integer.parseInt(strUserCount);
        }

        if(iUserCount <= 0)
        {
            stb.append("暂无");
            tv_lock_info.setText(stb.toString());
            mb_isLockTalk = false;
            btn_new_msg.setVisibility(View.GONE);
            return;
        }

        String strLocalUid = getLocalUserId();
        boolean bisLockTalk = false;
        int iPos = strState.indexOf(MSG_FLIT_KEY);
        String strMsg;
        // Each pass cuts off one record ending in the separator; for "a<br>b<br>c" it reads "a"
        // and "b", and "c" is dropped because no separator follows it.
        while(iPos >= 0 && strState.length() > 0)
        {
            strMsg = strState.substring(0, iPos);
            strState = strState.substring(iPos + MSG_FLIT_KEY.length());

            String strUserId = CacheInfoMgr.getValueByKey(strMsg, "userid").trim();
            String strUserName = CacheInfoMgr.getValueByKey(strMsg, "username").trim();
            if(strLocalUid.equals(strUserId))
            {
                bisLockTalk = true;
            }

            stb.append(strUserName);
            stb.append("\n");

            iPos = strState.indexOf(MSG_FLIT_KEY);
        }

        // The unmute button is shown only to a muted user.
        tv_lock_info.setText(stb.toString());
        mb_isLockTalk = bisLockTalk;
        if(mb_isLockTalk)
        {
            btn_new_msg.setVisibility(View.VISIBLE);
        }
        else
        {
            btn_new_msg.setVisibility(View.GONE);
        }
    }

    /**
     * Saves two values from a response: the total message count goes to the cache and to
     * preferences, and the highest message id becomes the "newid" for the next poll.
     */
    private void saveNewMsgIDAndMsgCount(String strAllMsg)
    {
        String strMsgCount = CacheInfoMgr.getValueByKey(strAllMsg, "talkmsgcount");
        if(CacheInfoMgr.isNumeric(strMsgCount))
        {
            int iNewMsgCount = Integer.parseInt(strMsgCount);
            CacheInfoMgr.Instance().setTalkMsgMainCount(iNewMsgCount);
            saveNewTalkMsgMainCount();                              //保存入sharedpreference
        }

        String strMaxMsgID = CacheInfoMgr.getValueByKey(strAllMsg, "maxmsgid");
        if(CacheInfoMgr.isNumeric(strMaxMsgID))
        {
            mi_MaxMsgID = Integer.parseInt(strMaxMsgID);
        }
        else
        {
            mi_MaxMsgID = 0;
        }
    }

    /**
     * Adds polled messages after the existing ones; these entries are marked deletable, unlike
     * those from a full load.
     */
    private void showMsgListOther(String strAllMsg)
    {
        if( (strAllMsg == null) ||
                (strAllMsg.length() <= 0) ||
                (msgListData == null) ||
                (mb_isActivityClosed))
        {
            return;
        }

        String strLockTalk;
        // Every entry in a batch carries the same flag telling the adapter whether the lock action
        // is allowed, based on the manager state set by the last full load.
        if(mb_isGroupMgr)
        {
            strLockTalk = "canLockTalk";
        }
        else
        {
            strLockTalk = "notLockTalk";
        }

        boolean bShowNewMsg = false;
        HashMap<String, String> map;

        // Every record is inserted at the size the list had before the loop, so each new one lands
        // in front of the ones parsed earlier in this batch; with 3 existing items and records A
        // then B, the list ends as 3 old items, B, A.
        int iListSize = msgListData.size();
        String strMsg;
        int iPos = strAllMsg.indexOf(MSG_FLIT_KEY);
        while(iPos >= 0 && strAllMsg.length() > 0)
        {
            strMsg = strAllMsg.substring(0, iPos);
            strAllMsg = strAllMsg.substring(iPos + MSG_FLIT_KEY.length());

            map = new HashMap<String, String>();

            String strSendUid = CacheInfoMgr.getValueByKey(strMsg, "senduid").trim();
            CacheInfoMgr.getValueByKey(strMsg, "recvuid").trim();
            String strSendUserImg = CacheInfoMgr.getValueByKey(strMsg, "senduserimg").trim();
            CacheInfoMgr.getValueByKey(strMsg, "recvuserimg").trim();
            String strMessageId = CacheInfoMgr.getValueByKey(strMsg, "messageid").trim();
            String strMsgType = CacheInfoMgr.getValueByKey(strMsg, "cnttype").trim();
            String strNetName = CacheInfoMgr.getValueByKey(strMsg,"sendnetname").trim();

            // Messages whose sender id matches the local user are laid out as sent, all others as
            // received.
            String strMsgInfo;
            if(mstr_LocalUid.equals(strSendUid))
            {
                strMsgInfo = "send";            //自己发送的消息
            }
            else
            {
                strMsgInfo = "recv";            //接收到的消息
            }

            map.put("RecvNetName", strNetName);
            map.put("msgtype", strMsgInfo);
            map.put("imgUrl", strSendUserImg);
            map.put("msgUid", strSendUid);
            map.put("msgId", strMessageId);
            map.put("msgDelLink", getResources().getString(R.string.del_talkmsg_main_asp));
            map.put("msgCntType", strMsgType);
            map.put("talkCanLock", strLockTalk);
            map.put("talkLockLink", getResources().getString(R.string.save_lockuser_asp) + mstr_GroupTypeId);

            String strMsgCnt = CacheInfoMgr.getValueByKey(strMsg, "msg").trim();
            // For shared-link messages the title and link are pulled from the content using the
            // share end marker, and the visible text is cut at that marker; other types get empty
            // title and link so the adapter always finds both keys.
            if(strMsgType.equals("link"))
            {
                String strTitle = CacheInfoMgr.getValueByKeySplit(strMsgCnt, TITLE, getResources().getString(R.string.share_cntend));
                String strLink = CacheInfoMgr.getValueByKeySplit(strMsgCnt, LINK, getResources().getString(R.string.share_cntend));

                map.put(TITLE, strTitle);
                map.put(LINK, strLink);

                int iEnd = strMsgCnt.indexOf(getResources().getString(R.string.share_cntend));
                if(iEnd >= 0)
                {
                    strMsgCnt = strMsgCnt.substring(0, iEnd);
                }
            }
            else
            {
                map.put(TITLE, "");
                map.put(LINK, "");
            }
            map.put("msgCnt", strMsgCnt);

            String strTime = CacheInfoMgr.getValueByKey(strMsg, "talkdate").trim();
            map.put("msgTime", strTime);
            map.put("POPTYPE", "POPUINFO");

            map.put("msgCanDel", "canDelMsg");
            msgListData.add(iListSize , map);
            bShowNewMsg = true;

            iPos = strAllMsg.indexOf(MSG_FLIT_KEY);
        }

        // Only a batch with at least one record resets the idle-poll counter and scrolls to the
        // last row, so empty polls let polling run down.
        if(bShowNewMsg)
        {
            mi_LoadTimes = 0;       //有新消息，空载计数重新开始
            talkListAdapter.notifyDataSetChanged();
            if(msgListData.size() > 0)
            {
                lv_talk_content.smoothScrollToPosition(msgListData.size() - 1);
            }
        }
    }

    /**
     * Builds the list from a full load; the caller clears the list first, and these entries are
     * marked not deletable.
     */
    private void showMsgList(String strAllMsg)
    {
        if( (strAllMsg == null) ||
                (strAllMsg.length() <= 0) ||
                (msgListData == null) ||
                (mb_isActivityClosed))
        {
            return;
        }

        // The manager level from the response sets both flags; for example "2" makes the user a
        // manager and a big group manager, "1" only a manager, and a missing or non-numeric value
        // neither.
        String strTalkMgr = CacheInfoMgr.getValueByKey(strAllMsg, "talkmgr");
        int iMgrSign;
        if(CacheInfoMgr.isNumeric(strTalkMgr))
        {
            iMgrSign = Integer.parseInt(strTalkMgr);
        }
        else
        {
            iMgrSign = 0;
        }

        mb_isGroupMgr = (iMgrSign > 0);
        mb_isBigGroupMgr = (iMgrSign > 1);
        talkListAdapter.setBigGroupMgr(mb_isBigGroupMgr);

        String strLockTalk;
        if(mb_isGroupMgr)
        {
            strLockTalk = "canLockTalk";
        }
        else
        {
            strLockTalk = "notLockTalk";
        }


        HashMap<String, String> map;
        String strMsg;
        int iPos = strAllMsg.indexOf(MSG_FLIT_KEY);
        while(iPos >= 0 && strAllMsg.length() > 0)
        {
            strMsg = strAllMsg.substring(0, iPos);
            strAllMsg = strAllMsg.substring(iPos + MSG_FLIT_KEY.length());

            map = new HashMap<String, String>();

            String strSendUid = CacheInfoMgr.getValueByKey(strMsg, "senduid").trim();
            CacheInfoMgr.getValueByKey(strMsg, "recvuid").trim();
            String strSendUserImg = CacheInfoMgr.getValueByKey(strMsg, "senduserimg").trim();
            CacheInfoMgr.getValueByKey(strMsg, "recvuserimg").trim();
            String strMessageId = CacheInfoMgr.getValueByKey(strMsg, "messageid").trim();
            String strMsgType = CacheInfoMgr.getValueByKey(strMsg, "cnttype").trim();
            String strNetName = CacheInfoMgr.getValueByKey(strMsg,"sendnetname").trim();

            String strMsgInfo;
            if(mstr_LocalUid.equals(strSendUid))
            {
                strMsgInfo = "send";            //自己发送的消息
            }
            else
            {
                strMsgInfo = "recv";            //接收到的消息
            }

            map.put("RecvNetName", strNetName);
            map.put("msgtype", strMsgInfo);
            map.put("imgUrl", strSendUserImg);
            map.put("msgUid", strSendUid);
            map.put("msgId", strMessageId);
            map.put("msgDelLink", getResources().getString(R.string.del_talkmsg_main_asp));
            map.put("msgCntType", strMsgType);
            map.put("talkCanLock", strLockTalk);
            map.put("talkLockLink", getResources().getString(R.string.save_lockuser_asp) + mstr_GroupTypeId);

            String strMsgCnt = CacheInfoMgr.getValueByKey(strMsg, "msg").trim();
            if(strMsgType.equals("link"))
            {
                String strTitle = CacheInfoMgr.getValueByKeySplit(strMsgCnt, TITLE, getResources().getString(R.string.share_cntend));
                String strLink = CacheInfoMgr.getValueByKeySplit(strMsgCnt, LINK, getResources().getString(R.string.share_cntend));

                map.put(TITLE, strTitle);
                map.put(LINK, strLink);

                int iEnd = strMsgCnt.indexOf(getResources().getString(R.string.share_cntend));
                if(iEnd >= 0)
                {
                    strMsgCnt = strMsgCnt.substring(0, iEnd);
                }
            }
            else
            {
                map.put(TITLE, "");
                map.put(LINK, "");
            }
            map.put("msgCnt", strMsgCnt);

            String strTime = CacheInfoMgr.getValueByKey(strMsg, "talkdate").trim();
            map.put("msgTime", strTime);
            map.put("POPTYPE", "POPUINFO");

            map.put("msgCanDel", "notDelMsg");
            // Inserting each record at index 0 reverses the response order, so the first record
            // parsed ends up at the bottom of the list.
            msgListData.add(0 , map);

            iPos = strAllMsg.indexOf(MSG_FLIT_KEY);
        }

        // The adapter is refreshed even when no record was parsed, so an empty response leaves an
        // empty list on screen.
        talkListAdapter.notifyDataSetChanged();
        if(msgListData.size() > 0)
        {
            lv_talk_content.smoothScrollToPosition(msgListData.size() - 1);
        }
    }

    /**
     * Reads the message count stored under the same preference key that saveNewTalkMsgMainCount
     * writes, defaulting to 0.
     */
    private int getLocalTalkMsgMainCount()
    {
        String strConfigFile = getResources().getString(R.string.config_file);
        SharedPreferences pref = getSharedPreferences(strConfigFile, MODE_PRIVATE);
        return pref.getInt(getResources().getString(R.string.talk_msgmain_count), 0);
    }

    /**
     * Writes the cached message count to preferences; commit writes synchronously before
     * returning.
     */
    private void saveNewTalkMsgMainCount()
    {
        int iTalkMsgCount = CacheInfoMgr.Instance().getTalkMsgMainCount();
        String strConfigFile = getResources().getString(R.string.config_file);
        SharedPreferences pref = getSharedPreferences(strConfigFile, MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(getResources().getString(R.string.talk_msgmain_count), iTalkMsgCount);
        edit.commit();
    }

    /**
     * Looks up all views, registers this activity as the click listener and connects the
     * RecyclerView to the shared message list.
     */
    private void init_UI()
    {
        // The request page starts at 1 and is sent with both full loads and polls.
        mi_loadpage = 1;
        mb_canGiveScore = false;

        tv_lock_info = (TextView)findViewById(R.id.tv_lock_info);
        et_talk_input = (EditText)findViewById(R.id.et_talkmain_input);
        btn_talk_send = (Button)findViewById(R.id.btn_talkmain_send);
        btn_talk_return = (ImageButton)findViewById(R.id.btn_talkmain_return);

        btn_new_msg = (Button)findViewById(R.id.btn_new_msg);

        btn_talk_sky = (Button)findViewById(R.id.btn_talk_sky);                 //sky
        btn_talk_dragon = (Button)findViewById(R.id.btn_talk_dragon);           //dragon
        btn_talk_mgr = (ImageButton)findViewById(R.id.btn_talkmgr);            //talk Mgr
        ibtn_sel_img = (ImageButton)findViewById(R.id.ibtn_sendimg);
        btn_talk_write = (Button)findViewById(R.id.btn_talk_write);               //write

        btn_more = (ImageButton)findViewById(R.id.btn_more);
        btn_more_tip = (Button)findViewById(R.id.btn_more_tip);

        btn_talk_self = (ImageButton)findViewById(R.id.btn_talkself);
        btn_talk_tip = (Button)findViewById(R.id.btn_talk_tip);

        btn_talkrefrsh = (ImageButton)findViewById(R.id.btn_talkrefrsh);
        layout_plus = (LinearLayout)findViewById(R.id.layout_plus);

        ibtn_setbackground = (ImageButton)findViewById(R.id.ibtn_setbackground);
        ibtn_search = (ImageButton)findViewById(R.id.ibtn_search);
        ibtn_talkhelp = (ImageButton)findViewById(R.id.ibtn_talkhelp);
        ibtn_entertype = (ImageButton)findViewById(R.id.ibtn_entertype);

        // The background button is offered only on API 16 and above, the same level
        // init_BackGround needs to apply a custom background.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            ibtn_setbackground.setVisibility(View.VISIBLE);
        }
        else
        {
            ibtn_setbackground.setVisibility(View.GONE);
        }

        btn_talk_send.setOnClickListener(this);
        btn_talk_return.setOnClickListener(this);
        btn_new_msg.setOnClickListener(this);

        ibtn_sel_img.setOnClickListener(this);
        btn_talk_dragon.setOnClickListener(this);
        btn_talk_sky.setOnClickListener(this);
        btn_talk_mgr.setOnClickListener(this);
        btn_talk_write.setOnClickListener(this);

        btn_more.setOnClickListener(this);
        btn_more_tip.setOnClickListener(this);

        btn_talk_self.setOnClickListener(this);
        btn_talk_tip.setOnClickListener(this);
        btn_talkrefrsh.setOnClickListener(this);

        ibtn_setbackground.setOnClickListener(this);
        ibtn_search.setOnClickListener(this);
        ibtn_talkhelp.setOnClickListener(this);
        ibtn_entertype.setOnClickListener(this);

        // Colors the send label red while pressed and black on release; returning false lets the
        // normal click still reach onClick.
        btn_talk_send.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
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

        lv_talk_content = (RecyclerView)findViewById(R.id.lv_talkmain_content);
        LinearLayoutManager manager = new LinearLayoutManager(TalkMainCenterActivity.this);
        lv_talk_content.setLayoutManager(manager);

        msgListData = new ArrayList<HashMap<String, String>>();
        talkListAdapter = new TalkListMainAdapter(this, msgListData);
        lv_talk_content.setAdapter(talkListAdapter);
    }

    /**
     * Schedules a single poll 4.5 seconds later, so a new poll is queued only after the previous
     * result has been handled.
     */
    private void startNextReload()
    {
        if(mb_isWaitingReload)
        {
            return;
        }
        // The flag is set before the closed-screen check, so once the screen is closed no further
        // poll can be scheduled.
        mb_isWaitingReload = true;

        if(mb_isActivityClosed)
        {
            return;
        }

        if(mi_LoadTimes > MAX_NULLLOAD_TIMES)      //连续空载5次则不再启动
        {
            mb_isWaitingReload = false;
            return;
        }

            // Called from TalkMainHandler on the main thread, so this Handler posts the poll back
            // onto the main thread.
            Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                mb_isWaitingReload = false;
                // The screen may close during the 4.5-second wait, so the state is checked again
                // before polling.
                if(mb_isActivityClosed)     //延时执行时判断Activity的状态
                {
                    return;
                }

                reload_Content(mstr_talkType);
                // Counted after every poll; showMsgListOther resets it when new messages arrive,
                // and once it passes 5 no new poll is scheduled.
                mi_LoadTimes++;
            }
        }, 4500);
    }

    /**
     * Polls for messages newer than mi_MaxMsgID; skipped when a poll is already running or no user
     * id is stored.
     */
    private void reload_Content(String strTalkType)
    {
        if(!mb_canReloadContent)
        {
            return;
        }

        String strMainAddress = getResources().getString(R.string.get_talkmsg_other_asp);
        String strLocalUid = getLocalUserId();
        if((strLocalUid == null) || (strLocalUid.length() <= 0))
        {
            return;
        }

        StringBuilder stb = new StringBuilder(strMainAddress);
        stb.append("?userid1=");
        stb.append(strLocalUid);
        stb.append("&talktype=");
        stb.append(strTalkType);
        stb.append("&page=");
        stb.append(mi_loadpage);
        stb.append("&newid=");
        stb.append(mi_MaxMsgID);
        stb.append("&groupid=");
        stb.append(mstr_GroupTypeId);
        if(mb_isActivityClosed)
        {
            return;
        }

        // The gate is cleared after the thread starts; this is safe because the result is handled
        // on the main thread only after this method returns.
        DownLoad_Link_String_Other(stb.toString());
        mb_canReloadContent = false;
    }

    /**
     * Full load for the current channel; unlike reload_Content it ignores the gate, and its result
     * clears the list.
     */
    private void load_Content()
    {
        String strMainAddress = getResources().getString(R.string.get_talkmsg_main_asp);

        String strLocalUid = getLocalUserId();
        if((strLocalUid == null) || (strLocalUid.length() <= 0))
        {
            return;
        }

        StringBuilder stb = new StringBuilder(strMainAddress);
        stb.append("?userid1=");
        stb.append(strLocalUid);
        stb.append("&talktype=");
        stb.append(mstr_talkType);
        stb.append("&page=");
        stb.append(mi_loadpage);
        stb.append("&newid=");
        stb.append(mi_MaxMsgID);
        stb.append("&groupid=");
        stb.append(mstr_GroupTypeId);
        DownLoad_Link_String(stb.toString());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //为了防止出现首次进入EditText就获取到焦点的问题
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    /**
     * The closed flags are set first so that pending delayed polls and handler messages skip their
     * work.
     */
    @Override
    protected void onDestroy()
    {
        mb_isActivityClosed = true;
        mb_isActivityRun = false;

        super.onDestroy();

        if(lockstateReiceiver != null)
        {
            unregisterReceiver(lockstateReiceiver);
        }

        if(altuserReceiver != null)
        {
            unregisterReceiver(altuserReceiver);
        }

        if(userstateReiceiver != null)
        {
            unregisterReceiver(userstateReiceiver);
        }

        Intent intent = new Intent(this, DnLockStateService.class);
        stopService(intent);

        // A session in which a message was sent adds 10 points to the stored score, but only when
        // a net name is set; for example 30 becomes 40.
        if(mb_canGiveScore)
        {
            String strConfigFile = getResources().getString(R.string.config_file);
            SharedPreferences pref = getSharedPreferences(strConfigFile, MODE_PRIVATE);
            String strNetName = pref.getString(getResources().getString(R.string.net_name), null);
            if((strNetName == null) || (strNetName.length() <= 0))       //未设置网名
            {
                return;
            }

            String scoreStr = getResources().getString(R.string.user_score_key);
            int iScore = pref.getInt(scoreStr, 0);
            iScore += 10;
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt(scoreStr, iScore);
            edit.commit();

            new ToastUtil().Short(this, "  聊天赠送 10 个积分  ").setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Both the plus button and its tip open the extra tools row; a second tap does not
            // hide it again.
            case R.id.btn_more_tip:
            case R.id.btn_more:
                if(layout_plus.getVisibility() == View.GONE)
                {
                    layout_plus.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_new_msg:
                // Unmuting costs points: with at least 20 the server link removes this user from
                // the group's muted list and the mute state is cleared locally at once, without
                // waiting for the server's reply; otherwise a dialog explains that the mute ends
                // by itself the next day.
                if(canUnLockTalk())
                {
                    String strLocalUid = getLocalUserId();
                    String strDelLink = new StringBuilder(getResources().getString(R.string.del_lockuser_asp)).append(mstr_GroupTypeId)
                            .append("&username=").append(strLocalUid).toString();
                    OnlyProc_Link(strDelLink);
                    ReleaseScore();
                    mb_isLockTalk = false;
                    btn_new_msg.setVisibility(View.GONE);
                }
                else
                {
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage("亲，您的积分不足以解禁发言，可等待第二天自动解除！")
                            .setPositiveButton("知道了", null)
                            .show();
                }
                break;
            case R.id.btn_talk_tip:
            case R.id.btn_talkself:
                // Opening the personal talk center counts as reading, so both unread tips are
                // hidden.
                Intent intent = new Intent(TalkMainCenterActivity.this, TalkCenterActivity.class);
                intent.putExtra(getResources().getString(R.string.talk_cennter_type), getResources().getString(R.string.talk_type_all));
                startActivity(intent);

                btn_talk_tip.setVisibility(View.INVISIBLE);
                btn_more_tip.setVisibility(View.INVISIBLE);

                break;
            case R.id.btn_talkrefrsh:
                // Manual refresh goes through the poll gate, so it does nothing while a poll is
                // running, and it restarts the idle count.
                reload_Content(mstr_talkType);
                mi_LoadTimes = 0;

                break;
            case R.id.btn_talkmgr:
                showTalkMgr();
                break;
            case R.id.ibtn_setbackground:
                procSelBakGround();
                break;
            case R.id.ibtn_search:
                Intent intentSearch = new Intent(this, SearchActivity.class);
                intentSearch.putExtra("SEARCH_TYPE", "SEARCH_LOCAL");
                startActivity(intentSearch);
                break;
            case R.id.ibtn_talkhelp:
                Intent intentHelp = new Intent(this, WebViewActivity.class);
                intentHelp.putExtra("LINK", getResources().getString(R.string.get_talkhelp_asp));
                intentHelp.putExtra("TITLE", "");
                startActivity(intentHelp);
                break;
            case R.id.ibtn_entertype:
                procEntertypeSet();
                break;
            case R.id.btn_talkmain_return:
                finish();
                break;
            case R.id.btn_talkmain_send:
                // A muted user gets a dialog and no message is sent.
                if(mb_isLockTalk)
                {
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage("亲，您已被系统禁言，\n可自行解禁或者等待第二天系统解禁！")
                            .setPositiveButton("知道了", null)
                            .show();
                    break;
                }

                try
                {
                    String strInput = et_talk_input.getText().toString().trim();
                    if(strInput.length() > 0)
                    {
                        int ilen = strInput.length();
                        // Input longer than 1000 characters is cut to its first 1000; a
                        // 1500-character message sends characters 0 to 999.
                        String strSendMsg = strInput.substring(0, (ilen > 1000) ? 1000 : ilen);
                        // The box is cleared only after the text passes the word filter, so
                        // rejected text stays for editing.
                        if(isMsgValid(strSendMsg))
                        {
                            et_talk_input.setText("");
                            saveMsgtoServer(strSendMsg);
                            mi_LoadTimes = 0;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_talk_dragon:
                // Each channel button switches the channel, reloads it in full and restarts the
                // idle count.
                refreshTalkType(getResources().getString(R.string.talk_dragon_txt));
                mi_LoadTimes = 0;
                break;
            case R.id.btn_talk_sky:
                refreshTalkType(getResources().getString(R.string.talk_sky_txt));
                mi_LoadTimes = 0;
                break;
            case R.id.btn_talk_write:
                refreshTalkType(getResources().getString(R.string.talk_write_txt));
                mi_LoadTimes = 0;
                break;
            case R.id.ibtn_sendimg:
                if(mb_isLockTalk)
                {
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage("亲，您已被系统禁言，\n可自行解除或者等待第二天自动解除！")
                            .setPositiveButton("知道了", null)
                            .show();
                    break;
                }

                String strSendUid = getLocalUserId();
                String strSendUserImg = CacheInfoMgr.Instance().getUserServImgPath(this);

                // The recipient extras carry the current channel and group id, since the photo
                // goes to the group rather than to one user.
                String strRecvUid = mstr_talkType;
                String strRecvUserImg = mstr_GroupTypeId;

                Intent pushPhotoIntent = new Intent(this, PushPhotoActivity.class);
                pushPhotoIntent.putExtra("SendUid", strSendUid);
                pushPhotoIntent.putExtra("SendImg", strSendUserImg);
                pushPhotoIntent.putExtra("RecvUid", strRecvUid);
                pushPhotoIntent.putExtra("RecvImg", strRecvUserImg);
                pushPhotoIntent.putExtra("UpImgAsp", getResources().getString(R.string.upload_mainbigphoto_address));

                // On return onActivityResult polls for the new photo whatever the result code.
                startActivityForResult(pushPhotoIntent, getResources().getInteger(R.integer.PUSH_PHOTO_CODE));
                break;
            default:break;
        }
    }

    /**
     * Shows a two-choice dialog for the enter type; the stored choice, 1 or 2, is highlighted, and
     * tapping either saves it and closes the dialog.
     */
    private void procEntertypeSet()
    {
        final android.support.v7.app.AlertDialog selEnterDlg = new android.support.v7.app.AlertDialog.Builder(TalkMainCenterActivity.this).create();
        selEnterDlg.show();
        Window window = selEnterDlg.getWindow();
        window.setContentView(R.layout.enter_sel_dlg);

        Button btn_enter1 = (Button)window.findViewById(R.id.btn_enter1);
        Button btn_enter2 = (Button)window.findViewById(R.id.btn_enter2);

        int iEnterType = CacheInfoMgr.Instance().getEnterType(this);
        if(iEnterType == 1)
        {
            btn_enter1.setBackgroundColor(Color.argb(210, 186, 250, 104));
        }
        else if(iEnterType == 2)
        {
            btn_enter2.setBackgroundColor(Color.argb(210, 186, 250, 104));
        }

        btn_enter1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selEnterDlg.dismiss();
                CacheInfoMgr.Instance().saveEnterType(1, TalkMainCenterActivity.this);
            }
        });

        btn_enter2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selEnterDlg.dismiss();
                CacheInfoMgr.Instance().saveEnterType(2, TalkMainCenterActivity.this);
            }
        });
    }

    /**
     * Rejects a message containing any of a fixed set of substrings and shows a toast; the match
     * is case-sensitive and also hits the listed words inside longer words, and empty text counts
     * as valid.
     */
    private boolean isMsgValid(String strMsg)
    {
        if((strMsg == null) || (strMsg.length() <= 0))
        {
            return true;
        }

        boolean ret = true;

        /**
         *  1: QQ qq 2:SB sb 傻逼 傻B 3:妈逼 4: 微信 5: 婊子 6:神经 7: 我操  8: 操你妈 9: 老公 10: 老婆
         *  11: 情书 12:恋爱 13: 亲嘴 14: 表白 15: 鸡巴  16: 男朋友 17: 女朋友 18: 喜欢我 19: 喜欢你 20: 男友
         *  21: 女友 22: 贱人 23: 滚 24: 他妈的 25: 有病 26: 老子 27: 找死  28: 脑残 29: 智障 30: 二逼
         */

        if( strMsg.contains("QQ") || strMsg.contains("qq")
                || strMsg.contains("SB") || strMsg.contains("sb")
                || strMsg.contains("傻逼") || strMsg.contains("傻B")
                || strMsg.contains("妈逼") || strMsg.contains("微信")
                || strMsg.contains("婊子") || strMsg.contains("神经")
                || strMsg.contains("我操") || strMsg.contains("操你妈")
                || strMsg.contains("老公") || strMsg.contains("老婆")
                || strMsg.contains("情书") || strMsg.contains("恋爱")
                || strMsg.contains("亲嘴") || strMsg.contains("表白")
                || strMsg.contains("鸡巴") || strMsg.contains("男朋友")
                || strMsg.contains("女朋友") || strMsg.contains("喜欢我")
                || strMsg.contains("喜欢你") || strMsg.contains("男友")
                || strMsg.contains("女友") || strMsg.contains("贱人")
                || strMsg.contains("滚") || strMsg.contains("他妈的")
                || strMsg.contains("有病") || strMsg.contains("老子")
                || strMsg.contains("找死") || strMsg.contains("脑残")
                || strMsg.contains("智障") || strMsg.contains("二逼")
                )
        {
            Toast.makeText(this, "不可发敏感或者骂人的信息！", Toast.LENGTH_SHORT).show();
            ret = false;
        }

        return ret;
    }

    /**
     * Opens the group manager screen for the current group id.
     */
    private void showTalkMgr()
    {
        Intent intent = new Intent(this, TalkMgrActivity.class);
        intent.putExtra(getResources().getString(R.string.group_typeid_key), mstr_GroupTypeId);
        startActivity(intent);
    }

    /**
     * Allows unmuting when the stored score is at least 20; a score of 20 passes, 19 fails.
     */
    private boolean canUnLockTalk()
    {
        SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String scoreStr = getResources().getString(R.string.user_score_key);
        int iScore = pref.getInt(scoreStr, 0);

        return (iScore >= 20);
    }

    /**
     * Deducts 20 points and shows a toast, but only when a net name is set; otherwise the unmute
     * in onClick still happens with no charge, and 25 points would become 5.
     */
    private void ReleaseScore()
    {
        SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String strNetName = pref.getString(getResources().getString(R.string.net_name), null);
        if((strNetName == null) || (strNetName.length() <= 0))       //未设置网名
        {
            return;
        }

        String scoreStr = getResources().getString(R.string.user_score_key);
        int iScore = pref.getInt(scoreStr, 0);
        iScore -= 20;
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(scoreStr, iScore);
        edit.commit();

        new ToastUtil().Short(this, "  解禁消耗 20 个积分  ").setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
    }

    /**
     * Ignores a null or empty channel; otherwise stores it, highlights the matching button in
     * orange, resets the other two and starts a full load.
     */
    private void refreshTalkType(String strTalkType)
    {
        if((strTalkType == null) || (strTalkType.length() <= 0))
        {
            return;
        }

        mstr_talkType = strTalkType;
        if(strTalkType.equals(getResources().getString(R.string.talk_sky_txt)))
        {
            btn_talk_sky.setBackgroundColor(Color.rgb(255, 165, 0));
            btn_talk_dragon.setBackgroundResource(R.drawable.searchtagstyle);
            btn_talk_write.setBackgroundResource(R.drawable.searchtagstyle);
        }
        else if(strTalkType.equals(getResources().getString(R.string.talk_dragon_txt)))
        {
            btn_talk_dragon.setBackgroundColor(Color.rgb(255, 165, 0));
            btn_talk_sky.setBackgroundResource(R.drawable.searchtagstyle);
            btn_talk_write.setBackgroundResource(R.drawable.searchtagstyle);
        }
        else if(strTalkType.equals(getResources().getString(R.string.talk_write_txt)))
        {
            btn_talk_write.setBackgroundColor(Color.rgb(255, 165, 0));
            btn_talk_dragon.setBackgroundResource(R.drawable.searchtagstyle);
            btn_talk_sky.setBackgroundResource(R.drawable.searchtagstyle);
        }

        load_Content();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the photo screen triggers a poll so the uploaded photo appears.
        if(requestCode == getResources().getInteger(R.integer.PUSH_PHOTO_CODE))
        {
            reload_Content(mstr_talkType);
            mi_LoadTimes = 0;
        }
        else if(requestCode == PHOTO_REQUEST_GALLERY)
        {
            if(data != null)
            {
                Uri uri = data.getData();
                String[] proj = {MediaStore.Images.Media.DATA};

                // Resolves the picked image to a file path through the media store's DATA column;
                // the path stays null when the cursor is null, empty or lacks that column.
                Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                String path = null;
                if(cursor != null)
                {
                    //根据索引值获取图片路径
                    if(cursor.moveToFirst() && cursor.getColumnIndex(proj[0]) >= 0)
                    {
                        path = cursor.getString(cursor.getColumnIndex(proj[0]));
                    }
                    cursor.close();
                }
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                // A null path or an undecodable file gives a null bitmap, and the current
                // background is kept.
                if(bitmap == null)      //无可读的图片文件，保留原背景
                {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                // The returned path is used as a directory that is created when missing, and the
                // image file is written inside it.
                String absPath = CacheInfoMgr.Instance().getSystemDBPath(this, BACKPHOTOFILE);
                File outputImage = new File(absPath);
                if (!outputImage.exists())
                {
                    outputImage.mkdir();
                }

                File tempFile = new File(outputImage, BACKPHOTOFILE);
                FileOutputStream fos = null;
                try
                {
                    fos = new FileOutputStream(tempFile);
                    // The image is saved as JPEG at quality 85, then the preference is switched to
                    // the custom file and the background reloaded; an I/O error leaves the old
                    // setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);// 把数据写入文件
                    fos.flush();
                    fos.close();

                    setBackGround(true);
                    init_BackGround();
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts one chat message to the server on a background thread; all values are read on the main
     * thread first and captured as finals.
     */
    private void saveMsgtoServer(final String strSendMsg)
    {
        if((strSendMsg == null) || (strSendMsg.length() <= 0))
        {
            return;
        }

        final String strSendUid = getLocalUserId();
        final String strSendUserImg = CacheInfoMgr.Instance().getUserServImgPath(this);
        final String strTalkType = mstr_talkType;
        final String strMsgTime = getLocalDateTime();
        final String strGroupId = mstr_GroupTypeId;
        final String strNetName = getLocalUserNetName();

        new Thread()
        {
            @Override
            public void run()
            {
                String strAddress = getResources().getString(R.string.save_talkmsg_main1_asp);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15,TimeUnit.SECONDS);
                builder.readTimeout(15,TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                FormBody boby = new FormBody.Builder().add("senduid", strSendUid)
                        .add("senduserimg", strSendUserImg).add("talktype", strTalkType).add("msg", strSendMsg)
                        .add("talkdate", strMsgTime).add("groupid", strGroupId)
                        .add("netname", strNetName).build();
                Request request = new Request.Builder().post(boby).url(strAddress).build();
                Call call = client.newCall(request);
                try
                {
                    Response response = call.execute();
                    // Any HTTP success counts as sent, whatever the body says, and the handler
                    // then awards the bonus and polls.
                    if(response.isSuccessful())
                    {
                        String strRet = response.body().string().trim();
                        Log.i("zlq-result", strRet);

                        if(msgHandler != null)
                        {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_SEND_OK;
                            msg.obj = strRet;
                            msgHandler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        if(msgHandler != null)
                        {
                            msgHandler.sendEmptyMessage(MSG_SEND_NOK);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    if(msgHandler != null)
                    {
                        msgHandler.sendEmptyMessage(MSG_SEND_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * Formats the device's current local time as "yyyy-MM-dd HH:mm:ss" for the message date field.
     */
    private String getLocalDateTime()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDate = sdf.format(new Date());
        return strDate;
    }

    /**
     * Returns the stored net name, or an empty string when none is set.
     */
    private String getLocalUserNetName()
    {
        String strConfigFile = getResources().getString(R.string.config_file);
        SharedPreferences pref = getSharedPreferences(strConfigFile, MODE_PRIVATE);
        return pref.getString(getResources().getString(R.string.net_name), "");
    }

    /**
     * Returns the stored user id or an empty string; when it is empty a debug popup is raised, and
     * callers such as load_Content and reload_Content then skip the request.
     */
    private String getLocalUserId()
    {
        String strConfigFile = getResources().getString(R.string.config_file);
        SharedPreferences pref = getSharedPreferences(strConfigFile, MODE_PRIVATE);

        String strUserID = pref.getString(getResources().getString(R.string.user_key), "");
        if((strUserID == null) || (strUserID.length() <= 0))
        {
            CacheInfoMgr.PopDebugInfo(this, "TalkCenter-getLocalUserId-zlq-UserID=", strUserID);
        }

        return strUserID;
    }

    /**
     * Builds the full image URL from the user's stored server image path.
     */
    private String getLocalUserImgURL()
    {
        getResources().getString(R.string.img_ip_address);

        String strPath = CacheInfoMgr.Instance().getUserServImgPath(this);
        String strImgURL = CacheInfoMgr.getUserImgWholeURL(getResources(), strPath);
        return strImgURL;
    }

    /**
     * Receives worker-thread results on the main thread; the weak reference keeps queued messages
     * from holding a destroyed activity in memory.
     */
    private static class TalkMainHandler extends Handler
    {
        private final WeakReference<TalkMainCenterActivity> mActivity;

        public TalkMainHandler(TalkMainCenterActivity activity)
        {
            mActivity = new WeakReference<TalkMainCenterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final TalkMainCenterActivity activity = mActivity.get();
            // Results arriving after onDestroy are dropped because the run flag is false.
            if((activity == null) || (!activity.mb_isActivityRun))
            {
                return;
            }

            switch(msg.what)
            {
                case MSG_SEND_NOK:
                    Toast.makeText(activity, "聊天内容发送失败，请检查网络！", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SEND_OK:
                    // A successful send earns the exit bonus, raises the cached message count by
                    // one and saves it, then polls so the sent message appears.
                    activity.mb_canGiveScore = true;
                    CacheInfoMgr.Instance().setTalkMsgMainCount(CacheInfoMgr.Instance().getTalkMsgMainCount() + 1);
                    activity.saveNewTalkMsgMainCount();
                    activity.reload_Content(activity.mstr_talkType);
                    break;
                case MSG_LOAD_OK:
                    String strAllMsg = (String)msg.obj;
                    activity.saveNewMsgIDAndMsgCount(strAllMsg);
                    // A full load replaces the list; every result, including a failure, reopens
                    // the poll gate and schedules the next poll so polling continues.
                    activity.msgListData.clear();
                    activity.showMsgList(strAllMsg);
                    activity.mb_canReloadContent = true;
                    activity.startNextReload();
                    break;
                case MSG_LOAD_NOK:
                    Toast.makeText(activity, "load MSG failed!", Toast.LENGTH_SHORT).show();
                    activity.mb_canReloadContent = true;
                    activity.startNextReload();
                    break;
                case MSG_RELOAD_OK:
                    String strOtherMsg = (String)msg.obj;
                    activity.saveNewMsgIDAndMsgCount(strOtherMsg);
                    // A poll adds its records to the end of the list instead of clearing it.
                    activity.showMsgListOther(strOtherMsg);
                    activity.mb_canReloadContent = true;
                    activity.startNextReload();
                    break;
                default:break;
            }
        }
    }

    /**
     * GET for a poll; success posts the trimmed body as MSG_RELOAD_OK, and an HTTP error or I/O
     * failure posts MSG_LOAD_NOK.
     */
    private void DownLoad_Link_String_Other(final String strUrl)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // Each request builds its own client with 15-second connect and read timeouts.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = client.newCall(request);
                try
                {
                    Response response = call.execute();
                    if(response.isSuccessful())
                    {
                        String strRet = response.body().string().trim();
                        if(msgHandler != null)
                        {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_RELOAD_OK;
                            msg.obj = strRet;
                            msgHandler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        if(msgHandler != null)
                        {
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    if(msgHandler != null)
                    {
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * GET for a full load; success posts the trimmed body as MSG_LOAD_OK, failures post
     * MSG_LOAD_NOK.
     */
    private void DownLoad_Link_String(final String strUrl)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = client.newCall(request);
                try
                {
                    Response response = call.execute();
                    if(response.isSuccessful())
                    {
                        String strRet = response.body().string().trim();
                        if(msgHandler != null)
                        {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = strRet;
                            msgHandler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        if(msgHandler != null)
                        {
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    if(msgHandler != null)
                    {
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * Fires a GET whose result is only logged; the unmute in onClick does not wait for it or react
     * to it.
     */
    private void OnlyProc_Link(final String strURL)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                Request request = new Request.Builder().get().url(strURL).build();
                Call call = client.newCall(request);
                try
                {
                    Response response = call.execute();
                    if(response.isSuccessful())
                    {
                        String strRet = response.body().string().trim();

                        Log.i("zlq-unlock successfull!", strRet);
                    }
                    else
                    {
                        Log.i("zlq-unlock fail!", "");
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Log.i("zlq-unlock fail!", "");
                }
            }
        }.start();
    }

    /**
     * Created in onCreate on the main thread; the worker threads check it for null before posting.
     */
    private Handler msgHandler;

    /**
     * Shows a three-button dialog: gallery starts the image picker, restore brings back the
     * default drawable and stores the no-image marker, and cancel just closes.
     */
    private void procSelBakGround()
    {
        final android.support.v7.app.AlertDialog selPhotoDlg = new android.support.v7.app.AlertDialog.Builder(TalkMainCenterActivity.this).create();
        selPhotoDlg.show();
        Window window = selPhotoDlg.getWindow();
        window.setContentView(R.layout.alertsel_dialog);

        Button btn_recover = (Button) window.findViewById(R.id.btn_recover);
        Button btn_gallary = (Button) window.findViewById(R.id.btn_gallary);
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);

        btn_gallary.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selPhotoDlg.dismiss();

                Intent getImage = new Intent(Intent.ACTION_PICK, null);
                getImage.setType("image/*");

                startActivityForResult(getImage, PHOTO_REQUEST_GALLERY);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selPhotoDlg.dismiss();
            }
        });

        btn_recover.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selPhotoDlg.dismiss();
                focus.setBackgroundResource(R.drawable.bg_activity);
                setBackGround(false);
            }
        });
    }

    /**
     * Stores which background to use: the saved image's file name when true, the no-image marker
     * when false.
     */
    private void setBackGround(boolean bSet)
    {
        SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String backgroundStr = getResources().getString(R.string.talk_ground_file);
        SharedPreferences.Editor edit = pref.edit();

        if(!bSet)
        {
            edit.putString(backgroundStr, NOBACKHOTO);
        }
        else
        {
            edit.putString(backgroundStr, BACKPHOTOFILE);
        }

        edit.commit();
    }

    /**
     * Applies the stored background: the default drawable for the marker, otherwise the decoded
     * saved image.
     */
    private void init_BackGround()
    {
        SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String backgroundStr = getResources().getString(R.string.talk_ground_file);
        String fileName = pref.getString(backgroundStr, NOBACKHOTO);

        if(fileName.equals(NOBACKHOTO))
        {
            focus.setBackgroundResource(R.drawable.bg_activity);
        }
        else
        {
            String filePath = CacheInfoMgr.Instance().getSystemDBFilePath(this, fileName);
            // When the stored image file is missing, the background is left as it is.
            if(new File(filePath).exists())
            {
                try
                {
                    BitmapDrawable bimage = new BitmapDrawable(BitmapFactory.decodeFile(filePath));
                    // The custom image is applied only on API 16 and above; on older versions the
                    // background is not changed.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    {
                        focus.setBackground(bimage);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

}
