/*
 * Fetches the banner list on a worker thread and opens the first non-empty shoplink in it in a
 * WebView built in code. onCreate builds the WebView through createHTMLView before it starts
 * DownLoad_Link_String, so showShopLink can find wv_showInfo when the reply comes back through
 * TaoBaoHandler on the main thread. If the WebView could not be built, no link is found or the
 * fetch fails, tv_shop_tip shows a message instead.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The shop page of the score shop screens (no extras): it reads the banner list the app shows on
 * the 文库 tab and opens the first record's shoplink in a WebView.
 */
public class TaoBaoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Codes that DownLoad_Link_String posts to the handler.
     */
    static final int MSG_LOAD_OK = 0x3301;
    static final int MSG_LOAD_NOK = 0x3302;
    /**
     * Separator between records in the banner reply.
     */
    static final String SHOP_FLIT_KEY = "<br>";

    private Button btn_back;
    private TextView tv_shop_tip;
    private FrameLayout webViewContainer;
    private WebView wv_showInfo;
    private Handler mh_Handler;
    /**
     * Cleared in onDestroy; TaoBaoHandler drops replies that arrive after that.
     */
    private boolean mb_isActivityRun;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taobao);

        btn_back = (Button) findViewById(R.id.btn_back);
        tv_shop_tip = (TextView) findViewById(R.id.tv_shop_tip);
        webViewContainer = (FrameLayout) findViewById(R.id.taobao_web_container);
        btn_back.setOnClickListener(this);

        mb_isActivityRun = true;
        mh_Handler = new TaoBaoHandler(this);
        createHTMLView();
        DownLoad_Link_String(getResources().getString(R.string.get_bannerlist_asp));
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /* 取第一个商店链接 */
    private void showShopLink(String strResult) {
        String strLink = "";
        int iIdx = strResult.indexOf(SHOP_FLIT_KEY);
        // Records are scanned until one yields a non-empty shoplink. For example, with records
        // whose links are empty, L and M, L opens, and text after the last separator is never
        // examined.
        while (iIdx >= 0 && strLink.length() <= 0) {
            strLink = CacheInfoMgr.getValueByKey(strResult.substring(0, iIdx), "shoplink").trim();
            strResult = strResult.substring(iIdx + SHOP_FLIT_KEY.length());
            iIdx = strResult.indexOf(SHOP_FLIT_KEY);
        }
        // wv_showInfo is null when createHTMLView failed, so the tip is shown then as well.
        if (strLink.length() <= 0 || wv_showInfo == null) {
            tv_shop_tip.setText("暂时没有商店链接！");
            return;
        }
        // The tip is hidden so the WebView fills the page.
        tv_shop_tip.setVisibility(View.GONE);
        wv_showInfo.loadUrl(strLink);
    }

    private void DownLoad_Link_String(final String strUrl) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                Call call = client.newCall(new Request.Builder().get().url(strUrl).build());
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        Message msg = mh_Handler.obtainMessage();
                        msg.what = MSG_LOAD_OK;
                        msg.obj = response.body().string().trim();
                        mh_Handler.sendMessage(msg);
                    } else {
                        // Any status that is not successful counts as a failure, the same as an
                        // IOException.
                        mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        }.start();
    }

    private void createHTMLView() {
        try {
            // ScoreShopActivity.hookWebView runs before the WebView is constructed; an exception
            // from it or from any later setup step leaves wv_showInfo null.
            ScoreShopActivity.hookWebView();
            wv_showInfo = new WebView(this);
            webViewContainer.addView(wv_showInfo);
            // addView gives the child the container's default layout params, which are then
            // widened to fill the container in both directions.
            ViewGroup.LayoutParams layoutParams = wv_showInfo.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wv_showInfo.setLayoutParams(layoutParams);
            WebSettings settings = wv_showInfo.getSettings();
            // With a wide viewport and overview mode, a page lays out at its own viewport width
            // and starts zoomed out to fit the screen.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setJavaScriptEnabled(true);
            settings.setDefaultTextEncodingName("UTF-8");
            // 商店里的链接也在本页打开
            wv_showInfo.setWebViewClient(new WebViewClient());
        } catch (Exception e) {
            e.printStackTrace();
            // A null WebView tells showShopLink to show the "no link" tip instead of loading.
            wv_showInfo = null;
        }
    }

    private static class TaoBaoHandler extends Handler {
        private final WeakReference<TaoBaoActivity> mActivity;

        public TaoBaoHandler(TaoBaoActivity activity) {
            mActivity = new WeakReference<TaoBaoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaoBaoActivity activity = mActivity.get();
            // Messages are ignored once the activity has been collected or destroyed.
            if (activity == null || !activity.mb_isActivityRun) return;
            switch (msg.what) {
                case MSG_LOAD_OK:
                    activity.showShopLink((String) msg.obj);
                    break;
                case MSG_LOAD_NOK:
                    activity.tv_shop_tip.setText("商店读取失败，请检查网络！");
                    break;
            }
        }
    }
}
