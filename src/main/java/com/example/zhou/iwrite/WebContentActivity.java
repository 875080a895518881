/*
 * Displays one downloaded article. The title and a URL arrive as intent extras, and a background
 * OkHttp GET fetches the text. WebContentHandler then works on the main thread: it caches the text
 * to a file, strips a leading user-id prefix, shows the article and asks the server for its
 * comments and like count. Every network call runs on its own short-lived thread and reports back
 * only through mh_ProcMessage, which drops messages once onDestroy clears mb_isActivityRun. Around
 * the reader the screen offers a saved font size, likes and bookmarks kept through CacheInfoMgr,
 * comment posting, share routes chosen by a stored permission string, an optional banner ad and a
 * reading reward given on exit.
 */
package com.example.zhou.iwrite;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves as its own click listener for the toolbar buttons and as the banner listener. The banner
 * callbacks only log, except onADClosed, which tears the banner down.
 */
public class WebContentActivity extends AppCompatActivity implements View.OnClickListener , UnifiedBannerADListener {
    /**
     * Message codes for the group-share upload. They share the handler's switch with the
     * MSG_COMMENT_* codes and the R.integer resource ids, so each value must stay distinct from
     * all of them.
     */
    private static final int MSG_SEND_OK = 1515;
    private static final int MSG_SEND_NOK = 1517;
    /**
     * Intent extra keys. LINK holds the article URL that showContent downloads, and the same key
     * is reused for the URL extra sent to DnLoadImgService.
     */
    private static final String LINK  = "LINK";
    private static final String TITLE = "TITLE";
    /**
     * Results of doPushComment: OK carries the server's trimmed reply in obj, and NOK carries
     * nothing.
     */
    private static final int MSG_COMMENT_OK = 6868;
    private static final int MSG_COMMENT_NOK = 6767;

    /**
     * Result codes that LoadArticalFromServer_OLD puts in arg1; nothing else reads them.
     */
    private static int LOAD_OK = 1;
    private static int LOAD_FAIL = 0;

    private String mstr_Title;
    /**
     * Holds the LINK extra, which is both the download URL and the second half of the bookmark key
     * title+"+"+link.
     */
    private String mstr_SubType;
    private TextView mtv_title;
    private TextView tv_comment;
    private LinearLayout lay_zan;
    private TextView tv_comment_title;
    private TextView mtv_htmlView;
    private Button btn_discuss_push;
    private Button btn_share;
    private ImageButton mbtn_back;
    private ImageButton ibtn_zan;
    private Button mbtn_store;
    private Button btn_zan;
    private View focus;
    private EditText edt_discuss_content;
    private FrameLayout webViewContainer;
    private String[] mStringArray;
    private ArrayAdapter<String> mAdapter;
    private Spinner sp_fontsize;

    /**
     * Name of the single cache file that holds the last downloaded article; mstr_SystemPath is the
     * directory it lives in.
     */
    private String mstr_CacheArtical;
    private String mstr_SystemPath;
    /**
     * Wall-clock time when reading started; onDestroy compares it with the exit time to decide the
     * reading reward.
     */
    private long lstartReadTime;
    /**
     * Set true in onCreate and false at the start of onDestroy. The handler ignores every message
     * while it is false, so replies from threads still running after exit never touch the views.
     */
    private boolean mb_isActivityRun;

    /**
     * Whether the current title is liked, as last read from CacheInfoMgr by refreshZanUI;
     * onClick_Zan toggles from this value.
     */
    private boolean mb_haveZan;
    /**
     * Written only by refreshGoodNumAndGetContent, and stays "0" until that method runs.
     */
    private String mstr_GoodNum =  "0";
    private TextView tv_tipyc;

    /**
     * The view that doshareWechat renders into a bitmap for the image share.
     */
    private View layout_capture;
    /**
     * Created in onCreate before showContent, because the download thread started there posts its
     * result here. Each worker thread checks for null and drops its result if no handler exists.
     */
    private Handler mh_ProcMessage;

    /**
     * Builds the screen in a fixed order: views and font size first, then the run flag and the
     * handler, then the article download, the read-start time and a read counter increment. The
     * banner comes last, and its container must be looked up before showAdvertisement uses it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribute_show);
        init();
        mb_isActivityRun = true;
        mh_ProcMessage = new WebContentHandler(this);
        showContent();
        lstartReadTime  = System.currentTimeMillis();
        CacheInfoMgr.Instance().addReadTimes();
        bannerContainer = (ViewGroup) this.findViewById(R.id.bannerContainer);
        showAdvertisement();
    }
    /**
     * Loads a banner only when both the ad app id and the banner id are non-empty and CacheInfoMgr
     * reports an ad type of 2 or more; otherwise the container stays empty.
     */
    private void showAdvertisement(){
        String adAppID    = CacheInfoMgr.Instance().getAdAppID(this);
        String adBannerID = CacheInfoMgr.Instance().getAdBannerID(this);
        if(adAppID == null || adAppID.length() <= 0 || adBannerID == null || adBannerID.length() <= 0){
            return;
        }
        if(CacheInfoMgr.Instance().getAdverseType() >= 2){
            this.getBanner().loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }
    }
    private ViewGroup bannerContainer;
    private UnifiedBannerView bv;
    /**
     * Each call first removes and destroys any earlier banner, then creates a fresh one with the
     * current ids and adds it. So at most one banner view is ever attached.
     */
    private UnifiedBannerView getBanner() {
        String adAppID    = CacheInfoMgr.Instance().getAdAppID(this);
        String adBannerID = CacheInfoMgr.Instance().getAdBannerID(this);
        if (bv != null) {
            bannerContainer.removeView(bv);
            bv.destroy();
        }
        bv = new UnifiedBannerView(this, adAppID, adBannerID, this);
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;
    }

