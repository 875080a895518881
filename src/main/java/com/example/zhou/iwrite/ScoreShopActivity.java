/*
 * Shows the user's locally stored score and a paged list of gift types fetched over HTTP, with
 * buttons that open a gift detail screen, a shop screen, or close this one. onCreate builds the
 * views and then load_Data requests page 1 on a worker thread. The reply returns as a Message to
 * ScoreShopHandler, which on the main thread appends parsed rows through showDataList and hides
 * the loading WebView through endLoad. Stopping a scroll at the list bottom requests the next page
 * until a reply carries endtag 1. The worker thread only posts messages, so mi_loadpage,
 * mb_LoadResume and giftListData are read and written on the main thread.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ScoreShopActivity extends AppCompatActivity implements View.OnClickListener {

    /* 礼品类型列表读取 */
    static final int MSG_LOAD_OK = 0x3111;  // 礼品类别列表读取成功
    static final int MSG_LOAD_NOK = 0x302;  // 礼品类别列表读取失败
    /**
     * Record separator in the reply body. Only text followed by a separator becomes a row, so
     * "a<br>b<br>c" yields rows a and b and drops c.
     */
    static final String GIFT_FLIT_KEY = "<br>";

    private TextView tv_curscore;
    private Handler mh_Handler;
    private ListView lv_giftlist;
    private GiftListAdapter giftListAdapter;
    private FrameLayout webViewContainer;
    private WebView wv_showInfo;
    private Button btn_togift,btn_toshop,btn_cpback;

    /**
     * Starts true and is set false once a reply carries endtag 1. Nothing here sets it true again,
     * so paging stops for the life of this screen.
     */
    private boolean mb_LoadResume = true;
    private boolean mb_isActivityRun, mb_isScrolling;
    /**
     * 1-based page number sent as the page= query parameter. A successful reply for page 1 clears
     * the list before its rows are added.
     */
    private int mi_loadpage;
    private ArrayList<HashMap<String,String>> giftListData;
    private View footerView;

    /* Control */
    private void endLoad(){
        // Hides the loading overlay and loads the string "null" as a URL, so the loading page is
        // no longer what the WebView holds.
        if(wv_showInfo != null && webViewContainer != null){
            webViewContainer.setVisibility(View.INVISIBLE);
            wv_showInfo.loadUrl("null");
        }
    }

    /* 解析数据 */
    private void showDataList(String strResult){

        // An empty reply leaves the rows and mb_LoadResume untouched, but the handler still
        // updates the footer and ends the load.
        if(strResult == null || strResult.length() <= 0)return;

        // The end flag is read from the whole reply before splitting, so the last page's own rows
        // are still parsed and appended below.
        if(CacheInfoMgr.getValueByKey(strResult,"endtag").equals("1")){
            //已经读完
            mb_LoadResume = false;
        }

        int iIdx,iLen;
        iLen = GIFT_FLIT_KEY.length();
        String strRec;
        HashMap<String,String> dataRec;
        while(true){
            iIdx = strResult.indexOf(GIFT_FLIT_KEY);
            if(iIdx < 0 || strResult.length() <= 0)break;

            //分割，切换
            strRec = strResult.substring(0,iIdx);
            // Skips past the separator (iLen is 4 for "<br>") so the next indexOf finds the
            // following record.
            strResult = strResult.substring(iIdx+iLen);

            //加入数据行
            dataRec = new HashMap<>();
            // Each row keeps cptype and score as sent, prefixes script with a label, and leaves
            // buyid and valid empty. These keys are what showGiftInfoActivity reads back.
            dataRec.put("cptype", CacheInfoMgr.getValueByKey(strRec,"cptype"));
            dataRec.put("score",CacheInfoMgr.getValueByKey(strRec,"score"));
            dataRec.put("script","说明："+CacheInfoMgr.getValueByKey(strRec,"script"));
            dataRec.put("buyid","");
            dataRec.put("valid","");
            giftListData.add(dataRec);
        }
        //刷新数据
        if(lv_giftlist != null){
            // Tells the adapter that rows were appended so the ListView redraws them.
            giftListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scoreshop);
        // init_UI must run first, because showCurrentScore needs tv_curscore and load_Data needs
        // the WebView and its container.
        init_UI();
        mb_isScrolling = false;
        mb_isActivityRun = true;
        // The handler must exist before load_Data starts the worker thread, which posts its result
        // to mh_Handler.
        mh_Handler = new ScoreShopHandler(this);
        showCurrentScore();
        // Set before load_Data, which reads it into the URL.
        mi_loadpage = 1;
        load_Data();
    }

    @Override
    protected void onDestroy() {
        // Cleared first so ScoreShopHandler drops any reply that arrives after the screen is gone.
        mb_isActivityRun = false;
        if (wv_showInfo != null) {
            wv_showInfo.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Rereads the stored score each time the screen returns to the foreground.
        showCurrentScore();
        super.onResume();
    }

    private class ShopScrollLister implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // While the list is moving, only the flag is set. The bottom check below runs once the
            // scroll settles to idle.
            if(scrollState != SCROLL_STATE_IDLE){
                mb_isScrolling = true;
                return;
            }
            else{
                mb_isScrolling = false;
            }
            //第一个可以看见的Item + 可以看到的Item数量 == 总Item数量
            if(lv_giftlist.getLastVisiblePosition() + 1== lv_giftlist.getCount()){

                if(mb_LoadResume){    //没有取完
                    // The page number is advanced before the request. ScoreShopHandler steps it
                    // back if the request fails.
                    mi_loadpage += 1;
                    load_Data();
                }
                else{
                    if(footerView != null){
                        TextView tv_footer = (TextView)footerView.findViewById(R.id.tv_footer);
                        tv_footer.setText("》》 没有更多了 《《");
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }   //class ShopScrollLister

    /* 初始化 UI */
    private void init_UI(){
        webViewContainer = (FrameLayout)findViewById(R.id.loadContainer);

        tv_curscore = (TextView)findViewById(R.id.tv_curscore);

        btn_togift = (Button)findViewById(R.id.btn_togift);
        btn_toshop = (Button)findViewById(R.id.btn_toshop);
        btn_cpback = (Button)findViewById(R.id.btn_cpback);

        btn_togift.setOnClickListener(this);
        btn_toshop.setOnClickListener(this);
        btn_cpback.setOnClickListener(this);

        // Each touch listener only recolours the text on press and release. It returns false so
        // the click still reaches onClick.
        btn_cpback.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:   // key按下后
                        btn_cpback.setTextColor(Color.CYAN);
                        break;
                    case MotionEvent.ACTION_UP:    //key松开后
                        btn_cpback.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        btn_togift.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:   // key按下后
                        btn_togift.setTextColor(Color.BLUE);
                        break;
                    case MotionEvent.ACTION_UP:    //key松开后
                        btn_togift.setTextColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });

        btn_toshop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:   // key按下后
                        btn_toshop.setTextColor(Color.BLUE);
                        break;
                    case MotionEvent.ACTION_UP:    //key松开后
                        btn_toshop.setTextColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });

        lv_giftlist = (ListView)findViewById(R.id.lv_giftlist);

        // ListView底部View
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The footer is added before setAdapter, which ListView requires on platform levels below
        // 19.
        footerView = inflater.inflate(R.layout.viewfooter, null,false);
        lv_giftlist.addFooterView(footerView);

        //init adapter
        giftListData = new ArrayList<>();
        giftListAdapter = new GiftListAdapter(this,giftListData);
        lv_giftlist.setAdapter(giftListAdapter);

        //绑定ListView之单击事件侦听器
        lv_giftlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap on the footer has position equal to giftListData.size(), for example 5
                // with five rows, so it opens nothing.
                if(giftListData != null){
                    if(position < giftListData.size()){
                        if(position >= 0){
                            HashMap<String,String> map = giftListData.get(position);
                            showGiftInfoActivity(map);
                        }
                    }
                }
            }
        });  //setOnItemClickListener
        //绑定ListView之滚动事件侦听器
        lv_giftlist.setOnScrollListener(new ShopScrollLister());

        /* 创建webview */
        createHTMLView();
    }   //init_UI()

    /* 读取商品列表 */
    private void load_Data(){

        // With no WebView, the request still goes out without a loading overlay.
        if(wv_showInfo != null){
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            webViewContainer.setVisibility(View.VISIBLE);
        }

        StringBuilder builder = new StringBuilder();
        // Base URL from a string resource plus the query, for example "...?page=3" when
        // mi_loadpage is 3.
        builder.append(getResources().getString(R.string.get_gifttype_list_asp));
        builder.append("?");    //参数
        builder.append("page=");
        builder.append(mi_loadpage);

        DownLoad_Link_String(builder.toString());
    }

    /* 显示具体商品信息 */
    private void showGiftInfoActivity(HashMap<String,String> rec){
        Intent intent = new Intent(ScoreShopActivity.this,ShowGiftInfoActivity.class);

        // A null row still opens the detail screen, just with no extras.
        if(rec != null){
            try{
                String strCpType = rec.get("cptype");
                String strScore = rec.get("score");
                String strScript = rec.get("script");
                intent.putExtra("cptype",strCpType);
                intent.putExtra("score",strScore);
                intent.putExtra("script",strScript);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        startActivity(intent);
    }

    /* 显示当前积分 */
    private void showCurrentScore(){
        // Score comes from a private preferences file named by a string resource, and defaults to
        // 0 when the key is absent.
        SharedPreferences preferences = this.getSharedPreferences(
                getResources().getString(R.string.config_file), MODE_PRIVATE);
        int i_score = preferences.getInt(getResources().getString(R.string.user_score_key),0);
        tv_curscore.setText("当前积分："+i_score);
    }   //showCurrentScore()

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cpback:
                finish();
                break;
            case R.id.btn_togift:
                // Unlike a list tap, this opens the detail screen with an empty cptype and no
                // score or script.
                Intent intent = new Intent(ScoreShopActivity.this,ShowGiftInfoActivity.class);
                intent.putExtra("cptype","");
                startActivity(intent);
                break;
            case R.id.btn_toshop:
                intent = new Intent(ScoreShopActivity.this,TaoBaoActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * *   连接URL并返回字符串
     * *   @param  LinkURL , 链接URL
     * */
    private void DownLoad_Link_String(String LinkURL){
        final String strUrl = LinkURL;
        new Thread(){
            @Override
            public void run() {
                // A new client is built for each request with 15-second connect and read timeouts.
                // execute blocks only this worker thread.
                OkHttpClient.Builder httpbuilder = new OkHttpClient.Builder();
                httpbuilder.connectTimeout(15L, TimeUnit.SECONDS);
                httpbuilder.readTimeout(15L, TimeUnit.SECONDS);
                OkHttpClient mOkHttpClient = httpbuilder.build();

                Request request = new Request.Builder().get().url(strUrl).build();
                // 获取Call
                Call call = mOkHttpClient.newCall(request);
                Response response = null;
                try {
                    response= call.execute();
                    // 请求成功，Code 200~299
                    if(response.isSuccessful()){
                        // Reading the body with string() consumes it, and the text is trimmed
                        // before being handed to the main thread.
                        String strResult = response.body().string().trim();
                        if(mh_Handler != null){
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = strResult;
                            mh_Handler.sendMessage(msg);
                        }
                    }
                    else{
                        // A non-2xx status and an IOException such as a timeout both end in
                        // MSG_LOAD_NOK, so the UI handles them the same way.
                        response.close();
                        if(mh_Handler != null){
                            mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_Handler != null) {
                        mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();

    }

    /* 创建显示HTML界面 */
    private void createHTMLView(){
        //检测是否支持WebView
        if(CanWebViewHook()){
            try{
                //创建WebView显示网络页面
                wv_showInfo = new WebView(this);
                webViewContainer.addView(wv_showInfo);
                //设置window属性
                ViewGroup.LayoutParams layoutParams =wv_showInfo.getLayoutParams();
                // getLayoutParams returns the container's params only after addView, which is why
                // the size is set after adding.
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_showInfo.setLayoutParams(layoutParams);
                wv_showInfo.setBackgroundColor(0);  //透明背景
                initWebViewSettings();
            }catch (Exception e){
                e.printStackTrace();
                wv_showInfo = null;
                webViewContainer.setVisibility(View.GONE);
            }
        }
        else{
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }   //createHTMLView()


    /**
     * Returns false only if hookWebView throws an Exception out of its own body.
     */
    private boolean CanWebViewHook(){
        boolean b_can = true;
        try{
            hookWebView();
        }catch (Exception e){
            e.printStackTrace();
            b_can = false;
        }

        return b_can;
    }
    /**
     * When WebViewFactory has no cached provider, builds one by reflection. It looks up the
     * provider class through getProviderClass above API 22 or getFactoryClass at API 22, and does
     * nothing below 22. It then constructs the provider with a new WebViewDelegate and stores it
     * in the static sProviderInstance. Every Throwable is caught and printed here rather than
     * thrown.
     */
    public static void hookWebView() {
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
            if (null != providerConstructor) {
                providerConstructor.setAccessible(true);
                Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
                delegateConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // For a static field, Field.set ignores its first argument, so the string passed
                // there has no effect.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }   //public static void hookWebView()

    private void initWebViewSettings(){
        WebSettings mWebSettings = wv_showInfo.getSettings();
        // Wide viewport with overview mode fits the page to the view width. The cache is bypassed
        // so each load fetches fresh content.
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        //不使用缓存:
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21){
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //设置编码格式
        mWebSettings.setDefaultTextEncodingName("UTF-8");

        wv_showInfo.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load followed links itself instead of handing
                // them to another app.
                return false;
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload is called only on API 23 and above. It replaces the failed page
                // with an inline error page.
                super.onReceivedError(view, request, error);
                //展示错误页面
                view.loadData("<html><body><h1>Page not found, no network " +
                        "connection or server not found! </h1></body></html>", "text/html"
                        , "UTF-8");
            }
        });

    }   //initWebViewSettings()

    /* Class */
    private static class ScoreShopHandler extends Handler{
        /**
         * Held weakly so queued messages do not keep a finished activity in memory.
         */
        private final WeakReference<ScoreShopActivity> mActivity;

        public ScoreShopHandler(ScoreShopActivity activity){
            mActivity = new WeakReference<ScoreShopActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ScoreShopActivity activity = mActivity.get();
            if(activity == null)return;

            // Drops replies that arrive after onDestroy has run.
            if(!activity.mb_isActivityRun)return;

            String strResult;
            switch (msg.what) {
                case MSG_LOAD_OK:
                    strResult = (String)msg.obj;
                    // Clearing only for page 1 makes the first load replace the rows, while later
                    // pages append.
                    if (activity.mi_loadpage == 1) {
                        activity.giftListData.clear();
                    }
                    activity.showDataList(strResult);
                    //更新后续信息
                    if (activity.footerView != null) {
                        // The footer shows "no more" once paging has ended, otherwise a prompt to
                        // slide up for more.
                        if(!activity.mb_LoadResume) {
                            TextView tv_footer = (TextView)activity.footerView.findViewById(R.id.tv_footer);
                            tv_footer.setText("》》 没有更多了 《《");
                        }
                        else {
                            TextView tv_footer = (TextView) activity.footerView.findViewById(R.id.tv_footer);
                            tv_footer.setText("》》 向上滑动加载 《《");
                        }
                    }
                    activity.endLoad();
                    activity.mb_isScrolling = false;
                    break;

                case MSG_LOAD_NOK:
                    Toast.makeText(activity,"信息读取失败!",Toast.LENGTH_SHORT).show();
                    // The failed page is asked for again on the next scroll to the bottom.
                    if (activity.mi_loadpage > 1) {
                        // For example, a failed page 3 resets the counter to 2, and the next
                        // bottom scroll raises it to 3 again. The counter never drops below 1.
                        activity.mi_loadpage -= 1;
                    }
                    activity.endLoad();
                    activity.mb_isScrolling = false;
                    break;

                default:
                    break;
            }   //switch
        }
    }

}
