/*
 * Runs a group chat screen: it loads the latest messages for the chosen talk type and group, polls
 * for newer ones, sends typed text, and shows which users in the group are muted. Network calls
 * run on plain background threads with OkHttp and hand their results to TalkMainHandler on the
 * main thread, which drives the cycle. A full load clears and refills msgListData, then
 * startNextReload schedules incremental reloads 4.5 seconds apart that append to the list until
 * six in a row add nothing. Broadcast receivers bring in unread counts, the mute list and a name
 * to mention, while SharedPreferences hold the user id, net name, score, message counts and the
 * chosen background image. The flags mb_canReloadContent, mb_isWaitingReload and
 * mb_isActivityClosed keep at most one reload request and one pending timer alive, and stop work
 * after teardown.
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
import android.os.Build;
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
 * Acts as the click listener for every button wired in init_UI and as the listener for both the
 * banner and the interstitial ad. Callbacks from either ad therefore arrive in the same onAD
 * methods and are told apart only through the bloadInsertAdOK flag and the bv and iad fields.
 */
public class TalkMainActivity extends AppCompatActivity implements View.OnClickListener,UnifiedInterstitialADListener, UnifiedBannerADListener {

    /**
     * Separator between records in every server reply and broadcast parsed here. A record is read
     * only when a separator follows it, so "a<br>b<br>" yields two records while "a<br>b" yields
     * just "a".
     */
    static final String MSG_FLIT_KEY="<br>";
    /**
     * Intent extra keys: TITLE is read in onCreate to override the talk type, and both keys are
     * passed to WebViewActivity for the help page.
     */
    static private final String LINK="LINK";
    static private final String TITLE="TITLE";

    private EditText et_talk_input;
    private Button   btn_talk_send;
    private Button   btn_more_tip;
    private ImageButton btn_talk_return;
    private ImageButton btn_talkmgr;
    private ImageButton btn_more;
    private TextView tv_lock_info;
    private RecyclerView lv_talk_content;
    private Button btn_talk_sky;
    private Button btn_talk_dragon;
    private Button btn_talk_write;
    private Button btn_talk_tip;
    private ImageButton btn_talkself;
    private Button btn_new_msg;
    private ImageButton btn_talkrefrsh;
    /**
     * Root view that carries the chat background image and takes focus in onResume.
     */
    private View focus;
    private ImageButton ibtn_search;
    private ImageButton ibtn_sel_img;
    private ImageButton ibtn_setbackground;
    private ImageButton ibtn_entertype;
    private LinearLayout layout_plus;
    private ImageButton ibtn_talkhelp;


    /**
     * True while the local user is in the latest mute list; it blocks sending text and images and
     * shows the unlock button.
     */
    private boolean mb_isLockTalk;
    /**
     * Set once a send succeeds; onDestroy then awards 10 score points.
     */
    private boolean mb_canGiveScore;
    /**
     * Both manager flags come from the talkmgr value of a full load. A value of 1 sets only
     * mb_isGroupMgr, and 2 or more sets both; the group flag picks the lock option written into
     * each item, and the big flag is passed to the adapter.
     */
    private boolean mb_isBigGroupMgr;
    private boolean mb_isGroupMgr;
    /**
     * True while a delayed reload Runnable is pending, so startNextReload never queues a second
     * one.
     */
    private boolean mb_isWaitingReload;
    /**
     * Set first in onDestroy and checked by the list builders, reload_Content and the delayed
     * Runnable, so no new load or list change starts after teardown.
     */
    private boolean mb_isActivityClosed;
    /**
     * Gate for reload_Content. It is false until the first full load answers and again while an
     * incremental request is in flight, so only one reload runs at a time; the handler reopens it
     * on every load or reload result.
     */
    private boolean mb_canReloadContent;
    /**
     * Cleared in onDestroy; TalkMainHandler drops every message once it is false.
     */
    private boolean mb_isActivityRun;
    /**
     * Group id from the launching intent. It is sent with every load, send and unlock request,
     * added to each item's lock link, and passed to DnLockStateService and TalkMgrActivity.
     */
    private String  mstr_GroupTypeId;
    private String  mstr_LocalUid;
    private String  mstr_talkType;
    /**
     * Highest message id from the last reply, sent as the newid parameter of the next load or
     * reload; it is reset to 0 when the reply has no numeric value.
     */
    private int     mi_MaxMsgID;
    /**
     * Page number sent with every request; init_UI sets it to 1 and nothing else in this class
     * changes it.
     */
    private int     mi_loadpage;
    /**
     * Number of incremental reloads since new messages last arrived or the user acted;
     * startNextReload stops polling once it exceeds MAX_NULLLOAD_TIMES.
     */
    private int     mi_LoadTimes;

    private BroadcastReceiver userstateReiceiver;
    private BroadcastReceiver lockstateReiceiver;
    private BroadcastReceiver altuserReceiver;
    private Handler           msgHandler;
    private TalkListMainAdapter talkListAdapter;
    /**
     * Backing list of TalkListMainAdapter. Each map is one message under keys such as msgtype,
     * msgCnt and msgTime; a full load clears it and reloads append to it.
     */
    private ArrayList<HashMap<String,String>> msgListData;

    /**
     * Preference value meaning the default background. Otherwise the preference holds
     * BACKPHOTOFILE, the name of the saved JPEG.
     */
    private static final String NOBACKHOTO="NONE";
    private static final String BACKPHOTOFILE="zlqbackphoto.jpg";

    /**
     * Request code for the gallery pick started in procSelBakGround and matched in
     * onActivityResult.
     */
    private static final int PHOTO_REQUEST_GALLERY=2;
    private static final int PHOTO_REQUEST_CUT=3;

    /**
     * With the test mi_LoadTimes>5, six empty reloads run before polling stops: counts 0 through 5
     * each pass the check and schedule one more attempt.
     */
    static private final int MAX_NULLLOAD_TIMES=5;

    /**
     * Handler message codes. LOAD is the full refresh and RELOAD the incremental one; a network
     * failure of either kind reports MSG_LOAD_NOK.
     */
    static private final int MSG_SEND_OK=1010;
    static private final int MSG_SEND_NOK=1011;
    static private final int MSG_LOAD_OK=2020;
    static private final int MSG_LOAD_NOK=2021;
    static private final int MSG_RELOAD_OK=3030;




