/*
 * Shows one article whose title and download link arrive in the launching intent: it fetches the
 * text on a worker thread and hands the reply to a static handler. That handler writes a cache
 * file, strips a leading header, displays the body and then requests the comments and like count.
 * Each network call runs on its own thread with a fresh OkHttpClient, and any result that must
 * touch the UI comes back only through mh_ProcMessage, which drops messages once the activity is
 * gone or mb_isActivityRun is false. The cache file under mstr_SystemPath is shared between the
 * download handler and doStoreArticle, which copies it when the article is bookmarked. Sharing
 * branches on a stored preference string into a plain text share, an image share built from a
 * screenshot, or a post to a group chat. A banner ad loads when configured, and leaving after more
 * than ten seconds adds 50 to the stored score.
 */
package com.example.zhou.iwrite;

import android.content.ClipData;
import android.content.ClipboardManager;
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
import com.bigkoo.alertview.OnItemClickListener;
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
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements both the click listener and the banner ad listener, so this one instance is the click
 * dispatcher for every button and the callback target passed to each UnifiedBannerView it creates.
 */
public class WebContributeAcitvity extends AppCompatActivity implements View.OnClickListener,UnifiedBannerADListener {

    /**
     * Message codes for the replies posted by doShare (send) and doPushComment (comment). The
     * handler switches on these alongside the R.integer download codes, so every case value in
     * that switch must stay distinct or the switch will not compile.
     */
    private static final int MSG_SEND_OK = 1315;
    private static final int MSG_SEND_NOK = 1317;
    private static final int MSG_COMMENT_OK= 6868;
    private static final int MSG_COMMENT_NOK= 6767;
    private static final int MSG_ZAN_OK= 9898;
    private static final int MSG_ZAN_NOK= 9797;

    /**
     * Intent extra keys for the article title and its download link. LINK is also reused as the
     * URL key when starting DnLoadImgService in onlyShareNativeImg.
     */
    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";
    /**
     * Result flags placed in msg.arg1 by LoadArticalFromServer_OLD; no other shown path reads or
     * writes them.
     */
    private static int LOAD_OK = 1;
    private static int LOAD_FAIL = 0;
    private TextView mtv_title;
    private TextView mtv_htmlView;
    private Button mbtn_store;
    private ImageButton mbtn_back;
    /**
     * mstr_CacheArtical is the bare cache file name set in init, and mstr_SystemPath is the
     * directory returned for it by CacheInfoMgr. The two are always joined to reach the one cache
     * file that each article download overwrites.
     */
    private String mstr_CacheArtical;
    private String mstr_SystemPath;
    /**
     * Created in onCreate before showContent starts the first download, because every worker
     * thread posts its result here. The threads test it for null before posting.
     */
    private Handler mh_ProcMessage;
    /**
     * Set true in onCreate and cleared as the first step of onDestroy. The handler checks it so
     * that replies arriving after destruction never touch views.
     */
    private boolean mb_isActivityRun;
    private View focus;
    private View layout_capture;
    private Button btn_discuss_push;
    private EditText edt_discuss_content;
    private FrameLayout webViewContainer;
    /**
     * Title taken from the intent. It is also the push id sent with comments and likes, part of
     * the bookmark key, and the file name used by doStoreArticle.
     */
    private String mstr_Title;
    private Button btn_share;
    private String mstr_SubType;
    private Button btn_author;
    private ImageButton ibtn_zan;
    /**
     * Filled from the "username" key of the downloaded article text by getHtmlFileContent.
     * onClick_Author only opens a profile when it contains "ZWB", and the text view's selection
     * state depends on whether it matches the local user id.
     */
    private String mstr_AuthorUid="";
    private Button btn_zan;
    private LinearLayout lay_zan;
    /**
     * Mirrors whether the current title is in the local like table. Only refreshZanUI assigns it,
     * and it always reads the value back from the database.
     */
    private boolean mb_haveZan;
    /**
     * Only written by refreshGoodNumAndGetContent, from the "goodnum" key of the text before the
     * first ';'.
     */
    private String mstr_GoodNum="0";
    private TextView tv_tipyc;
    /**
     * Set at the end of onCreate. onDestroy subtracts it from the current time to decide whether
     * the read earns score.
     */
    private long lstartReadTime;
    private TextView tv_comment;
    private TextView tv_comment_title;
    private ArrayAdapter<String> mAdapter;
    private String[] mStringArray;
    private Spinner sp_fontsize;
    private ViewGroup bannerContainer;
    /**
     * The banner currently attached to bannerContainer, or null when none exists. getBanner,
     * onADClosed and onDestroy all destroy it before dropping it, so at most one banner lives at a
     * time.
     */
    private UnifiedBannerView bv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters here. init must find the views before showContent writes the title and
        // bookmark label, and the handler must exist before showContent starts the download thread
        // that posts to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribute_show);

        init();
        mb_isActivityRun = true;
        mh_ProcMessage = new WebContributeHandler(this);
        showContent();
        lstartReadTime = System.currentTimeMillis();
        // Counted once per activity creation, not once per article download.
        CacheInfoMgr.Instance().addReadTimes();


