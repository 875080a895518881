/*
 * Lets the user set a nickname and grade, send them to a registration endpoint, and see their
 * avatar and server-side stats. Settings live in one private SharedPreferences file: onCreate
 * reads the saved nickname, grade and photo, and fetches the stats if a user ID is already stored.
 * Background threads do the HTTP calls and post results to a Handler on the UI thread. On a
 * successful save, that Handler writes the nickname and grade locally, marks the user as
 * registered, and grants a first-time score. A WebView, prepared by a reflective provider setup,
 * shows a loading page over the form while a save is running.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Handles clicks from five controls. Calls back the UserAddInfoActivity screen with REQUEST_CODE
 * and the photo screen with CacheInfoMgr.INTENT_REQUEST_UPPHOTO.
 */
public class RegUserActivity extends AppCompatActivity implements View.OnClickListener {
    private CircleImageView iv_user_img;
    private EditText et_net_name;
    private Spinner spinner_user_grade;
    private Button btn_save_reguser;
    private ImageButton ibtn_reguser_back;
    private TextView tv_result;
    private boolean mb_isUserReg; //用户是否注册过信息
    /**
     * Set true in onCreate and false in onDestroy. The Handler drops any message that arrives
     * while it is false, so late network results never touch destroyed views.
     */
    private boolean mb_isActivityRun;
    /**
     * Built in onCreate on the main thread, so both worker threads reach the UI only by posting
     * messages here.
     */
    private Handler mh_MsgHander;
    private TextView tv_userinfo;
    private Button btn_more;
    private TextView tv_idinfo;
    private ImageButton ibtn_id_add;

    /**
     * Request code for UserAddInfoActivity; onActivityResult reloads the saved profile only for
     * this code.
     */
    private static final int REQUEST_CODE = 9;

    /**
     * A view that takes focus on each resume, so the nickname field does not start out focused.
     */
    private View focus;

    /**
     * Null when the WebView could not be created. Every use checks for null first.
     */
    private WebView wv_showInfo;
    private FrameLayout webViewContainer;

    /**
     * Used as Message.what values. They share the Handler's switch with the R.integer registration
     * codes.
     */
    static final int MSG_LOAD_FAIL = 324;
    static final int MSG_GET_USERINFO_OK = 307;

    /**
     * The order matters: init must bind the views before initRegUserInfo and initUserPhoto fill
     * them, and before load_Content's reply can reach tv_userinfo.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userreg);

        mb_isActivityRun = true;
        mh_MsgHander = new RegUserHandler(this);

        init();

        initRegUserInfo();
        initUserPhoto();

        load_Content();
    }

    /**
     * Starts the stats download only when a user ID is already stored. It does not create one;
     * getCurrentUserID does that during the first save.
     */
    private void load_Content() {
        // 读取当前ID信息
        String strDefVal = "";
        Resources res = getResources();
        String strConfigFile = res.getString(R.string.config_file);
        String strUserKey = res.getString(R.string.user_key);
        SharedPreferences prefs;
        prefs = getSharedPreferences(strConfigFile, MODE_PRIVATE);
        strDefVal=prefs.getString(strUserKey,"");
        // The stored ID is appended directly to the endpoint string from resources. The reply
        // arrives later as MSG_GET_USERINFO_OK.
        if( (strDefVal!=null) && strDefVal.length()>0 ) {
            String klink = getResources().getString(R.string.get_top_userinfox_asp)
                    + strDefVal;
            DownLoad_Link_String(klink, MSG_GET_USERINFO_OK );
            return;
        }
    }


