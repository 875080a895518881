/*
 * Shows another user's profile screen: counts, avatar, a list of that user's help requests or
 * answers, and actions to follow, message, blacklist or send points. onCreate binds the views,
 * fills them from the Bundle passed under "userid", and then either fetches the profile first or
 * goes straight to the list. Each network call runs on its own thread and posts its trimmed reply
 * to TopUserInfoHandler, which updates the UI on the main thread only while mb_isActivityRun is
 * true. Follow state lives in the FansUser table and blacklist state in BlackUser, and the two
 * button labels are read back to decide which way each toggle goes.
 */
package com.example.zhou.iwrite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.AskAdapter;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements View.OnClickListener for all eight buttons and the banner listener interface, so the
 * ad SDK calls back into this activity; one instance owns the views, the local database handle and
 * the handler.
 */
public class TopUserInfoActivity extends AppCompatActivity implements View.OnClickListener, UnifiedBannerADListener {

    /**
     * Separator between records in the list reply; each piece of text before a separator becomes
     * one list row, and any text after the last separator is not used.
     */
    static final String HELP_FLIT_KEY = "<br>";

    /**
     * What-codes that the download thread posts to TopUserInfoHandler; they only need to differ
     * from each other and from MSG_FANS_OK and the two score codes.
     */
    static final int MSG_LOAD_FAIL = 144;
    static final int MSG_GET_LISTINFO_OK = 138;
    static final int MSG_GET_USERINFO_OK = 133;

    private ListView lv_topinfo_list;
    private ProgressBar top_load_gress;
    private Button btn_top_answer;
    private Button btn_top_ask;
    private Button btn_top_push;
    private Button btn_top_talk;
    private Button btn_top_fans;
    private WebView wv_showInfo;
    private TextView tv_top_username;    //用户昵称
    private TextView tv_top_grade;   //用户等级
    private TextView tv_top_userscore;   //用户当前积分
    private TextView tv_top_asknum;    //上传数量
    private TextView tv_top_answernum; //解答数量
    private TextView tv_top_fans;  //TA的粉丝
    private TextView tv_top_connum;     //发表评论数
    private CircleImageView img_top_user;

    private FrameLayout webViewContainer;
    private TextView tv_load_state;

    private ArrayList<HashMap<String, String>> mlst_LoadData;       //保存需要显示的数据
    private AskAdapter ma_loadAdapter;  //数据适配器
    /**
     * Which list is shown, TYPE_CT_ASK or TYPE_CT_ANSWER. init_UI sets it to TYPE_CT_ASK and the
     * two tab buttons change it; it picks both the request address in refreshHelpList and the
     * empty-list text in showNewHelpList.
     */
    private int mi_contentType;
    /**
     * True from the end of onCreate until onDestroy; the handler drops every message while it is
     * false, so late network replies do not touch a finishing screen.
     */
    private boolean mb_isActivityRun;
    /**
     * Created in onCreate before load_Content, so the download threads started from there find a
     * handler to post to.
     */
    private Handler mh_Handler;
    static final int MSG_FANS_OK = 100;

    /**
     * Tab values held in mi_contentType; refreshHelpList, refreshTitleInfo and showNewHelpList
     * branch on them.
     */
    static final int TYPE_CT_ASK  = 1;
    static final int TYPE_CT_ANSWER = 2;
    /**
     * Starts as the Bundle from the launching Intent and is overwritten with fetched profile
     * fields in showTopUserInfo; it is also passed whole to TalkCenterActivity.
     */
    private Bundle mbdl_UserData;   //存放用户信息

    private MyOpenHelper mSqlHelper;   //数据库帮助助手
    /**
     * Opened once in onCreate and closed in onDestroy; only the FansUser code uses it, while the
     * blacklist helpers open and close their own connection on each call.
     */
    private SQLiteDatabase mStoreImgDB;    //本地数据库

    private ViewGroup bannerContainer;
    /**
     * Current banner view; getBanner replaces it and onADClosed sets it to null.
     */
    private UnifiedBannerView bv;

    private Button btn_givescore;       //发送积分
    private Button btn_blackuser;       //屏蔽用户
    private ImageButton btn_top_return;
    /**
     * Amount of the last send started by doGiveTaScore(int); reduceUserScore subtracts it from the
     * local balance when the server reports success.
     */
    private int mi_sendScore;

    /**
     * Result codes posted by the score-sending thread in doGiveTaScore(int).
     */
    static final int MSG_SENDSCORE_NOK = 324;
    static final int MSG_SENDSCORE_OK = 392;

    /**
     * Extra keys under which WebViewActivity and PushListActivity receive the page title and the
     * address to open.
     */
    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";


