/*
 * Shows the gift passed in through the Intent extras, the locally stored score, and a paged list
 * of the user's bought gifts fetched from a server. Worker threads run OkHttp requests and post
 * the outcome to ShowGiftInfoHandler on the main thread, which owns every change to giftListData,
 * mi_loadpage and mb_LoadResume. Buying posts the shown gift to the charge endpoint and, on
 * success, subtracts its displayed score from SharedPreferences. Turning a bought gift back posts
 * to the delete endpoint and adds that gift's score. Either success reloads the list from page 1
 * and mirrors the score to a file on external storage, while a WebView overlay shows a loading
 * page during each list fetch.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

public class ShowGiftInfoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Record separator in the list response: each record is the text before one "<br>", so any
     * text after the last separator is dropped.
     */
    static final String GIFT_FLIT_KEY = "<br>";

    /**
     * Message codes for ShowGiftInfoHandler; one OK/NOK pair each for list loading, buying and
     * selling back, and they only need to be distinct.
     */
    static final int MSG_LOAD_OK = 16657;
    static final int MSG_LOAD_NOK = 1026;
    static final int MSG_BUY_OK = 1058;
    static final int MSG_BUY_NOK = 1059;
    static final int MSG_SELL_OK = 1314;
    static final int MSG_SELL_NOK = 1315;

    private TextView tv_curscore;
    private TextView tv_giftinfo_name;
    private TextView tv_giftinfo_score;
    private TextView tv_giftinfo_desc;
    private Button btn_scorechg;
    private Button btn_back;
    private Button btn_taoshop;

    private LinearLayout layout_gift;

    private FrameLayout webViewContainer;

    private ListView lv_usergiftlist;
    private View footerView;

    /**
     * True while the server may still have more pages; set false when a response carries endtag=1,
     * and set back to true when a buy or sell-back forces a reload.
     */
    private boolean mb_LoadResume = true;
    /**
     * 1-based number of the page most recently requested; the scroll listener raises it before
     * fetching, and a failed fetch lowers it again.
     */
    private int mi_loadpage;
    /**
     * Cleared in onDestroy so the handler drops results that arrive after the activity is gone.
     */
    private boolean mb_isActivityRun;
    private boolean mb_isScrolling = false;
    private Handler mh_Handler;

    private WebView wv_showInfo;

    /**
     * One map per bought gift with keys cptype, score, script, buyid and valid; the adapter holds
     * this same list, so it is changed in place and then notifyDataSetChanged is called.
     */
    private ArrayList<HashMap<String,String>> giftListData;
    private GiftListAdapter giftListAdapter;

    /**
     * Score of the gift being turned back into points; set by doGift2Score before the request and
     * added to the stored score by addUserScore on MSG_SELL_OK.
     */
    private int mi_chgScore;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giftinfo);
        // Views must be looked up first, because the next calls write into them.
        Init_UI();
        mb_isActivityRun = true;
        // The handler has to exist before load_Data starts a thread that posts to it.
        mh_Handler = new ShowGiftInfoHandler(this);
        showCurGiftChg();
        showCurrentScore();
        mi_chgScore = 0;

        // Page 1 tells the handler to clear the list before adding rows.
        mi_loadpage = 1;
        load_Data();
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    private void endLoad() {
        // Skipped when WebView creation failed, since both the view and the overlay are then
        // unused.
        if(wv_showInfo!=null  && webViewContainer != null) {
            webViewContainer.setVisibility(View.INVISIBLE);
            // Moves the WebView off the loading page so it does not keep rendering behind the
            // hidden container.
            wv_showInfo.loadUrl("null");
        }
    }

    private void showDataList(String strInput) {
        // Empty or null input leaves the list and mb_LoadResume untouched.
        if(strInput==null || strInput.length() <=0) {    return;}

        // The end flag is read from the whole response, not from one record; "1" marks the last
        // page, so later scrolls stop fetching.
        String strCheck = CacheInfoMgr.getValueByKey(strInput,"endtag");
        if(strCheck.equals("1")) {  mb_LoadResume = false;  }

        String strRecord = null;

        int inpos = strInput.indexOf(GIFT_FLIT_KEY);
        // Example: "A<br>B<br>" yields records A and B and stops with empty input; "A<br>B" yields
        // only A because B has no separator after it.
        while(inpos>=0 && strInput.length()>0) {
            strRecord =strInput.substring(0,inpos);
            strInput = strInput.substring(inpos+GIFT_FLIT_KEY.length());

            HashMap<String,String> giftdata = new HashMap<String,String>();
            giftdata.put("cptype",CacheInfoMgr.getValueByKey(strRecord,"cptype"));
            giftdata.put("score",CacheInfoMgr.getValueByKey(strRecord,"score"));
            // The label prefix is stored in the row text itself, so the adapter shows it without
            // adding it.
            giftdata.put("script","说明："+CacheInfoMgr.getValueByKey(strRecord,"script"));
            giftdata.put("buyid",CacheInfoMgr.getValueByKey(strRecord,"buyid"));
            giftdata.put("valid",CacheInfoMgr.getValueByKey(strRecord,"valid"));

            giftListData.add(giftdata);

            inpos = strInput.indexOf(GIFT_FLIT_KEY);
        }

        // Rows are appended, not replaced; the handler clears the list first only for page 1.
        if(lv_usergiftlist != null) { giftListAdapter.notifyDataSetChanged(); }
    }

    private void addUserScore() {
        // Adds mi_chgScore to the stored score; e.g. 300 stored and a gift worth 50 gives 350.
        SharedPreferences spf =getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
        String keyString = getResources().getString(R.string.user_score_key);
        int oldValue = spf.getInt(keyString,0);
        int newValue = oldValue + mi_chgScore;

        SharedPreferences.Editor spe = spf.edit();
        spe.putInt(keyString,newValue);
        // commit writes synchronously, so SyncLocalToExStorage below reads the new value.
        spe.commit();

        // A failed file write is only logged; the SharedPreferences update stays.
        try {
            SyncLocalToExStorage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subtracts the score shown for the current gift, not a value from the server reply.
     */
    private void reduceUserScore() {
        SharedPreferences spf =getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
        String keyString = getResources().getString(R.string.user_score_key);
        int oldValue = spf.getInt(keyString,0);

        String strInput = tv_giftinfo_score.getText().toString().trim();
        int chgscore = 0;
        // Non-numeric text subtracts 0; e.g. 500 stored and "120" shown gives 380.
        if(CacheInfoMgr.isNumeric(strInput)) {
            chgscore = Integer.parseInt(strInput);
        }

        int newValue = oldValue - chgscore;

        SharedPreferences.Editor spe = spf.edit();
        spe.putInt(keyString,newValue);
        spe.commit();

        try {
            SyncLocalToExStorage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a key=value; snapshot of the user's stored fields to a file in external storage and
     * returns the user id, or "" without writing when storage is not mounted.
     */
    private String SyncLocalToExStorage() throws IOException {
        String strUserId = "";
        String strFileStatus = Environment.getExternalStorageState();
        if(!strFileStatus.equals(Environment.MEDIA_MOUNTED)) {
            return strUserId;
        }

        String strDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String strExFile = getResources().getString(R.string.exfile_user_info);
        strDir = strDir + "/" + strExFile;

        File file = new File(strDir);
        if(!file.exists()) {
            // The file is created when absent so the FileWriter below has a target.
            file.createNewFile();
        }

        String strConfigFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences spf = getSharedPreferences(strConfigFile,MODE_PRIVATE);
        strUserId = spf.getString(strUserKey,"");

        String strUserScoreKey = getResources().getString(R.string.user_score_key);
        int iUserScoreValue = spf.getInt(strUserScoreKey,0);

        String strAnswerScoreKey = getResources().getString(R.string.user_answer_score);
        int iAnswerScoreValue = spf.getInt(strAnswerScoreKey,0);

        String strDaoruScoreKey = getResources().getString(R.string.user_daoru_score);
        int iDaoruScoreValue = spf.getInt(strDaoruScoreKey,0);

        // The smaller of the daoru and answer scores is written under the daoru key; e.g. daoru 30
        // and answer 20 writes 20.
        int iMinScoreValue = iDaoruScoreValue;
        if(iDaoruScoreValue > iAnswerScoreValue) {
            iMinScoreValue = iAnswerScoreValue;
        }

        String strNetNameKey = getResources().getString(R.string.net_name);
        String strNetNameValue = spf.getString(strNetNameKey,"");

        String strUserGrade = getResources().getString(R.string.user_grade);
        int iUserGradeValue = spf.getInt(strUserGrade,0);


        // Keys are the resource strings themselves, so the file uses the same names as the
        // preferences.
        String strInfo = strUserKey + "=" + strUserId
                + ";" + strUserScoreKey + "=" + iUserScoreValue
                + ";" + strAnswerScoreKey + "=" + iAnswerScoreValue
                + ";" + strDaoruScoreKey + "=" + iMinScoreValue
                + ";" + strNetNameKey + "=" + strNetNameValue
                + ";" + strUserGrade + "=" + iUserGradeValue
                + ";";


        // FileWriter without append truncates the file, so it holds only the latest snapshot.
        FileWriter filerWriter = new FileWriter(file);
        filerWriter.write(strInfo);
        filerWriter.flush();
        filerWriter.close();

        return strUserId;
    }

    private void showCurrentScore() {
        SharedPreferences spf =getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
        String keyString = getResources().getString(R.string.user_score_key);
        int value = spf.getInt(keyString,0);
        // Reads the same preference key that addUserScore and reduceUserScore change, so calling
        // it after either shows the new total.
        tv_curscore.setText("当前积分：" + value);
    }

    private void showCurGiftChg() {
        Intent intent = this.getIntent();
        String strType = intent.getStringExtra("cptype");
        // No cptype extra means no gift was chosen, so the gift panel is hidden and its score view
        // keeps its layout text.
        if(strType == null || strType.length()<=0) {
            layout_gift.setVisibility(View.GONE);
        } else {
            tv_giftinfo_name.setText(strType);

            // The trimmed score text becomes the source for canChargeScore, doScoreChange and
            // reduceUserScore.
            String strScore = intent.getStringExtra("score").trim();
            tv_giftinfo_score.setText(strScore);

            String strDesc = intent.getStringExtra("script");
            tv_giftinfo_desc.setText(strDesc);
        }
    }

    private void load_Data() {
        // The overlay is shown only when a WebView exists; the fetch runs either way.
        if(wv_showInfo != null) {
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            webViewContainer.setVisibility(View.VISIBLE);
        }

        // Example: page 2 with user id U requests the list URL with "?page=2&userid=U" appended.
        String fullUrl = getResources().getString(R.string.get_giftbuy_list_asp)
                + "?page=" + mi_loadpage + "&userid=" + getCurrentUserID();
        DownLoad_Link_String(fullUrl);
    }

    private void Init_UI() {
        tv_curscore = (TextView)findViewById(R.id.tv_user_score);
        tv_giftinfo_name = (TextView)findViewById(R.id.tv_giftinfo_name);
        tv_giftinfo_score = (TextView)findViewById(R.id.tv_giftinfo_score);
        tv_giftinfo_desc = (TextView)findViewById(R.id.tv_giftinfo_desc);
        btn_scorechg = (Button)findViewById(R.id.btn_scorechg);
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_taoshop = (Button)findViewById(R.id.btn_taoshop);
        webViewContainer = (FrameLayout)findViewById(R.id.frame_container);

        layout_gift = (LinearLayout)findViewById(R.id.layout_gift);

        btn_scorechg.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_taoshop.setOnClickListener(this);

        // The footer is added before setAdapter so it shows under the rows and counts in getCount.
        lv_usergiftlist = (ListView)findViewById(R.id.lv_usergiftlist);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.viewfooter,null,false);
        lv_usergiftlist.addFooterView(footerView);
        giftListData = new ArrayList<HashMap<String,String>>();
        giftListAdapter = new GiftListAdapter(this,giftListData);
        lv_usergiftlist.setAdapter(giftListAdapter);
        lv_usergiftlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer's position equals giftListData.size(), so this bounds check keeps
                // footer taps from opening the dialog.
                if (giftListData != null && position < giftListData.size() && position >= 0) {
                    HashMap<String, String> giftInfo = giftListData.get(position);
                    showBuyInfoActivity(giftInfo);
                }
            }
        });
        // Scroll stops trigger paging; see GiftScrollLister.
        lv_usergiftlist.setOnScrollListener(new GiftScrollLister());

        // Runs last because it adds the WebView to webViewContainer, which is looked up above.
        createHTMLView();
    }

    /**
     * Opens a two-button dialog for a bought gift: copy its buy id, or turn it back into points.
     */
    private void showBuyInfoActivity(HashMap<String, String> giftInfo) {
        if (giftInfo == null) { return; }

        // Final copy so the click listeners below can capture it.
        final HashMap<String, String> mapGiftInfo = giftInfo;

        final AlertDialog.Builder chargeScoreDlg = new AlertDialog.Builder(this);
        final AlertDialog showChargeDlg = chargeScoreDlg.create();
        // The custom layout is set on the window after show(), and the buttons are looked up in
        // that window.
        showChargeDlg.show();
        Window w = showChargeDlg.getWindow();
        w.setContentView(R.layout.alert_gift_menu);

        Button btnCopy = (Button)w.findViewById(R.id.btn_copybuyid);
        Button btnToScore = (Button)w.findViewById(R.id.btn_gifttoscore);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChargeDlg.dismiss();
                String buyid = mapGiftInfo.get("buyid");
                ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                // Puts the buy id on the clipboard as plain text with no label, then tells the
                // user in a second dialog.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null,buyid));

                AlertDialog.Builder builder = new AlertDialog.Builder(ShowGiftInfoActivity.this);
                builder.setTitle("温馨提示").setMessage("兑换码：\n" + buyid + "\n已经复制到粘贴板").setPositiveButton("OK",null).show();
            }
        });

        btnToScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChargeDlg.dismiss();
                doGift2Score(mapGiftInfo);
            }
        });
    }

    /**
     * Turns a bought gift back into points: the server is told to delete it, and the handler adds
     * its score locally on success.
     */
    private void doGift2Score(HashMap<String, String> giftInfo) {
        if (giftInfo == null) { return; }

        String str_score = giftInfo.get("score");
        // A non-numeric score aborts before any request and leaves mi_chgScore as it was.
        if(CacheInfoMgr.isNumeric(str_score)) {
            mi_chgScore = Integer.parseInt(str_score);
        } else { return;}

        final String strBuyId = giftInfo.get("buyid");
        final String strUserId = getLocalUserId();

        // The network call runs off the main thread; the outcome reaches the UI only through
        // mh_Handler.
        new Thread() {
            @Override
            public void run() {
                String asp_url = getResources().getString(R.string.del_gift_asp);

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                FormBody.Builder body_builder = new FormBody.Builder();
                body_builder.add("userid",strUserId);
                body_builder.add("buyid",strBuyId);
                FormBody body = body_builder.build();

                Request.Builder re_builder = new Request.Builder();
                re_builder.post(body);
                re_builder.url(asp_url);
                Request request = re_builder.build();
                Call call = client.newCall(request);

                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The body is logged and attached to the message, but the handler treats
                        // any successful HTTP status as done without reading it.
                        String strResult = response.body().string().trim();
                        Log.i("xyz-result", strResult);

                        Message msg = mh_Handler.obtainMessage();
                        msg.what = MSG_SELL_OK;
                        msg.obj = strResult;
                        mh_Handler.sendMessage(msg);

                    } else {
                        // Closing the unread response releases its connection.
                        response.close();
                        mh_Handler.sendEmptyMessage(MSG_SELL_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_Handler.sendEmptyMessage(MSG_SELL_NOK);
                }
            }
        }.start();
    }

    private String getLocalUserId() {
        String strUserId = "";
        SharedPreferences spf =getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
        String keyString = getResources().getString(R.string.user_key);
        strUserId = spf.getString(keyString,"");

        // An empty id only raises a debug popup; "" is still returned and sent.
        if(strUserId == null || strUserId.length() <= 0) {
            CacheInfoMgr.PopDebugInfo(this,"GiftInfo-getLocalUserId-xyz-UserID=",strUserId);
        }
        return strUserId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_scorechg:
                // The request starts only after the user and score checks in canChargeScore pass.
                if(canChargeScore()) {
                    doScoreChange();
                }
                break;
            case R.id.btn_taoshop:
                // Opens the shop screen; this activity stays on the back stack.
                Intent taobao_intent = new Intent(ShowGiftInfoActivity.this,TaoBaoActivity.class);
                startActivity(taobao_intent);
                break;
        }
    }

    /**
     * Returns true only for a registered user whose stored score covers the shown gift score; each
     * failure shows its own dialog.
     */
    private boolean canChargeScore() {
        boolean bCharge = false;
        String strUserId = getCurrentUserID();

        if(strUserId != null && strUserId.length()>0) {
            bCharge = true;
        } else {
            // Unregistered users get a dialog whose button opens registration; this screen stays
            // open.
            new AlertDialog.Builder(ShowGiftInfoActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("亲，建议您注册后再进行积分兑换！")
                    .setPositiveButton("去注册",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent reg_intent = new Intent(ShowGiftInfoActivity.this,RegUserActivity.class);
                            startActivity(reg_intent);
                        }
                    })
                    .show();
        }

        if(!bCharge) {return false;}

        String strScore = tv_giftinfo_score.getText().toString().trim();
        int iScore = 0;
        // Non-numeric text counts as 0, so the score check then always passes.
        if(CacheInfoMgr.isNumeric(strScore)) {
            iScore = Integer.parseInt(strScore);
        }
        int iOldScore = getCurrentUserScore();
        // Example: shown "120" with 100 stored fails; with 120 stored it passes, since equal is
        // enough.
        if(iOldScore < iScore) {
            new AlertDialog.Builder(ShowGiftInfoActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("亲，积分不足以兑换哟！")
                    .setPositiveButton("知道了",null)
                    .show();
            return false;
        }

        return true;
    }

    private void doScoreChange() {
        // View text is read here on the main thread and captured for the worker thread.
        final String strGiftName = tv_giftinfo_name.getText().toString().trim();
        final String strChgScore = tv_giftinfo_score.getText().toString().trim();
        final String strUserId = getCurrentUserID();
        // The buy id is made on the client and sent with the order.
        final String strBuyID = createBuyID();

        // Disabled to block repeat orders until the handler re-enables it on MSG_BUY_OK or
        // MSG_BUY_NOK.
        btn_scorechg.setEnabled(false);

        new Thread() {
            @Override
            public void run() {
                String charge_url = getResources().getString(R.string.charge_gift_asp);

                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(15,TimeUnit.SECONDS);
                clientBuilder.readTimeout(15,TimeUnit.SECONDS);
                OkHttpClient client = clientBuilder.build();

                FormBody.Builder bodyBuilder = new FormBody.Builder();
                bodyBuilder.add("userid",strUserId);
                bodyBuilder.add("cptype",strGiftName);
                bodyBuilder.add("cpscore",strChgScore);
                bodyBuilder.add("buyid",strBuyID);
                FormBody body = bodyBuilder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.post(body);
                requestBuilder.url(charge_url);
                Request request = requestBuilder.build();
                Call call = client.newCall(request);

                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        Log.i("xyz-result", strResult);

                        Message msg = mh_Handler.obtainMessage();
                        msg.what = MSG_BUY_OK;
                        msg.obj = strResult;
                        mh_Handler.sendMessage(msg);

                    } else {
                        response.close();
                        mh_Handler.sendEmptyMessage(MSG_BUY_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_Handler.sendEmptyMessage(MSG_BUY_NOK);
                }
            }
        }.start();
    }

    private String createBuyID() {
        // The pattern gives a 17-digit id precise to the millisecond, so two calls in the same
        // millisecond give the same id.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date();
        return format.format(date);
    }

    /**
     * Returns the stored score, 0 when none has been saved.
     */
    private int getCurrentUserScore() {
        String strConfigFile = getResources().getString(R.string.config_file);
        String strSroreKey = getResources().getString(R.string.user_score_key);

        int iScore = 0;
        SharedPreferences spf = getSharedPreferences(strConfigFile,MODE_PRIVATE);
        iScore = spf.getInt(strSroreKey,0);

        return iScore;
    }

    /**
     * Same lookup as getLocalUserId but without the debug popup; returns "" for an unregistered
     * user.
     */
    private String getCurrentUserID() {
        String strUserId = "";

        String strConfigFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);

        SharedPreferences spf = getSharedPreferences(strConfigFile,MODE_PRIVATE);
        strUserId = spf.getString(strUserKey,"");
        Log.i("PushHelp-getCurrentUserID-xyz-1-UserID=",strUserId);

        return strUserId;
    }

    /**
     * GETs the URL on a worker thread with 15-second connect and read timeouts and posts
     * MSG_LOAD_OK with the trimmed body, or MSG_LOAD_NOK on a failed status or IOException.
     */
    private void DownLoad_Link_String(String fullUrl) {
        final String strLinkURL = fullUrl;
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                Request.Builder re_builder = new Request.Builder();
                re_builder.get();
                re_builder.url(strLinkURL);
                Request request = re_builder.build();
                Call call = client.newCall(request);

                try {
                    Response response = call.execute();
                    if(response.isSuccessful()) {
                        String strResult = response.body().string().trim();

                        // Guards each post against a missing handler.
                        if (mh_Handler != null) {
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = strResult;
                            mh_Handler.sendMessage(msg);
                        }
                    } else {
                        response.close();
                        if (mh_Handler != null) {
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

    /**
     * Loads the next page when scrolling stops with the footer in view, or shows the end text once
     * the server has reported its last page.
     */
    private class GiftScrollLister implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState != SCROLL_STATE_IDLE) {
                mb_isScrolling = true;
            } else {
                mb_isScrolling = false;
                // getCount includes the footer; e.g. 10 rows give a count of 11, and last visible
                // position 10 means the footer is on screen.
                if(lv_usergiftlist.getLastVisiblePosition()+1 == lv_usergiftlist.getCount()) {
                    if (mb_LoadResume) {
                        // Raised before the request; MSG_LOAD_NOK lowers it so the next scroll
                        // retries the same page.
                        mi_loadpage++;
                        load_Data();
                    } else {
                        if(footerView != null) {
                            TextView tvfoot = (TextView) footerView.findViewById(R.id.tv_footer);
                            tvfoot.setText("》》 没有更多了 《《");
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    /**
     * Static with a WeakReference so queued messages do not keep a finished activity alive; it
     * handles messages on the looper of the thread that created it, here the main thread from
     * onCreate.
     */
    private static class ShowGiftInfoHandler extends Handler {
        private final WeakReference<ShowGiftInfoActivity> mActivity;

        public ShowGiftInfoHandler(ShowGiftInfoActivity curActivity) {
            mActivity = new WeakReference<ShowGiftInfoActivity>(curActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShowGiftInfoActivity gftInfoActivity = mActivity.get();
            if(gftInfoActivity != null) {
                // Results that arrive after onDestroy are ignored.
                if(!gftInfoActivity.mb_isActivityRun) { return; }

                String strRecord = "";
                switch (msg.what) {
                    case MSG_LOAD_OK:
                        strRecord = (String)msg.obj;

                        // A page-1 result replaces the list; later pages append to it.
                        if(gftInfoActivity.mi_loadpage == 1 ) {
                            gftInfoActivity.giftListData.clear();
                        }

                        gftInfoActivity.showDataList(strRecord);

                        // showDataList may have just cleared mb_LoadResume, so the footer text is
                        // chosen after parsing.
                        if(gftInfoActivity.footerView != null) {
                            if(!gftInfoActivity.mb_LoadResume) {
                                TextView tvfoot = (TextView) gftInfoActivity.footerView.findViewById(R.id.tv_footer);
                                tvfoot.setText("》》 没有更多了 《《");
                            } else {
                                TextView tvfoot = (TextView) gftInfoActivity.footerView.findViewById(R.id.tv_footer);
                                tvfoot.setText("》》 向上滑动加载 《《");
                            }
                        }

                        gftInfoActivity.endLoad();
                        gftInfoActivity.mb_isScrolling = false;
                        break;
                    case MSG_LOAD_NOK:
                        Toast.makeText(gftInfoActivity,"信息读取失败!",Toast.LENGTH_SHORT).show();
                        // The page number never drops below 1, so a failed first page is retried
                        // as page 1.
                        if(gftInfoActivity.mi_loadpage > 1) {
                            gftInfoActivity.mi_loadpage--;
                        }
                        gftInfoActivity.endLoad();
                        gftInfoActivity.mb_isScrolling = false;
                        break;

                    case MSG_BUY_OK:
                        // Re-enables the button that doScoreChange disabled.
                        gftInfoActivity.btn_scorechg.setEnabled(true);
                        // The local score is lowered before showCurrentScore reads it.
                        gftInfoActivity.reduceUserScore();
                        gftInfoActivity.showCurrentScore();
                        // Reloads from page 1 with paging re-enabled so the new purchase appears
                        // at the start of a fresh list.
                        gftInfoActivity.mi_loadpage = 1;
                        gftInfoActivity.mb_LoadResume = true;
                        gftInfoActivity.load_Data();
                        break;

                    case MSG_BUY_NOK:
                        // The stored score is not touched on failure.
                        gftInfoActivity.btn_scorechg.setEnabled(true);
                        new AlertDialog.Builder(gftInfoActivity)
                                .setTitle("温馨提示")
                                .setMessage("系统错误，兑换失败！")
                                .setPositiveButton("关闭",null)
                                .show();
                        break;

                    case MSG_SELL_OK:
                        // Adds mi_chgScore, set by doGift2Score before the request.
                        gftInfoActivity.addUserScore();
                        gftInfoActivity.showCurrentScore();
                        // Same reload from page 1 as after a purchase, so the returned gift leaves
                        // the list.
                        gftInfoActivity.mi_loadpage = 1;
                        gftInfoActivity.mb_LoadResume = true;
                        gftInfoActivity.load_Data();
                        break;

                    case MSG_SELL_NOK:
                        // The stored score is not touched on failure.
                        new AlertDialog.Builder(gftInfoActivity)
                                .setTitle("温馨提示")
                                .setMessage("系统错误，兑换失败！")
                                .setPositiveButton("关闭",null)
                                .show();
                        break;
                }
            }
        }
    }

    /**
     * Wraps hookWebView; false makes createHTMLView skip the WebView and hide its container.
     */
    private boolean CanWebViewHook() {
        boolean bRet = true;

        try {
            hookWebView();
        } catch (Exception e) {
            bRet = false;
            e.printStackTrace();
        }

        return bRet;
    }

    // Creates the WebView provider instance through reflection when the factory has none yet
    public static void hookWebView() {
        // Every failure inside is caught and logged, so the caller sees no exception.
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            // A provider that already exists is left as it is.
            if (sProviderInstance != null) {
                Log.d("hookWebView","sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod;
            // The factory method's name depends on the API level; below 22 the method returns
            // without changes.
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i("hookWebView","Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            // The looked-up method is static, so the receiver passed here is ignored.
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if(providerConstructor != null){
                providerConstructor.setAccessible(true);
                Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
                delegateConstructor.setAccessible(true);
                // The provider is built around a new WebViewDelegate made through its non-public
                // no-arg constructor.
                sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
                Log.d("sProviderInstance:{}",sProviderInstance.toString());
                // sProviderInstance is static, so the first argument to set is ignored.
                field.set("sProviderInstance",sProviderInstance);
            }
            Log.d("hookWebView","Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void createHTMLView() {
        // The WebView is built in code instead of the layout so that a failure can fall back to no
        // overlay.
        if(CanWebViewHook()) {
            try {
                wv_showInfo = new WebView(this);
                webViewContainer.addView(wv_showInfo);

                // addView gave the view default params, so getLayoutParams is not null here.
                ViewGroup.LayoutParams layoutParams = wv_showInfo.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_showInfo.setLayoutParams(layoutParams);

                wv_showInfo.setBackgroundColor(Color.TRANSPARENT);

                initWebViewSettings();
            } catch (Exception e) {
                e.printStackTrace();
                // With wv_showInfo null, load_Data and endLoad skip the overlay and the list still
                // loads.
                wv_showInfo = null;
                webViewContainer.setVisibility(View.GONE);
            }
        } else {
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    private void initWebViewSettings() {
        WebSettings settings = wv_showInfo.getSettings();
        settings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放
        settings.setLoadWithOverviewMode(true);

        // No cache, so the loading page is read fresh each time.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content settings exist only on API 21 and later.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setDefaultTextEncodingName("UTF-8");

        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String errorHtml = "<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>";
                // Any load error replaces the page with this inline HTML.
                view.loadData(errorHtml, "text/html", "UTF-8");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets links load inside this WebView.
                return false;
            }
        });
    }
}