    /**
     * Pulls each named value out of the key=value reply through CacheInfoMgr.getValueByKey. Any
     * exception is only printed, and the stats line stays as it was.
     */
    private void showTopUserInfo(String content) {
        try {
            // fansnum=18&connum=82&asknum=93&answernum=1234&userid=xxxx&tags=qwer
            String strAskNum = CacheInfoMgr.getValueByKey(content,"asknum");
            String strHelpNum = CacheInfoMgr.getValueByKey(content,"answernum");
            String strFansNum = CacheInfoMgr.getValueByKey(content,"fansnum");
            String strConNum = CacheInfoMgr.getValueByKey(content,"connum");
            String strUserID = CacheInfoMgr.getValueByKey(content,"userid");
            String strGoodUser = CacheInfoMgr.getValueByKey(content,"gooduser");
            // Html.fromHtml renders the font tags, so the five counts show in red inside one
            // TextView.
            tv_userinfo.setText(Html.fromHtml(
                    " （ 粉丝：<font color='#FF0000'>" +strFansNum+"</font>"
                    +"  关注：<font color='#FF0000'>"+strConNum+"</font>"
                    +"  求助：<font color='#FF0000'>"+strAskNum+"</font>"
                    +"  答复：<font color='#FF0000'>"+strHelpNum+"</font>"
                    +"  答优指数："+ "<font color='#FF0000'>"+strGoodUser+"</font> "
                    +"）"
                    )
            );
            // The ID is put into tv_idinfo here, but that view is only made visible when btn_more
            // is clicked.
            tv_idinfo.setText(strUserID);
            btn_more.setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so that queued Handler messages are ignored from this
        // point on.
        mb_isActivityRun = false;
        super.onDestroy();
    }

    /**
     * Loads the nickname and grade into the form and works out mb_isUserReg from the nickname
     * alone. Runs at startup and again after UserAddInfoActivity returns.
     */
    private void initRegUserInfo() {
        String strDefVal = "";
        Resources res = getResources();
        SharedPreferences prefs;
        String strConfigFile = res.getString(R.string.config_file);
        mb_isUserReg = false;

        prefs = getSharedPreferences(strConfigFile, MODE_PRIVATE);

        strDefVal = prefs.getString(res.getString(R.string.net_name), "");
        et_net_name.setText(strDefVal);

        int nSelectIndex;
        nSelectIndex = prefs.getInt(res.getString(R.string.user_grade), 0);
        // The default grade index is 0, so a first run selects the first spinner entry.
        spinner_user_grade.setSelection(nSelectIndex, true);

        // Registered means a non-empty saved nickname. The nickname is saved only after the server
        // reports success, so a failed save leaves this false.
        if (strDefVal.length() > 0) {
            mb_isUserReg = true;
        }
    }


    /**
     * Uses the local photo if the file named in preferences exists (default "userphoto.jpg").
     * Otherwise it loads the server image URL, with the same drawable shown while loading and on
     * error.
     */
    private void initUserPhoto() {
        Resources res = getResources();
        String strConfigFile = res.getString(R.string.config_file);
        SharedPreferences readPrefs = getSharedPreferences(strConfigFile, MODE_PRIVATE);
        String defPhotoName = "userphoto.jpg";
        String strPhotoFileName = readPrefs.getString(
                res.getString(R.string.user_photo_file),defPhotoName);
        CacheInfoMgr cfMgr = CacheInfoMgr.Instance();
        String strSysFilePath = cfMgr.getSystemDBFilePath(this,strPhotoFileName);
        Log.i("zlq-usercenter", strSysFilePath);
        if (cfMgr.isFileExist(strSysFilePath)) {
            Glide.with(this)
                    .load(strSysFilePath)
                    .asBitmap()
                    .fitCenter()
                    .into(iv_user_img);
        }
        else {
            // The server path from CacheInfoMgr is only partial; getUserImgWholeURL turns it into
            // a full URL from resources.
            String strServImgPath = cfMgr.getUserServImgPath(this);
            strServImgPath = CacheInfoMgr.getUserImgWholeURL(getResources(),strServImgPath);
            Glide.with(this)
                    .load(strServImgPath)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.dd_zaker_user_pre_2x)
                    .error(R.drawable.dd_zaker_user_pre_2x)
                    .into(iv_user_img);
        }
    }

    /**
     * Called only from the Handler after the server replies with "success", so the local copy
     * never runs ahead of the server. It stores the spinner position, not its text.
     */
    private void saveRegUserInfo() {
        // 注册信息保存到配置文件中
        String regNetName = et_net_name.getText().toString();
        int nSelectIndex = spinner_user_grade.getSelectedItemPosition();

        Resources res = getResources();
        String strConfigFile = res.getString(R.string.config_file);
        SharedPreferences writePrefs;
        SharedPreferences.Editor editor;
        writePrefs = getSharedPreferences(strConfigFile, MODE_PRIVATE);
        editor = writePrefs.edit();
        editor.putString(res.getString(R.string.net_name), regNetName);
        editor.putInt(res.getString(R.string.user_grade), nSelectIndex);
        // commit writes synchronously on the UI thread. initRegUserInfo reads these same keys back
        // later.
        editor.commit();
    }