        // Must be assigned before showAdvertisement, because getBanner adds the new banner view
        // into this container.
        bannerContainer = (ViewGroup)this.findViewById(R.id.bannerContainer);
        showAdvertisement();
    }
    /**
     * Loads a banner only when both the app id and the banner id are non-null and non-empty and
     * the configured advertisement type is at least 2. In every other case it returns without
     * creating any view.
     */
    private void showAdvertisement(){
        String appID = CacheInfoMgr.Instance().getAdAppID(this);
        String bannerID = CacheInfoMgr.Instance().getAdBannerID(this);
        if ((appID == null) || (appID.length()<=0)){
            return;
        }
        if ((bannerID == null) || (bannerID.length()<=0)){
            return;
        }

        if (CacheInfoMgr.Instance().getAdverseType() >=2) {
            getBanner().loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }

    }
    /**
     * Tears down any earlier banner before building a new one with the current ids, so repeated
     * calls never stack several banners in the container. The new banner reports back to this
     * activity through the listener methods below.
     */
    private UnifiedBannerView getBanner() {
        String appID = CacheInfoMgr.Instance().getAdAppID(this);
        String bannerID = CacheInfoMgr.Instance().getAdBannerID(this);
        if (bv != null){
            bannerContainer.removeView(bv);
            bv.destroy();
        }
        bv = new UnifiedBannerView(this, appID, bannerID, this);
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;
    }
    /**
     * Fills the screen width and keeps a 6.4:1 banner ratio. For example, a 1080 px wide display
     * gives 1080 / 6.4 = 168.75, which rounds to a height of 169 px.
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }

    /**
     * Failure to fill the banner is only logged; the empty container stays in place and no retry
     * is scheduled.
     */
    @Override
    public void onNoAD(AdError error) {
        Log.i(
                "GDT-",
                String.format("onNoAD, error code: %d, error msg: %s",
                        error.getErrorCode(), error.getErrorMsg()));
    }

    @Override
    public void onADReceive() {  //banner条广告
        Log.i("GDT-Banner", "onADReceive");
    }

    @Override
    public void onADExposure() {
        Log.i("GDT-Banner", "onADExposure");
    }

    /**
     * Removes the whole container content and destroys the banner, then nulls bv so onDestroy and
     * getBanner skip a second destroy of the same object.
     */
    @Override
    public void onADClosed() { //banner条广告
        Log.i("GDT-Banner", "onADClosed");
        if (bv != null) {
            bannerContainer.removeAllViews();
            bv.destroy();
            bv = null;
        }
    }

    /**
     * Logs the "clickUrl" entry of the banner's extra map, or an empty string when the banner
     * reports no extra map.
     */
    @Override
    public void onADClicked() {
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
    /**
     * Looks up every view and wires listeners. It must run before anything that reads mtv_title,
     * mtv_htmlView or the buttons, since those fields stay null until here.
     */
    private void init(){
        focus = findViewById(R.id.focus_contribute);
        layout_capture = findViewById(R.id.layout_capture);
        tv_comment = (TextView)findViewById(R.id.tv_comment);
        tv_comment_title = (TextView)findViewById(R.id.tv_comment_title);

        // The cache name is fixed, so every article opened by this activity reads and writes the
        // same file in mstr_SystemPath.
        mstr_CacheArtical = "myartical.txt";
        mstr_SystemPath = CacheInfoMgr.Instance().getSystemDBPath(this,mstr_CacheArtical);
        mtv_htmlView = (TextView)findViewById(R.id.tv_htmlview);
        // A large line cap lets long articles render in full instead of stopping at a small line
        // count.
        mtv_htmlView.setMaxLines(9999);
        tv_tipyc = (TextView)findViewById(R.id.tv_tipyc);
        lay_zan = (LinearLayout)findViewById(R.id.lay_zan);
        btn_zan = (Button) findViewById(R.id.btn_zan);
        ibtn_zan = (ImageButton) findViewById(R.id.ibtn_zan);

        mbtn_back = (ImageButton) findViewById(R.id.btn_back);
        mbtn_store = (Button)findViewById(R.id.btn_store);
        btn_share = (Button)findViewById(R.id.btn_share);
        btn_author = (Button)findViewById(R.id.btn_author);
        btn_author.setVisibility(View.VISIBLE);
        mtv_title = (TextView)findViewById(R.id.tv_TitleInfo);
        btn_discuss_push = (Button) findViewById(R.id.btn_discuss_push);
        edt_discuss_content = (EditText)findViewById(R.id.edt_discuss_content);
        webViewContainer = (FrameLayout)findViewById(R.id.discuss_web_container);
        sp_fontsize = (Spinner)findViewById(R.id.sp_fontsize);
        // Runs after mtv_htmlView and mtv_title are found, because the spinner's selection
        // listener resizes both of them.
        init_FontSize();

        // All seven clickable views route to the single onClick dispatcher, which switches on the
        // view id.
        mbtn_back.setOnClickListener(this);
        mbtn_store.setOnClickListener(this);
        btn_discuss_push.setOnClickListener(this);
        btn_share.setOnClickListener(this);
        btn_author.setOnClickListener(this);
        btn_zan.setOnClickListener(this);
        ibtn_zan.setOnClickListener(this);


        // Gives the comment button a pressed look by hand. Each of these touch listeners returns
        // false, so the touch still reaches the normal click handling and onClick fires after
        // ACTION_UP.
        btn_discuss_push.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:{
                        // The alpha works out to (int)(256 * 0.729) = (int)186.624 = 186, a mostly
                        // opaque light grey.
                        btn_discuss_push.setBackgroundColor(Color.argb((int)(256*0.729),241,241,241));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        btn_discuss_push.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    }
                }
                return false;
            }
        });
        // The bookmark button signals a press through its text colour, grey while down and black
        // on release, rather than through its background.
        mbtn_store.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:{
                        mbtn_store.setTextColor(Color.LTGRAY);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        mbtn_store.setTextColor(Color.BLACK);
                        break;
                    }
                }
                return false;
            }
        });
        // Same pressed feedback for the back button, applied through its background.
        mbtn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:{
                        mbtn_back.setBackgroundColor(Color.LTGRAY);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        mbtn_back.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    }
                }
                return false;
            }
        });
        // Same pressed feedback for the author button, applied through its background.
        btn_author.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:{
                        btn_author.setBackgroundColor(Color.LTGRAY);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        btn_author.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    }
                }
                return false;
            }
        });
        // The share button signals a press through its text colour, like the bookmark button.
        btn_share.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:{
                        btn_share.setTextColor(Color.LTGRAY);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        btn_share.setTextColor(Color.BLACK);
                        break;
                    }
                }
                return false;
            }
        });
    }
    /**
     * Fills the font-size spinner from the font_size_type array. Each selection resizes both the
     * article and the title and saves the chosen index to the shared config file, and the last
     * saved index is then restored.
     */
    private void init_FontSize() {
        mStringArray = getResources().getStringArray(R.array.font_size_type);
        mAdapter = new SpinnerAdapter(this,mStringArray);
        sp_fontsize.setAdapter(mAdapter);
        sp_fontsize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The index also selects an entry of SpinnerAdapter.FontSizeArr, so positions
                // outside that array change nothing and are not saved.
                if ((i >= 0) && (i < SpinnerAdapter.FontSizeArr.length)) {
                    mtv_htmlView.setTextSize(SpinnerAdapter.FontSizeArr[i]);
                    mtv_title.setTextSize(SpinnerAdapter.FontSizeArr[i]);
                    // commit writes the preference synchronously, so the index is already stored
                    // when the next instance of this activity reads it in this same method.
                    String config_file = getResources().getString(R.string.config_file);
                    String whichSp = getResources().getString(R.string.font_size);
                    SharedPreferences mysp = getSharedPreferences(config_file, MODE_PRIVATE);
                    SharedPreferences.Editor userInfo = mysp.edit();
                    userInfo.putInt(whichSp, i);
                    userInfo.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        String config_file = getResources().getString(R.string.config_file);
        String whichSp = getResources().getString(R.string.font_size);
        SharedPreferences mysp = getSharedPreferences(config_file, MODE_PRIVATE);
        // Index 1 is the default when nothing has been saved yet, and it is also the fallback for
        // a stored value below zero or above the array length.
        int tmpWhich = mysp.getInt(whichSp, 1);
        if ((tmpWhich < 0) || (tmpWhich > SpinnerAdapter.FontSizeArr.length) ) {
            tmpWhich = 1;
        }
        sp_fontsize.setSelection(tmpWhich);
    }
    /**
     * Builds a popup menu on the given view whose only handled item, menu_copy, puts the full
     * displayed article text on the clipboard as plain text with no label. Any other item returns
     * false.
     */
    private void showPopMenu(View v){
        //show pop Menu
        PopupMenu menu = new PopupMenu(this,v);
        MenuInflater inflater = menu.getMenuInflater();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.menu_copy:{
                        //复制操作
                        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText(null, mtv_htmlView.getText()));
                        return true;
                    }
                }
                return false;
            }
        });
        inflater.inflate(R.menu.popmenu,menu.getMenu());
        menu.show();
    }

    /**
     * Prepares downloaded text for display. A null input becomes two spaces, the author id is read
     * from the "username" key, and everything up to and including the first ';' is dropped when
     * something follows it. For example, "username=ZWB7;Hello" yields "Hello", while a text ending
     * in ';' is returned whole.
     */
    private String getHtmlFileContent(String cntInfo) {
        String retHtml = "  ";
        if (cntInfo != null) retHtml = cntInfo;
        String keyUser = "username";
        mstr_AuthorUid = CacheInfoMgr.getValueByKey(retHtml, keyUser);
        int loc = retHtml.indexOf(";");
        if ((loc >= 0) && (loc+1 < retHtml.length())){
            retHtml = retHtml.substring(loc+1);
        }
        // When the local user is the author, the view is marked selected. Otherwise a title
        // containing "原创" unselects it and switches it to scrolling movement, and any other title
        // marks it selected. With a null mtv_title the selection state is left untouched.
        String userId = getLocalUserId();
        if ((mstr_AuthorUid != null) && (mstr_AuthorUid.equals(userId))){
            mtv_htmlView.setSelected(true);
        }else {
            if (mtv_title != null) {
                String tiCont = mtv_title.getText().toString();
                String preStrOri = "原创";
                if (tiCont.contains(preStrOri)) {
                    mtv_htmlView.setSelected(false);
                    mtv_htmlView.setMovementMethod(new ScrollingMovementMethod());
                }else{
                    mtv_htmlView.setSelected(true);
                }
            }
        }
        return retHtml;
    }
    /**
     * Reads the cache file instead of the network. Blank lines are skipped and each kept line is
     * followed by a newline and a four-space indent, so the lines "a", "", "b" give "    a\n
     * b\n    ". The header is then cut at the first ';' as in the overload above.
     */
    private String getHtmlFileContent(){
        StringBuilder fileContent = new StringBuilder("    ");
        File saveDir = new File(mstr_SystemPath);
        if(saveDir.exists() && saveDir.isDirectory() ){
            //file dir exist
            String cacheFile = mstr_SystemPath + "/" + mstr_CacheArtical;
            File checkOneFile = new File(cacheFile);
            // A missing cache file yields just the four-space indent, and mstr_AuthorUid is left
            // unchanged in that case.
            if(!checkOneFile .exists()){
                return fileContent.toString();
            }
            {
                InputStream iStream = null;
                BufferedReader br = null;
                String line = null;
                try {
                    iStream = new FileInputStream(checkOneFile );
                    br = new BufferedReader(new InputStreamReader(iStream));

                    for (line = br.readLine(); line != null; line = br.readLine()) {
                        if(line.trim().length()>0) {
                            fileContent.append(line);
                            fileContent.append("\n");
                            fileContent.append("    ");
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes both readers after the loop, whether reading finished normally or
                    // stopped on an IOException.
                    try {
                        br.close();
                        iStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Repeats the header parsing of getHtmlFileContent(String) but without its
                // author-based selection logic, so calling this version leaves the text view's
                // state alone.
                String retHtml = fileContent.toString();
                if (retHtml == null) retHtml = "  ";
                String keyUser = "username";
                mstr_AuthorUid = CacheInfoMgr.getValueByKey(retHtml, keyUser);
                int loc = retHtml.indexOf(";");
                if ((loc >= 0) && (loc+1 < retHtml.length())){
                    retHtml = retHtml.substring(loc+1);
                }
                return retHtml;
            }

        }else{
            //file dir not exist
            saveDir.mkdir();
        }
        return fileContent.toString();
    }

    private void showContent() {
        Intent iT = getIntent();
        mstr_Title = iT.getStringExtra(TITLE);
        mstr_SubType = iT.getStringExtra(LINK);
        mtv_title.setText(mstr_Title);
        if(mstr_Title.contains("原创")) {
            tv_tipyc.setText("原创作品，版权归作者所有！未经允许不可转载！");
            tv_tipyc.setVisibility(View.VISIBLE);
        }
        try {
            URLEncoder.encode(mstr_Title, "UTF-8");
            // Runs inside the try, so if UTF-8 encoding of the title throws, the download is never
            // started and the text view keeps its layout text.
            LoadArticalFromServer(mstr_SubType);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The bookmark key joins title and link with '+', for example "Spring+abc". onClick_store
        // must build exactly the same string to find the entry.
        if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this,mstr_Title+"+"+mstr_SubType))
            mbtn_store.setText("已收藏");
    }

    /**
     * Delegates to the three-argument downloader, which posts DNLOAD_ARTICAL_OK with the trimmed
     * body on success and DNLOAD_ARTICAL_NOK on an HTTP error or IOException.
     */
    private void LoadArticalFromServer(String linkUrl) {
        DownLoad_Link_String(linkUrl,R.integer.DNLOAD_ARTICAL_OK,R.integer.DNLOAD_ARTICAL_NOK);
    }
    /**
     * Downloads on a worker thread with 10-second timeouts and writes the body straight into the
     * cache file, with "<br>" turned into CRLF. It then posts DNLOAD_ARTICAL_OK carrying LOAD_OK
     * or LOAD_FAIL in arg1 and no obj. It returns at once when the cache name is null or empty.
     */
    private void LoadArticalFromServer_OLD(final String strURL) {
        if (mstr_CacheArtical == null) return;
        if (mstr_CacheArtical.length()==0) return;
        new Thread(){
            public void run(){
                int resultOK = LOAD_OK;
                File newFile = new File(mstr_SystemPath,mstr_CacheArtical);

                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.connectTimeout(10, TimeUnit.SECONDS);
                httpBuilder.readTimeout(10, TimeUnit.SECONDS);
                OkHttpClient httpClient = httpBuilder.build();

                Request request_Web = new Request.Builder().get().url(strURL).build();
                Call call = httpClient.newCall(request_Web);
                try{
                    // The parent directory and an empty file are created before the request, so
                    // the FileWriter below has a place to write even on a first run.
                    if (!newFile.exists()){
                        File  fileDir = newFile.getParentFile();
                        if(!fileDir.exists()) fileDir.mkdirs();
                        newFile.createNewFile();
                    }

                    Response response = call.execute();
                    int status = response.code();
                    if(response.isSuccessful()){
                        String rebodyStr = response.body().string().replace("<br>","\r\n");
                        FileWriter writer = new FileWriter(newFile);
                        writer.write(rebodyStr);
                        writer.flush();
                        writer.close();
                    }else {
                        response.close();
                        resultOK = LOAD_FAIL;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    resultOK = LOAD_FAIL;
                } finally {

                }
                if(mh_ProcMessage != null){
                    Message msg = mh_ProcMessage.obtainMessage();
                    msg.what = R.integer.DNLOAD_ARTICAL_OK;
                    msg.arg1 = resultOK;
                    mh_ProcMessage.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Single dispatch for all registered views. The text and image like buttons share one case, so
     * either one toggles the like.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_back:{
               this.finish();
               break;
            }
            case R.id.btn_store:{
                onClick_store();
                break;
            }
            case R.id.btn_discuss_push:{
                onClick_PushComment();
                break;
            }
            case R.id.btn_share:{
                onClick_Share();
                break;
            }
            case R.id.btn_author:{
                onClick_Author();
                break;
            }
            case R.id.btn_zan:
            case R.id.ibtn_zan:{
                onClick_Zan();
                break;
            }
            default:
                break;
        }

    }
    /**
     * Toggles the like for the displayed title. The count comes from the button text, with blank
     * or non-numeric text counting as 0. The local table is updated and the count moved by one and
     * never below 0, then the change is reported to the server.
     */
    private void onClick_Zan() {
        String title = mtv_title.getText().toString();
        int goodNumber=0;
        String tmpGoodNum = btn_zan.getText().toString();
        if ((tmpGoodNum==null) || (tmpGoodNum.trim().length()<=0)){
            tmpGoodNum="0";
        }
        if (CacheInfoMgr.isNumeric(tmpGoodNum)) {
            goodNumber = CacheInfoMgr.parse2Int(tmpGoodNum);
        }
        if (mb_haveZan){
            ibtn_zan.setImageResource(R.drawable.zan);
            CacheInfoMgr.Instance().removeGoodArticalfromDB(this, title);
            goodNumber--;
            if (goodNumber < 0) goodNumber = 0;
        }else{
            ibtn_zan.setImageResource(R.drawable.zan1);
            CacheInfoMgr.Instance().addGoodArticaltoDB(this, title);
            goodNumber++;
        }
        // refreshZanUI re-reads the table, so afterwards mb_haveZan holds the new state. For
        // example, text "12" on an article not yet liked adds the row, shows 13 and sets
        // mb_haveZan to true, which then sends zantype=1.
        refreshZanUI(goodNumber+"");

        String encodePushId ;
        try {
            // The URL is save_zanwrite_asp plus "?pushid=" and the UTF-8 encoded trimmed title
            // plus "&zantype=", with 1 when the click produced a like and 0 when it removed one.
            // The server reply is only logged, so the shown count is local until the next comment
            // download supplies "zannum".
            encodePushId= URLEncoder.encode(mstr_Title.trim(), "UTF-8");
            StringBuilder zanWebLink = new StringBuilder(getResources().getString(R.string.save_zanwrite_asp));
            zanWebLink.append("?pushid=");
            zanWebLink.append(encodePushId);
            if (mb_haveZan){
                zanWebLink.append("&zantype=");
                zanWebLink.append("1");
            }else{
                zanWebLink.append("&zantype=");
                zanWebLink.append("0");
            }
            String link = zanWebLink.toString();
            Only_Proc_Link(link);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The only method that assigns mb_haveZan. It reads the like state keyed by the title text
     * currently shown, switches the icon to match and writes the given count string onto the
     * button.
     */
    private void refreshZanUI(String sGoodNum){
        String title = mtv_title.getText().toString();
        mb_haveZan = CacheInfoMgr.Instance().isGoodArticalValidinDB(this,title);
        if (mb_haveZan) {
            ibtn_zan.setImageResource(R.drawable.zan1);
        } else {
            ibtn_zan.setImageResource(R.drawable.zan);
        }
        btn_zan.setText(sGoodNum);
    }
    /**
     * Opens the author's profile only for ids containing "ZWB". The local user's own id gets a
     * toast pointing to the user center instead, and any other id, including null, shows a toast
     * saying there is no author information.
     */
    private void onClick_Author() {
        if ((mstr_AuthorUid != null) && (mstr_AuthorUid.contains("ZWB"))){
            if (mstr_AuthorUid.equals(this.getLocalUserId())){
                Toast.makeText(this,"本人信息建议到 我的 用户中心去查看",Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the user id is known here, so the remaining profile fields are empty strings.
            // The whole Bundle travels under the single extra "userid", so TopUserInfoActivity has
            // to read that extra as a Bundle.
            Bundle userinfo = new Bundle();
            userinfo.putString("userid",mstr_AuthorUid);
            userinfo.putString("username","");
            userinfo.putString("score","");
            userinfo.putString("asknum","");
            userinfo.putString("grade","");
            userinfo.putString("answernum","");
            userinfo.putString("connum","");
            userinfo.putString("fansnum","");
            userinfo.putString("imgurl","");
            Intent  userCenter = new Intent(this,TopUserInfoActivity.class);
            userCenter.putExtra("userid",userinfo);
            startActivity(userCenter);
        }else{
            Toast.makeText(this,"本站录入，无作者信息",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses the share path from the stored can_send_score string, which defaults to "0". With
     * both "3" and "4" the four-option sheet appears, with "3" only the two-option sheet, with "4"
     * only the three-option sheet, and with neither the plain text share opens directly. For
     * example, "34" shows all options and "0" goes straight to text.
     */
    private void onClick_Share() {
        if (( mtv_htmlView == null) || (mtv_title == null)) return;
        //get can send score
        String config_file = getResources().getString(R.string.config_file);
        String whichSp = getResources().getString(R.string.can_send_score);
        SharedPreferences mysp = getSharedPreferences(config_file, MODE_PRIVATE);
        String canSendScore = mysp.getString(whichSp,"0");
        String contentStr;
        //share dialog
        if (canSendScore.trim().contains("3")) {
            if (canSendScore.trim().contains("4")) {
                showShareFuncAll(canSendScore);
            } else {
                showShareWeixinQQ(canSendScore);
            }
        }else {
            if (canSendScore.trim().contains("4")) {
                showShareFuncNoWeixin();
            } else {
                String title = mtv_title.getText().toString();
                String contentVal = mtv_htmlView.getText().toString();
                // The preview keeps at most the first 50 characters of the displayed article, and
                // every ';' is removed from both title and preview before they go into the shared
                // text.
                if (contentVal.length() > 50)
                    contentVal = contentVal.substring(0, 50);

                String valTitle = title.replace(";", "");
                String valCont = contentVal.replace(";", "");
                contentStr = "分享：(" + valTitle + ")" + valCont + "......点击链接：" + getResources().getString(R.string.share_link_desc);
                shareText(
                        "作文分享",
                        valTitle,  //title
                        contentStr //
                );
            }
        }
    }
    /**
     * Two-option sheet. Position 0 builds and shares a screenshot image through doshareWechat, and
     * position 1 sends the title, the 50-character preview and share_link_desc as plain text.
     */
    private void showShareWeixinQQ(final String strCanSendScore) {
        String title = mtv_title.getText().toString();
        new AlertView.Builder()
                .setContext(this)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(null)
                .setMessage(title)
                .setCancelText("取消")
                .setDestructive("分享微信朋友圈", "分享QQ微信好友")
                .setOthers(null)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        String title = mtv_title.getText().toString();
                        String contentVal = mtv_htmlView.getText().toString();
                        if (contentVal.length() > 50)
                            contentVal = contentVal.substring(0, 50);

                        StringBuilder msgContent = new StringBuilder("");
                        String valTitle = title.replace(";", "");
                        String valCont = contentVal.replace(";", "");
                        msgContent.append("分享：(");
                        msgContent.append(valTitle);
                        msgContent.append(")");
                        msgContent.append(valCont);
                        String valName = getResources().getString(R.string.write_name)+"="+ mstr_Title;
                        String valSubType = getResources().getString(R.string.write_subtype)+"="+ mstr_SubType;
                        // Positions count the destructive entries in the order given to
                        // setDestructive, so reordering those labels changes which branch each
                        // entry runs.
                        switch (position) {
                            case 0: {
                                doshareWechat(strCanSendScore);
                                break;
                            }
                            case 1: {
                                msgContent.append("......");
                                msgContent.append("点击链接：");
                                msgContent.append(getResources().getString(R.string.share_link_desc));
                                shareText(
                                        "作文分享",
                                        valTitle,  //title
                                        msgContent.toString() //
                                );
                                break;
                            }
                        }
                    }
                }).build()
                .show();
    }
    /**
     * Three-option sheet without the image share. Position 0 sends plain text. Positions 1 and 2
     * build a group message with "【点击打开】" and the name=title and subtype=link pairs, each followed
     * by the share_cntend separator, and send it to the primary or the middle group.
     */
    private void showShareFuncNoWeixin() {
        String title = mtv_title.getText().toString();
        new AlertView.Builder()
                .setContext(this)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(null)
                .setMessage(title)
                .setCancelText("取消")
                .setDestructive("分享QQ微信好友", "分享小学堂", "分享中学堂")
                .setOthers(null)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        String title = mtv_title.getText().toString();
                        String contentVal = mtv_htmlView.getText().toString();
                        if (contentVal.length() > 50)
                            contentVal = contentVal.substring(0, 50);

                        StringBuilder msgContent = new StringBuilder("");
                        String valTitle = title.replace(";", "");
                        String valCont = contentVal.replace(";", "");
                        msgContent.append("分享：(");
                        msgContent.append(valTitle);
                        msgContent.append(")");
                        msgContent.append(valCont);
                        String valName = getResources().getString(R.string.write_name)+"="+ mstr_Title;
                        String valSubType = getResources().getString(R.string.write_subtype)+"="+ mstr_SubType;
                        switch (position) {
                            case 0: {
                                msgContent.append("......");
                                msgContent.append("点击链接：");
                                msgContent.append(getResources().getString(R.string.share_link_desc));
                                shareText(
                                        "作文分享",
                                        valTitle,  //title
                                        msgContent.toString() //
                                );
                                break;
                            }
                            case 1: {
                                msgContent.append("【点击打开】");
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                msgContent.append(valName);
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                msgContent.append(valSubType);
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                procSharePrimary(msgContent.toString());
                                break;
                            }
                            case 2: {
                                msgContent.append("【点击打开】");
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                msgContent.append(valName);
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                msgContent.append(valSubType);
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                procShareMiddle(msgContent.toString());
                                break;
                            }
                        }
                    }
                }).build()
                .show();
    }
    /**
     * Four-option sheet combining both others: 0 shares the screenshot image, 1 sends plain text,
     * 2 posts to the primary group and 3 posts to the middle group. Each group message is built
     * the same way as in showShareFuncNoWeixin.
     */
    private void showShareFuncAll(final String strCanSendScore) {
        String title = mtv_title.getText().toString();
        new AlertView.Builder()
                .setContext(this)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(null)
                .setMessage(title)
                .setCancelText("取消")
                .setDestructive("分享微信朋友圈", "分享QQ微信好友","分享小学堂", "分享中学堂")
                .setOthers(null)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        String title = mtv_title.getText().toString();
                        String contentVal = mtv_htmlView.getText().toString();
                        if (contentVal.length() > 50)
                            contentVal = contentVal.substring(0, 50);

                        StringBuilder msgContent = new StringBuilder("");
                        String valTitle = title.replace(";", "");
                        String valCont = contentVal.replace(";", "");
                        msgContent.append("分享：(");
                        msgContent.append(valTitle);
                        msgContent.append(")");
                        msgContent.append(valCont);
                        String valName = getResources().getString(R.string.write_name)+"="+ mstr_Title;
                        String valSubType = getResources().getString(R.string.write_subtype)+"="+ mstr_SubType;
                        switch (position) {
                            case 0: {
                                doshareWechat(strCanSendScore);
                                break;
                            }
                            case 1: {
                                msgContent.append("......");
                                msgContent.append("点击链接：");
                                msgContent.append(getResources().getString(R.string.share_link_desc));
                                shareText(
                                        "作文分享",
                                        valTitle,  //title
                                        msgContent.toString() //
                                );
                                break;
                            }
                            case 2: {
                                msgContent.append("【点击打开】");
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                msgContent.append(valName);
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                msgContent.append(valSubType);
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                procSharePrimary(msgContent.toString());
                                break;
                            }
                            case 3: {
                                msgContent.append("【点击打开】");
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                msgContent.append(valName);
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                msgContent.append(valSubType);
                                msgContent.append(getResources().getString(R.string.share_cntend));
                                procShareMiddle(msgContent.toString());
                                break;
                            }
                        }
                    }
                }).build()
                .show();
    }
    /**
     * Turns the capture layout into a bitmap, trims it, resizes it, merges a share sign below or
     * onto it through CacheInfoMgr, saves the result to external storage and shares that file. Any
     * null bitmap along the way ends the share silently.
     */
    private void doshareWechat(String strCanSendScore) {
        //winchat share
        Bitmap bitmap = CacheInfoMgr.convertViewToBitmap(layout_capture);
        if(bitmap == null)return;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // Captures that are at least twice as tall as wide are cut to a width by 2*width region
        // from the top-left. For example, a 720 x 1800 capture becomes 720 x 1440, while 720 x
        // 1400 is left whole.
        if (height >= 2*width){
            bitmap = CacheInfoMgr.trimBitmap(bitmap,0,0,width,2*width);
        }
        if(bitmap == null)return;

        //get share sign file
        Bitmap shareSign;
        // A preference string containing "H" picks the hwsharelink drawable; any other string
        // picks qqsharelink.
        if(strCanSendScore.contains("H")) {
            shareSign = BitmapFactory.decodeResource(getResources(),R.drawable.hwsharelink);
        }else{
            shareSign = BitmapFactory.decodeResource(getResources(),R.drawable.qqsharelink);
        }

        //resize the image
        bitmap = CacheInfoMgr.resizeImage(bitmap,400,750);
        shareSign = CacheInfoMgr.resizeImage(shareSign,400,200);

        bitmap = CacheInfoMgr.mergeBitmap(bitmap,shareSign);
        if(bitmap == null) return;

        String subDir = Environment.getExternalStorageDirectory()
                + File.separator
                + getResources().getString(R.string.app_photo_exstore);
        String imgName = getResources().getString(R.string.share_weixin_img);

        // On a failed save the method falls back to onlyShareNativeImg, which shares a previously
        // downloaded image or starts its download.
        boolean saveSuccess = CacheInfoMgr.saveImageToLocal(bitmap,subDir,imgName);
        if (saveSuccess) { //if can read from cace image, then send simple mode
            File imgFile = new File(subDir, imgName);
            CacheInfoMgr.shareWechatMoment(this, "我觉得挺好的作文，分享一下！", imgFile);
        } else{//if can not read from simple mode, then read already store image from the server.
            onlyShareNativeImg();
        }
    }

    /**
     * Shares the stored image from the external app folder when both the folder and the file
     * exist. Otherwise it starts DnLoadImgService with the URL help_address + file name, the
     * folder and the file name, and tells the user the resource is not ready, so a later share
     * attempt can find the file.
     */
    private void onlyShareNativeImg() {
        String subDir = Environment.getExternalStorageDirectory()
                + File.separator
                + getResources().getString(R.string.app_photo_exstore);
        String imgName = getResources().getString(R.string.share_weixin_img);
        String imgUrl = getResources().getString(R.string.help_address) + imgName;
        File checkfile =  new File(subDir);
        if(!checkfile.exists()) {
            //read imgName from server
            Intent intent = new Intent(this, DnLoadImgService.class);
            intent.putExtra(LINK, imgUrl);
            intent.putExtra("DIR", subDir);
            intent.putExtra("FILE", imgName);
            startService(intent);
            Toast.makeText(this,"资源尚未准备好，开启下载...", Toast.LENGTH_SHORT).show();
        }else{
            imgName = getResources().getString(R.string.share_weixin_img);
            File imgFile = new File(checkfile,imgName);
            if(imgFile.exists()){
                CacheInfoMgr.shareWechatMoment(this,"我觉得挺好的作文，分享一下！",imgFile);
            }else{
                Intent intent = new Intent(this, DnLoadImgService.class);
                intent.putExtra(LINK, imgUrl);
                intent.putExtra("DIR", subDir);
                intent.putExtra("FILE", imgName);
                startService(intent);
                Toast.makeText(this,"资源尚未准备好，开启下载...",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts to the primary group and opens TalkMainActivity for it, only for users with a stored
     * net name. doShare runs asynchronously, so the chat screen opens before the post result
     * arrives as a toast through the handler.
     */
    private void procSharePrimary(String wholeMsg) {
        if (canTalkAll() == true) {
            doShare(getResources().getString(R.string.group_typeid_prim), wholeMsg);
            Intent goTalk = new Intent(WebContributeAcitvity.this, TalkMainActivity.class);
            goTalk.putExtra(getResources().getString(R.string.group_typeid_key), getResources().getString(R.string.group_typeid_prim));
            startActivity(goTalk);
        }
    }
    /**
     * Same as procSharePrimary but for the middle group id.
     */
    private void procShareMiddle(String wholeMsg) {
        if (canTalkAll() == true) {
            doShare(getResources().getString(R.string.group_typeid_midl), wholeMsg);
            Intent goTalk = new Intent(WebContributeAcitvity.this, TalkMainActivity.class);
            goTalk.putExtra(getResources().getString(R.string.group_typeid_key), getResources().getString(R.string.group_typeid_midl));
            startActivity(goTalk);
        }
    }
    /**
     * Sends one group message as a form POST with 15-second timeouts. An empty or null message
     * returns at once. All field values are gathered on the calling thread before the worker
     * starts, and the trimmed reply or failure comes back as MSG_SEND_OK or MSG_SEND_NOK.
     */
    private void doShare(final String strGroupId, final String strSendMsg) {
        if ((strSendMsg==null) || (strSendMsg.length()<=0)) return;
        final String strSendUid = getLocalUserId();
        final String ImgPath = CacheInfoMgr.Instance().getUserServImgPath(this);
        final String strTalkType = this.getResources().getString(R.string.talk_sky_txt);
        final String strMsgTime = getLocalDateTime();
        final String strNetName = this.getLocalUserNetName();
        new Thread() {
            public void run() {
                String strUrl = getResources().getString(R.string.save_sharemsg_main1_asp);
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = httpBuilder.build();

                RequestBody requestBody = new FormBody.Builder()
                        .add("senduid", strSendUid)
                        .add("senduserimg", ImgPath)
                        .add("talktype",strTalkType)
                        .add("msg",strSendMsg)
                        .add("talkdate",strMsgTime)
                        .add("groupid",strGroupId)
                        .add("netname",strNetName)
                        .build();
                Request request = new Request.Builder().post(requestBody).url(strUrl).build();
                Call call = httpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strFeedBack = response.body().string().trim();
                        Log.i("hmt-result", strFeedBack);
                        if (mh_ProcMessage != null) {
                            Message msg = mh_ProcMessage.obtainMessage();
                            msg.what = MSG_SEND_OK;
                            msg.obj = strFeedBack;
                            mh_ProcMessage.sendMessage(msg);
                        }
                    } else {
                        response.close();
                        if (mh_ProcMessage != null) {
                            mh_ProcMessage.sendEmptyMessage(MSG_SEND_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_ProcMessage != null) {
                        mh_ProcMessage.sendEmptyMessage(MSG_SEND_NOK);
                    }
                }
            }
        }.start();
    }
    /**
     * Formats the current local time as yyyy-MM-dd HH:mm:ss on the 24-hour clock. A new formatter
     * is built on each call, so no formatter state is shared between threads.
     */
    private String getLocalDateTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    /**
     * Returns the stored net name, or an empty string when none has been saved.
     */
    private String getLocalUserNetName() {
        String config_file = getResources().getString(R.string.config_file);
        String whichSp = getResources().getString(R.string.net_name);
        SharedPreferences mysp = getSharedPreferences(config_file, MODE_PRIVATE);
        return mysp.getString(whichSp, "");
    }
    /**
     * Returns the stored user id, or "" when absent. An empty id is also passed to
     * CacheInfoMgr.PopDebugInfo, but "" is still returned to the caller.
     */
    private String getLocalUserId() {
        String config_file = getResources().getString(R.string.config_file);
        String whichSp = getResources().getString(R.string.user_key);
        SharedPreferences mysp = getSharedPreferences(config_file, MODE_PRIVATE);
        String userId = mysp.getString(whichSp, "");
        if ((userId == null) || (userId.length() <= 0)) {
            CacheInfoMgr.PopDebugInfo(this, "TalkCenter-getLocalUserId-hmt-UserID=", userId);
        }
        return userId;
    }
    /**
     * A non-empty stored net name counts as registered. Otherwise a dialog offers registration and
     * the method returns false at once without waiting for the dialog, so the user must start the
     * share again after registering.
     */
    private boolean canTalkAll() {
        // get config setting from sharepreferences
        boolean done = false;

        String config_file = this.getResources().getString(R.string.config_file);
        String net_name = this.getResources().getString(R.string.net_name);
        SharedPreferences mysp = getSharedPreferences(config_file, MODE_PRIVATE);
        String uName = mysp.getString(net_name, null);
        if ((uName == null) || (uName.length() <= 0)) {
            //warn user must reg for talking
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以分享到学堂哟！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //jump to fill in info
                            Intent goRegActivity = new Intent(WebContributeAcitvity.this, RegUserActivity.class);
                            startActivity(goRegActivity);
                        }
                    }).setPositiveButton("取消", null).show();
            return false;
        } else {
            done = true;
        }
        return done;
    }

    /**
     * Opens the system send chooser for plain text. Null or empty content does nothing, the
     * subject extra is added only when non-empty, and without a dialog title the intent starts
     * directly instead of through a chooser.
     */
    private void shareText(String dlgTitle, String subject, String content) {
        if (content == null || "".equals(content)) {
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
     * Requests comments for the current title, encoded as pushid, and routes the reply to
     * DNLOAD_COMMENT_OK. It uses the two-argument downloader, which posts nothing on failure, so a
     * failed request leaves the comment area unchanged.
     */
    private void refreshComment(){
        StringBuilder dnLoadCmt = new StringBuilder(getResources().getString(R.string.get_comment_asp));
        String encodePushId;
        try {
            encodePushId = URLEncoder.encode(mstr_Title.trim(), "UTF-8");
            dnLoadCmt .append("?pushid=");
            dnLoadCmt .append(encodePushId);
            String link = dnLoadCmt .toString();
            DownLoad_Link_String(link, R.integer.DNLOAD_COMMENT_OK);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Splits "header;body" text at the first ';', keeping the header with its ';' for the
     * "goodnum" lookup and returning the body. For example, "goodnum=5;Text" gives a count read
     * from "goodnum=5;" and returns "Text". Without a ';' it returns "" and leaves mstr_GoodNum
     * unchanged.
     */
    private String refreshGoodNumAndGetContent(String fullCont){
        int loc;
        String retHtml = "";
        loc = fullCont.indexOf(";");
        if (loc >= 0){
            String goodNumInfo = fullCont.substring(0,loc+1);
            retHtml = fullCont.substring(loc+1);
            mstr_GoodNum = CacheInfoMgr.getValueByKey(goodNumInfo,"goodnum").trim();

        }
        return retHtml;
    }

    /**
     * Runs on the thread whose looper it was created on, here the main thread since onCreate
     * builds it. It holds the activity only weakly, so queued replies do not keep a finished
     * activity alive.
     */
    private static class WebContributeHandler extends Handler {
        private final WeakReference<WebContributeAcitvity> mActivity;

        public WebContributeHandler(WebContributeAcitvity activity) {
            mActivity = new WeakReference<WebContributeAcitvity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            String back;
            WebContributeAcitvity parent = mActivity.get();
            // Replies are dropped when the activity has been collected or has passed the start of
            // onDestroy.
            if (parent == null) return;
            if (false == parent.mb_isActivityRun) return;
            switch (msg.what) {
                case R.integer.DNLOAD_ARTICAL_OK:{
                    // The reply body is in msg.obj as the downloader trimmed it.
                    String fullCont = (String) msg.obj;
                    // The reply is also written to the cache file, "<br>" as a line break, which
                    // doStoreArticle() copies when the article is stored.
                    try {
                        FileWriter writer = new FileWriter(new File(parent.mstr_SystemPath, parent.mstr_CacheArtical));
                        writer.write(fullCont.replace("<br>","\r\n"));
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The header is stripped first and "<br>" is then turned into CRLF for
                    // display. The comment request is started from here, so comments are only
                    // fetched after the article itself arrives.
                    back = parent.getHtmlFileContent(fullCont);
                    back = back.replace("<br>","\r\n");
                    parent.refreshComment();
                    if (parent.mtv_htmlView != null)
                        parent.mtv_htmlView.setText(back);
                    break;
                }
                case R.integer.DNLOAD_ARTICAL_NOK:{
                    if (parent.mtv_htmlView != null)
                        parent.mtv_htmlView.setText("作文获取失败，请稍后再试...");
                    break;
                } case R.integer.DNLOAD_COMMENT_OK:{
                    // Reads the "comment" and "zannum" values from the reply, shows the comments
                    // with each "<br>" turned into a spaced line break, and reveals the comment,
                    // input and like views, which nothing else in this class makes visible. An
                    // exception partway leaves the steps before it applied.
                    String strCmntWrite = null;
                    try {
                        strCmntWrite = (String) msg.obj;
                        String commentRawInfo = CacheInfoMgr.getValueByKey(strCmntWrite, "comment");
                        String markp = "<br>";
                        commentRawInfo = commentRawInfo.replace(markp," \n ");
                        parent.tv_comment.setText(commentRawInfo);
                        parent.tv_comment_title.setVisibility(View.VISIBLE);
                        parent.tv_comment.setVisibility(View.VISIBLE);
                        parent.edt_discuss_content.setVisibility(View.VISIBLE);
                        parent.btn_discuss_push.setVisibility(View.VISIBLE);
                        parent.lay_zan.setVisibility(View.VISIBLE);
                        String sGoodNUm = CacheInfoMgr.getValueByKey(strCmntWrite, "zannum");
                        parent.refreshZanUI(sGoodNUm);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }case MSG_COMMENT_OK:{
                    // Only a reply containing "success" counts as saved. That case reloads the
                    // comment list and clears the input; any other reply shows a failure toast and
                    // keeps the text for another try.
                    String strAspres = (String) msg.obj;
                    if(strAspres.contains("success")){
                        parent.refreshComment();
                        if (parent.edt_discuss_content != null)
                            parent.edt_discuss_content.setText("");
                    }else{
                        Toast.makeText(parent,"评论失败：服务器或者网络问题",Toast.LENGTH_LONG).show();
                    }
                    // The push button was disabled in onClick_PushComment, and both the OK and NOK
                    // cases turn it back on.
                    if (parent.btn_discuss_push !=null)
                        parent.btn_discuss_push.setEnabled(true);
                    break;
                }case MSG_COMMENT_NOK:{
                    Toast.makeText(parent,"评论失败：服务器或者网络问题",Toast.LENGTH_LONG).show();
                    if (parent.btn_discuss_push !=null)
                        parent.btn_discuss_push.setEnabled(true);
                    break;
                } case MSG_SEND_OK:{
                    new ToastUtil().Short(parent, "  分享成功！  ")
                            .setToastBackground(Color.WHITE, R.drawable.toast_radius)
                            .show();
                    break;
                } case MSG_SEND_NOK:{
                    Toast.makeText(parent,"分享失败！",Toast.LENGTH_LONG).show();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Posts the trimmed comment only for registered users and only when it has 1 to 150
     * characters. Empty input is ignored silently, and longer input shows a limit dialog without
     * sending anything.
     */
    private void onClick_PushComment() {
        if(isUserReged()==false) return;
        String strDisContent = edt_discuss_content.getText().toString().trim();
        if (strDisContent.length() <=0){
            //WarnTip no content comment
        }else if (strDisContent.length()>150){
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("评论不能超出150字！")
                    .setNegativeButton("知道啦", null).show();
        }else{
            // Disabling the button blocks duplicate posts until the handler receives
            // MSG_COMMENT_OK or MSG_COMMENT_NOK.
            btn_discuss_push.setEnabled(false);
            doPushComment(strDisContent);
        }
    }

    /**
     * Sends the comment as a form POST with 15-second timeouts. The fields are the trimmed net
     * name, the title as pushid, the text and the stored user id, all read before the worker
     * starts. The reply is reported as MSG_COMMENT_OK with the trimmed body, or as
     * MSG_COMMENT_NOK.
     */
    private void doPushComment(final String strDisContent) {
        final String strPushId = mstr_Title;
        SharedPreferences mysp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        final String strNetName = mysp.getString(getResources().getString(R.string.net_name),"").trim();
        final String strUid = mysp.getString( getResources().getString( R.string.user_key),"");

        new Thread(){
            public void run(){
                String strUrl = getResources().getString(R.string.save_comment_asp);
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = httpBuilder.build();

                RequestBody requestBody = new FormBody.Builder()
                        .add("netname",strNetName)
                        .add("pushid",strPushId)
                        .add("discontent",strDisContent)
                        .add("username",strUid)
                        .build();
                Request request = new Request.Builder().post(requestBody).url(strUrl).build();
                Call call = httpClient.newCall(request);
                try{
                    Response response = call.execute();
                    if (response.isSuccessful()){
                        String strFeedBack = response.body().string().trim();
                        Log.i("doPushComment-hmt-result",strFeedBack);
                        if(mh_ProcMessage != null){
                            Message msg = mh_ProcMessage.obtainMessage();
                            msg.what = MSG_COMMENT_OK;
                            msg.obj = strFeedBack;
                            mh_ProcMessage.sendMessage(msg);
                        }
                    }else{
                        response.close();
                        if(mh_ProcMessage != null){
                            mh_ProcMessage.sendEmptyMessage(MSG_COMMENT_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_ProcMessage != null){
                        mh_ProcMessage.sendEmptyMessage(MSG_COMMENT_NOK);
                    }
                }
            }
        }.start();

    }

    /**
     * Same registration test as canTalkAll, with a message about posting comments. It returns
     * false immediately while the dialog stays open.
     */
    private boolean isUserReged() {
        String config_file = getResources().getString(R.string.config_file);
        String net_name = getResources().getString( R.string.net_name);
        SharedPreferences mysp = getSharedPreferences(config_file, MODE_PRIVATE);
        String uName = mysp.getString(net_name,null);
        if ((uName == null) || (uName.length() <= 0)) {
            //warn user must reg for talking
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发表作文评论！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //jump to fill in info
                            Intent goRegActivity = new Intent(WebContributeAcitvity.this, RegUserActivity.class);
                            startActivity(goRegActivity);
                        }
                    }).setPositiveButton("取消", null).show();
            return false;
        }
        return true;
    }

    /**
     * Toggles the bookmark keyed by title + "+" + link and sets the label from the table's new
     * state. When the article is now bookmarked, its cached text is also copied to a file. An
     * empty title does nothing.
     */
    private void onClick_store() {

        if(mstr_Title.isEmpty()) return;
        if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this,mstr_Title+"+"+mstr_SubType)==false) {
            CacheInfoMgr.Instance().addStoreArticaltoDB(this,mstr_Title+"+"+mstr_SubType);
        }else
            CacheInfoMgr.Instance().removeStoreArticalfromDB(this,mstr_Title+"+"+mstr_SubType);

        if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this,mstr_Title+"+"+mstr_SubType))
            mbtn_store.setText("已收藏");
        else
            mbtn_store.setText("收藏");
        if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this,mstr_Title+"+"+mstr_SubType))
            doStoreArticle();
    }
    /**
     * Copies the cache file to <mstr_SystemPath>/<store_path>/<title>.txt, so the title "Spring"
     * gives Spring.txt. Parent folders and an empty target are created first. The copy takes
     * whatever the cache file holds at that moment, and the download handler overwrites it for
     * each article.
     */
    private void doStoreArticle(){
        String srcFile = mstr_SystemPath + "/" + mstr_CacheArtical;
        String destFile =mstr_Title+".txt";
        String phonePath = mstr_SystemPath + "/" + getResources().getString(R.string.store_path) +"/"+destFile;
        File newFile = new File(phonePath);
        File catchFile = new File(srcFile);

        if (!newFile.exists()){
            File  fileDir = newFile.getParentFile();
            if(!fileDir.exists())fileDir.mkdirs();
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(catchFile.exists() && newFile.exists()){
            CacheInfoMgr.copyFile(catchFile,newFile);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is moved onto the focus_contribute view on every resume, so it sits there rather
        // than on the comment input.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Cleared before anything else, so handler messages still queued from worker threads are
        // ignored from now on.
        mb_isActivityRun = false;
        if (bv != null) {
            bannerContainer.removeAllViews();
            bv.destroy();
            bv = null;
        }
        long lCurTime = System.currentTimeMillis();
        // The read must last more than 10,000 ms and the user must have a net name. For example,
        // leaving after 12 seconds with a stored score of 100 saves 150 and shows a toast.
        if(lCurTime-lstartReadTime>10000){
            //add score 50
            SharedPreferences mysp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String uName = mysp.getString(getResources().getString( R.string.net_name), null);
            if ((uName != null) && (uName.length() > 0)) {
                String SCORE_KEY = getResources().getString(R.string.user_score_key);
                int score = mysp.getInt(SCORE_KEY, 0);
                score+=50;

                SharedPreferences.Editor userInfo = mysp.edit();
                userInfo.putInt(SCORE_KEY, score);
                userInfo.commit();
                //popback alert for score up
                new ToastUtil().Short(this, "  阅读获得 50 个积分  ")
                        .setToastBackground(Color.WHITE, R.drawable.toast_radius)
                        .show();
            }
        }
        super.onDestroy();
    }

    /**
     * Generic GET with 20-second timeouts on a new thread. The trimmed body is posted with
     * whatSuccess, while an HTTP error or IOException posts an empty whatFail message. Nothing is
     * posted when the handler is null.
     */
    private void DownLoad_Link_String(final String strUrl, final int whatSuccess, final int whatFail){
        new Thread(){
            public void run(){
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.connectTimeout(20, TimeUnit.SECONDS);
                httpBuilder.readTimeout(20, TimeUnit.SECONDS);
                OkHttpClient httpClient = httpBuilder.build();
                Request request_Web = new Request.Builder().get().url(strUrl).build();
                Call newCall = httpClient.newCall(request_Web);
                try {
                    Response response = newCall.execute();
                    if (response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        if(mh_ProcMessage != null){
                            Message msg = mh_ProcMessage.obtainMessage();
                            msg.what = whatSuccess;
                            msg.obj = strResult;
                            mh_ProcMessage.sendMessage(msg);
                        }
                    } else {
                        response.close();
                        if(mh_ProcMessage != null){
                            mh_ProcMessage.sendEmptyMessage(whatFail);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_ProcMessage != null){
                        mh_ProcMessage.sendEmptyMessage(whatFail);
                    }
                }
            }
        }.start();

    }

    /**
     * Single-code variant. It posts the trimmed body with what on success and posts nothing on an
     * HTTP error or IOException, so callers get no failure signal.
     */
    private void DownLoad_Link_String(final String strUrl, final int what){
        new Thread(){
            public void run(){
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.connectTimeout(20, TimeUnit.SECONDS);
                httpBuilder.readTimeout(20, TimeUnit.SECONDS);
                OkHttpClient httpClient = httpBuilder.build();
                Request request_Web = new Request.Builder().get().url(strUrl).build();
                Call newCall = httpClient.newCall(request_Web);
                try {
                    Response response = newCall.execute();
                    if (response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        if(mh_ProcMessage != null){
                            Message msg = mh_ProcMessage.obtainMessage();
                            msg.what = what;
                            msg.obj = strResult;
                            mh_ProcMessage.sendMessage(msg);
                        }
                    } else {
                        response.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Fire-and-forget GET with 15-second timeouts. The trimmed reply or a failure note is only
     * logged, and nothing is posted to the handler.
     */
    private void Only_Proc_Link(final String strUrl) {
        new Thread(){
            public void run(){
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = httpBuilder.build();
                Request request_Web = new Request.Builder().get().url(strUrl).build();
                Call newCall = httpClient.newCall(request_Web);
                try {
                    Response response = newCall.execute();
                    if (response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        Log.i("hmt_delmsg : ",strResult);
                    } else {
                        response.close();
                        Log.i("hmt_delmsg fail","request failed");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("hmt_delmsg fail","request failed");
                }
            }
        }.start();
    }
}
