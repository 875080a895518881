/*
 * Downloads a list of records from the link in the launching intent, after appending the stored
 * user name and net name, and shows them as rows in a ListView; tapping a row opens a viewer
 * activity chosen from that row's fields. A background thread does the HTTP GET with OkHttp and
 * posts either the body or a failure code to a Handler on the main thread. The handler fills the
 * list and hides the loading overlay. The overlay is a WebView created in code inside a container,
 * after a reflection step that pre-creates the platform WebView provider; if creating it fails,
 * the container is hidden and loading goes ahead without it. onCreate and the refresh button build
 * the URL the same way, and refresh empties the list before loading again.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//显示搜索推送结果的Activity
public class SearchPushActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Intent extra keys used to read this screen's own link and title, and also used to pass a
     * link and title to the web activities it starts.
     */
    private final static  String LINK = "LINK";
    private final static  String TITLE = "TITLE";

    private TextView tv_info;
    private ImageButton ibtn_back;
    private Button btn_back;
    private Button btn_push_refresh;
    private ListView  lv_search_push;
    private FrameLayout webViewContainer;

    /**
     * One map per parsed record, with keys title, maintype, filelink, subtype and wordnum; it is
     * changed only on the main thread, through the handler or the refresh click.
     */
    private ArrayList<Map<String, String>> mlst_LoadData ;
    private SimpleAdapter ma_loadAdapter;

    /**
     * Set true in onCreate and false in onDestroy; the handler checks it so that a download
     * finishing after the screen closes is ignored.
     */
    private boolean mb_isActivityRun;
    private Handler msgHandler;

    /**
     * Message codes for the outcome of the download thread; the handler tells them apart only by
     * being different values.
     */
    private final static int MSG_LOAD_OK = 7040;
    private final static int MSG_LOAD_NOK = 7041;

    /**
     * Record separator in the downloaded text; a record is only parsed when this tag follows it.
     */
    static final String WRITE_FLIT_KEY ="<br>";
    private WebView wv_showInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_push);

        Intent intent = getIntent();
        String strLink = intent.getStringExtra(LINK);
        String strTitle = intent.getStringExtra(TITLE);

        mb_isActivityRun = true;
        msgHandler = new SearchPushHandler(this);

        init_UI();

        tv_info.setText(strTitle);

        // The parameters are joined with '&', so they extend whatever query the passed link
        // already carries, e.g. "...?k=x" becomes "...?k=x&username=...&netname=...".
        StringBuilder sbLink = new StringBuilder(strLink);
        SharedPreferences sPf = this.getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings, which still add both parameters, just
        // with empty values.
        String strUsername = sPf.getString(getResources().getString(R.string.user_key), "");
        String strNetName = sPf.getString(getResources().getString(R.string.net_name), "");
        try {
            // The user name and net name are URL-encoded as UTF-8 before they are appended.
            strNetName = URLEncoder.encode(strNetName,"UTF-8");
            sbLink.append("&username=");
            sbLink.append(URLEncoder.encode(strUsername,"UTF-8"));
            sbLink.append("&netname=");
            sbLink.append(strNetName);
            strLink = sbLink.toString();

            // Loading starts only once the URL is fully built; if encoding threw, nothing is
            // requested and the overlay is never shown.
            load_Content(strLink);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.i("dev-searchpushactivity-", "load-content fail!");
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so that any message still queued for the handler is dropped.
        mb_isActivityRun = false;
        super.onDestroy();
    }

    //UI初始化
    private void init_UI() {
        tv_info = findViewById(R.id.tv_info);
        lv_search_push = findViewById(R.id.lv_search_push);
        webViewContainer = findViewById(R.id.searchpush_load_container);

        ibtn_back = findViewById(R.id.ibtn_web_back);
        btn_back = findViewById(R.id.btn_web_back);
        btn_push_refresh = findViewById(R.id.btn_push_refresh);
        ibtn_back.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_push_refresh.setOnClickListener(this);

        // Only a colour change while the button is pressed; returning false leaves the event
        // unconsumed, so the click listener still fires.
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按下
                        btn_back.setTextColor(Color.rgb(255, 0,255));
                        break;
                    case MotionEvent.ACTION_UP:
                        // 松开
                        btn_back.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        btn_push_refresh.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按下
                        btn_push_refresh.setTextColor(Color.rgb(255, 0,255));
                        break;
                    case MotionEvent.ACTION_UP:
                        // 松开
                        btn_push_refresh.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        // Picks the target screen from the tapped row: help rows open WebViewActivity with the
        // help address, rows whose maintype contains "(subtype)" open SelfContentActivity, links
        // containing the contribute page open WebContributeAcitvity, and all other rows open
        // WebContentActivity.
        lv_search_push.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String, String> map = null;
                try {
                    map = (Map<String, String>) lv_search_push.getItemAtPosition(i);
                } catch (Exception exp){
                    exp.printStackTrace();
                }
                if(map == null)
                {
                    return;
                }
                String strMainType = map.get("maintype");
                // maintype equals the help title only when showNewWriteList replaced the ask key
                // with it while parsing.
                if(strMainType != null && strMainType.trim().equals(getResources().getString(R.string.ex_help_title))) {
                    try {
                        String strTitle = map.get("title");
                        // Stores the row title as the previous search key; a failure here is only
                        // printed, so navigation still goes ahead.
                        CacheInfoMgr.Instance().setPrevSearchKey(strTitle);
                    }catch (Exception exp){
                        exp.printStackTrace();
                    }
                    String strLink = getResources().getString(R.string.help_address);
                    String strFile = map.get("filelink");
                    strLink += strFile;

                    //显示帮助问答
                    Intent intent = new Intent(SearchPushActivity.this, WebViewActivity.class);
                    intent.putExtra(LINK, strLink);
                    intent.putExtra(TITLE, getResources().getString(R.string.ex_help_title));
                    startActivity(intent);

                }else{
                    //直接显示
                    String strLink = getResources().getString(R.string.ip_address);
                    String strFile = map.get("filelink");
                    strLink += strFile;
                    // For example, subtype "poem" gives "(poem)", which matches a maintype such as
                    // "x(poem)"; a blank subtype was stored as "none", so the key is then
                    // "(none)".
                    String strSubKey = "("+map.get("subtype")+")";
                    if( map.get("maintype").contains(strSubKey))
                    {
                        Intent intent = new Intent(SearchPushActivity.this, SelfContentActivity.class);
                        intent.putExtra(getResources().getString(R.string.write_name), map.get("title"));
                        intent.putExtra(getResources().getString(R.string.write_subtype), map.get("subtype"));
                        startActivity(intent);
                    }else {
                        if (strLink.contains(getResources().getString(R.string.get_contribute_write_asp))) {

                            Intent intent = new Intent(SearchPushActivity.this, WebContributeAcitvity.class);
                            intent.putExtra(LINK, strLink);
                            intent.putExtra(TITLE, map.get("title"));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(SearchPushActivity.this, WebContentActivity.class);
                            intent.putExtra(LINK, strLink);
                            intent.putExtra(TITLE, map.get("title"));
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // The adapter keeps a reference to this same list, so rows must be added to or cleared
        // from it in place for notifyDataSetChanged to show them; the filelink value is bound to
        // the tv_subtype view.
        mlst_LoadData = new ArrayList<>();
        ma_loadAdapter = new SimpleAdapter(this, mlst_LoadData,
                R.layout.datalist_view, new String[]{"title", "maintype", "filelink", "wordnum"},
                new int[]{R.id.tv_Name, R.id.tv_maintyppe, R.id.tv_subtype, R.id.tv_wordnum});

        lv_search_push.setAdapter(ma_loadAdapter);

        // Runs last because it adds the WebView to webViewContainer, which is looked up above.
        createHTMLView();

    }

    //根据数据内容解析并更新界面
    private void showNewWriteList(String strData) {
        if(strData == null || strData.length() <=  0)
        {
            return;
        }

        // Each pass takes the text before the next tag as one record and keeps the rest. For
        // example, "A<br>B<br>C" gives rows A and B, and the trailing C is dropped because no tag
        // follows it; text with no tag at all gives no rows.
        int pos = strData.indexOf(WRITE_FLIT_KEY);
        while(pos >= 0 && strData.length()>0) {
            String strLine = strData.substring(0, pos);
            strData = strData.substring(pos + WRITE_FLIT_KEY.length());
            pos = strData.indexOf(WRITE_FLIT_KEY);

            Map<String, String> map = new HashMap<String, String>();
            String strTitle = CacheInfoMgr.getValueByKey(strLine, "title");
            map.put("title", strTitle);

            String strNum = CacheInfoMgr.getValueByKey(strLine, "wordnum");
            String strMainTypeTag = CacheInfoMgr.getValueByKey(strLine, "maintype");
            // Records carrying the ask key show a reply count and are relabelled with the help
            // title, which the row click handler then routes to the help page; all other records
            // show a word count.
            if (strMainTypeTag.trim().equals(getResources().getString(R.string.search_ask_key))) {
                map.put("wordnum", "回复：" + strNum);
                strMainTypeTag = getResources().getString(R.string.ex_help_title);
            } else {
                map.put("wordnum", "字数：" + strNum);
            }
            map.put("maintype", strMainTypeTag);
            String strFileLink = CacheInfoMgr.getValueByKey(strLine, "filelink");
            map.put("filelink", strFileLink);

            String strSubType = CacheInfoMgr.getValueByKey(strLine, "subtype");
            // A blank subtype is stored as "none", so the click key built from it is "(none)" and
            // never "()".
            if(strSubType.trim().length()<=0){
                strSubType="none";
            }
            map.put("subtype", strSubType);
            mlst_LoadData.add(map);
        }

        // The adapter is notified once, after all rows are added. New rows are appended after any
        // existing ones, which is why refresh clears the list first.
        if (lv_search_push != null) {
            ma_loadAdapter.notifyDataSetChanged();
        }
    }

    //加载推送内容
    private void load_Content(String strLink) {
        // The overlay is shown before the thread starts, so the endLoad call made by the handler
        // always follows it.
        startLoad();
        DownLoad_Link_String(strLink);
    }

    private void startLoad(){
        // Both stay null or hidden when WebView creation failed; the download still runs, just
        // without the loading page.
        if(wv_showInfo !=null && webViewContainer != null){
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            webViewContainer.setVisibility(View.VISIBLE);
        }
    }

    private void  endLoad(){
        if(wv_showInfo !=null && webViewContainer != null){
            webViewContainer.setVisibility(View.INVISIBLE);
            wv_showInfo.loadUrl("null");
        }
    }

    //处理按键
    @Override
    public void onClick(View view){
        if(btn_back == view || ibtn_back==view)
        {
            finish();
            return;
        }

        if(btn_push_refresh == view){
            // Rebuilds the URL from the intent's original link, which onCreate never changed, so
            // the user parameters are not appended a second time.
            Intent intent = getIntent();
            String strLink = intent.getStringExtra(LINK);
            StringBuilder sbLink = new StringBuilder(strLink);
            SharedPreferences sPf = this.getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String strUsername = sPf.getString(getResources().getString(R.string.user_key), "");
            String strNetName = sPf.getString(getResources().getString(R.string.net_name), "");
            try {
                strNetName = URLEncoder.encode(strNetName,"UTF-8");
                sbLink.append("&username=");
                sbLink.append(URLEncoder.encode(strUsername,"UTF-8"));
                sbLink.append("&netname=");
                sbLink.append(strNetName);
                strLink = sbLink.toString();

                //先清空列表
                mlst_LoadData.clear();
                ma_loadAdapter.notifyDataSetChanged();

                //再加载新的数据
                load_Content(strLink);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.i("dev-searchpushactivity-", "load-content fail!");
            }
        }
    }

    //根据链接下载内容数据
    private void DownLoad_Link_String(final String strUrl)
    {
        // The request runs on its own thread because blocking network calls are not allowed on the
        // main thread; results come back through msgHandler, since views may only be touched on
        // the main thread.
        new Thread()
        {
            @Override
            public void run()
            {
                //建立网络连接，读取数据
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Connect and read each time out after 15 seconds; a timeout throws IOException
                // and is reported as a failure.
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                Request.Builder reBuilder = new Request.Builder();
                Request request = reBuilder.get().url(strUrl).build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if(response.isSuccessful()){
                        // The whole body is read into one string and trimmed before it is handed
                        // to the list parser.
                        String strData = response.body().string();
                        strData = strData.trim();
                        if (msgHandler != null) {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = strData;
                            msgHandler.sendMessage(msg);
                        }
                    }else{
                        // A non-success status is reported the same way as a network error, after
                        // the response is closed.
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
        }.start();
    }

    /**
     * Static, and holding the activity only weakly, so queued messages do not keep a finished
     * activity in memory.
     */
    private static class SearchPushHandler extends Handler
    {
        private final WeakReference<SearchPushActivity> mActivity;

        public SearchPushHandler(SearchPushActivity activity) {
            mActivity = new WeakReference<SearchPushActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            SearchPushActivity theActivity = mActivity.get();
            if(theActivity == null || theActivity.mb_isActivityRun == false)
            {
                return;
            }

            switch (msg.what) {
                case MSG_LOAD_OK:
                    // The rows are added first, then the loading overlay is hidden.
                    theActivity.showNewWriteList((String)msg.obj);
                    theActivity.endLoad();
                    break;
                case MSG_LOAD_NOK:
                    // A failed load hides the overlay and shows a short toast; the list is left as
                    // it was.
                    theActivity.endLoad();
                    Toast.makeText(theActivity,"数据读取失败！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * The WebView is built only when the provider pre-creation step reports success; if either
     * that step or the view setup fails, the field stays null and the container is hidden, which
     * turns startLoad and endLoad into no-ops.
     */
    private void createHTMLView(){
        boolean bCanCreate = CanWebViewHook();
        if(bCanCreate == true) {
            try {
                wv_showInfo = new WebView(this);
                webViewContainer.addView(wv_showInfo);
                ViewGroup.LayoutParams lp = wv_showInfo.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_showInfo.setLayoutParams(lp);
                // A colour of 0 is fully transparent.
                wv_showInfo.setBackgroundColor(0);
                initWebViewSettings();
            }catch (Exception exp){
                exp.printStackTrace();
                wv_showInfo =null;
                webViewContainer.setVisibility(View.GONE);
            }
        }else{
            wv_showInfo =null;
            webViewContainer.setVisibility(View.GONE);
        }
    }
    //检测是否能够正常创建WebView
    private boolean CanWebViewHook() {
        try{
            hookWebView();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    //通过反射预先创建WebView的提供者实例
    public static void hookWebView() {
        // Reads the framework's static provider field in WebViewFactory through reflection and
        // returns early if a provider already exists. Otherwise it gets the provider class through
        // a method whose name depends on the API level, builds a WebViewDelegate with its
        // no-argument constructor, passes it to the provider's constructor, and stores the new
        // provider in the static field. Any Throwable is only printed.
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
            // API 23 and later use getProviderClass, API 22 uses getFactoryClass, and lower levels
            // return without doing anything.
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i("hookWebView", "Don't need to Hook WebView");
                return;
            }

            getProviderClassMethod.setAccessible(true);
            // The method is static, so the receiver passed to invoke is ignored.
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
                delegateConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // For a static field, Field.set ignores its object argument, so the string passed
                // here has no effect on which field is written.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    private void initWebViewSettings() {
        // Applied once, right after the view is created, before the loading page is first loaded.
        WebSettings settings = wv_showInfo.getSettings();

        // 设置自适应屏幕
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // 设置缓存
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 支持JS
        settings.setJavaScriptEnabled(true);

        // 设置页面编码
        settings.setDefaultTextEncodingName("UTF-8");

        wv_showInfo.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A load error of the page itself replaces it with a fixed message.
                if (request.isForMainFrame()) view.loadData("<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>", "text/html", "UTF-8");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any TLS certificate error cancels the load.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning false keeps every navigation inside this WebView instead of handing it
                // to another app.
                return false;
            }
        });
    }
}