    /**
     * Order matters here: init_UI binds the views and sets mi_contentType before initSendTAScore
     * and refreshTitleInfo use them, and the handler must exist before load_Content can start a
     * download.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topuser_info);
        Intent valIntent = getIntent();
        mbdl_UserData = valIntent.getBundleExtra("userid");
        mi_sendScore = 0;
        mSqlHelper = new MyOpenHelper(this);
        mStoreImgDB = mSqlHelper.getReadableDatabase();

        init_UI();

        initSendTAScore();

        mh_Handler = new TopUserInfoHandler(this);
        load_Content();

        refreshTitleInfo();

        refreshFansInfo();
        refreshBlackInfo();

        mb_isActivityRun = true;

        CacheInfoMgr.Instance().addReadTimes();

        // Looked up before showAdvertisement runs, because getBanner adds the banner view into
        // this container.
        bannerContainer = (ViewGroup) this.findViewById(R.id.top_banner_container);
        this.showAdvertisement();
    }

    //获取到一个求助列表后显示出来
    private void showNewHelpList(String strInfo) {
        // Rebuilds the list from a reply made of records separated by HELP_FLIT_KEY. The old rows
        // are cleared first, so a reply with no separator leaves the list empty. The push count is
        // read from the whole reply before it is split.
        if (null == strInfo) return;
        mlst_LoadData.clear();
        showTAPushCount(strInfo);
        // Worked example: "A<br>B<br>" gives rows A and B, while "A<br>B" gives only A, because
        // the loop stops once no separator remains and the tail is never added.
        int index = strInfo.indexOf(HELP_FLIT_KEY);
        while (index >= 0 && strInfo.length() > 0) {
            String strItem = strInfo.substring(0, index);
            strInfo = strInfo.substring(index + HELP_FLIT_KEY.length());
            index = strInfo.indexOf(HELP_FLIT_KEY);
            //取出目标数据
            String stringTemp = "";
            HashMap<String, String> map = new HashMap<String, String>();
            //设置求助标题
            stringTemp = CacheInfoMgr.getValueByKey(strItem, "helptitle");
            map.put("helptitle", stringTemp);
            //设置求助人员
            stringTemp = CacheInfoMgr.getValueByKey(strItem, "helpuser");
            map.put("helpuser", stringTemp);
            //设置悬赏积分
            stringTemp = CacheInfoMgr.getValueByKey(strItem, "score");
            // The reward label is prefixed here, so the adapter receives display-ready text rather
            // than a bare number.
            stringTemp = "悬赏：" + stringTemp;
            map.put("score", stringTemp);
            //设置求助日期
            stringTemp = CacheInfoMgr.getValueByKey(strItem, "helpdate");
            map.put("helpdate", stringTemp);
            //设置链接地址
            stringTemp = CacheInfoMgr.getValueByKey(strItem, "helplink");
            map.put("helplink", stringTemp);
            //设置解答数量
            stringTemp = CacheInfoMgr.getValueByKey(strItem, "answernum");
            map.put("answernum", stringTemp);
            mlst_LoadData.add(map);
        }

        //刷新数据适配器的数据
        if (null != lv_topinfo_list) {
            // The adapter was built in init_UI around this same list object, so notifying is
            // enough and no new adapter is set.
            ma_loadAdapter.notifyDataSetChanged();
        }

        //刷新加载数据信息
        if (null != tv_load_state) {
            // With at least one row the status text is hidden; otherwise it shows an empty-list
            // message chosen by mi_contentType.
            if (null != mlst_LoadData && mlst_LoadData.size() > 0) {
                tv_load_state.setText("");
                tv_load_state.setVisibility(TextView.INVISIBLE);
            } else {
                if (mi_contentType == TYPE_CT_ASK) {
                    tv_load_state.setText("暂无求助信息！");
                } else {
                    tv_load_state.setText("暂无答复信息！");
                }
                tv_load_state.setVisibility(TextView.VISIBLE);
            }
        }
    }

    //显示TA身上的信息
    private void showTopUserInfo(String strInfo) {
        // Parses the profile reply key by key with CacheInfoMgr.getValueByKey, shows the values
        // and copies them into mbdl_UserData, so later steps such as refreshHelpList, addFansLocal
        // and the talk screen see the fetched username and counts. Any exception stops the
        // remaining updates and is only printed.
        try {
            //设置用户当前积分
            String stringScore = CacheInfoMgr.getValueByKey(strInfo, "score");
            //设置上传数量
            String stringAsk = CacheInfoMgr.getValueByKey(strInfo, "asknum");
            //设置解答数量
            String stringAnswer = CacheInfoMgr.getValueByKey(strInfo, "answernum");
            //设置TA的粉丝
            String stringFans = CacheInfoMgr.getValueByKey(strInfo, "fansnum");
            //设置TA发表评论数
            String stringConnum = CacheInfoMgr.getValueByKey(strInfo, "connum");
            //设置TA的昵称
            String stringUserName = CacheInfoMgr.getValueByKey(strInfo, "username");
            //设置TA的等级
            String stringGrade = CacheInfoMgr.getValueByKey(strInfo, "grade");
            //设置TA的头像地址
            String stringImgURL = CacheInfoMgr.getValueByKey(strInfo, "imgurl");

            //显示所有信息
            tv_top_userscore.setText(stringScore);
            tv_top_asknum.setText(stringAsk);
            tv_top_answernum.setText(stringAnswer);
            tv_top_fans.setText(stringFans);
            tv_top_connum.setText(stringConnum);
            tv_top_username.setText(stringUserName);
            tv_top_grade.setText(stringGrade);

            //数据缓存
            mbdl_UserData.putString("score", stringScore);
            mbdl_UserData.putString("asknum", stringAsk);
            mbdl_UserData.putString("answernum", stringAnswer);
            mbdl_UserData.putString("fansnum", stringFans);
            mbdl_UserData.putString("connum", stringConnum);
            mbdl_UserData.putString("username", stringUserName);
            mbdl_UserData.putString("grade", stringGrade);
            mbdl_UserData.putString("imgurl", stringImgURL);

            //显示头像
            String strPicAddr = CacheInfoMgr.getUserImgWholeURL(getResources(), mbdl_UserData.getString("imgurl", ""));
            Glide.with(this).load(strPicAddr)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.dd_zaker_user_pre_2x)
                    .error(R.drawable.dd_zaker_user_pre_2x)
                    .into(img_top_user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before anything else, so any handler message still queued is ignored.
        mb_isActivityRun = false;
        // Closes only the shared connection opened in onCreate; the blacklist helpers close their
        // own.
        if (null != mStoreImgDB) {
            mStoreImgDB.close();
            mStoreImgDB = null;
        }
        super.onDestroy();
    }

    //显示广告
    private void showAdvertisement() {
        // Nothing is loaded unless both IDs are non-empty and the configured ad type is at least
        // 2.
        String appID = CacheInfoMgr.Instance().getAdAppID(this);
        String posID = CacheInfoMgr.Instance().getAdBannerID(this);
        if (null == appID || 0 == appID.length()
                || null == posID || 0 == posID.length()) {
            return;
        }

        if (CacheInfoMgr.Instance().getAdverseType() >= 2) {
            getBanner().loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }
    }

    /**
     * Each call tears down the previous banner before building a new one, so the container holds
     * at most one banner view from here.
     */
    private UnifiedBannerView getBanner() {
        String appID = CacheInfoMgr.Instance().getAdAppID(this);
        String posID = CacheInfoMgr.Instance().getAdBannerID(this);

        if (bv != null) {
            bannerContainer.removeView(bv);
            bv.destroy();
        }

        bv = new UnifiedBannerView(this, appID, posID, this);
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;
    }

    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // The banner is as wide as the screen, with a height of width divided by 6.4, rounded; a
        // 1080 px wide screen gives 1080 / 6.4 = 168.75, so 169 px.
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }

    @Override
    public void onNoAD(AdError adError) {
        Log.i("GDT-", String.format("onNoAD, error code: %d, error msg: %s", adError.getErrorCode(),
                adError.getErrorMsg()));
    }

    @Override
    public void onADReceive() {
        Log.i("GDT-Banner", "onADReceive");
    }

    @Override
    public void onADExposure() {
        Log.i("GDT-Banner", "onADExposure");
    }

    @Override
    public void onADClosed() {
        Log.i("GDT-Banner", "onADClosed");
        // Removes the banner entirely on close and clears bv, so a later getBanner call does not
        // remove or destroy it a second time.
        if (bv != null) {
            bannerContainer.removeAllViews();
            bv.destroy();
            bv = null;
        }
    }

    @Override
    public void onADClicked() {
        // The click URL is taken from the banner's ext map when it has one; otherwise an empty
        // string is logged.
        Log.i("GDT-Banner", "onADClicked : "
                + (bv.getExt() != null ? bv.getExt().get("clickUrl") : ""));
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

    //加载内容
    private void load_Content() {
        // First fills the header from the launch bundle, with counts defaulting to "0" and text to
        // empty. If the bundle has no username, the profile is fetched by userid and the list
        // loads after that reply (see MSG_GET_USERINFO_OK); otherwise the list loads at once. With
        // both username and userid blank, no request is made and the list stays empty.
        try {
            //显示积分
            String strTemp = mbdl_UserData.getString("score", "0");
            tv_top_userscore.setText(strTemp);

            //显示上传数量
            strTemp = mbdl_UserData.getString("asknum", "0");
            tv_top_asknum.setText(strTemp);

            //显示解答数量
            strTemp = mbdl_UserData.getString("answernum", "0");
            tv_top_answernum.setText(strTemp);

            //显示TA的粉丝
            strTemp = mbdl_UserData.getString("fansnum", "0");
            tv_top_fans.setText(strTemp);

            //显示TA的发表评论数
            strTemp = mbdl_UserData.getString("connum", "0");
            tv_top_connum.setText(strTemp);

            //显示TA的昵称
            strTemp = mbdl_UserData.getString("username", "");
            tv_top_username.setText(strTemp);

            //显示TA的等级
            strTemp = mbdl_UserData.getString("grade", "");
            tv_top_grade.setText(strTemp);

            //显示头像
            strTemp = CacheInfoMgr.getUserImgWholeURL(getResources(), mbdl_UserData.getString("imgurl", ""));
            // Glide is called only when the expanded avatar URL is non-empty; otherwise the
            // layout's default image stays.
            if(null != strTemp && strTemp.length() > 0) {
                Glide.with(this).load(strTemp)
                        .asBitmap()
                        .fitCenter()
                        .placeholder(R.drawable.dd_zaker_user_pre_2x)
                        .error(R.drawable.dd_zaker_user_pre_2x)
                        .into(img_top_user);
            }
            if(mbdl_UserData.getString("username", "").length() <= 0) {
                // The profile address is the resource string with the trimmed user id appended
                // directly; no separator is added in between.
                String strURL = getResources().getString(R.string.get_top_userinfo_asp);
                strTemp = mbdl_UserData.getString("userid").trim();
                if(strTemp.length() > 0) {
                    strURL = strURL + strTemp;
                    DownLoad_Link_String(strURL, MSG_GET_USERINFO_OK);
                }
            }else {
                loadWebData();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //开始加载
    private void startLoad() {
        // Shows the local loading page inside the WebView overlay; both checks cover the case
        // where createHTMLView left wv_showInfo null.
        if (null != wv_showInfo && null != webViewContainer) {
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            webViewContainer.setVisibility(View.VISIBLE);
        }
    }

    //停止加载
    private void endLoad() {
        if (null != wv_showInfo && null != webViewContainer) {
            // Hides the overlay again; the handler calls this after each list reply and on any
            // load failure.
            webViewContainer.setVisibility(View.INVISIBLE);
            wv_showInfo.loadUrl("null");
        }
    }
    //加载网络数据
    private void loadWebData() {
        //加载列表
        refreshHelpList();
    }

    //刷新求助列表
    private void refreshHelpList() {
        // The overlay is shown before the request starts and hidden by the handler on
        // MSG_GET_LISTINFO_OK or MSG_LOAD_FAIL.
        startLoad();
        // help_list_asp is only a starting value; mi_contentType only ever holds one of the two
        // tab values, so one of the cases replaces it.
        String strHelpAddr = getResources().getString(R.string.help_list_asp);
        switch (mi_contentType) {
            case TYPE_CT_ASK:
                strHelpAddr = getResources().getString(R.string.get_search_help_asp);
                break;
            case TYPE_CT_ANSWER:
                strHelpAddr = getResources().getString(R.string.get_search_answer_list_asp);
                break;
        }
        String strUID = mbdl_UserData.getString("userid");
        String strNetName = mbdl_UserData.getString("username");
        try {
            // The target nickname is encoded as UTF-8 for the query string; an encoding failure
            // returns before any request is sent.
            strNetName = URLEncoder.encode(strNetName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // Always asks for page 1 and sends the viewer's own id and nickname as searchname and
        // searchnetname next to the target user.
        String strHelpLink = strHelpAddr + "?username=" + strUID + "&netname=" + strNetName + "&page="
                + 1 + "&searchname=" + getLocalUserId() + "&searchnetname="
                + getLocalNetName();
        DownLoad_Link_String(strHelpLink, MSG_GET_LISTINFO_OK);
    }

    //刷新粉丝信息
    private void refreshFansInfo() {
        // Chooses the follow-button label from the local FansUser table: any row whose userid
        // matches the shown user marks the user as followed. The match uses SQL LIKE, so SQLite
        // LIKE rules apply, for example ASCII letters compare without regard to case.
        boolean bExist = false;
        if(null != mStoreImgDB) {
            Cursor cs = mStoreImgDB.query("FansUser", null, "userid like ? ",
                    new String[]{mbdl_UserData.getString("userid")}, null, null, null);
            if (null != cs) {
                if (cs.getCount() > 0) {
                    bExist = true;
                }
                cs.close();
            }
        }
        if(bExist) {
            btn_top_fans.setText(getResources().getString(R.string.user_confans));
        }else {
            btn_top_fans.setText(getResources().getString(R.string.user_fans));
        }
    }

    //新增粉丝至本地
    private void addFansLocal() {
        // Stores the followed user's id and counts as read from mbdl_UserData, then reads the
        // table again so the button label follows what was stored.
        if(null != mStoreImgDB) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("userid", mbdl_UserData.getString("userid"));
            contentValues.put("score", mbdl_UserData.getString("score"));
            contentValues.put("asknum", mbdl_UserData.getString("asknum"));
            contentValues.put("answernum", mbdl_UserData.getString("answernum"));
            mStoreImgDB.insert("FansUser", null, contentValues);
            refreshFansInfo();
        }
    }

    //从本地删除粉丝
    private void delFansLocal() {
        // Deletes every FansUser row matching the user id and refreshes the label; it uses
        // mStoreImgDB directly, so it has to run between onCreate and onDestroy.
        mStoreImgDB.delete("FansUser", "userid like ? ",
                new String[] {mbdl_UserData.getString("userid")});
        refreshFansInfo();
    }

    //初始化界面
    private void init_UI() {
        // Sets the default tab before any list request; refreshTitleInfo and refreshHelpList both
        // read this value.
        mi_contentType = TYPE_CT_ASK;
        lv_topinfo_list = (ListView)findViewById(R.id.lv_topinfo_list);
        top_load_gress = (ProgressBar)findViewById(R.id.top_load_gress);
        btn_givescore = (Button)findViewById(R.id.btn_givescore);
        btn_blackuser = (Button)findViewById(R.id.btn_blackuser);
        btn_top_talk = (Button)findViewById(R.id.btn_top_talk);
        btn_top_fans = (Button)findViewById(R.id.btn_top_fans);
        btn_top_ask  = (Button)findViewById(R.id.btn_top_ask);
        btn_top_answer = (Button)findViewById(R.id.btn_top_answer);
        btn_top_return = (ImageButton)findViewById(R.id.btn_top_return);
        btn_top_push = (Button)findViewById(R.id.btn_top_push);
        img_top_user = (CircleImageView)findViewById(R.id.img_top_user);
        tv_top_userscore = (TextView)findViewById(R.id.tv_top_userscore);
        tv_top_asknum = (TextView)findViewById(R.id.tv_top_asknum);
        tv_top_answernum = (TextView)findViewById(R.id.tv_top_answernum);
        tv_top_fans = (TextView)findViewById(R.id.tv_top_fans);
        tv_top_connum = (TextView)findViewById(R.id.tv_top_connum);
        tv_top_username = (TextView)findViewById(R.id.tv_top_username);
        tv_top_grade = (TextView)findViewById(R.id.tv_top_grade);
        webViewContainer = (FrameLayout)findViewById(R.id.load_state_container);
        tv_load_state = (TextView)findViewById(R.id.tv_load_state);

        // All eight buttons share onClick, which dispatches on the view id.
        btn_top_talk.setOnClickListener(this);
        btn_top_fans.setOnClickListener(this);
        btn_top_ask.setOnClickListener(this);
        btn_top_answer.setOnClickListener(this);
        btn_top_return.setOnClickListener(this);
        btn_top_push.setOnClickListener(this);
        btn_givescore.setOnClickListener(this);
        btn_blackuser.setOnClickListener(this);

        //各按钮功能
        btn_givescore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_givescore.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_givescore.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        btn_top_talk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_top_talk.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_top_talk.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        btn_top_fans.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_top_fans.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_top_fans.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        btn_top_ask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_top_ask.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_top_ask.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        btn_top_answer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_top_answer.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_top_answer.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        btn_top_push.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_top_push.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_top_push.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        //设置监听器
        lv_topinfo_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int nPos, long l) {
                // Positions past the data, such as a footer row, are ignored before any row is
                // read.
                if(nPos >= mlst_LoadData.size()) {
                    return;
                }
                if(null != mlst_LoadData) {
                    if(nPos < mlst_LoadData.size() && nPos >= 0) {
                        HashMap<String, String> map = mlst_LoadData.get(nPos);
                        if(null != map) {
                            try {
                                String stringTitle = map.get("helptitle");
                                // The tapped title is stored as the previous search key in
                                // CacheInfoMgr before the detail page opens; a failure here does
                                // not stop the navigation.
                                CacheInfoMgr.Instance().setPrevSearchKey(stringTitle);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The detail address is the help_address resource with the row's
                            // helplink appended.
                            String strAddr = getResources().getString(R.string.help_address);
                            strAddr = strAddr + map.get("helplink");

                            Intent valIntent = new Intent(TopUserInfoActivity.this, WebViewActivity.class);
                            valIntent.putExtra(LINK, strAddr);
                            valIntent.putExtra(TITLE, getTitleInfo());
                            startActivity(valIntent);
                        }
                    }
                }
            }
        });

        //初始化数据
        mlst_LoadData = new ArrayList<HashMap<String, String>>();
        // The adapter keeps this list instance, so showNewHelpList has to clear and refill it
        // rather than replace it.
        ma_loadAdapter = new AskAdapter(this, mlst_LoadData);
        lv_topinfo_list.setAdapter(ma_loadAdapter);

        // Built last, after webViewContainer is bound, because createHTMLView adds the WebView
        // into that container or hides it.
        createHTMLView();
    }

    //刷新标题
    private void refreshTitleInfo() {
        // Highlights the active tab with a solid colour and gives the other one the normal tab
        // drawable; it has to run after every change to mi_contentType.
        switch (mi_contentType) {
            case TYPE_CT_ASK:
                btn_top_ask.setBackgroundColor(Color.rgb(0xFF,0xA5,0x00));
                btn_top_answer.setBackgroundResource(R.drawable.searchtagstyle);
                break;
            case TYPE_CT_ANSWER:
                btn_top_answer.setBackgroundColor(Color.rgb(0xFF,0xA5,0x00));
                btn_top_ask.setBackgroundResource(R.drawable.searchtagstyle);
                break;
        }
    }

    private void initSendTAScore() {
        // The send-score button is shown only when the stored can_send_score value, trimmed,
        // contains "1"; the default "0" hides it.
        SharedPreferences curPref = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String strCanSend = curPref.getString(getResources().getString(R.string.can_send_score), "0");
        if(strCanSend.trim().contains("1")) {
            btn_givescore.setVisibility(View.VISIBLE);
        }else {
            btn_givescore.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Switching tabs updates the highlight before reloading, and the follow and message
        // actions first require the viewer to be registered.
        switch (view.getId()) {
            case R.id.btn_top_ask:
                mi_contentType = TYPE_CT_ASK;
                refreshTitleInfo();
                refreshHelpList();
                break;
            case R.id.btn_top_answer:
                mi_contentType = TYPE_CT_ANSWER;
                refreshTitleInfo();
                refreshHelpList();
                break;
            case R.id.btn_top_return:
                finish();
                break;
            case R.id.btn_top_push:
                showTAPushInfo();
                break;
            case R.id.btn_top_fans:
                if(canDoTalkandFans()) {
                    doFansWork();
                }
                break;
            case R.id.btn_top_talk:
                if(canDoTalkandFans()) {
                    doTalkWork();
                }
                break;
            case R.id.btn_givescore:
                doGiveTaScore();
                break;
            case R.id.btn_blackuser:
                doBlackUser();
                break;
        }
    }


    //对用户进行屏蔽
    private void doBlackUser() {
        // The button label holds the current state: if it reads user_balck, the user is not
        // blocked yet and a confirmation dialog adds them; otherwise the entry is removed at once.
        // Both paths end with refreshBlackInfo, so the label matches the table again. Nothing
        // happens unless both id and username are non-empty.
        if (null != mbdl_UserData && null != btn_blackuser) {
            final String strUid = mbdl_UserData.getString("userid").trim();
            final String strName = mbdl_UserData.getString("username").trim();
            if (strUid.length() > 0 && strName.length() > 0) {
                if(btn_blackuser.getText().toString().equals(getResources().getString(R.string.user_balck))) {
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示").setMessage("亲，是否要将TA加入黑名单？")
                            .setPositiveButton("拉黑", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addBlackUser(strUid, strName);
                            refreshBlackInfo();
                        }
                    }).setNegativeButton("取消", null)
                            .show();
                }else {
                    delBlackUser(strUid);
                    refreshBlackInfo();
                }
            }
        }
    }

    //刷新屏蔽信息
    private void refreshBlackInfo() {
        if (null == mbdl_UserData || null == btn_blackuser) {
            return;
        }
        // The blacklist is keyed by user id, which addBlackUser stores in the username column.
        if (isBlackUser(mbdl_UserData.getString("userid").trim())) {
            btn_blackuser.setText(getResources().getString(R.string.user_beblack));
        } else {
            btn_blackuser.setText(getResources().getString(R.string.user_balck));
        }
    }

    //查找用户是否已经被屏蔽
    private boolean isBlackUser(String strName) {
        // Opens its own database through a new MyOpenHelper and closes it before returning; a null
        // or empty id returns false without touching the database.
        boolean bRet = false;
        if (null == strName || strName.length() <= 0) {
            return bRet;
        }
        MyOpenHelper helper = new MyOpenHelper(this);
        SQLiteDatabase sqliteDb = helper.getReadableDatabase();
        if (null != sqliteDb) {
            Cursor cs = sqliteDb.query("BlackUser", null, "username like ? ",
                    new String[]{strName}, null, null, null);
            if (null != cs) {
                if (cs.getCount() > 0) {
                    bRet = true;
                }
                cs.close();
            }
        }
        if (null != sqliteDb) {
            sqliteDb.close();
            sqliteDb = null;
        }
        return bRet;
    }

    //添加黑名单用户
    private void addBlackUser(String userName, String netName) {
        // userName is the user id and netName the nickname, and both must be non-empty. An
        // existing row with the same id is left as it is, so repeated taps do not add duplicates.
        if (null == userName || userName.length() <= 0
                || null == netName || netName.trim().length() <= 0) {
            return;
        }
        MyOpenHelper helper = new MyOpenHelper(this);
        SQLiteDatabase sqliteDb = helper.getReadableDatabase();
        boolean bExist = false;
        if (null != sqliteDb) {
            Cursor cs = sqliteDb.query("BlackUser", null, "username like ? ",
                    new String[]{userName}, null, null, null);
            if (null != cs) {
                if (cs.getCount() > 0) {
                    bExist = true;
                }
                cs.close();
            }
        }
        if (!bExist) {
            if (null != sqliteDb) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("username", userName);
                contentValues.put("netname", netName);
                sqliteDb.insert("BlackUser", null, contentValues);
            }
        }
        if (null != sqliteDb) {
            sqliteDb.close();
            sqliteDb = null;
        }
    }

    //删除黑名单用户
    private void delBlackUser(String userName) {
        // Removes every BlackUser row whose username column matches the id, then closes the
        // connection it opened.
        if (null == userName || userName.length() <= 0) {
            return;
        }
        MyOpenHelper helper = new MyOpenHelper(this);
        SQLiteDatabase sqliteDb = helper.getReadableDatabase();
        if (null != sqliteDb) {
            sqliteDb.delete("BlackUser", "username like ? ",
                    new String[]{userName});
        }
        if (null != sqliteDb) {
            sqliteDb.close();
            sqliteDb = null;
        }
    }

    private void doGiveTaScore() {
        // The dialog is shown before its window content is replaced, because the custom layout is
        // set on the window of an AlertDialog that is already showing. Clearing
        // FLAG_ALT_FOCUSABLE_IM lets the EditText in that layout bring up the soft keyboard.
        final AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.show();

        Window window = ad.getWindow();
        window.setContentView(R.layout.alert_givescore_dlg);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button btn_sendscore = (Button)window.findViewById(R.id.btn_sendscore);
        final EditText et_myscore = (EditText)window.findViewById(R.id.et_myscore);
        btn_sendscore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before validation, so non-numeric input ends silently and an
                // over-long value only shows a toast.
                ad.dismiss();
                String stringNum = et_myscore.getText().toString();
                if(!CacheInfoMgr.isNumeric(stringNum)) {
                    return;
                }
                // Nine digits keep parseInt within int range: the largest, 999999999, is below
                // 2147483647.
                if(stringNum.length() > 9) {
                    Toast.makeText(TopUserInfoActivity.this, "积分数据长度不可超过9位数！", Toast.LENGTH_SHORT).show();
                    return;
                }
                int nScore = Integer.parseInt(stringNum);

                doGiveTaScore(nScore);
            }
        });
    }

    private void doGiveTaScore(int nScore) {
        // Checks run in this order: amount positive, not more than the locally stored balance,
        // receiver id present, receiver not the viewer. With a balance of 50, sending 80 shows the
        // not-enough dialog and no request is made.
        if(nScore > 0 && null != mbdl_UserData) {
            if(nScore > getCurUserScore()) {
                new AlertDialog.Builder(this)
                        .setTitle("温馨提示").setMessage("亲，您的积分没有送出的积分多哟！")
                        .setPositiveButton("知道了", null).show();
                return;
            }
            final String strRecvUID = mbdl_UserData.getString("userid").trim();
            if (null != strRecvUID && strRecvUID.length() > 0) {
                final String strLocalUID = getLocalUserId();
                // Recorded before the request, so reduceUserScore knows how much to subtract when
                // MSG_SENDSCORE_OK arrives.
                mi_sendScore = nScore;
                try {
                    if (strLocalUID.equals(strRecvUID)) {
                        //不可以给自己赠送积分
                        new AlertDialog.Builder(this).setTitle("温馨提示")
                                .setMessage("亲！不可给自己赠送积分！")
                                .setPositiveButton("关闭", null).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(this).setTitle("温馨提示")
                            .setMessage("系统错误，处理失败！")
                            .setPositiveButton("关闭", null).show();
                    return;
                }

                final int iScore = nScore;
                //创建线程
                Thread trd = new Thread() {
                    @SuppressLint("LongLogTag")
                    public void run() {
                        // POSTs the receiver id, sender id and amount as a form. Any 2xx reply
                        // counts as success whatever its body says, while a non-2xx status or an
                        // IOException posts MSG_SENDSCORE_NOK.
                        String strLink = getResources().getString(R.string.giveta_score_asp);
                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        builder.connectTimeout(15, TimeUnit.SECONDS);
                        builder.readTimeout(15, TimeUnit.SECONDS);
                        OkHttpClient httpClient = builder.build();
                        RequestBody requestBody = new FormBody.Builder()
                                .add("recvuid", strRecvUID).add("senduid", strLocalUID)
                                .add("score", iScore + "").build();
                        Request request = new Request.Builder().post(requestBody).url(strLink).build();
                        Call call = httpClient.newCall(request);
                        try {
                            Response response = call.execute();
                            if (response.isSuccessful()) {
                                String strRet = response.body().string().trim();
                                Log.i("doGiveTaScore-zlq-result", strRet);
                                Message msg = mh_Handler.obtainMessage();
                                msg.what = MSG_SENDSCORE_OK;
                                msg.obj = strRet;
                                mh_Handler.sendMessage(msg);
                            } else {
                                //发送错误消息
                                mh_Handler.sendEmptyMessage(MSG_SENDSCORE_NOK);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            //发送错误消息
                            mh_Handler.sendEmptyMessage(MSG_SENDSCORE_NOK);
                        }
                    }
                };
                trd.start();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("温馨提示").setMessage("系统错误，获取用户ID失败！")
                        .setPositiveButton("关闭", null).show();
            }
        }
    }

    //递减用户本地的积分
    private void reduceUserScore() {
        // Subtracts the last sent amount from the stored balance, so 100 minus 30 stores 70. It
        // commits synchronously, then rewrites the external copy, and a failure while writing that
        // copy is only printed.
        SharedPreferences curPref = getSharedPreferences(getResources().getString(R.string.config_file),
                Context.MODE_PRIVATE);
        String strKey = getResources().getString(R.string.user_score_key);
        int nCurScore = curPref.getInt(strKey, 0);
        nCurScore = nCurScore - mi_sendScore;
        SharedPreferences.Editor prefEditor = curPref.edit();
        prefEditor.putInt(strKey, nCurScore);
        prefEditor.commit();
        try {
            SyncLocalToExStorage();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    //将内存中的用户信息同步至外部存储
    private String SyncLocalToExStorage() throws IOException {
        // Writes the user's saved fields as key=value pairs, each ending with ";", into a file in
        // the external storage root, replacing its contents. When external storage is not mounted
        // nothing is written and "" is returned; otherwise the stored user id is returned.
        String strPath = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + getResources().getString(R.string.exfile_user_info);
            File curFile = new File(strPath);
            if (!curFile.exists()) {
                curFile.createNewFile();
            }
            String configFile = getResources().getString(R.string.config_file);
            String strKey = getResources().getString(R.string.user_key);
            String strScoreKey = getResources().getString(R.string.user_score_key);
            String strAnswerKey = getResources().getString(R.string.user_answer_score);
            String strDaoruKey = getResources().getString(R.string.user_daoru_score);
            String strNetNameKey = getResources().getString(R.string.net_name);
            String strGradeKey = getResources().getString(R.string.user_grade);
            SharedPreferences pref = getSharedPreferences(configFile, Context.MODE_PRIVATE);
            String strUserId = pref.getString(strKey, "");
            int nScore = pref.getInt(strScoreKey, 0);
            int nAnswerScore = pref.getInt(strAnswerKey, 0);
            int nDaoruScore = pref.getInt(strDaoruKey, 0);
            // The second score is capped at the answer score, so an answer score of 30 with a
            // second score of 45 writes 30 for both.
            if (nDaoruScore > nAnswerScore) {
                nDaoruScore = nAnswerScore;
            }
            String strNetName = pref.getString(strNetNameKey, "");
            int nGrade = pref.getInt(strGradeKey, 0);
            String strContent = strKey + "=" + strUserId + ";"
                    + strScoreKey + "=" + nScore + ";"
                    + strAnswerKey + "=" + nAnswerScore + ";"
                    + strDaoruKey + "=" + nDaoruScore + ";"
                    + strNetNameKey + "=" + strNetName + ";"
                    + strGradeKey + "=" + nGrade + ";";
            FileWriter fwTemp = new FileWriter(curFile);
            fwTemp.write(strContent);
            fwTemp.flush();
            fwTemp.close();
            return strUserId;
        }
        return "";
    }

    //获取用户当前积分
    private int getCurUserScore() {
        // Reads the balance kept in preferences, or 0 if none is saved; this is the limit checked
        // before sending points.
        SharedPreferences curPref = getSharedPreferences(getResources().getString(R.string.config_file),
                Context.MODE_PRIVATE);
        String strKey = getResources().getString(R.string.user_score_key);
        return curPref.getInt(strKey, 0);
    }

    //显示TA的发表
    private void showTAPushInfo() {
        // Opens PushListActivity with the contribution-list address for this user id; any
        // exception, such as a missing userid, is printed and nothing opens.
        if(null == mbdl_UserData) {
            return;
        }
        try {
            StringBuilder sbLink = new StringBuilder(getResources().getString(R.string.get_contribute_selflist_asp));
            sbLink.append("?username=");
            String strUserID = mbdl_UserData.getString("userid").trim();
            sbLink.append(strUserID);
            Intent valIntent = new Intent(this, PushListActivity.class);
            valIntent.putExtra(TITLE, "TA的发表");
            valIntent.putExtra(LINK, sbLink.toString());
            startActivity(valIntent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示发表数量
    private void showTAPushCount(String strInfo) {
        // Updates the push button label only when the reply carries a numeric pushcount value;
        // otherwise the label keeps its earlier text.
        if (null != strInfo && strInfo.length() > 0) {
            String strPushCount = CacheInfoMgr.getValueByKey(strInfo, "pushcount");
            if (CacheInfoMgr.isNumeric(strPushCount)) {
                strPushCount = " " + "TA的发表(" + strPushCount + ") ";
                btn_top_push.setText(strPushCount);
            }
        }
    }

    //是否已注册，可以私聊和关注
    private boolean canDoTalkandFans() {
        // The viewer counts as registered when a non-empty net_name is saved; otherwise a dialog
        // offers RegUserActivity and false is returned, so the caller does nothing more.
        boolean bRetval = false;
        String configFile = getResources().getString(R.string.config_file);
        String strNetName = getSharedPreferences(configFile, Context.MODE_PRIVATE).
                getString(getResources().getString(R.string.net_name), null);
        if(null != strNetName && strNetName.length() > 0) {
            bRetval = true;
        }else {
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示").setMessage("亲，您需要先注册才可以哟！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent valIntent = new Intent(TopUserInfoActivity.this, RegUserActivity.class);
                            startActivity(valIntent);
                        }
                    }).setPositiveButton("取消", null).show();
        }
        return bRetval;
    }

    //粉丝工作
    private void doFansWork() {
        // As with the blacklist button, the follow label sets the direction: user_fans means not
        // followed, so it follows, and any other text unfollows. The label and local table change
        // at once and the server is told afterwards without waiting; its reply is only logged,
        // while a failed request shows the load-failure toast.
        String strFans = btn_top_fans.getText().toString().trim();
        String strAction = "";
        String configFile = getResources().getString(R.string.config_file);
        String strLocalUserID = getSharedPreferences(configFile, Context.MODE_PRIVATE).
                getString(getResources().getString(R.string.user_key), "");
        String strConFansUID = mbdl_UserData.getString("userid", "");
        // Both ids must be known; otherwise nothing changes locally or on the server.
        if(strLocalUserID.length() <= 0 || strConFansUID.length() <= 0) {
            return;
        }
        if(strFans.equals(getResources().getString(R.string.user_fans))) {
            btn_top_fans.setText(getResources().getString(R.string.user_confans));
            strAction = getResources().getString(R.string.save_user_fans);
            addFansLocal();
        }else {
            btn_top_fans.setText(getResources().getString(R.string.user_fans));
            strAction = getResources().getString(R.string.del_user_fans);
            delFansLocal();
        }
        strAction = strAction + "?fansuser=" + strLocalUserID + "&conuser=" + strConFansUID;
        DownLoad_Link_String(strAction, MSG_FANS_OK);
    }

    //私聊前提示关注
    private void doTalkWork() {
        // If the user is not followed yet, the viewer is asked to follow first. Either answer
        // opens TalkCenterActivity with the whole user bundle, and the positive button runs
        // doFansWork before that.
        String strFans = btn_top_fans.getText().toString().trim();
        if(strFans.equals(getResources().getString(R.string.user_fans))) {
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示").setMessage("亲，关注TA会知道你哟！，是否关注？")
                    .setPositiveButton("关注", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            doFansWork();
                            Intent valIntent = new Intent(TopUserInfoActivity.this, TalkCenterActivity.class);
                            valIntent.putExtra("userid", mbdl_UserData);
                            startActivity(valIntent);
                        }
                    }).setNegativeButton("不关注", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent valIntent = new Intent(TopUserInfoActivity.this, TalkCenterActivity.class);
                            valIntent.putExtra("userid", mbdl_UserData);
                            startActivity(valIntent);
                        }
                    }).show();
        }else {
            Intent valIntent = new Intent(this, TalkCenterActivity.class);
            valIntent.putExtra("userid", mbdl_UserData);
            startActivity(valIntent);
        }
    }

    //获取用户UserID
    private String getLocalUserId() {
        // Returns "" when no id is saved, reporting the empty value through
        // CacheInfoMgr.PopDebugInfo first.
        SharedPreferences localSave = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String strUserId = localSave.getString(getResources().getString(R.string.user_key), "");
        if (null == strUserId || strUserId.length() <= 0) {
            CacheInfoMgr.PopDebugInfo(this, "TopUserInfo-getLocalUserId-zlq-UserID=", strUserId);
        }
        return strUserId;
    }

    //获取本地网络昵称
    private String getLocalNetName() {
        SharedPreferences localSave = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        return localSave.getString(getResources().getString(R.string.net_name), "");
    }

    //下载服务器上的字符信息
    private void DownLoad_Link_String(final String strAddr, final int messageType) {
        // Runs one GET per call on a new thread with a new OkHttpClient and 15-second connect and
        // read timeouts. A 2xx body, trimmed, goes to the handler under messageType; a non-2xx
        // status or an IOException becomes MSG_LOAD_FAIL whatever the caller asked for.
        Thread trd = new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();
                Request.Builder reqBuilder = new Request.Builder();
                reqBuilder.get();
                reqBuilder.url(strAddr);
                Request request = reqBuilder.build();
                Call call = httpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strRet = response.body().string().trim();
                        if (null == mh_Handler) {
                            return;
                        }
                        Message msg = mh_Handler.obtainMessage();
                        msg.what = messageType;
                        msg.obj = strRet;
                        mh_Handler.sendMessage(msg);
                    } else {
                        if (null == mh_Handler) {
                            return;
                        }
                        //发送错误消息
                        mh_Handler.sendEmptyMessage(MSG_LOAD_FAIL);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (null != mh_Handler) {
                        mh_Handler.sendEmptyMessage(MSG_LOAD_FAIL);
                    }
                }
            }
        };
        trd.start();
    }

    //获取当前标题信息
    private String getTitleInfo() {
        return getResources().getString(R.string.ex_help_title);
    }

    //判断当前地址是否需要进行额外处理
    private boolean NeedInterActionWeb(String strAddr) {
        // True when the address contains the trimmed help_answer_asp string; such links open in
        // WebViewActivity instead of the embedded view.
        boolean bRetVal = false;
        if(null == strAddr) {
            return bRetVal;
        }
        if(strAddr.contains(getResources().getString(R.string.help_answer_asp).trim())) {
            bRetVal = true;
        }
        return bRetVal;
    }

    //处理额外的后台交互
    private void ProcInterActionWeb(WebView view, String strAddr) {
        // Opens the link in WebViewActivity with the ex_help_title string as its title.
        Intent valIntent = new Intent(this, WebViewActivity.class);
        valIntent.putExtra(LINK, strAddr);
        valIntent.putExtra(TITLE, getTitleInfo());
        startActivity(valIntent);
    }


    //创建html网页浏览界面
    private void createHTMLView() {

        // The WebView is created in code only after the provider step in CanWebViewHook. If that
        // step reports failure or any setup throws, wv_showInfo stays null and the overlay
        // container is hidden, which startLoad and endLoad check for.
        if (CanWebViewHook()) {
            try {
                wv_showInfo = new WebView(this);
                //将wv_showInfo控件加入框架中
                webViewContainer.addView(wv_showInfo);

                //设置界面显示尺寸等属性
                ViewGroup.LayoutParams paramsWV = wv_showInfo.getLayoutParams();
                // addView into the FrameLayout gives the WebView default layout params, so they
                // exist here and only need resizing to fill the container.
                paramsWV.height = ViewGroup.LayoutParams.MATCH_PARENT;
                paramsWV.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_showInfo.setLayoutParams(paramsWV);

                initWebViewSettings();
            } catch (Exception e) {
                wv_showInfo = null;
                webViewContainer.setVisibility(View.GONE);
            }
        } else {
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    //是否可以进行WebView对象的Hook操作
    private boolean CanWebViewHook() {
        // hookWebView catches every Throwable itself, so this returns true whenever hookWebView
        // returns normally.
        boolean bRetVal = false;
        try {
            hookWebView();
            bRetVal = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRetVal;
    }

    //通过反射预先创建WebView工厂实例
    public static void hookWebView() {
        // Uses reflection on the hidden WebViewFactory class, and if its static sProviderInstance
        // is already set, nothing is done. Otherwise it finds the provider class through
        // getProviderClass above SDK 22 or getFactoryClass on 22, builds one instance with a new
        // WebViewDelegate and stores it in that static field. Below SDK 22 it returns without
        // changes, and any failure is only printed.
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Log.d("hookWebView", "sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod;
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i("hookWebView", "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
                delegateConstructor.setAccessible(true);
                Object chromiumWebView = providerConstructor.newInstance(delegateConstructor.newInstance());
                Log.d("sProviderInstance:{}", chromiumWebView.toString());
                // For a static field the first argument of Field.set is ignored, so the value goes
                // into the class-level field.
                field.set("sProviderInstance", chromiumWebView);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //WebView设置
    private void initWebViewSettings() {
        WebSettings webViewSettings = wv_showInfo.getSettings();
        //设置显示整个web页面。即将web页面缩小到适合屏幕大小
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setLoadWithOverviewMode(true);
        // Caching is off, so each load fetches the page from the network again.
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //javascript支持
        webViewSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= 21) {
            // Mixed content mode exists from API 21 on; compatibility mode lets an HTTPS page load
            // some HTTP resources.
            webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webViewSettings.setDefaultTextEncodingName("UTF-8");//设置默认的编码格式

        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the embedded view on its page while WebViewActivity opens
                // the link; other links load in place.
                if (NeedInterActionWeb(url)) {
                    ProcInterActionWeb(view, url);
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // On any load error the view's content is replaced by a fixed error page.
                super.onReceivedError(view, request, error);
                String errorHtml = "<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>";
                view.loadData(errorHtml, "text/html", "UTF-8");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops loading a page with a certificate error instead of going on.
                handler.cancel();
            }
        });

        wv_showInfo.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The progress bar is hidden once loading reaches 100 and shown with the current
                // value before that.
                if (progress >= 100) {
                    top_load_gress.setVisibility(View.GONE);
                } else {
                    top_load_gress.setVisibility(View.VISIBLE);
                    top_load_gress.setProgress(progress);
                }
            }
        });
    }


    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * alive; a message is dropped when the activity is gone or mb_isActivityRun is false.
     */
    private static class TopUserInfoHandler extends Handler {

        private final WeakReference<TopUserInfoActivity> mActivity;

        public TopUserInfoHandler(TopUserInfoActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            TopUserInfoActivity myActivity = mActivity.get();
            if(null != myActivity && myActivity.mb_isActivityRun) {
                switch (msg.what) {
                    // The list loads after the profile reply even when the reply is empty, so the
                    // list request still runs with whatever the bundle holds.
                    case MSG_GET_USERINFO_OK:
                        //显示用户信息
                        String strVal = "";
                        strVal = (String)msg.obj;
                        if(null != strVal && strVal.length() > 0) {
                            myActivity.showTopUserInfo(strVal);
                        }
                        myActivity.loadWebData();
                        break;
                    case MSG_GET_LISTINFO_OK:
                        // The overlay is closed only after the rows are filled.
                        myActivity.showNewHelpList((String) msg.obj);
                        //关闭加载状态
                        myActivity.endLoad();
                        break;
                    case MSG_LOAD_FAIL:
                        myActivity.endLoad();
                        Toast.makeText(myActivity, "信息加载失败！", Toast.LENGTH_SHORT).show();
                        break;
                    // Follow and unfollow replies are only logged; doFansWork has already changed
                    // the label.
                    case MSG_FANS_OK:
                        Log.i("zlq-Fans", "处理成功！");
                        break;
                    case MSG_SENDSCORE_NOK:
                        Toast.makeText(myActivity, "转送积分失败！", Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_SENDSCORE_OK:
                        // The local balance drops only on a 2xx reply; a failed send leaves it
                        // unchanged.
                        myActivity.reduceUserScore();
                        new ToastUtil().Short(myActivity, "   转送积分成功！   ")
                                        .setToastBackground(Color.WHITE, R.drawable.toast_radius)
                                        .show();
                        break;
                }
            }
        }

    }
}
