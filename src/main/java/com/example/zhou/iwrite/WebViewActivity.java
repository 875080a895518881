/*
 * Shows a web page passed in by intent extras (LINK and TITLE) in a WebView built in code, with a
 * title bar, back buttons, a help-search button and an optional banner ad. onCreate reads the
 * extras, may rewrite "mip" links and turn off JavaScript, decides whether to count a read and
 * load an ad, then calls init, which wires the buttons and builds the WebView through
 * createHTMLView and initWebViewSettings. The WebView client intercepts some page URLs to add
 * score and answer counts in the config preferences, or to open a user profile. onDestroy frees
 * the banner and adds reading score if the page stayed open more than ten seconds. wv_showInfo is
 * null when WebView creation fails, so code that uses it checks for null first.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener, UnifiedBannerADListener {

    private ProgressBar             pb_loadprogress;
    private TextView                tv_info;
    private FrameLayout             webViewContainer;
    private WebView                 wv_showInfo;
    private Button                  btn_back;
    private ImageButton             ibtn_back;
    private Button                  btn_tosearch;
    /**
     * Read by initWebViewSettings when the WebView is built, so it must be set before init runs;
     * false for rewritten "mip" links.
     */
    private boolean                 mb_enableJavescript = true;
    /**
     * Set in onCreate: true only for titles that count as a read, and only then is a banner
     * requested.
     */
    private boolean                 mb_canshowInterAd = true;
    /**
     * Time the first load started, in milliseconds; onDestroy compares it with the current time
     * for the ten-second reading rule.
     */
    private long                    lstartReadTime;

    private static final String     LINK = "LINK";
    private static final String     TITLE = "TITLE";
    private ViewGroup               bannerContainer;
    private UnifiedBannerView       bv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        Intent intent = this.getIntent();
        String link = intent.getStringExtra(LINK);
        String title = intent.getStringExtra(TITLE);

        // Must be decided before init() below, because initWebViewSettings applies this flag when
        // it creates the WebView.
        mb_enableJavescript = true;
        if (link.contains("mip")) {
            link = convertMipLink(link);
            mb_enableJavescript = false;
        }

        // A title containing either configured string counts as one more read and allows the
        // banner; any other title gets neither.
        if (title.contains(this.getResources().getString(R.string.new_write_name))
                || title.contains(this.getResources().getString(R.string.ex_help_title))) {
            CacheInfoMgr.Instance().addReadTimes();
            mb_canshowInterAd = true;
        } else {
            mb_canshowInterAd = false;
        }

        // Looked up before showAdvertisement because getBanner adds the banner view to this
        // container.
        bannerContainer = (ViewGroup) this.findViewById(R.id.bannerContainer);
        if (mb_canshowInterAd) {
            showAdvertisement();
        }

        init();
        // The help-search button is shown only for the help title; for other titles it keeps the
        // visibility set in the layout.
        if (title.contains(this.getResources().getString(R.string.ex_help_title))) {
            btn_tosearch.setVisibility(View.VISIBLE);
            btn_tosearch.setBackgroundResource(R.drawable.studybtn_selector);
        }
        tv_info.setText(title);
        // wv_showInfo is null if createHTMLView failed; then nothing loads and lstartReadTime
        // stays unset.
        if (wv_showInfo != null) {
            wv_showInfo.loadUrl(link);
            lstartReadTime = System.currentTimeMillis();
        }
    }

    private String convertMipLink(String link) {
        String sExtid = "0";
        Resources r = getResources();
        SharedPreferences pref = this.getSharedPreferences(r.getString(R.string.config_file), MODE_PRIVATE);
        sExtid = pref.getString(r.getString(R.string.can_send_score), "0").trim();
        if (sExtid.contains("7")) {
            return link.replace("mip", "m");
        } else {
            return link.replace("mip.", "www.").replace("mip", "m");
        }
    }

    /**
     * Requests a banner only when both ad IDs are non-empty and the cached ad type is 2 or more;
     * otherwise it returns without adding any view.
     */
    private void showAdvertisement() {
        String APPID = CacheInfoMgr.Instance().getAdAppID(this);
        String BannerPosID = CacheInfoMgr.Instance().getAdBannerID(this);
        if (APPID == null || APPID.length() <= 0 || BannerPosID == null || BannerPosID.length() <= 0) {
            return;
        }

        int nadtype = CacheInfoMgr.Instance().getAdverseType();
        if (nadtype >= 2) {
            this.getBanner().loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }
    }

    /**
     * Replaces any banner already shown: the old view is removed from the container and destroyed
     * before a new one is created with this activity as its listener and added to bannerContainer.
     */
    private UnifiedBannerView getBanner() {
        String APPID = CacheInfoMgr.Instance().getAdAppID(this);
        String BannerPosID = CacheInfoMgr.Instance().getAdBannerID(this);
        if (bv != null) {
            bannerContainer.removeView(bv);
            bv.destroy();
        }
        bv = new UnifiedBannerView(this, APPID, BannerPosID, this);
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;
    }

    /**
     * Sizes the banner to the full screen width with a 6.4:1 ratio; on a 1080-pixel-wide screen
     * the height is round(1080 / 6.4) = round(168.75) = 169.
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }

    @Override
    public void onNoAD(AdError adError) {
        Log.i("GDT-", String.format("onNoAD, error code: %d, error msg: %s",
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
     * When the user closes the banner, the container is emptied and the view destroyed; setting bv
     * to null lets onDestroy and getBanner skip the second destroy.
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
        // Logs the click URL from the banner's extra map, or an empty string if there is none.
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

    private void init() {
        pb_loadprogress = (ProgressBar)findViewById(R.id.pb_loadprogress);
        tv_info = (TextView)findViewById(R.id.tv_info);
        webViewContainer = (FrameLayout)findViewById(R.id.frame_layout_web);
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_web_back);
        btn_back = (Button)findViewById(R.id.btn_web_back);
        btn_tosearch = (Button)findViewById(R.id.btn_tosearch);

        // 按钮单击事件
        ibtn_back.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_tosearch.setOnClickListener(this);
        // Colors the text magenta while pressed and blue on release; returning false lets the
        // touch go on, so onClick still fires.
        btn_tosearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_tosearch.setTextColor(Color.rgb(255, 0, 255));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_tosearch.setTextColor(Color.BLUE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Same press feedback as the search button, but the text goes back to black on release.
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_back.setTextColor(Color.rgb(255, 0, 255));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_back.setTextColor(Color.BLACK);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        createHTMLView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_tosearch:
                doSearchHelp();
                break;
            case R.id.btn_web_back:
            case R.id.ibtn_web_back:
                // Both back controls finish with SEARCH_RESULT_CODE so the calling activity can
                // tell how this page was left.
                setResult(getResources().getInteger(R.integer.SEARCH_RESULT_CODE));
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Opens SearchActivity in local-search mode, and only when the WebView exists; any exception
     * is printed and swallowed.
     */
    private void doSearchHelp() {
        try {
            if (wv_showInfo != null) {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("SEARCH_TYPE", "SEARCH_LOCAL");
                this.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks back through the WebView's own history first; the activity closes only when there is
     * no earlier page.
     */
    @Override
    public void onBackPressed() {
        if(wv_showInfo != null && wv_showInfo.canGoBack()) {
            wv_showInfo.goBack();   //返回上一个页面
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is removed and destroyed before the activity goes away; bv is null when
        // onADClosed already did this.
        bannerContainer.removeAllViews();
        if (bv != null) {
            bv.destroy();
            bv = null;
        }

        Intent intent = this.getIntent();
        String title = intent.getStringExtra(TITLE);
        if (title != null) {
            int lanswer = 0;
            // Reading score is given only for titles containing new_write_name and only after more
            // than 10000 ms (ten seconds) since the load started.
            if (title.contains(this.getResources().getString(R.string.new_write_name))
                && (System.currentTimeMillis() - lstartReadTime) > 10000) {
                lanswer = CalcAndSaveScore(1);
                if (lanswer > 0) {
                    new ToastUtil().Short(this, "  阅读获得 50 个积分  ").setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
                }
            }
        }
        // Clears the cached previous search key each time this page closes.
        CacheInfoMgr.Instance().setPrevSearchKey("");
        super.onDestroy();
    }

    /**
     * Adds to the saved user score only when the net_name preference is non-empty, and returns the
     * new total. Type 1 adds 50 (a stored 120 becomes 170), type 2 adds
     * CacheInfoMgr.PUSH_ANSWER_SCORE; when net_name is missing or empty nothing is written and 0
     * is returned, so callers show no toast.
     */
    private int CalcAndSaveScore(int ntype) {
        String sfile = this.getResources().getString(R.string.config_file);
        int lscore = 0;
        SharedPreferences prefText = this.getSharedPreferences(sfile, MODE_PRIVATE);
        String netStr = prefText.getString(this.getResources().getString(R.string.net_name), null);
        if (netStr != null && netStr.length() > 0) {
            String suserScoreKey = getResources().getString(R.string.user_score_key);
            switch (ntype) {
                case 1:
                    lscore = prefText.getInt(suserScoreKey, 0);
                    lscore = lscore + 50;
                    break;
                case 2:
                    lscore = prefText.getInt(suserScoreKey, 0);
                    lscore = lscore + CacheInfoMgr.PUSH_ANSWER_SCORE;
                    break;
                default:
                    break;
            }
            SharedPreferences.Editor editor = prefText.edit();
            editor.putInt(suserScoreKey, lscore);
            editor.commit();
        }
        return lscore;
    }

    // 保存我助人的个数
    private void CaclAndSaveExAnswerNum() {
        String sfile = this.getResources().getString(R.string.config_file);
        int lnum = 0;
        String answernumKey = this.getResources().getString(R.string.ex_answer_num);
        SharedPreferences prefText = this.getSharedPreferences(sfile, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefText.edit();
        lnum = prefText.getInt(answernumKey, 0);
        lnum += 1;
        editor.putInt(answernumKey, lnum);
        // Mirrors the new count into CacheInfoMgr so other screens see it without rereading
        // preferences.
        CacheInfoMgr.Instance().setExAnswerCount(lnum);
        editor.commit();
    }

    /**
     * Builds the WebView in code inside frame_layout_web and makes it fill the container. If
     * building or configuring it throws, or CanWebViewHook reports false, the container is hidden
     * and wv_showInfo stays null.
     */
    private void createHTMLView() {
        if (CanWebViewHook()) {
            try
            {
                wv_showInfo = new WebView(this);
                webViewContainer.addView(wv_showInfo);
                ViewGroup.LayoutParams lp = wv_showInfo.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_showInfo.setLayoutParams(lp);
                initWebViewSettings();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                wv_showInfo = null;
                webViewContainer.setVisibility(View.GONE);
            }
        }
        else {
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false only if hookWebView throws; the exception is printed.
     */
    private boolean CanWebViewHook() {
        try {
            hookWebView();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * If WebViewFactory has no cached provider yet, creates one by reflection and stores it in
     * that static field. On API 23 and above the provider class comes from getProviderClass, on
     * API 22 from getFactoryClass; below 22 it returns without change. The provider is built
     * through its WebViewDelegate constructor with a fresh delegate, and any Throwable is printed
     * and swallowed.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Log.d("hookWebView","sProviderInstance isn't null");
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
            // The method is static, so the object passed to invoke is ignored.
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                Object delegate = declaredConstructor.newInstance();
                Object webViewProvider = providerConstructor.newInstance(delegate);
                Log.d("sProviderInstance:{}", webViewProvider.toString());
                // For a static field Field.set ignores its first argument, so this writes the new
                // provider into WebViewFactory's static sProviderInstance.
                field.set("sProviderInstance", webViewProvider);
            }
            Log.d("hookWebView", "Hook done!");

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initWebViewSettings() {
        WebSettings webSettings = wv_showInfo.getSettings();
        // A wide viewport with overview mode zooms the page out to fit the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setJavaScriptEnabled(mb_enableJavescript); //可用JS
        webSettings.setDefaultTextEncodingName("UTF-8");  //设置编码格式

        wv_showInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The progress bar is shown with the current value while loading and hidden once
                // progress reaches 100.
                if (newProgress == 100){
                    pb_loadprogress.setVisibility(View.INVISIBLE); // 不显示进度环了
                } else {
                    pb_loadprogress.setVisibility((View.VISIBLE));
                    pb_loadprogress.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL containing save_ok_asp is not followed: the original LINK is reloaded,
                // answer score is added, the answer count grows by one, and true keeps the WebView
                // from loading that URL.
                if (url.contains(WebViewActivity.this.getResources().getString(R.string.save_ok_asp))) {
                    Intent intent = WebViewActivity.this.getIntent();
                    String strLink = intent.getStringExtra(WebViewActivity.LINK);
                    wv_showInfo.loadUrl(strLink); // 重新加载问题

                    int nscore = CalcAndSaveScore(2);
                    if (nscore > 0) {
                        new ToastUtil().Short(WebViewActivity.this, "  答复获得 5 个积分  ")
                                        .setToastBackground(Color.WHITE, R.drawable.toast_radius)
                                        .show();
                    }
                    CaclAndSaveExAnswerNum();
                    return true;
                }
                else if (url.contains(WebViewActivity.this.getResources().getString(R.string.save_pok_asp))) {
                    // URLs containing save_pok_asp are swallowed without loading anything.
                    return true;
                }
                else if (url.contains(WebViewActivity.this.getResources().getString(R.string.show_topuser_asp))) {
                    // A top-user URL opens TopUserInfoActivity with a Bundle under the "userid"
                    // extra; only userid comes from the URL and the other fields are empty
                    // strings.
                    String userdid = CacheInfoMgr.getURLValueByKey(url, "userid");

                    Bundle bd = new Bundle();
                    bd.putString("userid", userdid);
                    bd.putString("username", "");
                    bd.putString("score", "");
                    bd.putString("asknum", "");
                    bd.putString("grade", "");
                    bd.putString("answernum", "");
                    bd.putString("connum", "");
                    bd.putString("fansnum", "");
                    bd.putString("imgurl", "");

                    Intent intent = new Intent(WebViewActivity.this, TopUserInfoActivity.class);
                    intent.putExtra("userid", bd);
                    WebViewActivity.this.startActivity(intent);
                    return true;
                }
                // Any other URL returns false, so the WebView loads it itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String html = "<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>";
                // Replaces the failed page with a fixed error message; a failed image or script leaves the page.
                if (request.isForMainFrame()) view.loadData(html, "text/html","UTF-8");
            }

            // 证书无效的页面不加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler stops the load instead of continuing past the certificate
                // error.
                handler.cancel();
            }
        });
    }
}