    /**
     * Uses the full screen width and a height of width/6.4, rounded. A 1080-pixel-wide display
     * gives 1080 by round(168.75) = 169.
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }
    @Override
    public void onNoAD(AdError adError) {
        Log.i("GDT-",
                String.format("onNoAD, error code: %d, error msg: %s",
                        adError.getErrorCode(), adError.getErrorMsg()));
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
     * Setting bv to null after destroying it stops onDestroy from destroying the same banner a
     * second time.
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
        // Logs the clickUrl entry of the banner's extras map when the map is present, or an empty
        // string when it is not.
        Log.i("GDT-Banner", "onADClicked : " + (bv.getExt() != null ? bv.getExt().get("clickUrl") : ""));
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
     * Looks up every view, resolves the cache directory, sets up the font spinner and wires all
     * toolbar buttons to onClick. The touch listeners added after that only change colours while a
     * button is pressed.
     */
    private void init(){
        focus = findViewById(R.id.focus_contribute);
        layout_capture = findViewById(R.id.layout_capture);
        tv_comment = (TextView)findViewById(R.id.tv_comment);
        tv_comment_title = (TextView) findViewById(R.id.tv_comment_title);
        mtv_title = (TextView)findViewById(R.id.tv_TitleInfo);
        // The cache file name must be set before getSystemDBPath runs, because that call receives
        // the name along with the context.
        mstr_CacheArtical = "myartical.txt";
        mstr_SystemPath = CacheInfoMgr.Instance().getSystemDBPath(this , mstr_CacheArtical );
        mtv_htmlView = (TextView)findViewById(R.id.tv_htmlview);
        // A cap of 9999 lines lets long articles show in full in the single text view.
        mtv_htmlView.setMaxLines(9999);
        tv_tipyc = (TextView)findViewById(R.id.tv_tipyc);
        lay_zan  = (LinearLayout) findViewById(R.id.lay_zan);
        btn_zan  = (Button) findViewById(R.id.btn_zan);
        ibtn_zan = (ImageButton) findViewById(R.id.ibtn_zan);
        mbtn_back= (ImageButton)findViewById(R.id.btn_back);
        mbtn_store = (Button)findViewById(R.id.btn_store);
        btn_share = (Button)findViewById(R.id.btn_share);
        mtv_title = (TextView)findViewById(R.id.tv_TitleInfo);
        btn_discuss_push = (Button) findViewById(R.id.btn_discuss_push);
        edt_discuss_content = (EditText) findViewById(R.id.edt_discuss_content);
        webViewContainer = (FrameLayout) findViewById(R.id.discuss_web_container);
        sp_fontsize = (Spinner)findViewById(R.id.sp_fontsize);
        init_FontSize();
        mbtn_back.setOnClickListener(this);
        mbtn_store.setOnClickListener(this);
        btn_discuss_push.setOnClickListener(this);
        btn_share.setOnClickListener(this);
        btn_zan.setOnClickListener(this);
        ibtn_zan.setOnClickListener(this);
        //初始化推送按钮
        btn_discuss_push.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_discuss_push.setBackgroundColor(Color.argb(186,241,241,241));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_discuss_push.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                // Returning false leaves the touch event unconsumed, so the normal click still
                // reaches onClick. This listener and the three below only tint their button on
                // press and on release.
                return false;
            }
        });
        //初始化收藏按钮
        mbtn_store.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mbtn_store.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        mbtn_store.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });
        //初始化回退按钮
        mbtn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mbtn_back.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        mbtn_back.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });
        //初始化分享按钮
        btn_share.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_share.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_share.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Fills the spinner from the font_size_type array and restores the saved index. The item
     * listener is attached before setSelection, so restoring the saved position also runs
     * onItemSelected. That call applies the size to both text views and writes the same index
     * back.
     */
    private void init_FontSize(){
        mStringArray = getResources().getStringArray(R.array.font_size_type);
        mAdapter = new SpinnerAdapter(this, mStringArray);
        sp_fontsize.setAdapter(mAdapter);
        sp_fontsize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside SpinnerAdapter.FontSizeArr are ignored, so the size array is
                // never indexed out of range here.
                if( position < 0 || position >= SpinnerAdapter.FontSizeArr.length){
                    return;
                }
                mtv_htmlView.setTextSize(SpinnerAdapter.FontSizeArr[position]);
                mtv_title.setTextSize(SpinnerAdapter.FontSizeArr[position]);
                String strConfigFile = getResources().getString(R.string.config_file);
                String strFontSizeKey = getResources().getString(R.string.font_size);
                SharedPreferences sp = getSharedPreferences( strConfigFile, Context.MODE_PRIVATE);
                SharedPreferences.Editor    share = sp.edit();
                share.putInt(strFontSizeKey , position);
                // commit writes synchronously, so the chosen index is already stored before this
                // listener returns.
                share.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        String strConfigFile = getResources().getString(R.string.config_file);
        String strFontSizeKey = getResources().getString(R.string.font_size);
        SharedPreferences sp = getSharedPreferences( strConfigFile, Context.MODE_PRIVATE);
        // Index 1 is used when nothing has been saved yet; a negative saved value is also reset to
        // 1.
        int fontIndex = sp.getInt(strFontSizeKey , 1);
        if( fontIndex < 0 || fontIndex > SpinnerAdapter.FontSizeArr.length){
            fontIndex = 1;
        }
        sp_fontsize.setSelection(fontIndex);
    }

    /**
     * Shows a popup built from R.menu.popmenu. Its copy item puts the whole article text on the
     * clipboard as plain text and returns true to mark the item handled; any other item falls
     * through to false.
     */
    private void showPopMenu( View view ){
        final PopupMenu popm = new PopupMenu( this, view);
        MenuInflater inf = popm.getMenuInflater();
        popm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int nMenuId = item.getItemId();
                switch( nMenuId ){
                    case R.id.menu_copy:
                        ClipboardManager cbm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                        cbm.setPrimaryClip(ClipData.newPlainText(null,mtv_htmlView.getText()));
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });
        inf.inflate(R.menu.popmenu , popm.getMenu());
        popm.show();
    }

    /**
     * Takes the raw article reply and returns the text to display. As a side effect it sets the
     * article view's selected state and its scrolling. A null reply becomes two spaces. When the
     * reply contains the "username" value followed by ';', everything up to and including that ';'
     * is dropped: for "xx ab;body" with id "ab", the id is found at 3, the check 4 < 10-2 holds,
     * and substring(6) yields "body".
     */
    private String getHtmlFileContent( String strOriContent ){
        String strContent = strOriContent;
        if( null == strContent ){
            strContent = "  ";
        }
        String strUserID = CacheInfoMgr.getValueByKey(strContent , "username");
        if( (strContent.trim().length() > 0) && (strUserID.length() > 0) ){
            //把username 去掉
            int nUserIDPos = strContent.indexOf( strUserID + ";" );
            if( nUserIDPos >= 0 ){
                // The check pos+1 < length-idLength holds only if at least one character follows
                // the ';'. So a reply that ends right after the id keeps its prefix: for "xx ab;",
                // 4 < 6-2 fails.
                if( nUserIDPos +1 < (strContent.length() - strUserID.length()) ) {
                    strContent = strContent.substring(nUserIDPos+strUserID.length()+1);
                }
            }
        }
        // Articles by the local user, matched against the stored user id, stay selected. Other
        // articles stay selected too, unless the title contains "原创"; then selection is turned off
        // and the view scrolls on its own through ScrollingMovementMethod.
        if( (strUserID != null) && strUserID.equals(getLocalUserId())){
            mtv_htmlView.setSelected(true);
        }else {
            //原创文章时，内容可滚动
            if(mtv_title != null){
               if(mtv_title.getText().toString().contains("原创")){
                   mtv_htmlView.setSelected(false);
                   mtv_htmlView.setMovementMethod(new ScrollingMovementMethod());
               }else {
                   mtv_htmlView.setSelected(true);
               }
            }
        }
        return strContent;
    }
    /**
     * Reads the cache file into one string. The string starts with four spaces, and each non-blank
     * line is followed by a newline and four more spaces, so lines "a", "", "b" give "    a\n
     * b\n    ". A missing file returns just the four spaces; a missing directory is created first
     * and also yields four spaces.
     */
    private String getHtmlFileContent(){
        StringBuilder bu = new StringBuilder("    ");
        File dir = new File(mstr_SystemPath);
        if( dir.exists() && dir.isDirectory() ){
            String path = mstr_SystemPath+"/"+mstr_CacheArtical;
            File file = new File(path);
            if( !file.exists() ){
                return bu.toString();
            }
            InputStream is = null;
            if( file.exists() ){
                BufferedReader buffer = null;
                // Both readers are opened inside the try, so a read failure is printed and the
                // lines gathered so far are still returned.
                try {
                    is = new FileInputStream(file);
                    buffer = new BufferedReader( new InputStreamReader(is));
                    String str = buffer.readLine();
                    while( str != null){
                        if( str.trim().length() > 0){
                            bu.append(str);
                            bu.append("\n");
                            bu.append("    ");
                        }
                        str = buffer.readLine();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    try {
                        buffer.close();
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else {
            dir.mkdir();
            return bu.toString();
        }
        return bu.toString();
    }

    private void showContent(){
        Intent i = getIntent();
        mstr_Title = i.getStringExtra(TITLE);
        mstr_SubType = i.getStringExtra(LINK);
        mtv_title.setText(mstr_Title);
        //设置提示
        if(mstr_Title.contains("原创")){
            tv_tipyc.setText("原创作品，版权归作者所有！未经允许不可转载！");
            tv_tipyc.setVisibility(View.VISIBLE);
        }
        try {
            // UTF-8 is always supported by the JVM, so this encode never throws and the download
            // on the next line always starts.
            String strTitleEncode = URLEncoder.encode(mstr_Title , "UTF-8");
            LoadArticalFromServer( mstr_SubType );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The bookmark key joins title and link with '+', the same key that onClick_store adds,
        // removes and checks.
        if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this , mstr_Title+"+"+mstr_SubType )) {
            mbtn_store.setText("已收藏");
        }
    }
    /**
     * Starts the GET on strLinkName and maps success and failure to the DNLOAD_ARTICAL_OK and
     * DNLOAD_ARTICAL_NOK resource ids, which the handler switches on.
     */
    private void LoadArticalFromServer(String strLinkName){
        DownLoad_Link_String(strLinkName, R.integer.DNLOAD_ARTICAL_OK,R.integer.DNLOAD_ARTICAL_NOK);
    }
    /**
     * Downloads the URL on a worker thread straight into the cache file, creating its directory
     * and the file first, with "<br>" turned into CRLF. It always sends DNLOAD_ARTICAL_OK, with
     * arg1 set to LOAD_OK or LOAD_FAIL and no obj.
     */
    private void LoadArticalFromServer_OLD(final String strURL) {
        if( mstr_CacheArtical == null || mstr_CacheArtical.length() == 0){
            return;
        }
        new Thread(){
            int nLoadRes = LOAD_OK;
            @Override
            public void run() {
                File localFile = new File( mstr_SystemPath, mstr_CacheArtical);
                OkHttpClient.Builder ClientBuilder = new OkHttpClient.Builder();
                ClientBuilder.connectTimeout(20, TimeUnit.SECONDS);
                ClientBuilder.readTimeout(20, TimeUnit.SECONDS);
                OkHttpClient Client = ClientBuilder.build();
                Request request = new Request.Builder().get().url(strURL).build();
                Call call = Client.newCall(request);
                try {
                    if (!localFile.exists())
                    {
                        File upperDir = localFile.getParentFile();
                        if (!upperDir.exists()) {
                            upperDir.mkdirs();
                        }
                        localFile.createNewFile();
                    }
                    Response response = call.execute();
                    int nHttpResCode = response.code();
                    if( response.isSuccessful() ){
                        String content = response.body().string();
                        content = content.replace("<br>" , "\r\n");
                        FileWriter caches = new FileWriter(localFile);
                        caches.write(content);
                        caches.flush();
                        caches.close();
                    }else {
                        response.close();
                        nLoadRes = LOAD_FAIL;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    nLoadRes = LOAD_FAIL;
                }
                if (mh_ProcMessage != null) {
                    Message message = mh_ProcMessage.obtainMessage();
                    message.what = R.integer.DNLOAD_ARTICAL_OK;
                    message.arg1 = nLoadRes;
                    mh_ProcMessage.sendMessage(message);
                }
            }
        }.start();
    }
    /**
     * Routes each toolbar click by view id. The like button and the like image share one action,
     * and back simply finishes the screen.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_store:
                onClick_store();
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_discuss_push:
                onClick_PushComment();
                break;
            case R.id.btn_share:
                onClick_Share();
                break;
            case R.id.btn_zan:
            case R.id.ibtn_zan:
                onClick_Zan();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the like for the displayed title. The count is read back from the button text,
     * falling back to 0 when it is blank or not numeric, then moved by one and never below 0.
     * refreshZanUI rereads the like state from the DB, so mb_haveZan already holds the new state
     * when zantype is chosen. An unliked title showing "5" becomes liked, shows "6" and sends
     * zantype=1.
     */
    private void onClick_Zan() {
        String strTitle = mtv_title.getText().toString();
        String strGoodNum = btn_zan.getText().toString();
        if( strGoodNum == null || strGoodNum.trim().length() <= 0 ){
            strGoodNum = "0";
        }
        int nGoodCnt = 0;
        if( CacheInfoMgr.isNumeric(strGoodNum)){
            nGoodCnt = CacheInfoMgr.parse2Int(strGoodNum);
        }
        if (mb_haveZan) {
            ibtn_zan.setImageResource(R.drawable.zan);
            CacheInfoMgr.Instance().removeGoodArticalfromDB(this , strTitle );
            nGoodCnt = nGoodCnt-1;
            if( nGoodCnt < 0){
                nGoodCnt = 0;
            }
        } else {
            ibtn_zan.setImageResource(R.drawable.zan1);
            CacheInfoMgr.Instance().addGoodArticaltoDB(this , strTitle);
            nGoodCnt = nGoodCnt+1;
        }
        refreshZanUI(""+nGoodCnt);
        //传递信息到web控制，是否点赞
        try {
            String strTitleN = mstr_Title.trim();
            String strTitleEncode = URLEncoder.encode( strTitleN , "UTF-8");
            StringBuilder addto = new StringBuilder(getResources().getString(R.string.save_zanwrite_asp));
            addto.append("?pushid=");
            addto.append( strTitleEncode );
            if( mb_haveZan ){
                addto.append("&zantype=1");
            }else {
                addto.append("&zantype=0");
            }
            // The server update is fire-and-forget: its outcome is only logged, and the displayed
            // count is never corrected from it.
            Only_Proc_Link( addto.toString() );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the like icon from the DB state for the displayed title and writes strZanNum into the
     * count button unchanged, even when it is empty.
     */
    private void refreshZanUI(String strZanNum){
        String strTitle = mtv_title.getText().toString();
        mb_haveZan = CacheInfoMgr.Instance().isGoodArticalValidinDB(this , strTitle );
        if( mb_haveZan){
            ibtn_zan.setImageResource(R.drawable.zan1);
        }else {
            ibtn_zan.setImageResource(R.drawable.zan);
        }
        btn_zan.setText(strZanNum);
    }

    /**
     * Picks a share route from the can_send_score string, which defaults to "0". If it contains
     * both "3" and "4", the four-item sheet opens; "3" alone gives the two-item sheet; "4" alone
     * gives the three-item sheet without the image option. With neither, a plain system text share
     * runs. For "34" the full sheet opens; for "0" the code below runs.
     */
    private void onClick_Share(){
        if(mtv_htmlView == null || mtv_title == null ){
            return;
        }
        String strConfigFile = getResources().getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences( strConfigFile, Context.MODE_PRIVATE);
        String strCanSendScore = sp.getString(getResources().getString(R.string.can_send_score), "0");
        if( strCanSendScore.trim().contains("3") ) {
            if( strCanSendScore.trim().contains("4")){
                showShareFuncAll( strCanSendScore );
            }else {
                showShareWeixinQQ( strCanSendScore );
            }
            return;
        }else {
            if( strCanSendScore.trim().contains("4")){
                showShareFuncNoWeixin();
                return;
            }
        }
        String strShareTitle = mtv_title.getText().toString();
        String strContent = mtv_htmlView.getText().toString();
        // The preview is the first 50 characters of the article. Every ';' is removed from both
        // the preview and the title.
        if( strContent.length() > 50 ){
            strContent = strContent.substring( 0, 50);
        }
        strShareTitle = strShareTitle.replace(";" , "");
        strContent    = strContent.replace(";" , "");
        StringBuilder builder = new StringBuilder( "分享："+"("+strShareTitle+")"+strContent+"......点击链接："+getResources().getString(R.string.share_link_desc));
        shareText("作文分享", strShareTitle, builder.toString() );
    }
    /**
     * Two-item sheet. Position 0 shares the screenshot image through doshareWechat; position 1
     * sends the text preview plus the share_link_desc link through the system chooser. Any other
     * position does nothing.
     */
    private void showShareWeixinQQ( final String strCanSendScore ){
        String strShareTitle = mtv_title.getText().toString();
        new AlertView.Builder().setContext(this)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(null)
                .setMessage(strShareTitle)
                .setCancelText("取消")
                .setDestructive("分享微信朋友圈",
                        "分享QQ微信好友")
                .setOthers(null)
                .setOnItemClickListener(new com.bigkoo.alertview.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Text and title are read again at click time, so the preview reflects
                        // what the views hold when the item is chosen.
                        String strShareTitle = mtv_title.getText().toString();
                        String strContent = mtv_htmlView.getText().toString();
                        if( strContent.length() > 50 ){
                            strContent = strContent.substring( 0, 50);
                        }
                        StringBuilder builder = new StringBuilder("");
                        strShareTitle = strShareTitle.replace(";" , "");
                        strContent    = strContent.replace(";" , "");
                        builder.append("分享：");
                        builder.append("(");
                        builder.append(strShareTitle);
                        builder.append(")");
                        builder.append(strContent);

                        String strShareName = getResources().getString(R.string.write_name) + "="+mstr_Title;
                        String strShareSubType = getResources().getString(R.string.write_subtype) + "="+mstr_SubType;
                        switch (position) {
                            case 0:
                                doshareWechat( strCanSendScore );
                                break;
                            case 1:
                                builder.append("......");
                                builder.append("点击链接：");
                                builder.append(getResources().getString(R.string.share_link_desc));
                                shareText("作文分享",strShareTitle , builder.toString() );
                                break;
                        }
                    }
                }).build()
                .show();
    }
    /**
     * Three-item sheet. Position 0 is the text share, and positions 1 and 2 post the preview to
     * the primary or the middle group. For group posts the preview is followed by a marker and by
     * name=title and subtype=link fields, each wrapped in share_cntend separators.
     */
    private void showShareFuncNoWeixin(){
        String strShareTitle = mtv_title.getText().toString();
        new AlertView.Builder().setContext(this)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(null)
                .setMessage(strShareTitle)
                .setCancelText("取消")
                .setDestructive("分享QQ微信好友",
                        "分享小学堂",
                        "分享中学堂")
                .setOthers(null)
                .setOnItemClickListener(new com.bigkoo.alertview.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        String strShareTitle = mtv_title.getText().toString();
                        String strContent = mtv_htmlView.getText().toString();
                        if( strContent.length() > 50 ){
                            strContent = strContent.substring( 0, 50);
                        }
                        StringBuilder builder = new StringBuilder("");
                        strShareTitle = strShareTitle.replace(";" , "");
                        strContent    = strContent.replace(";" , "");
                        builder.append("分享：");
                        builder.append("(");
                        builder.append(strShareTitle);
                        builder.append(")");
                        builder.append(strContent);

                        String strShareName = getResources().getString(R.string.write_name) + "="+mstr_Title;
                        String strShareSubType = getResources().getString(R.string.write_subtype) + "="+mstr_SubType;
                        String strPlusPart = "【点击打开】"+getResources().getString(R.string.share_cntend) + strShareName +
                                getResources().getString(R.string.share_cntend) + strShareSubType +
                                getResources().getString(R.string.share_cntend);
                        switch (position) {
                            case 0:
                                builder.append("......");
                                builder.append("点击链接：");
                                builder.append(getResources().getString(R.string.share_link_desc));
                                shareText("作文分享",strShareTitle , builder.toString() );
                                break;
                            case 1:
                                builder.append( strPlusPart );
                                procSharePrimary( builder.toString() );
                                break;
                            case 2:
                                builder.append( strPlusPart );
                                procShareMiddle( builder.toString() );
                                break;
                        }
                    }
                }).build()
                .show();
    }
    /**
     * Four-item sheet that combines the other two. Position 0 is the screenshot share and 1 the
     * text share. Positions 2 and 3 are group posts with the same appended fields as
     * showShareFuncNoWeixin.
     */
    private void showShareFuncAll( final String strCanSendScore ){
        String strShareTitle = mtv_title.getText().toString();
        new AlertView.Builder().setContext(this)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(null)
                .setMessage(strShareTitle)
                .setCancelText("取消")
                .setDestructive("分享微信朋友圈",
                        "分享QQ微信好友",
                        "分享小学堂",
                        "分享中学堂")
                .setOthers(null)
                .setOnItemClickListener(new com.bigkoo.alertview.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        String strShareTitle = mtv_title.getText().toString();
                        String strContent = mtv_htmlView.getText().toString();
                        if( strContent.length() > 50 ){
                            strContent = strContent.substring( 0, 50);
                        }
                        StringBuilder builder = new StringBuilder("");
                        strShareTitle = strShareTitle.replace(";" , "");
                        strContent    = strContent.replace(";" , "");
                        builder.append("分享：");
                        builder.append("(");
                        builder.append(strShareTitle);
                        builder.append(")");
                        builder.append(strContent);

                        String strShareName = getResources().getString(R.string.write_name) + "="+mstr_Title;
                        String strShareSubType = getResources().getString(R.string.write_subtype) + "="+mstr_SubType;
                        String strPlusPart = "【点击打开】"+getResources().getString(R.string.share_cntend) + strShareName +
                                getResources().getString(R.string.share_cntend) + strShareSubType +
                                getResources().getString(R.string.share_cntend);
                        switch (position) {
                            case 0:
                                doshareWechat( strCanSendScore);
                                break;
                            case 1:
                                builder.append("......");
                                builder.append("点击链接：");
                                builder.append(getResources().getString(R.string.share_link_desc));
                                shareText("作文分享",strShareTitle , builder.toString() );
                                break;
                            case 2:
                                builder.append( strPlusPart );
                                procSharePrimary( builder.toString() );
                                break;
                            case 3:
                                builder.append( strPlusPart );
                                procShareMiddle( builder.toString() );
                                break;
                        }
                    }
                }).build()
        .show();
    }
    /**
     * Builds a share image from layout_capture, and any null bitmap along the way ends the method
     * silently. A capture at least twice as tall as it is wide is cut to a region of width by
     * 2*width from the top-left, so 720x2000 becomes 720x1440. The result is scaled to 400x750 and
     * merged with a 400x200 QR image, chosen by whether the permission string contains "H".
     */
    private void doshareWechat( String strCanSendScore ){
        //截图；分享微信朋友圈
        Bitmap capBmp = CacheInfoMgr.convertViewToBitmap(layout_capture);
        if( capBmp == null ){
            return;
        }
        int nHeight = capBmp.getHeight();
        int nWidth = capBmp.getWidth();
        if( nHeight >= 2*nWidth){
            capBmp = CacheInfoMgr.trimBitmap(capBmp , 0 , 0, nWidth , 2*nWidth);
        }
        if( capBmp == null ){
            return;
        }
        capBmp = CacheInfoMgr.resizeImage(capBmp , 400 , 750);
        //拼接二维码位图
        Bitmap qrimg;
        if( strCanSendScore.contains("H")){
            qrimg = BitmapFactory.decodeResource(getResources(),R.drawable.hwsharelink);
        }else {
            qrimg = BitmapFactory.decodeResource(getResources(),R.drawable.qqsharelink);
        }
        qrimg = CacheInfoMgr.resizeImage(qrimg , 400 , 200);
        capBmp = CacheInfoMgr.mergeBitmap(capBmp,qrimg);
        if( capBmp == null){
            return;
        }
        //保存位图至文件
        String strSdcardPath = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.app_photo_exstore);
        String strSaveImgName = getResources().getString(R.string.share_weixin_img);
        // The merged image is saved under the app_photo_exstore folder of external storage. If
        // that save fails, onlyShareNativeImg tries a previously downloaded image instead.
        boolean bCutOk = CacheInfoMgr.saveImageToLocal(capBmp, strSdcardPath , strSaveImgName );
        //分享，到微信朋友圈
        if( bCutOk ){
            CacheInfoMgr.shareWechatMoment(this , "我觉得挺好的作文，分享一下！" , new File( strSdcardPath , strSaveImgName));
        }
        else {
            onlyShareNativeImg();
        }
    }
    /**
     * Shares the ready-made image from external storage when both its folder and its file exist.
     * Otherwise it starts DnLoadImgService with the download URL (help_address plus the image
     * name), the folder and the file name. It then shows a toast and returns without sharing, so
     * the user must share again after the download finishes.
     */
    private void onlyShareNativeImg(){
        String strSdcardPath = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.app_photo_exstore);
        String strShareImgpath = getResources().getString(R.string.share_weixin_img);
        String strDnLink = getResources().getString(R.string.help_address)+strShareImgpath;
        File fileDir = new File(strSdcardPath);
        if( ! fileDir.exists() ){
            Intent intentService = new Intent( this , DnLoadImgService.class);
            intentService.putExtra( LINK , strDnLink );
            intentService.putExtra( "DIR" , strSdcardPath );
            intentService.putExtra( "FILE" , strShareImgpath );
            startService( intentService );
            Toast.makeText(this,"资源尚未准备好，开启下载...",Toast.LENGTH_SHORT).show();
            return;
        }
        String strShareImgName = getResources().getString(R.string.share_weixin_img);
        File file = new File( fileDir , strShareImgName );
        if( file.exists() ){
            CacheInfoMgr.shareWechatMoment(this , "我觉得挺好的作文，分享一下！" , file );
        }else {
            Intent intentService = new Intent( this , DnLoadImgService.class);
            intentService.putExtra( LINK , strDnLink );
            intentService.putExtra( "DIR" , strSdcardPath );
            intentService.putExtra( "FILE" , strShareImgpath );
            startService( intentService );
            Toast.makeText(this,"资源尚未准备好，开启下载...",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Requires a registered user, then uploads the message to the primary group and opens the talk
     * screen for that group at once, without waiting for the upload's result. Unregistered users
     * only see canTalkAll's dialog.
     */
    private void procSharePrimary( String strSendMsg ){
        if( canTalkAll()) {
            doShare(getResources().getString(R.string.group_typeid_prim), strSendMsg);
            Intent it = new Intent(this, TalkMainActivity.class);
            it.putExtra(getResources().getString(R.string.group_typeid_key), getResources().getString(R.string.group_typeid_prim));
            startActivity(it);
        }
    }
    /**
     * Works like procSharePrimary but targets the middle group id.
     */
    private void procShareMiddle( String strSendMsg ){
        if( canTalkAll()) {
            doShare(getResources().getString(R.string.group_typeid_midl), strSendMsg);
            Intent it = new Intent(this, TalkMainActivity.class);
            it.putExtra(getResources().getString(R.string.group_typeid_key), getResources().getString(R.string.group_typeid_midl));
            startActivity(it);
        }
    }
    /**
     * Posts the share message as a form on a worker thread. All form values, including user id,
     * image path and local timestamp, are read on the calling thread and captured as finals. Any
     * successful HTTP status sends MSG_SEND_OK with the trimmed body, whatever it says. A failed
     * status or an IOException sends MSG_SEND_NOK, and an empty message sends nothing.
     */
    private void doShare( final String strGroupId , final String strSendMsg ){
        if( strSendMsg == null || strSendMsg.length() <= 0 ){
            return;
        }
        final String strSendUid = getLocalUserId();
        final String strSendUserImg = CacheInfoMgr.Instance().getUserServImgPath(this);
        final String strTalkType = getResources().getString(R.string.talk_sky_txt);
        final String strMsgTime = getLocalDateTime();
        final String strNetName = getLocalUserNetName();
        new Thread(){
            @Override
            public void run() {
                //进行分享上传
                String url = getResources().getString(R.string.save_sharemsg_main1_asp);
                OkHttpClient.Builder HttpBuilder = new OkHttpClient.Builder();
                HttpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                HttpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = HttpBuilder.build();
                FormBody formBody = new FormBody.Builder()
                        .add("senduid", strSendUid)
                        .add("senduserimg", strSendUserImg)
                        .add("talktype", strTalkType)
                        .add("msg", strSendMsg)
                        .add("talkdate", strMsgTime)
                        .add("groupid", strGroupId)
                        .add("netname", strNetName)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(url)
                        .build();
                Call call = okHttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if( response.isSuccessful()){
                        String strRes = response.body().string().trim();
                        Log.i("zlq-result" , strRes );
                        if( mh_ProcMessage != null ){
                            Message message = mh_ProcMessage.obtainMessage();
                            message.what = MSG_SEND_OK;
                            message.obj = strRes;
                            mh_ProcMessage.sendMessage(message);
                        }
                        return;
                    }else {
                        response.close();
                        if( mh_ProcMessage != null ){
                            mh_ProcMessage.sendEmptyMessage(MSG_SEND_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if( mh_ProcMessage != null ){
                        mh_ProcMessage.sendEmptyMessage(MSG_SEND_NOK);
                    }
                }
            }
        }.start();
    }
    /**
     * Returns the current time in the default time zone with a 24-hour clock, the form sent as
     * talkdate.
     */
    private String getLocalDateTime(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }
    private String getLocalUserNetName( ){
        SharedPreferences sp = getSharedPreferences( getResources().getString(R.string.config_file) , Context.MODE_PRIVATE);
        return sp.getString(getResources().getString(R.string.net_name) , "");
    }
    /**
     * Returns the stored user id, or "" when none is stored. An empty id also triggers
     * PopDebugInfo but is still returned.
     */
    private String getLocalUserId( ){
        SharedPreferences sp = getSharedPreferences( getResources().getString(R.string.config_file) , Context.MODE_PRIVATE);
        String strUserID = sp.getString(getResources().getString(R.string.user_key) , "");
        if( strUserID == null || strUserID.length() <= 0 ){
            CacheInfoMgr.PopDebugInfo(this,"TalkCenter-getLocalUserId-zlq-UserID=",strUserID);
        }
        return strUserID;
    }
    /**
     * Treats a non-empty stored net name as a registered user. Otherwise it shows a dialog whose
     * negative button opens RegUserActivity, and it returns false at once, before the user
     * answers.
     */
    private boolean canTalkAll(){
        boolean bCanTalk = false;
        String strConfigFile = getResources().getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences( strConfigFile, Context.MODE_PRIVATE);
        String strNetName = sp.getString(getResources().getString(R.string.net_name), null);
        if( strNetName == null || strNetName.length() <= 0 ){
            AlertDialog dlg = new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage("需要注册用户才可以分享到学堂哟！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent it = new Intent(WebContentActivity.this , RegUserActivity.class);
                            startActivity(it);
                        }
                    })
                    .setPositiveButton("取消", null)
                    .show();
        }else {
            bCanTalk  = true;
        }
        return bCanTalk;
    }
    /**
     * Sends text through ACTION_SEND. Empty content does nothing, an empty subject is left out,
     * and a non-empty dialog title wraps the intent in a chooser.
     */
    private void shareText(String dlgTitle,String subject, String content) {
        if (null == content || "".equals(content)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null && !"".equals(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, content);

        // 设置弹出框标题
        if (dlgTitle != null && !"".equals(dlgTitle)) { // 自定义标题
            startActivity(Intent.createChooser(intent, dlgTitle));
        } else { // 系统默认标题
            startActivity(intent);
        }
    }
    /**
     * Requests the comments and like count for the trimmed, URL-encoded title. It uses the
     * two-argument download, which posts DNLOAD_COMMENT_OK only on success, so after a failure the
     * comment area stays as it was.
     */
    private void refreshComment(){
        StringBuilder builder = new StringBuilder( getResources().getString(R.string.get_comment_asp) );
        try {
            String strTitle = mstr_Title.trim();
            String strTitleEncode = URLEncoder.encode( strTitle , "UTF-8");
            builder.append("?pushid=");
            builder.append( strTitleEncode );
            DownLoad_Link_String(builder.toString(),R.integer.DNLOAD_COMMENT_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Splits the reply at the first ';'. It returns everything after that ';' and looks up
     * "goodnum" in the part up to and including it, so "ab;cd" returns "cd". Without a ';' it
     * returns "" and mstr_GoodNum keeps its value.
     */
    private String refreshGoodNumAndGetContent( String strContent ){
        String strResultContent =  "";
        int nPosTpl = strContent.indexOf(";");
        if( nPosTpl >= 0  ){
            strResultContent = strContent.substring( nPosTpl+1 );
            String strK = strContent.substring( 0 , nPosTpl+1);
            mstr_GoodNum = CacheInfoMgr.getValueByKey(strK , "goodnum" );
            mstr_GoodNum = mstr_GoodNum.trim();
        }
        return strResultContent;
    }
    /**
     * Uses the same registration test and dialog as canTalkAll, worded for commenting.
     */
    private boolean isUserReged(){
        boolean bReged = false;
        String strConfigFile = getResources().getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences( strConfigFile, Context.MODE_PRIVATE);
        String strNetName = sp.getString(getResources().getString(R.string.net_name), null);
        if( strNetName == null || strNetName.length() <= 0 ){
            AlertDialog dlg = new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发表作文评论！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent it = new Intent(WebContentActivity.this , RegUserActivity.class);
                            startActivity(it);
                        }
                    })
                    .setPositiveButton("取消", null)
                    .show();
        }else {
            bReged = true;
        }
        return bReged;
    }
    /**
     * Needs a registered user and a trimmed comment of 1 to 150 characters; longer text only
     * raises a notice. The push button is disabled before sending, and the handler re-enables it
     * on both result codes, so only one comment is in flight at a time.
     */
    private void onClick_PushComment(){
        if( isUserReged() == false ){
            return;
        }
        String strDisContent = edt_discuss_content.getText().toString().trim();
        if( strDisContent.length() <= 0 ){
            return ;
        }
        if( strDisContent.length() > 150 ){
            AlertDialog dlg = new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage("评论不能超出150字！")
                    .setNegativeButton("知道啦", null)
                    .show();
        }else {
            btn_discuss_push.setEnabled(false);
            doPushComment( strDisContent );
        }
    }
    /**
     * Posts the net name, the title as pushid, the comment and the user id on a worker thread,
     * after reading preferences on the calling thread. Success sends MSG_COMMENT_OK with the
     * trimmed body, which the handler checks for "success". A failed status or an IOException
     * sends MSG_COMMENT_NOK.
     */
    private void doPushComment( final String strDisContent ){
        // The title is sent untrimmed here, while refreshComment queries with the trimmed title.
        final String strPushId = mstr_Title;
        SharedPreferences sharedPreferences = getSharedPreferences( getResources().getString(R.string.config_file) , Context.MODE_PRIVATE );
        final String strNetName = sharedPreferences.getString(getResources().getString(R.string.net_name), "").trim();
        final String strUid = sharedPreferences.getString( getResources().getString(R.string.user_key), "" );
        new Thread(){
            @Override
            public void run() {
                String url = getResources().getString(R.string.save_comment_asp);
                OkHttpClient.Builder HttpBuilder = new OkHttpClient.Builder();
                HttpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                HttpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = HttpBuilder.build();
                FormBody formBody = new FormBody.Builder()
                        .add("netname", strNetName)
                        .add("pushid", strPushId)
                        .add("discontent", strDisContent)
                        .add("username", strUid)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(url)
                        .build();
                Call call = okHttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if( response.isSuccessful()){
                        String strRes = response.body().string().trim();
                        Log.i("doPushComment-zlq-result" , strRes );
                        if( mh_ProcMessage != null ){
                            Message message = mh_ProcMessage.obtainMessage();
                            message.what = MSG_COMMENT_OK;
                            message.obj = strRes;
                            mh_ProcMessage.sendMessage(message);
                            return;
                        }
                    }else {
                        response.close();
                        if( mh_ProcMessage != null ){
                            mh_ProcMessage.sendEmptyMessage(MSG_COMMENT_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if( mh_ProcMessage != null ){
                        mh_ProcMessage.sendEmptyMessage(MSG_COMMENT_NOK);
                    }
                }
            }
        }.start();
    }
    /**
     * Toggles the bookmark under the key title+"+"+link, then reads the DB again to set the label.
     * The label therefore follows what was actually stored, not the intended toggle.
     */
    private void onClick_store(){
        if(mstr_Title.isEmpty()){
            return;
        }
        if(!CacheInfoMgr.Instance().isStoreArticalValidinDB(this , mstr_Title+"+"+mstr_SubType )) {
            CacheInfoMgr.Instance().addStoreArticaltoDB(this , mstr_Title+"+"+mstr_SubType);
        } else {
            CacheInfoMgr.Instance().removeStoreArticalfromDB(this , mstr_Title+"+"+mstr_SubType );
        }
        // Only a title that ends up bookmarked gets its article file copied; removing the bookmark
        // leaves any earlier copy in place.
        if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this , mstr_Title+"+"+mstr_SubType )) {
            mbtn_store.setText("已收藏");
        } else {
            mbtn_store.setText("收藏");
        }
        //文件的转移
        if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this , mstr_Title+"+"+mstr_SubType ))
            doStoreArticle();
    }
    /**
     * Copies the cache file to store_path/<title>.txt under the system directory, creating the
     * folder and an empty target first. The copy runs only when both files exist. It takes
     * whatever the cache holds at that moment, which is the last article written by the handler.
     */
    private void doStoreArticle( ){
        String strCacheFile = mstr_SystemPath + "/" + mstr_CacheArtical;
        String strStoreFileName = mstr_Title;
        strStoreFileName = strStoreFileName+".txt";
        String strStoreFile = mstr_SystemPath + "/"+getResources().getString(R.string.store_path)+"/"+strStoreFileName;
        //检测目录
        File file = new File( strStoreFile );
        File fileCache = new File( strCacheFile );
        if( !file.exists() ){//如果文件不存在
            File upperDir = file.getParentFile();
            if (!upperDir.exists()) {
                upperDir.mkdirs();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if( fileCache.exists() && file.exists() ){
            CacheInfoMgr.copyFile( fileCache , file );
        }
    }

    /**
     * Moves focus to the focus_contribute view each time the screen resumes, so that view holds
     * focus rather than others such as the comment box.
     */
    @Override
    protected void onResume() {
        super.onResume();
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    /**
     * Clears mb_isActivityRun first so pending replies are ignored, then tears down the banner. A
     * registered user who read for more than 10*1000 ms earns 50 points in user_score_key. Open
     * for 12 s with 100 points stored, the score becomes 150; exactly 10 s earns nothing.
     */
    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        bannerContainer.removeAllViews();
        if (bv != null) {
            bv.destroy();
            bv = null;
        }
        long ctime = System.currentTimeMillis();
        if( ctime - lstartReadTime > 10*1000 ){
            //如果计算阅读分数的话
            String strConfigFile = getResources().getString(R.string.config_file);
            SharedPreferences sp = getSharedPreferences( strConfigFile, Context.MODE_PRIVATE);
            String strNetName = sp.getString(getResources().getString(R.string.net_name), null);
            if( strNetName != null && strNetName.length() > 0 ){
                //加分
                String strUserScoreKey = getResources().getString(R.string.user_score_key);
                int nScore = sp.getInt(strUserScoreKey ,0);
                nScore = nScore + 50;
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt( strUserScoreKey , nScore );
                editor.commit();
                ToastUtil toastUtil = new ToastUtil();
                toastUtil.Short(this , "  阅读获得 50 个积分  ").setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
            }
        }
        super.onDestroy();
    }

    /**
     * The class is static and holds the activity only through a WeakReference. Each message is
     * dropped if the activity is gone or mb_isActivityRun is false.
     */
    private static class WebContentHandler extends Handler {
        private final WeakReference<WebContentActivity> mActivity;
        public WebContentHandler( WebContentActivity activity ) {
            mActivity = new WeakReference<WebContentActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            WebContentActivity activity = mActivity.get();
            if( activity == null) {
                return;
            }
            if( activity.mb_isActivityRun == false ){
                return;
            }
            switch (msg.what) {
                case MSG_SEND_OK:
                    //显示分享成功
                    ToastUtil toastUtil = new ToastUtil();
                    toastUtil.Short(activity , "  分享成功！  ").setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
                    break;
                case MSG_SEND_NOK:
                    Toast.makeText(activity,"分享失败！",Toast.LENGTH_LONG).show();
                    break;
                // A reply counts as success only if it contains "success"; then the comments are
                // reloaded and the input is cleared. The push button is re-enabled whatever the
                // outcome.
                case MSG_COMMENT_OK: {
                    String strRes = (String)msg.obj;
                    if( strRes.contains("success") ){
                        //刷新评论
                        activity.refreshComment();
                        //清空编辑库
                        if( activity.edt_discuss_content != null ){
                            activity.edt_discuss_content.setText("");
                        }
                    }else {
                        Toast.makeText(activity,"评论失败：服务器或者网络问题",Toast.LENGTH_LONG).show();
                    }
                    if( activity.btn_discuss_push != null ){
                        activity.btn_discuss_push.setEnabled(true);
                    }
                }break;
                case MSG_COMMENT_NOK:{
                    Toast.makeText(activity,"评论失败：服务器或者网络问题",Toast.LENGTH_LONG).show();
                    if( activity.btn_discuss_push != null ){
                        activity.btn_discuss_push.setEnabled(true);
                    }
                }break;
                // The reply carries both the comment text and the like count under "zannum"; in
                // the text, "<br>" becomes a spaced newline. The comment area and the like bar are
                // made visible only here. Any exception, such as a missing key, leaves them
                // hidden.
                case R.integer.DNLOAD_COMMENT_OK:
                    try {
                        String strContent = (String) msg.obj;
                        String strComment = CacheInfoMgr.getValueByKey(strContent,"comment");
                        strComment = strComment.replace("<br>" , " \n ");
                        activity.tv_comment.setText(strComment);
                        activity.tv_comment_title.setVisibility(View.VISIBLE);
                        activity.tv_comment.setVisibility(View.VISIBLE);
                        activity.edt_discuss_content.setVisibility(View.VISIBLE);
                        activity.btn_discuss_push.setVisibility(View.VISIBLE);
                        activity.lay_zan.setVisibility(View.VISIBLE);
                        String strZanNum = CacheInfoMgr.getValueByKey(strContent,"zannum");
                        activity.refreshZanUI(strZanNum);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.integer.PROGRESS_BAR_VALID:
                    break;
                case R.integer.DNLOAD_ARTICAL_OK: {
                    String strCachedC = (String) msg.obj;
                    // The reply is also written to the cache file, "<br>" as a line break, which
                    // doStoreArticle copies when the article is bookmarked.
                    try {
                        FileWriter caches = new FileWriter(new File(activity.mstr_SystemPath, activity.mstr_CacheArtical));
                        caches.write(strCachedC.replace("<br>", "\r\n"));
                        caches.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The raw reply is passed on: the id prefix is stripped and the scroll mode is
                    // chosen first, and only then is "<br>" turned into CRLF for display.
                    String str = activity.getHtmlFileContent(strCachedC);
                    str = str.replace("<br>","\r\n");
                    //刷新评论区信息
                    activity.refreshComment();
                    //显示作文内容
                    if( activity.mtv_htmlView != null ){
                        activity.mtv_htmlView.setText(str);
                    }
                }
                break;
                // This failure code comes from the three-argument download, on a bad status or an
                // IOException.
                case R.integer.DNLOAD_ARTICAL_NOK:
                    if( activity.mtv_htmlView != null ){
                        activity.mtv_htmlView.setText("作文获取失败，请稍后再试...");
                    }
                    break;
                default:
                    break;
            }
        }
    };
    //下载方法
    private void DownLoad_Link_String( final String strUrl , final int whatSuccess , final int whatFail ){
        // Three-argument download: a GET with 20-second connect and read timeouts on its own
        // thread. A successful status posts whatSuccess with the trimmed body in obj; a failed
        // status or an IOException posts an empty whatFail.
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder HttpBuilder = new OkHttpClient.Builder();
                HttpBuilder.connectTimeout(20, TimeUnit.SECONDS);
                HttpBuilder.readTimeout(20, TimeUnit.SECONDS);
                OkHttpClient client = HttpBuilder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = client.newCall(request);
                Response response;
                try {
                    response = call.execute();
                    if (response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        if( mh_ProcMessage != null ){
                            Message message = mh_ProcMessage.obtainMessage();
                            message.what = whatSuccess;
                            message.obj = strResult;
                            mh_ProcMessage.sendMessage(message);
                        }
                    }else {
                        response.close();
                        if( mh_ProcMessage != null ){
                            mh_ProcMessage.sendEmptyMessage(whatFail);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if( mh_ProcMessage != null ){
                        mh_ProcMessage.sendEmptyMessage(whatFail);
                    }
                }
            }
        }.start();
    }
    /**
     * Same GET with no failure code: only success posts a message, and failures are just closed or
     * printed.
     */
    private void DownLoad_Link_String( final String strUrl , final int what ){
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder HttpBuilder = new OkHttpClient.Builder();
                HttpBuilder.connectTimeout(20, TimeUnit.SECONDS);
                HttpBuilder.readTimeout(20, TimeUnit.SECONDS);
                OkHttpClient client = HttpBuilder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = client.newCall(request);
                Response response;
                try {
                    response = call.execute();
                    if (response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        if( mh_ProcMessage != null ){
                            Message message = mh_ProcMessage.obtainMessage();
                            message.what = what;
                            message.obj = strResult;
                            mh_ProcMessage.sendMessage(message);
                        }
                    }else {
                        response.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    /**
     * Fire-and-forget GET with 15-second timeouts; the body or the failure is only written to the
     * log.
     */
    private void Only_Proc_Link( final String strUrl ){
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder HttpBuilder = new OkHttpClient.Builder();
                HttpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                HttpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = HttpBuilder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = client.newCall(request);
                Response response;
                try {
                    response = call.execute();
                    if (response.isSuccessful()) {
                        Log.i("zlq_delmsg : " , response.body().string().trim());
                    }else {
                        response.close();
                        Log.i("zlq_delmsg fail" , "");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("zlq_delmsg fail" , "");
                }
            }
        }.start();
    }
}