    /**
     * Adds score to the stored total and returns the new sum, but only while the user is still
     * unregistered. For example, a stored 200 plus a passed 300 stores and returns 500. When the
     * user is already registered, the argument comes back unchanged and nothing is written.
     */
    private int calcUserScoreToConfig(int score) {
        Resources res = getResources();
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        String strConfigFile = res.getString(R.string.config_file);
        prefs = getSharedPreferences(strConfigFile,MODE_PRIVATE);
        // The Handler calls this before setting mb_isUserReg to true, so the bonus is written once
        // per first registration.
        if( mb_isUserReg == false ) {
            String strUserScoreKey = res.getString(R.string.user_score_key);
            int nOldScore = prefs.getInt(strUserScoreKey,0);
            score += nOldScore;
            editor = prefs.edit();
            editor.putInt( strUserScoreKey,score);
            editor.commit();
        }
        return score;
    }

    /**
     * webViewContainer must be bound before createHTMLView runs, because that method adds the
     * WebView to it or hides it.
     */
    private void init() {
        iv_user_img = (CircleImageView) findViewById(R.id.iv_user_img);
        focus = (View) findViewById(R.id.focus);
        tv_result = (TextView) findViewById(R.id.tv_result);
        webViewContainer = (FrameLayout)findViewById(R.id.web_loading_container);
        et_net_name = (EditText) findViewById(R.id.et_net_name);
        spinner_user_grade = (Spinner) findViewById(R.id.spinner_user_grade);
        btn_save_reguser = (Button) findViewById(R.id.btn_save_reguser);
        ibtn_reguser_back = (ImageButton) findViewById(R.id.ibtn_reguser_back);
        tv_userinfo = (TextView) findViewById(R.id.tv_userinfo);
        tv_idinfo = (TextView) findViewById(R.id.tv_idinfo);
        btn_more = (Button) findViewById(R.id.btn_more);
        ibtn_id_add = (ImageButton)findViewById(R.id.ibtn_id_add);

        btn_save_reguser.setOnClickListener(this);
        ibtn_reguser_back.setOnClickListener(this);
        iv_user_img.setOnClickListener(this);
        btn_more.setOnClickListener(this);
        ibtn_id_add.setOnClickListener(this);

        // The WebView starts invisible. It is only shown as a loading overlay while doRegUserInfo
        // is running.
        createHTMLView();
        if(wv_showInfo!=null){
            wv_showInfo.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The avatar and save buttons both go through CheckUserInfoOK first, so an empty nickname
        // or grade shows a dialog instead of acting.
        switch (v.getId()) {
            case R.id.iv_user_img: {
                if( CheckUserInfoOK() ) {
                    // Uploading a photo needs a completed save first. mb_isUserReg only turns true
                    // after the server confirms it.
                    if (mb_isUserReg == false) {
                        AlertDialog.Builder ad = new AlertDialog.Builder(this);
                        ad.setTitle("温馨提示")
                                .setMessage("请先保存用户基本信息！")
                                .setNegativeButton("知道了", null).show();
                    } else {
                        Intent UploadPhotoIntent = new Intent(RegUserActivity.this,
                                UploadPhotoActivity.class);
                        // The result for this request code is not handled in onActivityResult, so
                        // the avatar is not reloaded here after an upload.
                        startActivityForResult(UploadPhotoIntent, CacheInfoMgr.INTENT_REQUEST_UPPHOTO);
                    }
                }
                break;
            }
            case R.id.ibtn_reguser_back: {
                // 返回
                finish();
                break;
            }
            case R.id.btn_save_reguser: {
                if( CheckUserInfoOK() ) {
                    doRegUserInfo();
                }
                break;
            }
            case R.id.btn_more: {
                // Reveals the ID text that showTopUserInfo filled in. Nothing hides it again.
                tv_idinfo.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.ibtn_id_add: {
                Intent cintent = new Intent(this,UserAddInfoActivity.class);
                // On return, onActivityResult reloads the nickname and grade from preferences.
                startActivityForResult(cintent,REQUEST_CODE);
                break;
            }
            default:
                break;
        }
    }

    @Override
// 这个才是接收标签通过startActivityForResult启动的Activity通过setResult传回来的数据
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_CODE:
                // Reloads the stored nickname and grade on return from UserAddInfoActivity,
                // whatever the result code. Other request codes, such as INTENT_REQUEST_UPPHOTO from
                // the photo screen, reload nothing.
                initRegUserInfo();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 检查注册信息是否正确
    private boolean CheckUserInfoOK() {
        // 手机信息
        boolean mb_isOK = true;

        // Device info is only logged. Any failure is printed and does not affect the validation
        // result.
        try {
            PhoneInfo pi = new PhoneInfo(this);
            String pinfo = pi.getDeviceInfo();
            if( pinfo != null ) {
                Log.i("zlq-RegUserActivity", pinfo);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        // 检查昵称
        if (et_net_name.getText().toString().trim().length() <= 0) {
            mb_isOK = false;
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("温馨提示")
                    .setMessage("请填写用户名(必填)")
                    .setNegativeButton("知道了", null).show();
        }

        // 年级
        if( mb_isOK == true ) {
            // Checked only when the nickname passed, so at most one warning dialog appears per
            // call.
            if (spinner_user_grade.getSelectedItem().toString().length() <= 0 ) {
                mb_isOK = false;
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("温馨提示")
                        .setMessage("请选择年级(必填)")
                        .setNegativeButton("知道了", null).show();
            }
        }

        // True only when the trimmed nickname and the selected grade text are both non-empty.
        return mb_isOK;
    }

    /**
     * Returns the stored user ID, creating one with CacheInfoMgr.createUserId and persisting it if
     * none exists. After the first save, load_Content can therefore fetch stats on later launches.
     */
    private String getCurrentUserID() {
        Resources res = getResources();
        String strDefVal = "";
        // 读取当前ID信息
        String strConfigFile = res.getString(R.string.config_file);
        String strUserKey = res.getString(R.string.user_key);
        SharedPreferences readPrefs;
        readPrefs = getSharedPreferences(strConfigFile, MODE_PRIVATE);
        strDefVal = readPrefs.getString(strUserKey,strDefVal);
        Log.i("RegUser-getCurrentUserID-zlq-1-UserID=",strDefVal);
        // Both null and empty count as missing. An ID that has been created is reused on every
        // later call.
        if( (strDefVal==null) || (strDefVal.length()<=0) ) {
            CacheInfoMgr.PopDebugInfo(this, "RegUser-getCurrentUserID-zlq-1-UserID=", strDefVal);
            strDefVal = CacheInfoMgr.createUserId();
            SharedPreferences.Editor editor;
            editor = readPrefs.edit();
            editor.putString(strUserKey,strDefVal);
            editor.commit();
            Log.i("RegUser-getCurrentUserID-zlq-2-UserID=",strDefVal);
        }
        return strDefVal;
    }

    /**
     * Shows the loading page, collects the form values on the UI thread, then posts them from a
     * worker thread. The outcome comes back to the Handler as REG_USER_SUCCESS or REG_USER_FAIL.
     */
    private void doRegUserInfo() {
        if( wv_showInfo != null ){
            wv_showInfo.setVisibility(View.VISIBLE);
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
        }

        Resources res = getResources();
        SharedPreferences readPrefs;
        String strConfigFile = res.getString(R.string.config_file);
        String strUserKey = res.getString(R.string.user_key);
        readPrefs = getSharedPreferences(strConfigFile, MODE_PRIVATE);

        // getCurrentUserID can write preferences, so it runs here on the UI thread before the
        // worker starts. The form values are captured as finals for the same reason.
        final String strUserName = getCurrentUserID();

        final String strNetName = et_net_name.getText().toString();
        final String strGrade = spinner_user_grade.getSelectedItem().toString();

        // Every save request sends this same fixed score, whatever is stored locally.
        final String strScore = "500";

        // Disabled until the Handler gets either result, which blocks double submits. Both Handler
        // branches turn it back on.
        btn_save_reguser.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                Resources res = getResources();
                String savereguser = res.getString(R.string.save_reguser_asp);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient ohc = builder.build();
                FormBody formBody = new FormBody.Builder()
                        // username=xxxx&netname=yyy&grade=1-6&score=555
                        .add("username", strUserName)
                        .add("netname", strNetName)
                        .add("grade", strGrade)
                        .add("score", strScore)
                        .build();

                Call request = ohc.newCall(new Request.Builder()
                        .post(formBody)
                        .url(savereguser)
                        .build());

                try {
                    Response response = request.execute();
                    // Only the HTTP status is checked here. Whether the save actually worked is
                    // decided later by looking for "success" in the body.
                    if (response.isSuccessful()) {
                        String result = response.body().string().trim();
                        Log.i("zlq-result", result);
                        Message msg = mh_MsgHander.obtainMessage();
                        msg.what = R.integer.REG_USER_SUCCESS;
                        msg.obj = result;
                        mh_MsgHander.sendMessage(msg);
                    } else {
                        // A non-2xx response and an IOException both end in the same REG_USER_FAIL
                        // message, so the button is always re-enabled.
                        response.close();
                        mh_MsgHander.sendEmptyMessage(R.integer.REG_USER_FAIL);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_MsgHander.sendEmptyMessage(R.integer.REG_USER_FAIL);
                }
            }
        }.start();
    }

    /**
     * Each resume moves focus to the placeholder view, away from the nickname field.
     */
    @Override
    protected void onResume() {
        super.onResume();
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }


    /**
     * Runs a GET on a new thread and posts the trimmed body under nMsg, or MSG_LOAD_FAIL on a
     * non-2xx status. An IOException is only printed, so the stats line keeps its previous text.
     */
    private void DownLoad_Link_String(final String url, final int nMsg) {
            new Thread() {
                @Override
                public void run() {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(15, TimeUnit.SECONDS);
                    builder.readTimeout(15, TimeUnit.SECONDS);
                    OkHttpClient ohc = builder.build();
                    Call call = ohc.newCall(new Request.Builder()
                            .get()
                            .url(url)
                            .build());
                    try {
                        Response response = call.execute();
                        if (response.isSuccessful()) {
                            String result = response.body().string().trim();
                            // The null check covers the case where the Handler field is unset; the
                            // Handler itself also drops messages once the activity stops running.
                            if( mh_MsgHander != null ) {
                                Message msg = mh_MsgHander.obtainMessage();
                                msg.what = nMsg;
                                msg.obj = result;
                                mh_MsgHander.sendMessage(msg);
                            }
                        } else {
                            response.close();
                            if( mh_MsgHander != null ) {
                                mh_MsgHander.sendEmptyMessage(MSG_LOAD_FAIL);
                            }
                        }
                    } catch (IOException e) {
                        // No message is sent on this path, unlike doRegUserInfo's worker.
                        e.printStackTrace();
                    }
                }
            }.start();
    }



    /**
     * Static and holding only a WeakReference, so pending messages do not keep a finished activity
     * alive.
     */
    private static class RegUserHandler extends Handler {
        private final WeakReference<RegUserActivity>  mActivity;
        public RegUserHandler( RegUserActivity act ) {
            mActivity = new WeakReference<RegUserActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            RegUserActivity activity = mActivity.get();
            // The activity has already been collected, so the message is dropped.
            if( activity == null ) return;
            if (activity.mb_isActivityRun == true) {
                switch (msg.what) {
                    case R.integer.REG_USER_SUCCESS:
                        activity.btn_save_reguser.setEnabled(true);
                        String strRegVal = (String) msg.obj;
                        // The server reply is plain text, and any body containing "success" counts
                        // as saved. Anything else is shown to the user after "保存失败：".
                        if (strRegVal.contains("success")) {
                            StringBuilder MSG = new StringBuilder();
                            // Checked before mb_isUserReg is set to true below, so the bonus toast
                            // and score are given once, on the first successful save.
                            if (!activity.mb_isUserReg) {
                                int nScore = CacheInfoMgr.NEW_USER_SCORE;
                                activity.calcUserScoreToConfig(nScore);
                                MSG.append("   赠送积分 ")
                                   .append(nScore)
                                   .append("    ");
                                new ToastUtil()
                                        .Short(activity.getApplicationContext(),MSG.toString())
                                        .setToastBackground(Color.WHITE,R.drawable.toast_radius)
                                        .show();
                            }
                            if (activity.tv_result != null) {
                                activity.tv_result.setText("用户信息保存成功！");
                            }
                            // Local nickname and grade are saved only after server confirmation.
                            // Setting the flag afterwards then enables photo upload.
                            activity.saveRegUserInfo();
                            activity.mb_isUserReg = true;
                        } else {
                            if (activity.tv_result != null) {
                                activity.tv_result.setText("保存失败：" + strRegVal);
                            }
                        }
                        // Hides the loading overlay on both success and server-reported failure.
                        if( activity.wv_showInfo != null ){
                            activity.wv_showInfo.setVisibility(View.INVISIBLE);
                            activity.wv_showInfo.loadUrl("null");
                        }
                        break;

                    // Sent for network errors and non-2xx statuses. The form stays editable so the
                    // user can retry.
                    case R.integer.REG_USER_FAIL:
                        activity.btn_save_reguser.setEnabled(true);
                        if (activity.tv_result != null) {
                            activity.tv_result.setText("保存失败：" + "服务器没有响应");
                        }
                        if( activity.wv_showInfo != null ){
                            activity.wv_showInfo.setVisibility(View.INVISIBLE);
                            activity.wv_showInfo.loadUrl("null");
                        }
                        break;

                    // The reply to load_Content's GET, parsed as key=value pairs.
                    case MSG_GET_USERINFO_OK: {
                        activity.showTopUserInfo( (String)msg.obj);
                        break;
                    }

                    // Sent only by DownLoad_Link_String on a non-2xx status.
                    case MSG_LOAD_FAIL: {
                        activity.tv_userinfo.setText( "获取用户基本信息失败！");
                    }
                }
            }
        }
    }


    /**
     * Creates the WebView in code inside webViewContainer instead of inflating it. If the provider
     * setup or creation fails, wv_showInfo stays null and the container is hidden.
     */
    private void createHTMLView() {
            if( CanWebViewHook() ) {
                try {
                    wv_showInfo = new WebView(this);
                    webViewContainer.addView(wv_showInfo);
                    ViewGroup.LayoutParams lp = wv_showInfo.getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    wv_showInfo.setLayoutParams(lp);
                    // A transparent background, so the loading page shows over the form without an
                    // opaque box.
                    wv_showInfo.setBackgroundColor(0);
                    initWebViewSettings();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Later code sees null and skips the loading overlay.
                    wv_showInfo = null;
                    webViewContainer.setVisibility(View.GONE);
                }
            }
            else{
                wv_showInfo = null;
                webViewContainer.setVisibility(View.GONE);
            }
    }

    /**
     * Returns false only if hookWebView throws. Any Exception it throws is caught here and
     * printed.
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
     * Puts a WebView provider instance into WebViewFactory's private static field using
     * reflection. It returns early if one is already set, or on API 21 and below. The provider
     * class comes from getProviderClass above API 22 and from getFactoryClass on API 22. Any
     * Throwable is caught and printed.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            // A provider already exists, so nothing is replaced.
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
            // The method is static, so reflection ignores the object passed to invoke.
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                // The provider is built with a fresh WebViewDelegate from its private no-argument
                // constructor.
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // sProviderInstance is a static field, so Field.set ignores its first argument and
                // stores into the shared class slot.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * JavaScript is enabled and UTF-8 is the default text encoding for the loading.html asset
     * shown during saves.
     */
    private void initWebViewSettings() {
        WebSettings settings = wv_showInfo.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);//缓存
        settings.setJavaScriptEnabled(true);// 支持js
        settings.setDefaultTextEncodingName("UTF-8");//设置默认的文本编码名称

        // The client replaces failed loads and keeps link navigation inside this WebView.
        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Replaces the WebView's error page with an empty document. This overload is only
                // called on API 23 and above.
                view.loadData("<html><body></body></html>", "text/html", "UTF-8");
            }

            // 当用户点击html时，不交给系统处理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load the URL itself.
                return false;
            }
        });
    }

}