    /**
     * Prepares state before the first load. It reads the group id and optional title, registers
     * three receivers and starts DnLockStateService for this group. It then builds the views,
     * applies the saved background, and calls refreshTalkType, which issues the first full load;
     * ad setup comes last and does not touch the chat flow.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_talkmain);
        focus=findViewById(R.id.talkmainfocus);

        mstr_talkType=getResources().getString(R.string.talk_sky_txt);

        Intent intent=getIntent();
        // The extra's key is itself read from resources, so the launching screen must use the same
        // group_typeid_key string.
        mstr_GroupTypeId=intent.getStringExtra(getResources().getString(R.string.group_typeid_key));
        String titleTxt=intent.getStringExtra(TalkMainActivity.TITLE);
        // The length test is on the default string loaded above, so any non-null title replaces
        // it, even an empty one, in which case refreshTalkType returns without loading.
        if(titleTxt!=null && mstr_talkType.length()>0)
            mstr_talkType=titleTxt;

        // Counters and flags start cleared. mb_canReloadContent stays false until the first full
        // load answers, so no reload can run before it.
        mi_MaxMsgID=0;
        mi_LoadTimes=0;
        mb_canReloadContent=false;
        mb_isWaitingReload=false;
        mb_isActivityClosed=false;
        mb_isGroupMgr=false;
        mb_isBigGroupMgr=false;
        mb_isLockTalk=false;

        // Takes unread-count updates; refreshTalkState parses the USER_STATE payload.
        userstateReiceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String info=intent.getStringExtra("USER_STATE");
                refreshTalkState(info);
            }
        };
        IntentFilter userfilter = new IntentFilter();
        userfilter.addAction("com.example.zhou.iwrite.DNLOADRECIVER");
        registerReceiver(userstateReiceiver,userfilter);

        // Takes the mute list; refreshLockState rebuilds the lock info text and mb_isLockTalk from
        // it.
        lockstateReiceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String info=intent.getStringExtra("LOCK_STATE");
                refreshLockState(info);
            }
        };
        IntentFilter lockfilter = new IntentFilter();
        lockfilter.addAction("com.example.zhou.iwrite.DNLOCKRECIVER");
        registerReceiver(lockstateReiceiver,lockfilter);

        // Takes a user name to mention and prefills the input with it.
        altuserReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String netName=intent.getStringExtra("ALT_USERNAME");
                setAltUserNetName(netName);
            }
        };
        IntentFilter altfilter = new IntentFilter();
        altfilter.addAction("com.example.zhou.iwrite.ALTUSER");
        registerReceiver(altuserReceiver,altfilter);

        // Cached once here to label messages as send or recv; the request builders read the id
        // from preferences again each time.
        mstr_LocalUid=getLocalUserId();
        mb_isActivityRun=true;
        // The handler is created before init_UI and the first load, so network threads always find
        // one to post to.
        msgHandler=new TalkMainHandler(this);

        init_UI();

        init_BackGround();

        // Highlights the matching tab and issues the first full load via load_Content.
        refreshTalkType(mstr_talkType);

        // The service gets the group id under GROUP_TYPEID; onDestroy stops it.
        Intent serviceintent=new Intent(this, DnLockStateService.class);
        serviceintent.putExtra("GROUP_TYPEID", mstr_GroupTypeId);
        startService(serviceintent);

        /* 广告 */
        CacheInfoMgr.Instance().addReadTimes();
        // The container must be found before showAdvertisement runs, because getBanner adds the
        // banner view to it.
        this.bannerContainer = (ViewGroup) this.findViewById(R.id.talk_banner_container);
        this.showAdvertisement();

    }
    /**
     * Loads ads in stages and returns at the first missing id. With no app id or banner id there
     * are no ads at all, and an ad type of 2 or more loads a banner. A non-empty insert id plus ad
     * type 4 or more shows the interstitial, but only while the shared mb_canshowTalkAd flag is
     * set. The flag is cleared right after, so later openings skip the interstitial until
     * something sets it again.
     */
    private void showAdvertisement() {
        String adAppID = CacheInfoMgr.Instance().getAdAppID(this);
        String adSearchID = CacheInfoMgr.Instance().getAdBannerID(this);

        if (adAppID == null || adAppID.length() <= 0 || adSearchID == null || adSearchID.length() <= 0) {
            return;
        }

        if(CacheInfoMgr.Instance().getAdverseType()>=2) {
            this.getBanner().loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }

        String adInsertID = CacheInfoMgr.Instance().getAdInsertID(this);
        if (adInsertID == null || adInsertID.length() <= 0) {
            return;
        }

        if(CacheInfoMgr.Instance().getAdverseType()>=4) {
            if (CacheInfoMgr.mb_canshowTalkAd) {
                this.showAD();
                CacheInfoMgr.mb_canshowTalkAd = false;
            }
        }


    }
    // banner条---------------------------------------------------------------------
    private UnifiedBannerView bv;
    private ViewGroup bannerContainer ;
    private boolean bloadInsertAdOK=false;

    /**
     * Replaces any existing banner: the old view is removed and destroyed before a new one is
     * created and added, so the container holds one banner at a time.
     */
    private UnifiedBannerView getBanner() {
        String adAppID = CacheInfoMgr.Instance().getAdAppID(this);
        String adSearchID = CacheInfoMgr.Instance().getAdBannerID(this);
        // 清除老广告
        if (bv != null) {
            bannerContainer.removeView(bv);
            bv.destroy();
        }
        this.bv = new UnifiedBannerView(this, adAppID, adSearchID, this);
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;
    }

    /**
     * The banner is as wide as the screen and as tall as the width divided by 6.4, rounded; a
     * 1080-pixel wide display gets 1080 x 169 (168.75 rounded).
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }

    // 收到广告；插屏广告已请求时将其展示
    @Override
    public void onADReceive() {
        // bloadInsertAdOK is set only by showAD, so an ad received while no interstitial was
        // requested shows nothing extra.
        Log.i("GDT-Banner", "onADReceive");
        if(bloadInsertAdOK && (iad !=null)) {
            iad.show();
        }
    }

    @Override
    public void onADExposure() {
        Log.i("GDT-Banner", "onADExposure");
    }

    @Override
    public void onADClosed() {
        // With no interstitial pending, a close removes and destroys the banner. In both cases the
        // pending flag is cleared, so a later receive does not pop an interstitial.
        Log.i("GDT-Banner", "onADClosed");
        if(!bloadInsertAdOK && (bv!=null)) {
            bannerContainer.removeAllViews();
            bv.destroy();
            bv = null;
        }
        bloadInsertAdOK=false;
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
    public void onADOpened() {
        Log.i("GDT-", "onADOpened");
    }

    @Override
    public void onADOpenOverlay() {
        Log.i("GDT-Banner", "onADOpenOverlay");
    }

    @Override
    public void onADCloseOverlay() {
        Log.i("GDT-Banner", "onADCloseOverlay");
    }

    @Override
    public void onNoAD(AdError error) {
        Log.i(
                "GDT-",
                String.format("onNoAD, error code: %d, error msg: %s", error.getErrorCode(),
                        error.getErrorMsg()));
        // A failed ad request clears the pending flag, so no interstitial is shown later from
        // onADReceive.
        bloadInsertAdOK=false;
    }

    //插入
    private UnifiedInterstitialAD iad = null;
    /**
     * Closes and destroys any previous interstitial, then builds a new one from the current app id
     * and insert id, with this activity as its listener.
     */
    private UnifiedInterstitialAD get_search_IAD() {
        if (iad != null) {
            iad.close();
            iad.destroy();
            iad = null;
        }
        if (iad == null) {
            String adAppID = CacheInfoMgr.Instance().getAdAppID(this);
            String adInsertID = CacheInfoMgr.Instance().getAdInsertID(this);
            iad = new UnifiedInterstitialAD(this, adAppID, adInsertID, this);
        }
        return iad;
    }

    /**
     * Requests the interstitial and marks it pending; onADReceive shows it once an ad arrives.
     */
    private void showAD() {
        get_search_IAD().loadAD();
        bloadInsertAdOK=true;
    }


    private void setAltUserNetName(String netName)
    {
        if(et_talk_input!=null) {
            if (netName != null && netName.length() > 0) {
                et_talk_input.setText("@" + netName + "，");
                et_talk_input.setSelection(et_talk_input.getText().toString().length());
            }
        }
    }
    /**
     * Compares the server's talkmsgcount with the count saved under talk_msg_count and shows both
     * tip buttons only when the server has more. For example, 12 against 10 shows them and 10
     * against 10 hides them; the server value is also stored in CacheInfoMgr.
     */
    private void refreshTalkState(String info)
    {
        if(info==null || info.length()<=0)
            return ;

        String strCount=CacheInfoMgr.getValueByKey(info,"talkmsgcount");
        int nCount=CacheInfoMgr.parse2Int(strCount);
        CacheInfoMgr.Instance().setTalkMsgCount(nCount);
        SharedPreferences sharef=getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
        int localTalkCount=sharef.getInt(getResources().getString(R.string.talk_msg_count),0);
        if(btn_talk_tip!=null && btn_more_tip!=null) {
            if (nCount > localTalkCount) {
                btn_more_tip.setVisibility(View.VISIBLE);
                btn_talk_tip.setVisibility(View.VISIBLE);
            } else {
                btn_more_tip.setVisibility(View.INVISIBLE);
                btn_talk_tip.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rebuilds the mute list text from the LOCK_STATE payload. A usercount of zero or a
     * non-numeric one clears the lock and shows the empty text. Otherwise each record's username
     * goes on its own line, and the lock turns on only if a record's userid equals the local user
     * id.
     */
    private void refreshLockState(String info)
    {
        if(info==null || info.length()<=0)
            return ;

        StringBuilder strshowinfo=new StringBuilder(getResources().getString(R.string.lock_tip_txt));
        String strUserSum=CacheInfoMgr.getValueByKey(info,"usercount");
        int nUserSum= CacheInfoMgr.isNumeric(strUserSum) ? Integer.parseInt(strUserSum) : 0;
        if(nUserSum<=0)
        {
            strshowinfo.append("暂无");
            tv_lock_info.setText(strshowinfo.toString());
            mb_isLockTalk=false;
            btn_new_msg.setVisibility(View.GONE);
            return;
        }

        String strLocalUserID=getLocalUserId();
        // The user id is read fresh here rather than from mstr_LocalUid.
        int nPos=info.indexOf(MSG_FLIT_KEY);
        boolean bIsLock=false;

        // Consumes one record per pass; whatever follows the last separator is never read.
        while(nPos>=0 && info.length()>0)
        {
            String strMsg=info.substring(0,nPos);
            info=info.substring(nPos+MSG_FLIT_KEY.length());

            String strUid=CacheInfoMgr.getValueByKey(strMsg,"userid").trim();
            String strUserName=CacheInfoMgr.getValueByKey(strMsg,"username").trim();

            if(strLocalUserID.equals(strUid))
                bIsLock=true;

            strshowinfo.append(strUserName);
            strshowinfo.append("\n");

            nPos=info.indexOf(MSG_FLIT_KEY);
        }
        tv_lock_info.setText(strshowinfo.toString());
        // The lock follows the latest list, so a user who drops off it can send again with no
        // server call.
        mb_isLockTalk=bIsLock;
        if(mb_isLockTalk)
            btn_new_msg.setVisibility(View.VISIBLE);
        else
            btn_new_msg.setVisibility(View.GONE);
    }
    /**
     * Stores talkmsgcount in CacheInfoMgr and preferences when it is numeric. It also sets
     * mi_MaxMsgID from maxmsgid for the next request's newid; a missing or non-numeric id resets
     * it to 0.
     */
    private void saveNewMsgIDAndMsgCount(String msginfo)
    {
        String strCount=CacheInfoMgr.getValueByKey(msginfo,"talkmsgcount");
        if(CacheInfoMgr.isNumeric(strCount)) {
            int totalcount=Integer.parseInt(strCount);
            CacheInfoMgr.Instance().setTalkMsgMainCount(totalcount);
            saveNewTalkMsgMainCount();
        }

        String strNewMsgID=CacheInfoMgr.getValueByKey(msginfo,"maxmsgid");
        if(CacheInfoMgr.isNumeric(strNewMsgID))
            mi_MaxMsgID=Integer.parseInt(strNewMsgID);
        else
            mi_MaxMsgID=0;
    }
    /**
     * Appends records from an incremental reload after the rows already shown. Every item is
     * inserted at the old size nrow, so a batch r1, r2 added to three rows gives [.., r2, r1], and
     * each batch lands in reverse reply order. New items are marked canDelMsg. A batch with at
     * least one record resets mi_LoadTimes, so polling continues.
     */
    private void showMsgListOther(String msginfo)
    {
        if(msginfo==null || msginfo.length()<=0)
            return;

        if(msgListData==null)
            return;

        if(mb_isActivityClosed)
            return;

        boolean bLoaded=false;
        // The lock option for each item comes from the manager flag set by the last full load.
        String  strLockAsp= mb_isGroupMgr ? "canLockTalk" : "notLockTalk";

        int nrow=msgListData.size();
        // nrow is fixed before the loop, which is why each new record goes ahead of the ones added
        // just before it.
        int nPos=msginfo.indexOf(MSG_FLIT_KEY);

        while(nPos>=0 && msginfo.length()>0) {

            String strMsg = msginfo.substring(0,nPos);
            msginfo = msginfo.substring(nPos + MSG_FLIT_KEY.length());

            HashMap<String, String> item = new HashMap<String, String>();

            String strItemUid=CacheInfoMgr.getValueByKey(strMsg,"senduid").trim();
            String strRecvUid=CacheInfoMgr.getValueByKey(strMsg,"recvuid").trim();
            String strItemImg=CacheInfoMgr.getValueByKey(strMsg,"senduserimg").trim();
            String strRecvImg=CacheInfoMgr.getValueByKey(strMsg,"recvuserimg").trim();
            String strItemMsgID=CacheInfoMgr.getValueByKey(strMsg,"messageid").trim();
            String strItemCntType=CacheInfoMgr.getValueByKey(strMsg,"cnttype").trim();
            String strRecvNetName=CacheInfoMgr.getValueByKey(strMsg,"sendnetname").trim();

            String strType="send";
            // A message is "send" when its sender id equals the local id cached in onCreate, and
            // "recv" otherwise.
            if(!mstr_LocalUid.equals(strItemUid))
                strType="recv";

            item.put("RecvNetName", strRecvNetName);
            item.put("msgtype",strType);
            item.put("imgUrl", strItemImg);     //头像
            item.put("msgUid", strItemUid);     //id
            item.put("msgId", strItemMsgID);     //id
            item.put("msgDelLink",getResources().getString(R.string.del_talkmsg_main_asp));
            item.put("msgCntType",strItemCntType);
            item.put("talkCanLock",strLockAsp);
            item.put("talkLockLink",getResources().getString(R.string.save_lockuser_asp)+mstr_GroupTypeId);

            String showmsg=CacheInfoMgr.getValueByKey(strMsg,"msg").trim();
            // For link messages, TITLE and LINK are read out of the body with share_cntend as the
            // end marker, and the visible text is cut at the first share_cntend, so only what
            // comes before it is shown.
            if(strItemCntType.equals("link"))
            {
                item.put("TITLE",CacheInfoMgr.getValueByKeySplit(showmsg,"TITLE",getResources().getString(R.string.share_cntend)));
                item.put("LINK", CacheInfoMgr.getValueByKeySplit(showmsg,"LINK",getResources().getString(R.string.share_cntend)));
                int npos=showmsg.indexOf(getResources().getString(R.string.share_cntend));
                if(npos>=0)
                    showmsg=showmsg.substring(0,npos);
            }
            else
            {
                // Non-link items still get empty TITLE and LINK values, so every map carries the
                // same keys.
                item.put("TITLE","");
                item.put("LINK","");
            }
            item.put("msgCnt",  showmsg);           //内容
            item.put("msgTime",  CacheInfoMgr.getValueByKey(strMsg,"talkdate").trim());         //时间
            item.put("POPTYPE","POPUINFO");                 //类型
            item.put("msgCanDel","canDelMsg");                 //删除
            // Inserting at nrow instead of the end is what reverses the order within a batch.
            msgListData.add(nrow, item);

            bLoaded=true;

            nPos = msginfo.indexOf(MSG_FLIT_KEY);
        }
        // When nothing was parsed, the adapter refresh and scroll are skipped and mi_LoadTimes
        // keeps counting toward the poll limit.
        if(!bLoaded)
            return;

        mi_LoadTimes=0;
        talkListAdapter.notifyDataSetChanged();
        if(msgListData.size()>0)
            lv_talk_content.smoothScrollToPosition(msgListData.size()-1);
    }

    /**
     * Fills the list from a full load, which the handler has already cleared. It first reads
     * talkmgr to set the manager flags, then inserts every record at index 0, so a reply
     * "m1<br>m2<br>" ends as [m2, m1]. Items from this path get notDelMsg; after the adapter
     * refresh the list scrolls to its last row.
     */
    private void showMsgList(String msginfo)
    {
        if(msginfo==null || msginfo.length()<=0)
            return;

        if(msgListData==null)
            return;

        if(mb_isActivityClosed)
            return;

        String strGroupMgr=CacheInfoMgr.getValueByKey(msginfo,"talkmgr");
        // A talkmgr value of 0 or a non-numeric one gives no manager rights, 1 gives group
        // manager, and 2 or more sets both flags.
        int nGroupMgr= CacheInfoMgr.isNumeric(strGroupMgr) ? Integer.parseInt(strGroupMgr) :0;

        mb_isGroupMgr= (nGroupMgr>0);
        mb_isBigGroupMgr=(nGroupMgr>1);
        talkListAdapter.setBigGroupMgr(mb_isBigGroupMgr);
        String lockstr=mb_isGroupMgr ? "canLockTalk" : "notLockTalk";

        int nPos=msginfo.indexOf(MSG_FLIT_KEY);
        while(nPos>=0 && msginfo.length()>0)
        {
            String strMsg=msginfo.substring(0,nPos);
            msginfo=msginfo.substring(nPos+MSG_FLIT_KEY.length());

            HashMap<String,String> item=new HashMap<String, String>();

            String strItemUid=CacheInfoMgr.getValueByKey(strMsg,"senduid").trim();
            String strRecvUid=CacheInfoMgr.getValueByKey(strMsg,"recvuid").trim();
            String strItemImg=CacheInfoMgr.getValueByKey(strMsg,"senduserimg").trim();
            String strRecvImg=CacheInfoMgr.getValueByKey(strMsg,"recvuserimg").trim();
            String strItemMsgID=CacheInfoMgr.getValueByKey(strMsg,"messageid").trim();
            String strItemCntType=CacheInfoMgr.getValueByKey(strMsg,"cnttype").trim();
            String strRecvNetName=CacheInfoMgr.getValueByKey(strMsg,"sendnetname").trim();
            String strType="send";
            if(!mstr_LocalUid.equals(strItemUid))
                strType="recv";

            item.put("RecvNetName", strRecvNetName);
            item.put("msgtype",strType);
            item.put("imgUrl", strItemImg);     //头像
            item.put("msgUid", strItemUid);     //id
            item.put("msgId", strItemMsgID);     //id
            item.put("msgDelLink",getResources().getString(R.string.del_talkmsg_main_asp));
            item.put("msgCntType",strItemCntType);
            item.put("talkCanLock",lockstr);
            item.put("talkLockLink",getResources().getString(R.string.save_lockuser_asp)+mstr_GroupTypeId);

            String showmsg=CacheInfoMgr.getValueByKey(strMsg,"msg").trim();
            if(strItemCntType.equals("link"))
            {
                item.put("TITLE",CacheInfoMgr.getValueByKeySplit(showmsg,"TITLE",getResources().getString(R.string.share_cntend)));
                item.put("LINK", CacheInfoMgr.getValueByKeySplit(showmsg,"LINK",getResources().getString(R.string.share_cntend)));
                int npos=showmsg.indexOf(getResources().getString(R.string.share_cntend));
                if(npos>=0)
                    showmsg=showmsg.substring(0,npos);
            }
            else
            {
                item.put("TITLE","");
                item.put("LINK","");
            }
            item.put("msgCnt",  showmsg);           //内容
            item.put("msgTime",  CacheInfoMgr.getValueByKey(strMsg,"talkdate").trim());         //时间
            item.put("POPTYPE","POPUINFO");                 //类型
            item.put("msgCanDel","notDelMsg");                 //删除
            // Inserting at index 0 reverses the reply order.
            msgListData.add(0,item);

            nPos=msginfo.indexOf(MSG_FLIT_KEY);
        }

        talkListAdapter.notifyDataSetChanged();
        // The scroll target is the last index; it is skipped on an empty list, where it would be
        // -1.
        if(msgListData.size()>0)
            lv_talk_content.smoothScrollToPosition(msgListData.size()-1);
    }
    /**
     * Reads the saved main-message count, or 0 when none is stored.
     */
    private int getLocalTalkMsgMainCount()
    {
        String sharefile=getResources().getString(R.string.config_file);
        String msgCountName=getResources().getString(R.string.talk_msgmain_count);
        SharedPreferences sharepre=getSharedPreferences(sharefile,MODE_PRIVATE);
        int oldmsgcount=sharepre.getInt(msgCountName,0);

        return oldmsgcount;
    }
    /**
     * Persists the count held in CacheInfoMgr with commit, which writes synchronously on the
     * calling thread.
     */
    private void saveNewTalkMsgMainCount()
    {
        String sharefile=getResources().getString(R.string.config_file);
        String msgCountName=getResources().getString(R.string.talk_msgmain_count);
        SharedPreferences sharepre=getSharedPreferences(sharefile,MODE_PRIVATE);
        SharedPreferences.Editor editor = sharepre.edit();
        editor.putInt(msgCountName, CacheInfoMgr.Instance().getTalkMsgMainCount());
        editor.commit();
    }

    /**
     * Binds the views and listeners and creates the adapter over msgListData. It must run before
     * refreshTalkType, which styles the tab buttons and starts a load whose reply fills the list.
     */
    private void init_UI()
    {
        mi_loadpage=1;
        mb_canGiveScore=false;

        tv_lock_info=(TextView) findViewById(R.id.tv_lock_info);
        et_talk_input=(EditText)findViewById(R.id.et_talkmain_input);
        btn_talk_send=(Button)findViewById(R.id.btn_talkmain_send);
        btn_talk_return=(ImageButton)findViewById(R.id.btn_talkmain_return);
        btn_new_msg=(Button)findViewById(R.id.btn_new_msg);
        btn_talk_sky=(Button)findViewById(R.id.btn_talk_sky);
        btn_talk_dragon=(Button)findViewById(R.id.btn_talk_dragon);
        btn_talkmgr=(ImageButton)findViewById(R.id.btn_talkmgr);
        ibtn_sel_img=(ImageButton)findViewById(R.id.ibtn_sendimg);
        btn_talk_write=(Button) findViewById(R.id.btn_talk_write);
        btn_more=(ImageButton)findViewById(R.id.btn_more);
        btn_more_tip=(Button)findViewById(R.id.btn_more_tip);
        btn_talkself=(ImageButton)findViewById(R.id.btn_talkself);
        btn_talk_tip=(Button)findViewById(R.id.btn_talk_tip);
        btn_talkrefrsh=(ImageButton)findViewById(R.id.btn_talkrefrsh);
        layout_plus=(LinearLayout)findViewById(R.id.layout_plus);
        ibtn_setbackground=(ImageButton)findViewById(R.id.ibtn_setbackground);
        ibtn_search=(ImageButton)findViewById(R.id.ibtn_search);
        ibtn_talkhelp=(ImageButton)findViewById(R.id.ibtn_talkhelp);
        ibtn_entertype=(ImageButton)findViewById(R.id.ibtn_entertype);

        // The background button is shown only on API 16 and up, because init_BackGround applies
        // images with View.setBackground, which needs that level.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
            ibtn_setbackground.setVisibility(View.VISIBLE);
        else
            ibtn_setbackground.setVisibility(View.GONE);


        btn_talk_send.setOnClickListener(this);
        btn_talk_return.setOnClickListener(this);
        btn_new_msg.setOnClickListener(this);
        ibtn_sel_img.setOnClickListener(this);
        btn_talk_dragon.setOnClickListener(this);
        btn_talk_sky.setOnClickListener(this);
        btn_talkmgr.setOnClickListener(this);
        btn_talk_write.setOnClickListener(this);
        btn_more.setOnClickListener(this);
        btn_more_tip.setOnClickListener(this);
        btn_talkself.setOnClickListener(this);
        btn_talk_tip.setOnClickListener(this);
        btn_talkrefrsh.setOnClickListener(this);
        ibtn_setbackground.setOnClickListener(this);
        ibtn_search.setOnClickListener(this);
        ibtn_talkhelp.setOnClickListener(this);
        ibtn_entertype.setOnClickListener(this);



        // Tints the send label red while pressed and black on release; returning false lets the
        // normal click still reach onClick.
        btn_talk_send.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int ncolor=Color.BLACK;
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        ncolor= Color.RED;
                        btn_talk_send.setTextColor(ncolor);
                        break;
                    case MotionEvent.ACTION_UP:
                        ncolor=Color.BLACK;
                        btn_talk_send.setTextColor(ncolor);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        // LinearLayoutManager gives a vertical list. The adapter shares msgListData, so every
        // change to it needs notifyDataSetChanged to show.
        lv_talk_content=(RecyclerView) findViewById(R.id.lv_talkmain_content);
        LinearLayoutManager linearlayoutmgr=new LinearLayoutManager(this);
        lv_talk_content.setLayoutManager(linearlayoutmgr);

        msgListData=new ArrayList<>();
        talkListAdapter=new TalkListMainAdapter(this,msgListData);
        lv_talk_content.setAdapter(talkListAdapter);

    }

    /**
     * Schedules one reload 4.5 seconds later and returns at once if a reload is already pending.
     * Once mi_LoadTimes exceeds MAX_NULLLOAD_TIMES it clears the pending flag and stops, so a
     * later call can resume after the counter is reset. The Runnable clears the flag, reloads and
     * counts the attempt. The reply calls back here, which closes the polling loop.
     */
    private void startNextReload() {
        if(mb_isWaitingReload) {
            return;
        }
        mb_isWaitingReload=true;

        if(mb_isActivityClosed)
            return;

        if(mi_LoadTimes>MAX_NULLLOAD_TIMES) {
            mb_isWaitingReload=false;
            return;
        }

        // This Handler is created on the main thread, so run executes there and may touch views
        // and fields directly.
        Handler delayhandler=new Handler();
        delayhandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                mb_isWaitingReload=false;

                if(!mb_isActivityClosed) {
                    reload_Content(mstr_talkType);
                    ++mi_LoadTimes;
                }
            }
        }, 4500);
    }

    /**
     * Builds the incremental query from user, talk type, page, newid and group, starts it, and
     * closes the mb_canReloadContent gate until the handler reopens it on the reply. It makes no
     * request when the gate is closed or no user id is saved.
     */
    private void reload_Content(String strTalkType)
    {
        if(!mb_canReloadContent)
            return;

        String strURL=getResources().getString(R.string.get_talkmsg_other_asp);
        String localID=getLocalUserId();
        if(localID==null || localID.length()<=0)
            return;

        StringBuilder builder = new StringBuilder(strURL);
        builder.append("?userid1=").append(localID);
        builder.append("&talktype=").append(strTalkType);
        builder.append("&page=").append(mi_loadpage);
        builder.append("&newid=").append(mi_MaxMsgID);
        builder.append("&groupid=").append(mstr_GroupTypeId);

        if(mb_isActivityClosed)
            return;

        DownLoad_Link_String_Other(builder.toString());
        mb_canReloadContent=false;
    }
    /**
     * Full load with the same query as reload_Content, sent to get_talkmsg_main_asp instead of
     * get_talkmsg_other_asp. It has no gate, so every tab change issues it, and its reply clears
     * and rebuilds the list.
     */
    private void load_Content()
    {
        String strURL=getResources().getString(R.string.get_talkmsg_main_asp);
        String localID=getLocalUserId();
        if(localID==null || localID.length()<=0)
            return;

        StringBuilder builder=new StringBuilder(strURL);
        builder.append("?userid1=").append(localID);
        builder.append("&talktype=").append(mstr_talkType);
        builder.append("&page=").append(mi_loadpage);
        builder.append("&newid=").append(mi_MaxMsgID);
        builder.append("&groupid=").append(mstr_GroupTypeId);

        DownLoad_Link_String(builder.toString());
    }

    /**
     * Moves focus to the root view each time the screen returns, so the input field is not left
     * focused.
     */
    @Override
    protected void onResume() {
        super.onResume();

        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    /**
     * The flags are set first so the handler and any pending reload Runnable stop acting. Then the
     * receivers are unregistered and the service stopped. If a send succeeded this session and a
     * net name is saved, 10 points are added to the saved score, for example 35 becomes 45.
     */
    @Override
    protected void onDestroy() {
        mb_isActivityClosed=true;
        mb_isActivityRun=false;
        super.onDestroy();

        if(lockstateReiceiver!=null) {
            unregisterReceiver(lockstateReiceiver);
        }
        if(altuserReceiver!=null) {
            unregisterReceiver(altuserReceiver);
        }
        if(userstateReiceiver!=null) {
            unregisterReceiver(userstateReiceiver);
        }

        Intent serviceintent=new Intent(this, DnLockStateService.class);
        stopService(serviceintent);

        if(mb_canGiveScore)
        {
            SharedPreferences sharef=getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
            String localuid=sharef.getString(getResources().getString(R.string.net_name),null);
            if(localuid!=null && localuid.length()>0)
            {
                String strsocreKey=getResources().getString(R.string.user_score_key);
                int noldscore=sharef.getInt(strsocreKey,0);
                noldscore+=10;
                SharedPreferences.Editor edt=sharef.edit();
                edt.putInt(strsocreKey,noldscore);
                edt.commit();
                //显示自定义样式的Toast
                new ToastUtil().Short(this, "  聊天赠送 10 个积分  ")
                        .setToastBackground(Color.WHITE,R.drawable.toast_radius).show();
            }
        }
    }

    /**
     * Dispatches by view id. Tab switches, sends and manual refresh reset mi_LoadTimes, which
     * restores the poll budget, and most actions in the plus panel also hide it.
     */
    @Override
    public void onClick(View v) {

        final int nviewType = v.getId();
        switch(nviewType)
        {
            case R.id.btn_more:
            case R.id.btn_more_tip://更多功能按钮
                if(layout_plus.getVisibility()==View.GONE)
                    layout_plus.setVisibility(View.VISIBLE);
                else
                    layout_plus.setVisibility(View.GONE);
                break;
            case R.id.btn_new_msg://解除禁言
            {

                // Unlocking needs a score of at least 20. It sends the unlock request without
                // waiting for the answer, deducts 20 points and clears the lock locally right
                // away.
                if(canUnLockTalk())
                {
                    String localID=getLocalUserId();
                    String strURL=getResources().getString(R.string.del_lockuser_asp);
                    StringBuilder unlockURL=new StringBuilder(strURL);
                    // The group id is appended directly to the base resource string, followed by
                    // the local user id as username.
                    unlockURL.append(mstr_GroupTypeId).append("&username=").append(localID);
                    OnlyProc_Link(unlockURL.toString());
                    ReleaseScore();
                    mb_isLockTalk=false;
                    btn_new_msg.setVisibility(View.GONE);
                }
                else
                {
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage("亲，您的积分不足以解禁发言，可等待第二天自动解除！")
                            .setPositiveButton("知道了",null)
                            .show();
                }
            }
                break;
            case R.id.btn_talk_dragon:
                refreshTalkType(getResources().getString(R.string.talk_dragon_txt));
                mi_LoadTimes=0;
                break;
            case R.id.btn_talk_sky:
                refreshTalkType(getResources().getString(R.string.talk_sky_txt));
                mi_LoadTimes=0;
                break;
            case R.id.btn_talk_tip:
            case R.id.btn_talkself:
            {

                // Opens the talk center for all types and hides both unread tips and the plus
                // panel.
                Intent intent = new Intent(this, TalkCenterActivity.class);
                intent.putExtra(getResources().getString(R.string.talk_cennter_type),getResources().getString(R.string.talk_type_all));
                this.startActivity(intent);


                btn_talk_tip.setVisibility(View.INVISIBLE);
                btn_more_tip.setVisibility(View.INVISIBLE);
                layout_plus.setVisibility(View.GONE);
                break;
            }
            case R.id.btn_talk_write:
                refreshTalkType(getResources().getString(R.string.talk_write_txt));
                mi_LoadTimes=0;
                break;
            case R.id.btn_talkmain_return://返回
                this.finish();
                break;
            case R.id.btn_talkmain_send://发送
                // A muted user gets a dialog and nothing is sent.
                if(this.mb_isLockTalk)
                {
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage("亲，您已被系统禁言，\n可自行解禁或者等待第二天系统解禁！")
                            .setPositiveButton("知道了",null)
                            .show();
                    return;
                }

                try {
                    String strInputTxt = et_talk_input.getText().toString().trim();
                    if (strInputTxt.length() > 0) {
                        // Input is trimmed and capped at 1000 characters before the blocklist
                        // check, so a 1200-character message keeps its first 1000. The field is
                        // cleared only when the message passes.
                        int maxlength=1000;
                        int nlength = strInputTxt.length();
                        strInputTxt = strInputTxt.substring(0, nlength>maxlength?maxlength:nlength);
                        if(isMsgValid(strInputTxt)) {
                            et_talk_input.setText("");
                            saveMsgtoServer(strInputTxt);
                            mi_LoadTimes=0;
                        }
                    }
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_talkmgr://管理聊天室

                showTalkMgr();
                layout_plus.setVisibility(View.GONE);
                break;
            case R.id.btn_talkrefrsh:
                // Manual refresh still goes through the reload gate, so it does nothing while a
                // reload is in flight or before the first full load answers. Resetting
                // mi_LoadTimes lets the reply restart polling if it had stopped.
                reload_Content(mstr_talkType);
                mi_LoadTimes=0;
                layout_plus.setVisibility(View.GONE);
                break;
            case R.id.ibtn_entertype:
                procEntertypeSet();
                layout_plus.setVisibility(View.GONE);
                break;
            case R.id.ibtn_search:
            {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("SEARCH_TYPE","SEARCH_LOCAL");
                this.startActivity(intent);
                layout_plus.setVisibility(View.GONE);
            }
                break;
            case R.id.ibtn_sendimg:
            {
                if(this.mb_isLockTalk)
                {
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage("亲，您已被系统禁言，\n可自行解除或者等待第二天自动解除！")
                            .setPositiveButton("知道了",null)
                            .show();
                    return;
                }

                String senduid=getLocalUserId();
                String sendimg=CacheInfoMgr.Instance().getUserServImgPath(this);
                // PushPhotoActivity receives the talk type in RecvUid and the group id in RecvImg;
                // onActivityResult reloads when it returns.
                String recvuid=mstr_talkType;
                String recvimg=mstr_GroupTypeId;


                Intent intent = new Intent(this, PushPhotoActivity.class);
                intent.putExtra("SendUid", senduid);
                intent.putExtra("SendImg", sendimg);
                intent.putExtra("RecvUid", recvuid);
                intent.putExtra("RecvImg", recvimg);
                intent.putExtra("UpImgAsp",getResources().getString(R.string.upload_mainbigphoto_address));

                // The request code comes from resources and onActivityResult matches it the same
                // way.
                int nphtoCode=getResources().getInteger(R.integer.PUSH_PHOTO_CODE);
                startActivityForResult(intent,nphtoCode);
            }
            break;
            case R.id.ibtn_setbackground://设置聊天背景
                procSelBakGround();
                layout_plus.setVisibility(View.GONE);
                break;
            case R.id.ibtn_talkhelp:
                Intent intentHelp = new Intent(this, WebViewActivity.class);
                intentHelp.putExtra(LINK, getResources().getString(R.string.get_talkhelp_asp));
                intentHelp.putExtra(TITLE, "");
                startActivity(intentHelp);

                layout_plus.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a two-option dialog for the enter type. It tints the button of the stored choice (1 or
     * 2; any other value tints neither) and saves the new choice when one is tapped.
     */
    private void procEntertypeSet()
    {
        // The dialog is shown before its window content is set, because AlertDialog installs its
        // own layout when first shown and would replace earlier content.
        final android.support.v7.app.AlertDialog selEnterDlg= new android.support.v7.app.AlertDialog.Builder(this).create();
        selEnterDlg.show();

        Window window=selEnterDlg.getWindow();
        window.setContentView(R.layout.enter_sel_dlg);

        Button btn_type1=(Button)window.findViewById(R.id.btn_enter1);
        Button btn_type2=(Button)window.findViewById(R.id.btn_enter2);

        int noldtype=CacheInfoMgr.Instance().getEnterType(this);
        if(noldtype==1)
            btn_type1.setBackgroundColor(Color.argb(210,186,250,104));
        else if(noldtype==2)
            btn_type2.setBackgroundColor(Color.argb(210,186,250,104));

        btn_type1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selEnterDlg.dismiss();
                CacheInfoMgr.Instance().saveEnterType(1,TalkMainActivity.this);
            }
        });

        btn_type2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selEnterDlg.dismiss();
                CacheInfoMgr.Instance().saveEnterType(2,TalkMainActivity.this);
            }
        });
    }



    /**
     * Returns false and shows a toast when the message contains any blocklisted substring; null or
     * empty counts as valid. The test is case-sensitive String.contains, so only the listed
     * spellings match: "qq" and "QQ" are caught but "Qq" is not.
     */
    private boolean isMsgValid(String strMsg)
    {
        if(strMsg==null)
            return true;

        if(strMsg.length()<=0)
            return true;

        // 敏感词和骂人的词
        String[] ss={
                "QQ","qq",
                "SB","sb",
                "傻逼","傻B",
                "妈逼","微信",
                "婊子","神经",
                "我操","操你妈",
                "老公","老婆",
                "情书","恋爱",
                "亲嘴","表白",
                "鸡巴","男朋友",
                "女朋友","喜欢我",
                "喜欢你","男友",
                "女友","贱人",
                "滚","他妈的",
                "有病","老子",
                "找死","脑残",
                "智障","二逼"};

        boolean bResult=true;
        for(String tmp : ss)
        {
            if(strMsg.contains(tmp))
            {
                bResult=false;
                break;
            }
        }

        if(!bResult)
        {
            Toast.makeText(this,"不可发敏感或者骂人的信息！",Toast.LENGTH_SHORT).show();
        }
        return bResult;
    }
    /**
     * Opens the management screen for this group.
     */
    private void showTalkMgr()
    {
        Intent intent = new Intent(this, TalkMgrActivity.class);
        intent.putExtra(getResources().getString(R.string.group_typeid_key),this.mstr_GroupTypeId);
        this.startActivity(intent);
    }
    /**
     * True when the saved score is at least 20, so 19 fails and 20 passes; a missing score counts
     * as 0.
     */
    private boolean canUnLockTalk()
    {
        SharedPreferences sharef=getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
        String strsocreKey=getResources().getString(R.string.user_score_key);
        int noldscore=sharef.getInt(strsocreKey,0);

        if(noldscore<20)
        {
            return false;
        }
        return true;
    }

    /**
     * Deducts 20 from the saved score, for example 25 becomes 5, and toasts the cost. Nothing
     * changes when no net name is saved.
     */
    private void ReleaseScore()
    {
        SharedPreferences sharef=getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
        String localuid=sharef.getString(getResources().getString(R.string.net_name),null);
        if(localuid!=null && localuid.length()>0)
        {
            String strsocreKey=getResources().getString(R.string.user_score_key);
            int noldscore=sharef.getInt(strsocreKey,0);
            noldscore-=20;
            SharedPreferences.Editor edt=sharef.edit();
            edt.putInt(strsocreKey,noldscore);
            edt.commit();
            //显示自定义样式的Toast
            new ToastUtil().Short(this, "  解禁消耗 20 个积分  ")
                    .setToastBackground(Color.WHITE,R.drawable.toast_radius).show();
        }
    }


    /**
     * Switches the talk type, highlights its tab in orange (0xFFA500), resets the other two tabs
     * to the tag style, then starts a full load. An empty type is ignored. A type that matches no
     * tab, such as a custom title from the intent, leaves the buttons as they are but still loads.
     */
    private void refreshTalkType(String strTalkType)
    {
        if(strTalkType==null || strTalkType.length()<=0)
            return;

        mstr_talkType=strTalkType;
        if(strTalkType.equals(getResources().getString(R.string.talk_sky_txt)))
        {
            btn_talk_sky.setBackgroundColor(Color.rgb(0xff,0xa5,0x00));
            btn_talk_dragon.setBackgroundResource(R.drawable.searchtagstyle);
            btn_talk_write.setBackgroundResource(R.drawable.searchtagstyle);

        }else if(strTalkType.equals(getResources().getString(R.string.talk_dragon_txt)))
        {
            btn_talk_dragon.setBackgroundColor(Color.rgb(0xff,0xa5,0x00));
            btn_talk_sky.setBackgroundResource(R.drawable.searchtagstyle);
            btn_talk_write.setBackgroundResource(R.drawable.searchtagstyle);

        }else if(strTalkType.equals(getResources().getString(R.string.talk_write_txt)))
        {
            btn_talk_write.setBackgroundColor(Color.rgb(0xff,0xa5,0x00));
            btn_talk_dragon.setBackgroundResource(R.drawable.searchtagstyle);
            btn_talk_sky.setBackgroundResource(R.drawable.searchtagstyle);
        }
        // Always a full load, so the list is rebuilt for the new type instead of appended to.
        load_Content();
    }

    /**
     * Handles two results. The photo-push code reloads to show the sent image, and the gallery
     * code saves the picked image as the chat background. super is called exactly once on every
     * path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int nPhotoCode=getResources().getInteger(R.integer.PUSH_PHOTO_CODE);
        if(requestCode==nPhotoCode)//发送图片结果
        {
            reload_Content(mstr_talkType);
            mi_LoadTimes=0;
        }
        else if(requestCode==PHOTO_REQUEST_GALLERY)
        {
            // The picked URI is resolved to a file path through the MediaStore DATA column; a null
            // cursor, no row or a missing column leaves the path null.
            if(data!=null)
            {
                Uri uri=data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                String picturePath=null;
                if(cursor!=null)
                {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if(cursor.moveToFirst() && columnIndex>=0)
                        picturePath = cursor.getString(columnIndex);
                    cursor.close();
                }
                Bitmap bmp= BitmapFactory.decodeFile(picturePath);
                if(bmp==null)//无可读的图片文件，保留原背景
                {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                // The directory comes from getSystemDBPath and is created when missing. The image
                // is re-encoded as JPEG at quality 85 into BACKPHOTOFILE, and only after a
                // successful write is the marker saved and the background reapplied, so a write
                // failure keeps the old background and marker.
                String strdbpath=CacheInfoMgr.Instance().getSystemDBPath(this,BACKPHOTOFILE);
                File pathfile=new File(strdbpath);
                if(!pathfile.exists())
                    pathfile.mkdir();

                File headimgFile=new File(pathfile,BACKPHOTOFILE);
                try{
                    FileOutputStream fos=new FileOutputStream(headimgFile);
                    bmp.compress(Bitmap.CompressFormat.JPEG,85,fos);
                    fos.flush();
                    fos.close();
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
     * Captures every value on the main thread as finals, then posts them as a form from a
     * background thread with 15-second connect and read timeouts. The reply text goes to the
     * handler as MSG_SEND_OK, which reloads to show the new message; an HTTP error or IOException
     * sends MSG_SEND_NOK.
     */
    private void saveMsgtoServer(final String strMsg)
    {
        if(strMsg==null)
            return;

        if(strMsg.length()<=0)
            return;

        final String strSendUid=getLocalUserId();

        final String strSendUserImg=CacheInfoMgr.Instance().getUserServImgPath(this);
        final String strTalkType=mstr_talkType;
        final String strSendMsg=tryFormatMsg(strMsg);
        final String strMsgType=getMsgType(strMsg);
        final String strMsgTime=getLocalDateTime();
        final String strGroupId=mstr_GroupTypeId;
        final String strNetName=getLocalUserNetName();


        new Thread()
        {
            @Override
            public void run() {
                String strURL=getResources().getString(R.string.save_talkmsg_main1_asp);
                OkHttpClient.Builder builder=new OkHttpClient.Builder();
                int numSec=15;
                builder.connectTimeout(numSec, TimeUnit.SECONDS);
                builder.readTimeout(numSec,TimeUnit.SECONDS);

                OkHttpClient okhttpclient=builder.build();

                FormBody.Builder postBody=new FormBody.Builder();
                postBody.add("senduid",strSendUid);
                postBody.add("senduserimg",strSendUserImg);
                postBody.add("talktype",strTalkType);
                postBody.add("msg",strSendMsg);
                postBody.add("talkdate",strMsgTime);
                postBody.add("groupid",strGroupId);
                postBody.add("netname",strNetName);
                postBody.add("cnttype",strMsgType);
                Request request=new Request.Builder().post(postBody.build()).url(strURL).build();
                Call call=okhttpclient.newCall(request);
                try {
                    Response response=call.execute();
                    if (response.isSuccessful())
                    {
                        // The trimmed reply is only logged and handed to the handler; the
                        // send-success branch does not read it.
                        String strResult=response.body().string().trim();
                        Log.i("zlq-result",strResult);
                        if(msgHandler!=null)
                        {
                            Message msg=msgHandler.obtainMessage();
                            msg.what=MSG_SEND_OK;
                            msg.obj=strResult;
                            msgHandler.sendMessage(msg);
                        }
                    } else {
                        if (msgHandler != null)
                            msgHandler.sendEmptyMessage(MSG_SEND_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(msgHandler!=null)
                        msgHandler.sendEmptyMessage(MSG_SEND_NOK);
                }
            }
        }.start();
    }

    /**
     * Local time in 24-hour yyyy-MM-dd HH:mm:ss form, sent as talkdate.
     */
    private String getLocalDateTime()
    {
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate=new Date(System.currentTimeMillis());
        String strTime=simpleDateFormat.format(curDate);
        return strTime;
    }

    /**
     * Saved net name, or an empty string when none is stored.
     */
    private String getLocalUserNetName()
    {
        SharedPreferences sharef=getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
        String strKey=getResources().getString(R.string.net_name);
        String strName=sharef.getString(strKey,"");
        return strName;
    }

    /**
     * User id from preferences, or an empty string when none is saved. An empty id is reported
     * through CacheInfoMgr.PopDebugInfo and makes load_Content and reload_Content skip their
     * requests.
     */
    private  String getLocalUserId()
    {
        String sharefile=getResources().getString(R.string.config_file);
        String sharefileKey=getResources().getString(R.string.user_key);
        SharedPreferences sharef=getSharedPreferences(sharefile,MODE_PRIVATE);
        String strUserID=sharef.getString(sharefileKey,"");

        if(strUserID==null || strUserID.length()<=0)
        {
            CacheInfoMgr.PopDebugInfo(this,"TalkCenter-getLocalUserId-zlq-UserID=",strUserID);
        }

        return strUserID;
    }

    /**
     * Every message is sent with content type text.
     */
    private String getMsgType(String strMsg)
    {
        return "text";
    }

    /**
     * Returns the text unchanged.
     */
    private String tryFormatMsg(String strMsg)
    {
        return strMsg;
    }

    /**
     * Builds the full avatar URL from the server image path via CacheInfoMgr.getUserImgWholeURL.
     */
    private String  getLocalUserImgURL()
    {
        String strImgIP=getResources().getString(R.string.img_ip_address);
        String strImgPath=CacheInfoMgr.Instance().getUserServImgPath(this);
        String strUserImgSrc= CacheInfoMgr.getUserImgWholeURL(getResources(),strImgPath);
        return strUserImgSrc;
    }

    /**
     * Sends a GET from a background thread. Success posts the trimmed body as MSG_RELOAD_OK, while
     * an HTTP error or IOException posts MSG_LOAD_NOK, so both load kinds share one failure branch
     * that reopens the gate and keeps polling.
     */
    private void DownLoad_Link_String_Other(final String strUrl)
    {
        new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder=new OkHttpClient.Builder();
                int numSec=15;
                builder.connectTimeout(numSec, TimeUnit.SECONDS);
                builder.readTimeout(numSec,TimeUnit.SECONDS);
                OkHttpClient okhttpclient=builder.build();
                Request request=new Request.Builder().get().url(strUrl).build();
                Call call=okhttpclient.newCall(request);
                try
                {
                    Response response=call.execute();
                    if (response.isSuccessful())
                    {
                        String strResult=response.body().string().trim();
                        if(msgHandler!=null) {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_RELOAD_OK;
                            msg.obj = strResult;
                            msgHandler.sendMessage(msg);
                        }
                    }else {
                        if(msgHandler!=null)
                        {
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(msgHandler!=null)
                    {
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();
    }
    /**
     * Same as DownLoad_Link_String_Other except that success posts MSG_LOAD_OK, which clears and
     * rebuilds the list.
     */
    private void DownLoad_Link_String(final String strUrl)
    {
        new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder=new OkHttpClient.Builder();
                int numSec=15;
                builder.connectTimeout(numSec, TimeUnit.SECONDS);
                builder.readTimeout(numSec,TimeUnit.SECONDS);
                OkHttpClient okhttpclient=builder.build();
                Request request=new Request.Builder().get().url(strUrl).build();
                Call call=okhttpclient.newCall(request);
                try
                {
                    Response response=call.execute();
                    if (response.isSuccessful())
                    {
                        String strResult=response.body().string().trim();
                        if(msgHandler!=null) {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = strResult;
                            msgHandler.sendMessage(msg);
                        }
                    }else {
                        if(msgHandler!=null)
                        {
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(msgHandler!=null)
                    {
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();
    }
    /**
     * Fire-and-forget GET for the unlock request. The result is only logged, so the local unlock
     * done in onClick stands even when this call fails.
     */
    private void OnlyProc_Link(final String strUrl)
    {
        new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder=new OkHttpClient.Builder();
                int numSec=15;
                builder.connectTimeout(numSec, TimeUnit.SECONDS);
                builder.readTimeout(numSec,TimeUnit.SECONDS);
                OkHttpClient okhttpclient=builder.build();
                Request request=new Request.Builder().get().url(strUrl).build();
                Call call=okhttpclient.newCall(request);
                try
                {
                    Response response=call.execute();
                    if (response.isSuccessful())
                    {
                        String strResult=response.body().string().trim();
                        Log.i("zlq-unlock successfull!",strResult);
                    }
                    else
                        Log.i("zlq-unlock","fail!");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("zlq-unlock","fail!");
                }
            }
        }.start();
    }


 //////////////////////////////////////////////////////////////////////
    private void procSelBakGround()
    {

        // Offers three choices: pick from the gallery, which returns through onActivityResult with
        // PHOTO_REQUEST_GALLERY; restore the default drawable and persist NOBACKHOTO; or cancel.
        // The dialog is shown before its content is set, as in procEntertypeSet.
        final android.support.v7.app.AlertDialog selPhotoDlg= new android.support.v7.app.AlertDialog.Builder(this).create();
        selPhotoDlg.show();

        Window window=selPhotoDlg.getWindow();
        window.setContentView(R.layout.alertsel_dialog);

        Button btn_recover=(Button)window.findViewById(R.id.btn_recover);
        Button btn_gallary=(Button)window.findViewById(R.id.btn_gallary);
        Button btn_cancel=(Button)window.findViewById(R.id.btn_cancel);

        btn_gallary.setOnClickListener(new View.OnClickListener() {//从图库选择图片按钮
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();

                Intent intent=new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {//取消按钮
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();
            }
        });

        btn_recover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();
                focus.setBackgroundResource(R.drawable.bg_activity);
                setBackGround(false);
            }
        });
    }


    /**
     * Persists which background to use: BACKPHOTOFILE after a new image is saved, NOBACKHOTO to
     * return to the default.
     */
    private void setBackGround(boolean bNewBackGround)
    {
        String sharefile=getResources().getString(R.string.config_file);
        String sharefileKey=getResources().getString(R.string.talk_ground_file);
        SharedPreferences sharef=getSharedPreferences(sharefile,MODE_PRIVATE);
        SharedPreferences.Editor lockeditor=sharef.edit();
        if(!bNewBackGround)
        {
            lockeditor.putString(sharefileKey,NOBACKHOTO);
        }
        else
        {
            lockeditor.putString(sharefileKey,BACKPHOTOFILE);
        }
        lockeditor.commit();
    }

    /**
     * Applies the saved choice. NOBACKHOTO, or no entry at all, gives the default drawable.
     * Otherwise the file is decoded and set only when it exists and the API level is 16 or more,
     * so a missing file or an older device keeps the root view's current background.
     */
    private void init_BackGround()
    {
        String sharefile=getResources().getString(R.string.config_file);
        String sharefileKey=getResources().getString(R.string.talk_ground_file);
        SharedPreferences shareSysQuestion=getSharedPreferences(sharefile,MODE_PRIVATE);
        // A missing preference falls back to NOBACKHOTO, so a first run shows the default
        // drawable.
        String backgroundFile=shareSysQuestion.getString(sharefileKey,NOBACKHOTO);

        if(backgroundFile.equals(NOBACKHOTO))
        {
            focus.setBackgroundResource(R.drawable.bg_activity);
        }
        else
        {

            String strDBFilePath=CacheInfoMgr.Instance().getSystemDBFilePath(this,backgroundFile);
            File filedir = new File(strDBFilePath);
            if (filedir.exists()) {
                try {
                    Bitmap imgBmp = BitmapFactory.decodeFile(strDBFilePath);
                    // A decode failure inside the try is caught and only printed, so the screen
                    // keeps its current background.
                    BitmapDrawable drawbg = new BitmapDrawable(imgBmp);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        focus.setBackground(drawbg);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Main-thread handler that holds the activity only through a WeakReference, so queued network
     * results do not keep a finished activity alive. Every message is dropped once the activity is
     * collected or mb_isActivityRun is false.
     */
    private static class TalkMainHandler extends Handler
    {
        private final WeakReference<TalkMainActivity> mActivity;

        public TalkMainHandler(TalkMainActivity activity)
        {
            mActivity=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            TalkMainActivity activity=mActivity.get();
            if(activity==null || !activity.mb_isActivityRun)
                return;

            int nwhat=msg.what;
            String strResult;
            switch(nwhat)
            {
                // Full load: records the new max id and count, clears the list before rebuilding
                // it, reopens the reload gate and starts polling.
                case MSG_LOAD_OK:
                    strResult=(String)msg.obj;
                    activity.saveNewMsgIDAndMsgCount(strResult);
                    activity.msgListData.clear();
                    activity.showMsgList(strResult);
                    activity.mb_canReloadContent=true;
                    activity.startNextReload();
                    break;
                // A failure of either load kind shows a toast, reopens the gate and keeps the poll
                // going. mi_LoadTimes is not reset here, so repeated failures also use up the poll
                // budget.
                case MSG_LOAD_NOK:
                    Toast.makeText(activity,"load MSG failed!",Toast.LENGTH_SHORT).show();
                    activity.mb_canReloadContent=true;
                    activity.startNextReload();
                    break;
                // A successful send enables the score reward, bumps the cached and saved message
                // count by one and asks for a reload, which the gate skips if one is already
                // running.
                case MSG_SEND_OK:
                    activity.mb_canGiveScore=true;
                    CacheInfoMgr.Instance().setTalkMsgMainCount(CacheInfoMgr.Instance().getTalkMsgMainCount()+1);
                    activity.saveNewTalkMsgMainCount();
                    activity.reload_Content(activity.mstr_talkType);
                    break;
                case MSG_SEND_NOK:
                {
                    Toast.makeText(activity,"聊天内容发送失败，请检查网络！",Toast.LENGTH_SHORT).show();
                }
                break;
                // Incremental reload: appends any new messages, reopens the gate and schedules the
                // next poll.
                case MSG_RELOAD_OK:
                    strResult=(String)msg.obj;
                    activity.saveNewMsgIDAndMsgCount(strResult);
                    activity.showMsgListOther(strResult);
                    activity.mb_canReloadContent=true;
                    activity.startNextReload();
                    break;
                default:
                    break;
            }
        }
    }
}
