/*
 * Shows one article: the title and subtype come from the launching intent, and either the article
 * is downloaded from the server or a locally stored copy is copied into the cache file. Either way
 * the cache file is read back, reformatted and shown. Worker threads built on OkHttp fetch the
 * article and its comments and post comments or shares. They send their results to a
 * weak-reference Handler that updates the views on the main thread, and only while
 * mb_isActivityRun is true. The activity also runs a persisted font-size spinner, a bookmark
 * toggle, several share paths chosen by a preference string, a banner ad, and a reading reward
 * granted in onDestroy.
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
import okhttp3.Response;

public class SelfContentActivity extends AppCompatActivity implements View.OnClickListener , UnifiedBannerADListener{
    /**
     * Status values that LoadArticalFromServer_OLD places in arg1; the handler never reads arg1.
     */
    private static int LOAD_OK = 1;
    private static int LOAD_FAIL = 0;
    private TextView mtv_title;
    private TextView mtv_htmlView;
    private ImageButton mbtn_back;
    private String mstr_Title;
    private String mstr_SubType;
    private Button mbtn_store;

    /**
     * Filled by getHtmlFileContent from the "username" key of the cached text. onClick_Author
     * opens a profile only when it contains "ZWB" and differs from the local user id.
     */
    private String mstr_AuthorUid;
    /**
     * Name of the single cache file under mstr_SystemPath. Every article shown passes through this
     * one file, so showing a new article overwrites the previous one.
     */
    private String mstr_CacheArtical;
    private String mstr_SystemPath;
    /**
     * Set true in onCreate and false in onDestroy. Worker threads are never cancelled, so the
     * handler checks this flag to drop results that arrive after the activity is gone.
     */
    private boolean mb_isActivityRun;
    /**
     * Written only by refreshGoodNumAndGetContent.
     */
    private String mstr_GoodNum = "0";
    /**
     * Set in onCreate; onDestroy grants the reading reward only when more than 10000 ms have
     * passed since then.
     */
    private long lstartReadTime;

    /**
     * onResume makes this view focusable and requests focus on it every time the activity resumes.
     */
    private View focus;
    private Button btn_discuss_push;
    private Button btn_share;
    private Button btn_author;
    private EditText edt_discuss_content;

    private TextView tv_comment;
    private TextView tv_comment_title;

    private FrameLayout webViewContainer;

    private Spinner sp_fontsize;
    private ArrayAdapter<String> mAdapter;
    private String[] mStringArray;
    /**
     * View that doshareWechat renders into a bitmap for the image share.
     */
    private View layout_capture;

    /**
     * Result codes for comment posts and group-share posts. They share one handler switch with the
     * R.integer download codes, so every code must stay distinct.
     */
    private static final int MSG_COMMENT_OK = 2818;
    private static final int MSG_COMMENT_NOK = 2717;
    private static final int MSG_SEND_NOK = 3647;
    private static final int MSG_SEND_OK = 3656;

    /**
     * Current banner; getBanner replaces it, while onADClosed and onDestroy destroy it and set it
     * to null.
     */
    private UnifiedBannerView bv;
    private ViewGroup bannerContainer;

    /**
     * Runs on the thread that built it, which is the main thread in onCreate, so worker threads
     * route every view update through it. The weak reference keeps queued messages from holding a
     * finished activity in memory.
     */
    private static class SelfContentHandler extends Handler {
        private final WeakReference<SelfContentActivity> mActivity;

        public SelfContentHandler(SelfContentActivity activity) {
            mActivity = new WeakReference<SelfContentActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg)
        {
            String strContent = "";
            SelfContentActivity activity = mActivity.get();
            if (activity != null) {
                // Worker threads can finish after onDestroy; their messages are ignored once the
                // flag is false.
                if (activity.mb_isActivityRun == true) {
                    switch (msg.what) {
                        case MSG_SEND_NOK :
                            Toast.makeText(activity, "分享失败！", Toast.LENGTH_LONG).show();
                            break;
                        case MSG_SEND_OK :
                            ToastUtil toastUtil = new ToastUtil();
                            toastUtil.Short(activity, "  分享成功！  ").setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
                            break;

                        // Accepted and ignored; no code shown here sends it.
                        case R.integer.PROGRESS_BAR_VALID :
                            break;

                        // Sent by the two-code DownLoad_Link_String when the article response is
                        // not 2xx or the request throws.
                        case R.integer.DNLOAD_ARTICAL_NOK :
                            if(activity.mtv_htmlView != null){
                                activity.mtv_htmlView.setText("作文获取失败，请稍后再试...");
                            }
                            break;

                        // The body is reduced to the value CacheInfoMgr.getValueByKey returns for
                        // "comment", with each "<br>" turned into a newline. The comment area and
                        // input views become visible only after the first successful fetch; if any
                        // step throws, they keep their previous visibility.
                        case R.integer.DNLOAD_COMMENT_OK :
                            try {
                                strContent = (String) msg.obj;
                                strContent = CacheInfoMgr.getValueByKey(strContent, "comment").replace("<br>", " \n ");
                                activity.tv_comment.setText(strContent);

                                activity.tv_comment_title.setVisibility(View.VISIBLE);
                                activity.tv_comment.setVisibility(View.VISIBLE);
                                activity.edt_discuss_content.setVisibility(View.VISIBLE);
                                activity.btn_discuss_push.setVisibility(View.VISIBLE);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        // A reply counts as success only when it contains "success". On success
                        // the comment list is fetched again and the input cleared. In both cases
                        // the button that onClick_PushComment disabled is re-enabled.
                        case MSG_COMMENT_OK :
                            String strRet = (String) msg.obj;
                            boolean bPushOK = strRet.contains("success");
                            if(bPushOK == true) {
                                if(activity.edt_discuss_content != null) {
                                    activity.refreshComment();  //更新评论,重新查询
                                    activity.edt_discuss_content.setText("");
                                }
                            } else {
                                Toast.makeText(activity, "评论失败：服务器或者网络问题", Toast.LENGTH_LONG).show();
                            }

                            if(activity.btn_discuss_push != null) {
                                activity.btn_discuss_push.setEnabled(true);
                            }

                            break;

                        // Non-2xx reply or network error from doPushComment; re-enabling the
                        // button lets the user retry.
                        case MSG_COMMENT_NOK :
                            Toast.makeText(activity, "评论失败：服务器或者网络问题", Toast.LENGTH_LONG).show();

                            if(activity.btn_discuss_push != null) {
                                activity.btn_discuss_push.setEnabled(true);
                            }

                            break;


                        // The raw body is first written to the cache file and then read back
                        // through getHtmlFileContent. The text shown is therefore the
                        // paragraph-indented, author-stripped version, not the raw body. The
                        // comments are then fetched.
                        case R.integer.DNLOAD_ARTICAL_OK :
                            strContent = (String) msg.obj;
                            activity.saveHtmlFile(strContent);


                            strContent = activity.getHtmlFileContent();
                            activity.refreshComment();
                            if(activity.mtv_htmlView != null){
                                activity.mtv_htmlView.setText(strContent);
                            }

                            break;
                    }
                }
            }
        }
    };

    /**
     * Assigned in onCreate before init and showContent start any worker thread; some threads still
     * check it for null before posting.
     */
    private  Handler mh_ProcMessage = null;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler must exist before showContent starts downloads that post to it, and init
        // must run first because showContent writes to the views init looks up.
        setContentView(R.layout.activity_seflcontribute_show);
        mb_isActivityRun = true;
        mh_ProcMessage = new SelfContentHandler(SelfContentActivity.this);
        init();

        showContent();

        // The reading timer starts here, after the article load has been started.
        lstartReadTime = System.currentTimeMillis();
        // Read count goes to CacheInfoMgr as each activity is created, whether or not the article
        // loads.
        CacheInfoMgr.Instance().addReadTimes();

        // Must be looked up before showAdvertisement, because getBanner adds the banner view to
        // this container.
        bannerContainer = (ViewGroup) this.findViewById(R.id.bannerContainer);
        showAdvertisement();
    }

    /**
     * Loads a banner only when both the app id and the banner id are non-empty and CacheInfoMgr
     * reports an ad type of 2 or more; otherwise the container stays empty.
     */
    private void showAdvertisement(){

        String mstr_adGDT_AppKey  = CacheInfoMgr.Instance().getAdAppID(this);
        String mstr_adGDT_BannerKey = CacheInfoMgr.Instance().getAdBannerID(this);

        if((mstr_adGDT_AppKey == null) || (mstr_adGDT_AppKey.length() <= 0)){
            return;
        }

        if((mstr_adGDT_BannerKey == null) || (mstr_adGDT_BannerKey.length() <= 0)){
            return;
        }

        if(CacheInfoMgr.Instance().getAdverseType() >= 2) {
            getBanner().loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }
    }

    /**
     * Removes and destroys any earlier banner before building a new one, so this path never leaves
     * two banners in the container. The activity itself receives the ad callbacks.
     */
    private UnifiedBannerView getBanner() {

        String mstr_adGDT_AppKey  = CacheInfoMgr.Instance().getAdAppID(this);

        String mstr_adGDT_BannerKey = CacheInfoMgr.Instance().getAdBannerID(this);
        if (bv != null) {
            bannerContainer.removeView(bv);
            bv.destroy();
        }
        bv = new UnifiedBannerView(this, mstr_adGDT_AppKey, mstr_adGDT_BannerKey, this);
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;

    }

    /**
     * Full screen width with height equal to width divided by 6.4 and rounded; for example, width
     * 1080 gives 168.75, rounded to 169.
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }


    @Override
    public void onNoAD(AdError error) {
        Log.i("GDT-", String.format("onNoAD, error code: %d, error msg: %s", error.getErrorCode(),
                error.getErrorMsg()));
    }

    @Override
    public void onADReceive() {
        Log.i("GDT-Banner", "onADReceive");
    }

    /**
     * 横幅广告展示时回调
     */

    @Override
    public void onADExposure() {
        Log.i("GDT-Banner", "onADExposure");
    }

    /**
     * 横幅广告关闭时回调
     */

    @Override
    public void onADClosed() {
        // Clears the whole container, not only the banner, then destroys the banner and sets bv to
        // null so later callbacks and onDestroy skip it.
        Log.i("GDT-Banner", "onADClosed");
        if (bv != null) {
            bannerContainer.removeAllViews();
            bv.destroy();
            bv = null;
        }
    }

    /**
     * 点击广告时回调
     */

    @Override
    public void onADClicked() {
        // Reads bv directly; the click URL comes from the banner's ext map when that map is
        // present, otherwise an empty string is logged.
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
     * Looks up every view, resolves the cache directory for the cache file name, sets up the font
     * spinner and wires the click and press-feedback listeners. All of these lookups must finish
     * before showContent writes to the views.
     */
    private void init() {

        focus = findViewById(R.id.focus_contribute);
        layout_capture = findViewById(R.id.layout_capture);

        tv_comment = (TextView) findViewById(R.id.tv_comment);
        tv_comment_title = (TextView) findViewById(R.id.tv_comment_title);

        // Fixed cache file name; mstr_SystemPath is then derived from it through
        // CacheInfoMgr.getSystemDBPath.
        mstr_CacheArtical = "myartical.txt";
        mstr_SystemPath = CacheInfoMgr.Instance().getSystemDBPath(this, mstr_CacheArtical);

        mtv_htmlView = (TextView) findViewById(R.id.tv_htmlview);
        mbtn_back = (ImageButton) findViewById(R.id.btn_back);
        mbtn_store = (Button) findViewById(R.id.btn_store);

        mtv_title = (TextView) findViewById(R.id.tv_TitleInfo);
        btn_discuss_push = (Button) findViewById(R.id.btn_discuss_push);
        btn_share = (Button) findViewById(R.id.btn_share);
        edt_discuss_content = (EditText) findViewById(R.id.edt_discuss_content);
        webViewContainer = (FrameLayout) findViewById(R.id.discuss_web_container);
        btn_author = (Button) findViewById(R.id.btn_author);

        sp_fontsize = (Spinner) findViewById(R.id.sp_fontsize);
        //创建ArrayAdapter
        init_FontSize();

        mbtn_back.setOnClickListener(this);
        mbtn_store.setOnClickListener(this);
        btn_discuss_push.setOnClickListener(this);
        btn_share.setOnClickListener(this);
        btn_author.setOnClickListener(this);

        // The touch listeners only change colours for press feedback and return false, so the
        // event is not consumed and the normal click still reaches onClick.
        btn_discuss_push.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        //按下
                        btn_discuss_push.setBackgroundColor(Color.argb(186, 241, 241, 241));
                        break;
                    case MotionEvent.ACTION_UP:
                        //抬起
                        btn_discuss_push.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        mbtn_store.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        //按下
                        mbtn_store.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        //抬起
                        mbtn_store.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        mbtn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        //按下
                        mbtn_back.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        //抬起
                        mbtn_back.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        btn_share.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        //按下
                        btn_share.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        //抬起
                        btn_share.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

    }


    /**
     * Builds the spinner from the font_size_type array, registers a listener that applies and
     * persists the chosen size, then selects the stored index. The listener therefore applies the
     * saved size when the spinner reports that selection.
     */
    private void init_FontSize() {

        mStringArray = getResources().getStringArray(R.array.font_size_type);
        mAdapter = new SpinnerAdapter(SelfContentActivity.this, mStringArray);
        sp_fontsize.setAdapter(mAdapter);



        sp_fontsize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Indexes SpinnerAdapter.FontSizeArr, so positions outside that array are ignored.
                // The same size is applied to both the body and the title, and the index is stored
                // under the font_size key. commit writes synchronously.
                if(position >= 0 && position < SpinnerAdapter.FontSizeArr.length) {
                    mtv_htmlView.setTextSize(SpinnerAdapter.FontSizeArr[position]);
                    mtv_title.setTextSize(SpinnerAdapter.FontSizeArr[position]);

                    //write to xml config fill
                    String strKey = getResources().getString(R.string.font_size);
                    SharedPreferences sp = getSharedPreferences(
                            getResources().getString(R.string.config_file),
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt(strKey, position);

                    editor.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String strKey = getResources().getString(R.string.font_size);
        SharedPreferences sp = getSharedPreferences(
                getResources().getString(R.string.config_file),
                Context.MODE_PRIVATE);
        // A missing preference gives index 1; a stored value outside the checked range is reset to
        // 1 as well.
        int nFontSizeIndex =  sp.getInt(strKey, 1); //默认1为中;
        if(nFontSizeIndex < 0 || nFontSizeIndex > SpinnerAdapter.FontSizeArr.length) {
            nFontSizeIndex =  1; //默认1为中;
        }

        sp_fontsize.setSelection(nFontSizeIndex);

    }

    /**
     * Builds the popmenu menu for the given anchor view. Only the menu_copy item is handled: it
     * copies the full body text as plain text to the clipboard. Every other item returns false.
     */
    private void showPopMenu(View v) {
        PopupMenu menu = new PopupMenu(this, v);
        MenuInflater inflater = menu.getMenuInflater();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_copy) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText(null, mtv_htmlView.getText());
                    cm.setPrimaryClip(clipData);
                    return true;
                }
                return false;
            }
        });
        inflater.inflate(R.menu.popmenu, menu.getMenu());
        menu.show();
    }

    /**
     * Reads the cache file line by line and drops blank lines. The result starts with four spaces,
     * and each kept line is followed by a newline and four spaces, so every paragraph is indented.
     * Example: lines "a", "", "b" give "    a\n    b\n    ". A missing file or directory yields
     * just the four spaces.
     */
    private String getHtmlFileContent() {

        StringBuilder sb = new StringBuilder("    ");
        File fathDir = new File(mstr_SystemPath);
        if(fathDir.exists() &&fathDir.isDirectory()){
            String strFileName = mstr_SystemPath+"/"+mstr_CacheArtical;
            File file = new File(strFileName);
            if(!file.exists()) {
                return sb.toString();
            }

            //读取文件内容
            BufferedReader reader = null;
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                // 一次读一行，读入null时文件结束
                reader = new BufferedReader(new InputStreamReader(in));
                String tempString = null;
                while ((tempString = reader.readLine()) != null) {
                    if(tempString.trim().length() > 0) {
                        sb.append(tempString);
                        sb.append("\n");
                        sb.append("    ");
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    reader.close();
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        }else{
            // A missing directory is created with mkdir, which makes one level only, and the
            // four-space string is returned without reading anything.
            fathDir.mkdir();
            return sb.toString();
        }

        String strTmp= "";
        strTmp = sb.toString();
        if(strTmp == null){
            strTmp = "  ";
        }

        // Side effect: sets mstr_AuthorUid, which onClick_Author relies on.
        mstr_AuthorUid = CacheInfoMgr.getValueByKey(strTmp, "username");
        // When an author id is found, the author button is shown and everything up to and
        // including the first "<uid>;" is cut off. Example: uid "U1" and text "xU1;Body" give
        // index 1 and a start of 1+2+1=4, leaving "Body".
        if(strTmp.trim().length() > 0 && mstr_AuthorUid.length() > 0) {
            if(btn_author != null) {
                btn_author.setVisibility(View.VISIBLE);  //显示作者信息
            }

            //去掉作者信息
            String strLink = ";";
            strLink = mstr_AuthorUid + strLink;
            int nIndex = strTmp.indexOf(strLink);
            if(nIndex >= 0 && (nIndex + 1) < (strTmp.length() - mstr_AuthorUid.length())) {
                strTmp = strTmp.substring(nIndex + mstr_AuthorUid.length() + 1);
            }
        }
        return strTmp;
    }

    /**
     * Reads the title and subtype extras keyed by the write_name and write_subtype strings. A
     * non-empty subtype selects the server download; otherwise the local stored copy is shown. The
     * bookmark label is set afterwards from the database.
     */
    private void showContent() {
        Intent intent = getIntent();
        mstr_Title = intent.getStringExtra(getResources().getString(R.string.write_name));
        mstr_SubType = intent.getStringExtra(getResources().getString(R.string.write_subtype));


        mtv_title.setText(mstr_Title);
        if(mstr_SubType != null && mstr_SubType.length() > 0) {
            String strUrl = null;
            try {
                // Example: title "My Day" is encoded as "My+Day", and subtype "x" gives ip_address
                // + "x/My+Day.html".
                String strTitle = URLEncoder.encode(mstr_Title,"UTF-8");
                strUrl = getResources().getString(R.string.ip_address) + mstr_SubType + "/" + strTitle + ".html";
                LoadArticalFromServer(strUrl);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            showHotStoreArticle();
        }


        // The bookmark key is title + "+" + subtype, the same key onClick_store uses. A null
        // subtype becomes the text "null" in both places alike.
        if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this,mstr_Title + "+" + mstr_SubType)) {
            mbtn_store.setText("已收藏");
        }
    }

    /**
     * Copies the stored copy at <system path>/<store_path>/<title>.txt over the cache file, then
     * displays the cache file through getHtmlFileContent, as downloads do. If the stored copy is
     * absent, the cache file is left as is and whatever it holds is shown.
     */
    private void showHotStoreArticle(){

        String strArticalFileName = mstr_SystemPath + "/" + mstr_CacheArtical;

        String strStoreArticalName = mstr_Title + ".txt";
        String strStoreArticalFileName = mstr_SystemPath + "/" + getResources().getString(R.string.store_path) +
                "/" + strStoreArticalName;
        File file = new File(strStoreArticalFileName);
        File file2 = new File(strArticalFileName);

        // The cache file and its parents are created first so that the copy target exists; the
        // copy runs only when both files exist.
        if(!file2.exists()) {
            File lastfather = file2.getParentFile();
            if(!lastfather.exists()) {
                lastfather.mkdirs();
            }

            try {
                file2.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(file.exists() && file2.exists()){
            CacheInfoMgr.copyFile(file,file2);
        }
        String strHtmlContent = getHtmlFileContent();

        mtv_htmlView.setText(strHtmlContent);
        refreshComment();// 显示评论内容

    }

    /**
     * Uses the two-code download so that failures reach the handler as DNLOAD_ARTICAL_NOK and the
     * body shows an error text.
     */
    private void LoadArticalFromServer(String strUrl) {

        DownLoad_Link_String(strUrl, R.integer.DNLOAD_ARTICAL_OK, R.integer.DNLOAD_ARTICAL_NOK);
    }

    /**
     * Overwrites the cache file, since FileWriter is opened without append, creating parent
     * directories as needed. A null body or an empty cache name leaves the file untouched.
     * Exceptions are only logged and may leave the file partly written.
     */
    private void saveHtmlFile(String strhtml) {

        if(mstr_CacheArtical == null || mstr_CacheArtical.length() == 0) {
            return;
        }
        if(strhtml == null) {
            return;
        }
        FileWriter fileWriter = null;
        File file = new File(mstr_SystemPath,mstr_CacheArtical);
        try {
            if(!file.exists()){
                File fileParent = file.getParentFile();//返回文件的上一级目录
                if(!fileParent.exists()){
                    fileParent.mkdirs();//创建父目录文件
                }
                file.createNewFile();//创建文件
            }
            fileWriter = new FileWriter(file);
            fileWriter.write(strhtml);
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if(fileWriter != null) fileWriter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

    }


    /**
     * Downloads and writes the body straight into the cache file on the worker thread. It always
     * posts DNLOAD_ARTICAL_OK with the status in arg1 and no obj. The handler's saveHtmlFile then
     * returns at its null check, and the handler shows whatever this thread wrote.
     */
    private void LoadArticalFromServer_OLD(String strURL) {

        if(mstr_CacheArtical == null || mstr_CacheArtical.length() == 0) {
            return;
        }

        new Thread() {
            public void run() {
                String upshot = null;
                int nWhat = LOAD_OK;
                File file = new File(mstr_SystemPath,mstr_CacheArtical);
                OkHttpClient okHttpClient = null;
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(20, TimeUnit.SECONDS);
                builder.readTimeout(20, TimeUnit.SECONDS);

                okHttpClient = builder.build();

                Request request = new Request.Builder()
                        .get()
                        .url(strURL)
                        .build();
                Call call = okHttpClient.newCall(request);
                try {
                    if(!file.exists()){
                        File fileParent = file.getParentFile();//返回文件的上一级目录
                        if(!fileParent.exists()){
                            fileParent.mkdirs();//创建父目录文件
                        }
                        file.createNewFile();//创建文件
                    }



                    Response response = call.execute();
                    int nRet = response.code();
                    if (response.isSuccessful()) {
                        upshot = response.body().string();

                        FileWriter fileWriter = null;
                        fileWriter = new FileWriter(file);
                        fileWriter.write(upshot);
                        fileWriter.flush();
                        fileWriter.close();


                    } else {
                        nWhat = LOAD_FAIL;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    nWhat = LOAD_FAIL;
                }

                Message msg = mh_ProcMessage.obtainMessage();
                msg.what = R.integer.DNLOAD_ARTICAL_OK;
                msg.arg1 = nWhat;
                mh_ProcMessage.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Dispatches by view id to the handlers wired in init; unknown ids do nothing.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_store: {
                onClick_store();
                break;
            }

            case R.id.btn_back: {

                finish();


                break;
            }

            case R.id.btn_share: {

                onClick_Share();
                break;
            }

            case R.id.btn_discuss_push: {

                onClick_PushComment();
                break;


            }
            case R.id.btn_author:{
                onClick_Author();
                break;
            }
            default:break;
        }
    }

    /**
     * Only author ids containing "ZWB" open a profile; any other id, or none, shows a notice. The
     * reader's own id is redirected to the user centre by a toast. The profile bundle carries only
     * userid, with empty strings for the other fields, and travels as one extra under "userid".
     */
    private void onClick_Author() {
        if(mstr_AuthorUid == null || !mstr_AuthorUid.contains("ZWB")){
            Toast.makeText(SelfContentActivity.this, "本站录入，无作者信息", Toast.LENGTH_SHORT).show();
            return;
        }

        String strLocalId = getLocalUserId();
        if(mstr_AuthorUid.equals(strLocalId)) {
            Toast.makeText(SelfContentActivity.this, "本人信息建议到 我的 用户中心去查看", Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("userid", mstr_AuthorUid);
        bundle.putString("username","");
        bundle.putString("score","");
        bundle.putString("asknum","");
        bundle.putString("grade","");
        bundle.putString("answernum","");
        bundle.putString("connum","");
        bundle.putString("fansnum","");
        bundle.putString("imgurl","");

        startActivity(new Intent(SelfContentActivity.this, TopUserInfoActivity.class).putExtra("userid", bundle));

    }

    /**
     * The can_send_score preference picks the share menu. If it contains "3" and "4", all four
     * options are shown; "3" alone gives two options; "4" alone gives three. If it contains
     * neither, as with the default "0", a plain text share starts at once. For example, "34" leads
     * to showShareFuncAll and "4" to showShareFuncNoWeixin.
     */
    private void onClick_Share() {
        if(mtv_htmlView == null || mtv_title == null) {
            return;
        }

        SharedPreferences pref = getSharedPreferences(
                getResources().getString(R.string.config_file),
                Context.MODE_PRIVATE);
        String strCanSendScore = pref.getString(getResources().getString(R.string.can_send_score),"0");
        if(strCanSendScore.trim().contains("3")) {
            if(strCanSendScore.trim().contains("4")) {
                showShareFuncAll();
            } else {
                showShareWeixinQQ();
            }
            return;
        } else {

            if(strCanSendScore.trim().contains("4")) {
                showShareFuncNoWeixin();
                return;
            }
        }

        String strShareTitle = mtv_title.getText().toString();
        String strCont = mtv_htmlView.getText().toString();
        // The body is cut to 50 characters before semicolons are removed, so the excerpt can end
        // up shorter than 50.
        if(strCont.length() > 50) {
            strCont = strCont.substring(0,50);
        }

        strShareTitle = strShareTitle.replace(";","");
        strCont = strCont.replace(";","");

        String strName = getResources().getString(R.string.write_name) + "=" + mstr_Title;
        String strSubtype = getResources().getString(R.string.write_subtype) + "=" + mstr_SubType;

        shareText("作文分享", strShareTitle, "分享：(" + strShareTitle + ")" + strCont + "......点击链接："
                + getResources().getString(R.string.share_link_desc));

    }

    /**
     * Position 0 builds and shares the screenshot image through doshareWechat. Position 1 sends a
     * text share: the title in parentheses, a 50-character excerpt and the share_link_desc link.
     */
    private void showShareWeixinQQ() {
        String strTitle  = mtv_title.getText().toString();

        AlertView mAlertViewShare  = new AlertView.Builder()
                .setContext(SelfContentActivity.this)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(null)
                .setMessage(strTitle)
                .setCancelText("取消")
                .setDestructive("分享微信朋友圈", "分享QQ微信好友")
                .setOthers(null)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {


                        String strShareTitle = mtv_title.getText().toString();
                        String strCont = mtv_htmlView.getText().toString();
                        if(strCont.length() > 50) {
                            strCont = strCont.substring(0,50);
                        }

                        StringBuilder msgContent = new StringBuilder("");
                        strShareTitle = strShareTitle.replace(";","");
                        strCont = strCont.replace(";","");

                        msgContent.append("分享：(");
                        msgContent.append(strShareTitle);
                        msgContent.append(")");
                        msgContent.append(strCont);

                        String strName = getResources().getString(R.string.write_name) + "=" + mstr_Title;
                        String strSubtype = getResources().getString(R.string.write_subtype) + "=" + mstr_SubType;

                        if(position == 0) {
                            doshareWechat();
                        } else if(position == 1) {

                            msgContent.append("......");
                            msgContent.append("点击链接：");
                            msgContent.append(getResources().getString(R.string.share_link_desc));

                            shareText("作文分享", strShareTitle, msgContent.toString());
                        }

                    }
                }).build();

        mAlertViewShare.show();
    }

    /**
     * Position 0 sends the text share with the link. Positions 1 and 2 post to the primary or
     * middle group. Group messages append a marker, then the write_name=title and
     * write_subtype=subtype pairs, each followed by share_cntend.
     */
    private void showShareFuncNoWeixin() {
        String strTitle  = mtv_title.getText().toString();

        AlertView mAlertViewShare  = new AlertView.Builder()
                .setContext(SelfContentActivity.this)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(null)
                .setMessage(strTitle)
                .setCancelText("取消")
                .setDestructive("分享QQ微信好友", "分享小学堂", "分享中学堂")
                .setOthers(null)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {


                        String strShareTitle = mtv_title.getText().toString();
                        String strCont = mtv_htmlView.getText().toString();
                        if(strCont.length() > 50) {
                            strCont = strCont.substring(0,50);
                        }

                        StringBuilder msgContent = new StringBuilder("");
                        strShareTitle = strShareTitle.replace(";","");
                        strCont = strCont.replace(";","");

                        msgContent.append("分享：(");
                        msgContent.append(strShareTitle);
                        msgContent.append(")");
                        msgContent.append(strCont);

                        String strName = getResources().getString(R.string.write_name) + "=" + mstr_Title;
                        String strSubtype = getResources().getString(R.string.write_subtype) + "=" + mstr_SubType;

                        if(position == 0) {
                            msgContent.append("......");
                            msgContent.append("点击链接：");
                            msgContent.append(getResources().getString(R.string.share_link_desc));

                            shareText("作文分享", strShareTitle, msgContent.toString());
                        } else if(position == 1) {

                            msgContent.append("【点击打开】");
                            msgContent.append(getResources().getString(R.string.share_cntend));

                            msgContent.append(strName);
                            msgContent.append(getResources().getString(R.string.share_cntend));
                            msgContent.append(strSubtype);
                            msgContent.append(getResources().getString(R.string.share_cntend));

                            procSharePrimary(msgContent.toString());
                        } else if(position == 2) {
                            msgContent.append("【点击打开】");
                            msgContent.append(getResources().getString(R.string.share_cntend));

                            msgContent.append(strName);
                            msgContent.append(getResources().getString(R.string.share_cntend));
                            msgContent.append(strSubtype);
                            msgContent.append(getResources().getString(R.string.share_cntend));

                            procShareMiddle(msgContent.toString());
                        }
                    }
                }).build();

        mAlertViewShare.show();

    }

    /**
     * Combines both other menus: 0 image share, 1 text share, 2 primary group, 3 middle group. The
     * message is built the same way as in showShareFuncNoWeixin.
     */
    private void showShareFuncAll() {
        String strTitle  = mtv_title.getText().toString();

        AlertView mAlertViewShare  = new AlertView.Builder()
                .setContext(SelfContentActivity.this)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(null)
                .setMessage(strTitle)
                .setCancelText("取消")
                .setDestructive("分享微信朋友圈", "分享QQ微信好友", "分享小学堂", "分享中学堂")
                .setOthers(null)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {


                        String strShareTitle = mtv_title.getText().toString();
                        String strCont = mtv_htmlView.getText().toString();
                        if(strCont.length() > 50) {
                            strCont = strCont.substring(0,50);
                        }

                        StringBuilder msgContent = new StringBuilder("");
                        strShareTitle = strShareTitle.replace(";","");
                        strCont = strCont.replace(";","");

                        msgContent.append("分享：(");
                        msgContent.append(strShareTitle);
                        msgContent.append(")");
                        msgContent.append(strCont);

                        String strName = getResources().getString(R.string.write_name) + "=" + mstr_Title;
                        String strSubtype = getResources().getString(R.string.write_subtype) + "=" + mstr_SubType;

                        if(position == 0) {
                            doshareWechat();
                        } else if(position == 1) {

                            msgContent.append("......");
                            msgContent.append("点击链接：");
                            msgContent.append(getResources().getString(R.string.share_link_desc));

                            shareText("作文分享", strShareTitle, msgContent.toString());
                        } else if(position == 2) {

                            msgContent.append("【点击打开】");
                            msgContent.append(getResources().getString(R.string.share_cntend));

                            msgContent.append(strName);
                            msgContent.append(getResources().getString(R.string.share_cntend));
                            msgContent.append(strSubtype);
                            msgContent.append(getResources().getString(R.string.share_cntend));

                            procSharePrimary(msgContent.toString());
                        } else if(position == 3) {
                            msgContent.append("【点击打开】");
                            msgContent.append(getResources().getString(R.string.share_cntend));

                            msgContent.append(strName);
                            msgContent.append(getResources().getString(R.string.share_cntend));
                            msgContent.append(strSubtype);
                            msgContent.append(getResources().getString(R.string.share_cntend));

                            procShareMiddle(msgContent.toString());
                        }
                    }
                }).build();

        mAlertViewShare.show();
    }

    /**
     * Renders layout_capture to a bitmap and crops a tall capture to its top width-by-2×width
     * area; for example, 720×3000 becomes 720×1440. It resizes the result with 400 and 750,
     * appends the qqsharelink image resized with 400 and 200, saves the merge to external storage
     * and shares that file. Any null bitmap along the way ends the share silently.
     */
    private void doshareWechat() {


        Bitmap bmCapture = CacheInfoMgr.convertViewToBitmap(layout_capture);
        if(bmCapture == null){
            return;
        }

        int nHeight = bmCapture.getHeight() ;
        int nWidth = bmCapture.getWidth() ;
        if(nHeight >= 2 * nWidth) {

            bmCapture = CacheInfoMgr.trimBitmap(bmCapture,0,0,nWidth, 2 * nWidth);
        }

        if(bmCapture == null){
            return;
        }
        Bitmap bmThumbal = CacheInfoMgr.resizeImage(bmCapture, 400, 750);

        Bitmap bmLink = BitmapFactory.decodeResource(getResources(), R.drawable.qqsharelink);
        bmLink = CacheInfoMgr.resizeImage(bmLink, 400, 200);

        Bitmap bmResult = CacheInfoMgr.mergeBitmap(bmThumbal, bmLink);
        if(bmResult == null) {
            return;
        }

        //save result
        String strDstPath = Environment.getExternalStorageDirectory() + File.separator +
                getResources().getString(R.string.app_photo_exstore);
        String strFileName = getResources().getString(R.string.share_weixin_img);

        boolean bSave = CacheInfoMgr.saveImageToLocal(bmResult, strDstPath, strFileName);
        // When saving fails, onlyShareNativeImg shares whatever file already sits at the same
        // path, or starts its download.
        if(!bSave) {
            //保存失败，分享图片提前下载好的
            onlyShareNativeImg();
        } else {

            CacheInfoMgr.shareWechatMoment(
                    SelfContentActivity.this,
                    "我觉得挺好的作文，分享一下！",
                    new File(strDstPath,strFileName));
        }
    }

    /**
     * Shares the image file at the external-storage path if it exists. If the directory or the
     * file is missing, it starts DnLoadImgService with LINK set to help_address plus the file
     * name, together with DIR and FILE, and shows a toast. The user has to share again once the
     * download finishes.
     */
    private void onlyShareNativeImg() {

        String strDstPath = Environment.getExternalStorageDirectory() + File.separator +
                getResources().getString(R.string.app_photo_exstore);
        String strFileName = getResources().getString(R.string.share_weixin_img);
        String strLink = getResources().getString(R.string.help_address);
        strLink += strFileName;

        if(!(new File(strDstPath)).exists()) {

            Intent downloadService = new Intent(SelfContentActivity.this, DnLoadImgService.class);
            downloadService.putExtra("LINK",strLink);
            downloadService.putExtra("DIR",strDstPath);
            downloadService.putExtra("FILE",strFileName);
            startService(downloadService);
            Toast.makeText(SelfContentActivity.this,"资源尚未准备好，开启下载...",Toast.LENGTH_SHORT).show();
        } else {

            strFileName = getResources().getString(R.string.share_weixin_img);
            File lastfather = new File(strDstPath);
            File file = new File(lastfather, strFileName);
            if(! file.exists()) {

                Intent downloadService = new Intent(SelfContentActivity.this, DnLoadImgService.class);
                downloadService.putExtra("LINK",strLink);
                downloadService.putExtra("DIR",strDstPath);
                downloadService.putExtra("FILE",strFileName);
                startService(downloadService);
                Toast.makeText(SelfContentActivity.this,"资源尚未准备好，开启下载...",Toast.LENGTH_SHORT).show();
            } else {

                CacheInfoMgr.shareWechatMoment(
                        SelfContentActivity.this,
                        "我觉得挺好的作文，分享一下！",
                        new File(strDstPath,strFileName));
            }
        }
    }

    /**
     * Requires a registered net name. It starts the group post and opens TalkMainActivity for that
     * group at once, without waiting; the post result arrives later as a toast through the
     * handler.
     */
    private void procSharePrimary(String strMsg) {
        //是否有权限发言，是否存登陆过
        boolean canTalk = canTalkAll();

        if(canTalk == false) {
            return;
        }

        doShare(getResources().getString(R.string.group_typeid_prim),strMsg);
        Intent jumpIntent = new Intent(SelfContentActivity.this, TalkMainActivity.class);
        jumpIntent.putExtra(getResources().getString(R.string.group_typeid_key),
                getResources().getString(R.string.group_typeid_prim));
        startActivity(jumpIntent);
    }

    /**
     * Same as procSharePrimary but for the middle group id.
     */
    private void procShareMiddle(String strMsg) {
        //是否有权限发言，是否存登陆过

        boolean canTalk = canTalkAll();

        if(canTalk == false) {
            return;
        }

        doShare(getResources().getString(R.string.group_typeid_midl),strMsg);
        Intent jumpIntent = new Intent(SelfContentActivity.this, TalkMainActivity.class);
        jumpIntent.putExtra(getResources().getString(R.string.group_typeid_key),
                getResources().getString(R.string.group_typeid_midl));
        startActivity(jumpIntent);
    }

    /**
     * Reads all user fields on the main thread before the worker starts, then posts them as a form
     * to save_sharemsg_main1_asp. Any 2xx reply, whatever its body, gives MSG_SEND_OK; a non-2xx
     * reply or an IOException gives MSG_SEND_NOK. An empty message sends nothing.
     */
    private void doShare(String strGroupId,String str) {

        if(str == null || str.length() <= 0){
            return;
        }

        final String strSendUid = getLocalUserId();
        final String strSendUserImg = CacheInfoMgr.Instance().getUserServImgPath(this);
        final String strTalkType = getResources().getString(R.string.talk_sky_txt);
        final String strSendMsg = str;
        final String strMsgTime = getLocalDateTime();
        final String strNetName = getLocalUserNetName();

        final String strGroupID = strGroupId;

        new Thread() {
            public void run() {
                String upshot = "";
                String strUrl = getResources().getString(R.string.save_sharemsg_main1_asp);
                OkHttpClient okHttpClient = null;
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                okHttpClient = builder.build();

                FormBody formBody = new FormBody.Builder()
                        .add("senduid", strSendUid)
                        .add("senduserimg", strSendUserImg)
                        .add("talktype", strTalkType)
                        .add("msg", strSendMsg)
                        .add("talkdate", strMsgTime)
                        .add("groupid", strGroupID)
                        .add("netname", strNetName)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(strUrl)
                        .build();
                Call call = okHttpClient.newCall(request);
                //同步
                try {

                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        upshot = response.body().string().trim();
                        Log.i("xyz-result", upshot);

                        if(mh_ProcMessage != null) {
                            Message msg = mh_ProcMessage.obtainMessage();
                            msg.what = MSG_SEND_OK;
                            msg.obj = upshot;
                            mh_ProcMessage.sendMessage(msg);
                        }
                    } else {
                        if(mh_ProcMessage != null) {
                            mh_ProcMessage.sendEmptyMessage(MSG_SEND_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    if(mh_ProcMessage != null) {
                        mh_ProcMessage.sendEmptyMessage(MSG_SEND_NOK);
                    }
                }
            }
        }.start();

    }

    /**
     * Current time as yyyy-MM-dd HH:mm:ss in the device's default time zone, sent as the talk
     * date.
     */
    private String getLocalDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    private String getLocalUserNetName(){
        SharedPreferences pref1 = getSharedPreferences(
                getResources().getString(R.string.config_file),
                MODE_PRIVATE);
        return pref1.getString(getResources().getString(R.string.net_name),"");
    }
    /**
     * Returns the stored user id, or an empty string when none is stored; in that case the empty
     * value is also passed to CacheInfoMgr.PopDebugInfo.
     */
    private String getLocalUserId(){
        SharedPreferences pref1 = getSharedPreferences(
                getResources().getString(R.string.config_file),
                MODE_PRIVATE);
        String userid = pref1.getString(getResources().getString(R.string.user_key),"");
        if(userid == null || userid.length() <= 0){

            CacheInfoMgr.PopDebugInfo(SelfContentActivity.this, "TalkCenter-getLocalUserId-xyz-UserID=", userid);
        }
        return userid;
    }

    /**
     * A user counts as registered when the net_name preference is non-empty. Otherwise a dialog
     * offers RegUserActivity, and false is returned at once without waiting for the dialog.
     */
    private boolean canTalkAll() {
        SharedPreferences pref = SelfContentActivity.this.getSharedPreferences(
                getResources().getString(R.string.config_file),
                Context.MODE_PRIVATE);

        boolean canTalk = false;
        String uname = pref.getString(getResources().getString(R.string.net_name),null);
        if(uname == null || uname.length() <= 0){
            new AlertDialog.Builder(SelfContentActivity.this).setTitle("温馨提示").setMessage("需要注册用户才可以分享到学堂哟！").setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(SelfContentActivity.this, RegUserActivity.class);
                    startActivity(intent);
                }
            }).setPositiveButton("取消",null).show();
        }else{
            canTalk = true;
        }

        return canTalk;
    }


    /**
     * Empty text shares nothing. The subject is set only when it is non-empty, and a non-empty
     * title wraps the intent in a chooser.
     */
    private void shareText(String chooseTitle, String subject ,String shareText) {
        if (shareText == null || "".equals(shareText)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null && !"".equals(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        if (chooseTitle != null && !"".equals(chooseTitle)) {
            startActivity(Intent.createChooser(intent, chooseTitle));
        } else {
            startActivity(intent);
        }
    }


    /**
     * The comment key is the URL-encoded title; if encoding fails, the raw title is used, and a
     * null title becomes "pushid=null". The one-code download posts only successful replies, so a
     * failed fetch leaves the comment views as they were.
     */
    private void refreshComment() {
        String strPushId = mstr_Title;
        if(strPushId != null) {
            try {
                strPushId = URLEncoder.encode(strPushId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String strUrl = getResources().getString(R.string.get_comment_asp) + "?pushid=" + strPushId;


        DownLoad_Link_String(strUrl, R.integer.DNLOAD_COMMENT_OK);
    }

    /**
     * Splits at the first ';': the part up to and including it is parsed for "goodnum" into
     * mstr_GoodNum, and the rest is returned. For example, "A;B" yields "A;" for parsing and
     * returns "B". Text without ';' returns "" and leaves mstr_GoodNum unchanged.
     */
    private String refreshGoodNumAndGetContent(String strGot) {
        int nIndex = 0;
        String strRet = "";
        String strGoodNumInfo = "";

        nIndex = strGot.indexOf(";");
        if(nIndex >= 0) {
            strGoodNumInfo = strGot.substring(0, nIndex + 1);
            strRet = strGot.substring(nIndex + 1);

            mstr_GoodNum = CacheInfoMgr.getValueByKey(strGoodNumInfo,"goodnum").trim();

        }

        return strRet;
    }

    /**
     * Same registration test and dialog as canTalkAll, with a message about posting comments.
     */
    private boolean isUserReged() {

        SharedPreferences pref = SelfContentActivity.this.getSharedPreferences(
                getResources().getString(R.string.config_file),
                Context.MODE_PRIVATE);

        boolean canTalk = false;
        String uname = pref.getString(getResources().getString(R.string.net_name),null);
        if(uname == null || uname.length() <= 0){
            new AlertDialog.Builder(SelfContentActivity.this).setTitle("温馨提示").setMessage("需要注册用户才可以发表作文评论！").setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(SelfContentActivity.this, RegUserActivity.class);
                    startActivity(intent);
                }
            }).setPositiveButton("取消",null).show();
        }else{
            canTalk = true;
        }

        return canTalk;
    }

    /**
     * Accepts a trimmed comment of 1 to 150 characters from a registered user. The button stays
     * disabled until the handler gets MSG_COMMENT_OK or MSG_COMMENT_NOK, so a second post cannot
     * start while one is in flight.
     */
    private void onClick_PushComment() {

        if(isUserReged() == false) {
            return;
        }

        String strContent = edt_discuss_content.getText().toString().trim();
        if(strContent.length() <= 0) {
            return;
        } else if(strContent.length() > 150) {
            new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("评论不能超出150字！").setNegativeButton("知道啦", null).show();
            return;
        }

        btn_discuss_push.setEnabled(false);
        doPushComment(strContent);
    }

    /**
     * Posts netname, pushid and discontent to save_comment_asp. The pushid here is the raw title,
     * left for FormBody to form-encode, unlike the URL-encoded title used by refreshComment. The
     * outcome reaches the handler as MSG_COMMENT_OK with the trimmed body, or as MSG_COMMENT_NOK.
     */
    private void doPushComment(final String strDisContent) {
        final String strPushId = mstr_Title;
        final String strNetName = getSharedPreferences(
                getResources().getString(R.string.config_file),
                Context.MODE_PRIVATE).getString(getResources().getString(R.string.net_name), "").trim();

        new Thread() {
            public void run() {
                String upshot = "";
                String strUrl = getResources().getString(R.string.save_comment_asp);
                OkHttpClient okHttpClient = null;
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                okHttpClient = builder.build();

                FormBody formBody = new FormBody.Builder()
                        .add("netname", strNetName)
                        .add("pushid", strPushId)
                        .add("discontent", strDisContent)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(strUrl)
                        .build();
                Call call = okHttpClient.newCall(request);
                //同步
                try {

                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        upshot = response.body().string();
                        upshot = upshot.trim();
                        Log.i("doPushComment-xyz-result", upshot);

                        Message msg = mh_ProcMessage.obtainMessage();
                        msg.what = MSG_COMMENT_OK;
                        msg.obj = upshot;
                        mh_ProcMessage.sendMessage(msg);
                    } else {
                        mh_ProcMessage.sendEmptyMessage(MSG_COMMENT_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    mh_ProcMessage.sendEmptyMessage(MSG_COMMENT_NOK);
                }

            }
        }.start();
    }

    /**
     * Toggles the bookmark for the title+subtype key, then queries the database again for the
     * label. The label therefore reflects what is actually stored, not what the toggle intended.
     */
    private void onClick_store() {

        if(mstr_Title.isEmpty()) {
            return;
        }

        if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this,mstr_Title + "+" + mstr_SubType) == false) {
            CacheInfoMgr.Instance().addStoreArticaltoDB(this,mstr_Title + "+" + mstr_SubType);
        } else {
            CacheInfoMgr.Instance().removeStoreArticalfromDB(this,mstr_Title + "+" + mstr_SubType);
        }

        if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this,mstr_Title + "+" + mstr_SubType)) {
            mbtn_store.setText("已收藏");
        } else {
            mbtn_store.setText("收藏");
        }
    }

    /**
     * Runs on every resume, not only the first, so focus returns to this view after coming back
     * from another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    /**
     * The flag is cleared first so that late worker results are ignored. The banner is destroyed
     * next. A registered user who stayed more than 10 seconds gets 50 points added to
     * user_score_key; for example, a stored 120 becomes 170, and a toast confirms it.
     */
    @Override
    protected void onDestroy() {

        mb_isActivityRun = false;

        bannerContainer.removeAllViews();
        if (bv != null) {
            bv.destroy();
            bv = null;
        }

        if(System.currentTimeMillis() - lstartReadTime > 10000) {
            SharedPreferences pref = getSharedPreferences(
                    getResources().getString(R.string.config_file),
                    Context.MODE_PRIVATE);

            String uname = pref.getString(getResources().getString(R.string.net_name),null);
            int nScore = 0;
            if(uname != null && uname.length() > 0){

                String strKey = getResources().getString(R.string.user_score_key);
                nScore = pref.getInt(strKey, 0);
                nScore += 50;

                SharedPreferences.Editor editor = pref.edit();
                editor.putInt(strKey, nScore);

                editor.commit();



                ToastUtil toastUtil = new ToastUtil();
                toastUtil.Short(SelfContentActivity.this, "  阅读获得 50 个积分  ").setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
            }
        }
        super.onDestroy();
    }

    /**
     * Builds a new client with 20-second connect and read timeouts and sends a GET. Only a 2xx
     * reply posts a message, carrying the trimmed body; non-2xx replies and IOExceptions send
     * nothing.
     */
    private void DownLoad_Link_String(final String strUrl, final int what) {

        new Thread() {
            public void run() {

                String upshot = "";
                OkHttpClient okHttpClient = null;
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(20, TimeUnit.SECONDS);
                builder.readTimeout(20, TimeUnit.SECONDS);

                okHttpClient = builder.build();

                Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();

                Call call = okHttpClient.newCall(request);
                //同步
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        upshot = response.body().string().trim();

                        if(mh_ProcMessage != null) {
                            Message msg = mh_ProcMessage.obtainMessage();
                            msg.what = what;
                            msg.obj = upshot;
                            mh_ProcMessage.sendMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Same GET as the one-code variant, but a non-2xx reply or an IOException posts whatFail as an
     * empty message, so the caller can show an error.
     */
    private void DownLoad_Link_String(final String strUrl, final int whatSuccess, final int whatFail) {

        new Thread() {
            public void run() {

                String upshot = "";
                OkHttpClient okHttpClient = null;
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(20, TimeUnit.SECONDS);
                builder.readTimeout(20, TimeUnit.SECONDS);

                okHttpClient = builder.build();

                Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();

                Call call = okHttpClient.newCall(request);
                //同步
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        upshot = response.body().string().trim();

                        if(mh_ProcMessage != null) {
                            Message msg = mh_ProcMessage.obtainMessage();
                            msg.what = whatSuccess;
                            msg.obj = upshot;
                            mh_ProcMessage.sendMessage(msg);
                        }
                    } else {
                        if(mh_ProcMessage != null) {
                            mh_ProcMessage.sendEmptyMessage(whatFail);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    if(mh_ProcMessage != null) {
                        mh_ProcMessage.sendEmptyMessage(whatFail);
                    }
                }
            }
        }.start();
    }
}
