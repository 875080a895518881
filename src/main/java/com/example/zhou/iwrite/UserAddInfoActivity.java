/*
 * Handles two server operations for an added account: registering a name and password under the
 * current user ID, and looking up an account by name and password so it can be activated on this
 * device. Both requests run on new threads through OkHttp. Each thread posts an outcome code, with
 * the trimmed response text, to AddUserHandler, which updates the views. After a successful
 * lookup, the find button's text changes to applydacc_txt. The next click on it asks for
 * confirmation and then copies the username, net name and grade index from the stored lookup
 * result into the shared-preferences file that getCurrentUserID reads. The weak reference and
 * mb_isActivityRun let the handler drop results that arrive after the activity is destroyed.
 */
package com.example.zhou.iwrite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UserAddInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText et_adduser;
    private EditText et_password;
    private EditText et_password1;
    private EditText et_adduserfind;
    private EditText et_passwordfind;
    private Button btn_saveaddinfo;
    private Button btn_findaddinfo;
    private ImageButton ibtn_back;
    private TextView tv_setinfo;
    private TextView tv_result;
    /**
     * Created in onCreate, so it handles messages on the main thread; the worker threads only post
     * to it.
     */
    private Handler mh_MsgHander;
    /**
     * Raw text of the last successful lookup, set by showFindSuccessInfo and read by
     * ApplayFindUserInfo; empty until a lookup succeeds.
     */
    private String mstr_theFindUserInfo;
    private View focus;
    /**
     * Cleared in onDestroy; the handler ignores every message once it is false.
     */
    private boolean mb_isActivityRun;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_useraddinfo);

        mstr_theFindUserInfo = "";
        mb_isActivityRun = true;
        // The handler must exist before any click can start a worker thread that posts to it.
        mh_MsgHander = new AddUserHandler(this);
        initUI();
    }

    private void initUI() {
        focus = findViewById(R.id.focus);
        et_adduser = (EditText) findViewById(R.id.et_adduser);
        et_password = (EditText) findViewById(R.id.et_password);
        et_password1 = (EditText) findViewById(R.id.et_password1);
        et_adduserfind = (EditText) findViewById(R.id.et_adduserfind);
        et_passwordfind = (EditText) findViewById(R.id.et_passwordfind);
        btn_saveaddinfo = (Button) findViewById(R.id.btn_saveaddinfo);
        btn_findaddinfo = (Button) findViewById(R.id.btn_findaddinfo);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        tv_setinfo = (TextView) findViewById(R.id.tv_setinfo);
        tv_result = (TextView) findViewById(R.id.tv_result);

        btn_saveaddinfo.setOnClickListener(this);
        btn_findaddinfo.setOnClickListener(this);
        ibtn_back.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_saveaddinfo:
                procSaveAddInfo();
                break;
            case R.id.btn_findaddinfo:
                // The button's text selects the mode; only a successful lookup changes it, and
                // nothing here changes it back, so later clicks keep asking to activate.
                if (btn_findaddinfo.getText().toString().equals(getResources().getString(R.string.applydacc_txt))) {
                    new AlertDialog.Builder(UserAddInfoActivity.this)
                            .setTitle("温馨提示")
                            .setMessage("确定要启动查到的个人账号吗？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ApplayFindUserInfo();
                                }
                            })
                            .show();
                } else {
                    procFindAddInfo();
                }
                break;
            case R.id.ibtn_back:
                finish();
                break;
        }
    }

    private void ApplayFindUserInfo() {
        // Nothing can be activated before a lookup has succeeded.
        if (mstr_theFindUserInfo == null || mstr_theFindUserInfo.length() <= 0) {
            return;
        }
        // Field extraction from the response text is left to CacheInfoMgr.getValueByKey.
        String strusername = CacheInfoMgr.getValueByKey(mstr_theFindUserInfo, "username");
        String strnetname = CacheInfoMgr.getValueByKey(mstr_theFindUserInfo, "netname");
        String strgrade = CacheInfoMgr.getValueByKey(mstr_theFindUserInfo, "grade");
        String[] gradeitems = getResources().getStringArray(R.array.grade_items);
        // The grade is saved as its index in grade_items and falls back to 0 when nothing matches,
        // e.g. text equal to grade_items[2] saves 2.
        int gradeindex = 0;
        if (gradeitems != null) {
            for (int i = 0; i < gradeitems.length; i++) {
                if (strgrade.equals(gradeitems[i])) {
                    gradeindex = i;
                    break;
                }
            }
        }

        // Writes user_key in the same config file that getCurrentUserID reads, so the found
        // username becomes the current user ID from then on.
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file),
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getResources().getString(R.string.user_key), strusername);
        editor.putString(getResources().getString(R.string.net_name), strnetname);
        editor.putInt(getResources().getString(R.string.user_grade), gradeindex);
        // commit writes synchronously before the result text is shown.
        editor.commit();

        tv_result.setText("账户启用完成，请继续使用！");
    }

    private void showFindSuccessInfo(String mResult) {
        // Kept so a later confirmation can apply this lookup without querying again.
        mstr_theFindUserInfo = mResult;
        String strnetname = CacheInfoMgr.getValueByKey(mResult, "netname");
        String strgrade = CacheInfoMgr.getValueByKey(mResult, "grade");
        String strShow = "(successfull!)用户名：" + strnetname + ";年级：" + strgrade;
        tv_result.setText(strShow);
    }

    private void procSaveAddInfo() {
        boolean bResult = this.checkInputOK();
        if (bResult) {
            this.doRegAddUserInfo();
        }
    }

    private void doRegAddUserInfo() {
        // Inputs are read on the UI thread and captured as finals before the worker thread starts.
        final String strUserName = getCurrentUserID();
        final String strAddUserName = et_adduser.getText().toString().trim();
        final String strPassword = et_password.getText().toString().trim();
        // Disabled until the handler receives REG_USER_SUCCESS or REG_USER_FAIL, so repeated taps
        // cannot send duplicate registrations.
        btn_saveaddinfo.setEnabled(false);
        tv_setinfo.setText("正在保存...");
        new Thread() {
            public void run() {
                String strUrl = getResources().getString(R.string.save_adduser_asp);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                // Sends the current user ID as username, the new account name as addname, and the
                // trimmed password.
                RequestBody body = new FormBody.Builder().add("username", strUserName).add("addname", strAddUserName).add("password", strPassword).build();
                Request request = new Request.Builder().post(body).url(strUrl).build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The trimmed server reply is shown unchanged in tv_setinfo, whatever it
                        // says.
                        String strResult = response.body().string().trim();
                        Log.i("zlq-result", strResult);
                        Message msg = mh_MsgHander.obtainMessage();
                        msg.what = UserAddInfoActivity.REG_USER_SUCCESS;
                        msg.obj = strResult;
                        mh_MsgHander.sendMessage(msg);
                    } else {
                        // Non-success responses are closed here; on success, reading the body with
                        // string() consumes and closes it.
                        response.close();
                        mh_MsgHander.sendEmptyMessage(UserAddInfoActivity.REG_USER_FAIL);
                    }
                } catch (IOException e) {
                    mh_MsgHander.sendEmptyMessage(UserAddInfoActivity.REG_USER_FAIL);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Checks run in order, and the first failure writes its message and skips the rest: the
     * trimmed account text must be 1–49 characters; both passwords must be non-blank; the first
     * password's raw length and the second's trimmed length must each be under 10; and the trimmed
     * passwords must match, so "abc" and " abc " pass.
     */
    private boolean checkInputOK() {
        String strUserInfo = et_adduser.getText().toString();//账户信息
        boolean bResult = true;
        if (strUserInfo == null || strUserInfo.trim().length() <= 0) {
            tv_setinfo.setText("账户信息不可为空！");
            bResult = false;
        }
        if (bResult && strUserInfo.trim().length() >= 50) {
            tv_setinfo.setText("账户信息不可超过50个字符！");
            bResult = false;
        }

        String strPassWord = et_password.getText().toString();//密码
        String strPassWord1 = et_password1.getText().toString();
        if (bResult && (strPassWord == null || strPassWord.trim().length() <= 0 || strPassWord1 == null || strPassWord1.trim().length() <= 0)) {
            tv_setinfo.setText("密码不能为空！");
            bResult = false;
        }
        if (bResult && (strPassWord.length() >= 10 || strPassWord1.trim().length() >= 10)) {
            tv_setinfo.setText("密码长度不能超过10个字符！");
            bResult = false;
        }
        if (bResult && !strPassWord.trim().equals(strPassWord1.trim())) {
            tv_setinfo.setText("两次密码输入不一致！");
            bResult = false;
        }
        return bResult;
    }

    private void procFindAddInfo() {
        boolean bResult = this.checkFindOK();
        if (bResult) {
            this.doFindAddInfo();
        }
    }

    private void doFindAddInfo() {
        String strFindName = et_adduserfind.getText().toString();//账户信息
        String strPassWord = et_passwordfind.getText().toString();//密码
        // Builds base?addname=...&password=... with both values percent-encoded;
        // DownLoad_Link_String splits this string back apart at the '?'.
        StringBuilder sb = new StringBuilder(getResources().getString(R.string.save_findadduser_asp));
        sb.append("?addname=");
        sb.append(Uri.encode(strFindName));
        sb.append("&password=");
        sb.append(Uri.encode(strPassWord));
        // Re-enabled by the handler on both the success and failure codes.
        btn_findaddinfo.setEnabled(false);
        tv_result.setText("正在查找......");
        DownLoad_Link_String(sb.toString(), UserAddInfoActivity.MSG_GET_USERINFO_OK, UserAddInfoActivity.MSG_LOAD_FAIL);
    }

    /**
     * Same limits as registration, for a single password, with the messages written to tv_result.
     */
    private boolean checkFindOK() {
        String strFindName = et_adduserfind.getText().toString();
        boolean bResult = true;
        if (strFindName == null || strFindName.trim().length() <= 0) {
            tv_result.setText("输入的账户信息不能为空！");
            bResult = false;
        }
        if (bResult && strFindName.trim().length() >= 50) {
            tv_result.setText("账户信息不可超过50个字符！");
            bResult = false;
        }

        String strPassWord = et_passwordfind.getText().toString();//密码
        if (bResult && (strPassWord == null || strPassWord.trim().length() <= 0)) {
            tv_result.setText("输入的密码不能为空！");
            bResult = false;
        }
        if (bResult && strPassWord.length() >= 10) {
            tv_result.setText("密码长度不能超过10个字符！");
            bResult = false;
        }
        return bResult;
    }

    private String getCurrentUserID() {
        String strfile = getResources().getString(R.string.config_file);
        String strkey = getResources().getString(R.string.user_key);
        SharedPreferences sharedPreferences = getSharedPreferences(strfile,
                Activity.MODE_PRIVATE);
        // On first use no ID is stored, so a new one is created and saved, and every later call
        // returns that same value.
        String strUserID = sharedPreferences.getString(strkey, "");
        if (strUserID == null || strUserID.length() <= 0) {
            strUserID = CacheInfoMgr.createUserId();
            //标记用户ID到磁盘中
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(strkey, strUserID);
            editor.commit();
        }
        return strUserID;
    }

    /**
     * Runs one request on a new thread and posts nMsgOK with the trimmed reply, or nMsgFail on an
     * HTTP error or IOException.
     */
    private void DownLoad_Link_String(final String strlink, final int nMsgOK, final int nMsgFail) {
        new Thread() {
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                // The query goes as a form body, so the password stays out of the URL.
                int nQuery = strlink.indexOf('?');
                // strlink must contain '?': the text after the first '?' becomes the body and the
                // text before it the URL, e.g. "u?a=1" posts "a=1" to "u".
                RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), strlink.substring(nQuery + 1));
                Request request = new Request.Builder().post(body).url(strlink.substring(0, nQuery)).build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        if (mh_MsgHander != null) {
                            Message msg = mh_MsgHander.obtainMessage();
                            msg.what = nMsgOK;
                            msg.obj = strResult;
                            mh_MsgHander.sendMessage(msg);
                        }
                    } else {
                        response.close();
                        if (mh_MsgHander != null) {
                            mh_MsgHander.sendEmptyMessage(nMsgFail);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_MsgHander != null) {
                        mh_MsgHander.sendEmptyMessage(nMsgFail);
                    }
                }
            }
        }.start();
    }

    /**
     * Message codes shared by the worker threads and AddUserHandler; only their distinctness
     * matters here.
     */
    static final int REG_USER_SUCCESS = 8448;//注册成功
    static final int REG_USER_FAIL = 8449; //注册失败
    static final int MSG_GET_USERINFO_OK = 8499;//查询到个人用户信息
    static final int MSG_LOAD_FAIL = 8516;//用户信息加载失败

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * in memory.
     */
    private static class AddUserHandler extends Handler {
        private final WeakReference<UserAddInfoActivity> mActivity;

        public AddUserHandler(UserAddInfoActivity activity) {
            mActivity = new WeakReference<UserAddInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserAddInfoActivity theActivity = mActivity.get();
            if (theActivity == null || theActivity.mb_isActivityRun == false) {
                return;
            }
            String strContent = "";
            switch (msg.what){
                case MSG_GET_USERINFO_OK:
                    strContent = (String)msg.obj;
                    if (theActivity.tv_result != null){
                        // A reply containing "success" counts as a hit and switches the button to
                        // activation; any other reply is shown as the error text.
                        if (strContent.contains("success")){
                            theActivity.showFindSuccessInfo(strContent);
                            theActivity.btn_findaddinfo.setText(theActivity.getResources().getString(R.string.applydacc_txt));
                        }else{
                            theActivity.tv_result.setText(strContent);
                        }
                    }
                    theActivity.btn_findaddinfo.setEnabled(true);
                    break;
                case MSG_LOAD_FAIL:
                    if (theActivity.tv_result != null){
                        theActivity.tv_result.setText("获取用户系统信息失败！");
                    }
                    theActivity.btn_findaddinfo.setEnabled(true);
                    break;
                // Any successful HTTP reply counts here, and its text is shown as-is, even if the
                // server reports a problem.
                case UserAddInfoActivity.REG_USER_SUCCESS:
                    theActivity.btn_saveaddinfo.setEnabled(true);
                    strContent = (String)msg.obj;
                    if (theActivity.tv_setinfo != null){
                        theActivity.tv_setinfo.setText(strContent);
                    }
                    break;
                case UserAddInfoActivity.REG_USER_FAIL:
                    theActivity.btn_saveaddinfo.setEnabled(true);
                    if (theActivity.tv_setinfo != null){
                        theActivity.tv_setinfo.setText("保存失败：服务器没有响应");
                    }
                    break;
            }
        }
    }
}
