/*
 * Lets the user send a titled feedback message to a server form endpoint, or in get-money mode a
 * withdrawal request with a contact, and offers a button that opens a chat in an installed
 * messaging client. A submit click first goes through canDoFeedContent. It then goes to
 * doFeedContent, which posts the form on a background thread. That thread reports back only
 * through msgHandler, whose FeedBackHandler runs on the main thread, shows the outcome dialog and
 * re-enables the submit button. mb_isActivityRun is shared by the lifecycle methods and the
 * handler, so results that arrive after onDestroy are dropped.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FeedBackActivity extends AppCompatActivity implements View.OnClickListener {

    //全局句柄
    private Handler msgHandler = null;
    /**
     * Set true in onCreate and false in onDestroy. FeedBackHandler ignores every message while it
     * is false, so no dialog is built for a destroyed activity.
     */
    private boolean mb_isActivityRun = false;

    private static final String KEY_USERNAME = "username";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";

    //UI
    private ImageButton ibtn_back;
    private Button btn_feed_content;
    private Button btn_feedqq;
    private EditText et_feed_content;
    private EditText et_feed_title;
    private TextView tv_feedtitle;
    private TextView tv_head;
    private TextView tv_description;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before init_UI, whose findViewById calls would otherwise find
        // nothing. init_UI must in turn come before refreshGetMoneyUI, which writes to the views
        // it found.
        setContentView(R.layout.activity_feedback);

        //初始化全局句柄
        mb_isActivityRun = true;
        // Created here on the main thread, so its handleMessage runs there even though
        // doFeedContent sends from a worker thread.
        msgHandler = new FeedBackHandler(this);

        //初始化UI
        init_UI();

        //刷新一下领取报酬UI
        refreshGetMoneyUI();
    }

    /**
     * Relabels the form only in get-money mode; otherwise the layout texts stay. The title is
     * filled in and disabled, and the content field takes the contact that canDoFeedContent asks for.
     */
    private void refreshGetMoneyUI() {
        try {
            if (CacheInfoMgr.Instance().isGetMoney()) {
                btn_feed_content.setText("提现申请反馈到后台");
                tv_feedtitle.setText("提现申请");
                et_feed_title.setText("提现申请");
                et_feed_title.setEnabled(false);
                tv_description.setText("请输入QQ/微信方便后台联系：");
                tv_head.setText("备注：我们会在一周内联系您进行兑付.");
            }
        } catch (Exception ex) {
            // A failure while relabeling is only printed, and the form keeps whatever texts were
            // already applied.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        // Clears the get-money flag held in CacheInfoMgr, so this screen next opens in plain
        // feedback mode unless the flag is set again.
        CacheInfoMgr.Instance().setGetMoneyState(false);
        super.onDestroy();
    }

    /**
     * Looks up each view once and routes the three buttons to onClick. The text fields are read
     * later by canDoFeedContent and doFeedContent.
     */
    private void init_UI() {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        btn_feed_content = (Button) findViewById(R.id.btn_feed_content);
        btn_feedqq = (Button) findViewById(R.id.btn_feedqq);
        et_feed_content = (EditText) findViewById(R.id.et_feed_content);
        et_feed_title = (EditText) findViewById(R.id.et_feed_title);
        tv_feedtitle = (TextView) findViewById(R.id.tv_feedtitle);
        tv_head = (TextView) findViewById(R.id.tv_head);
        tv_description = (TextView) findViewById(R.id.tv_description);

        ibtn_back.setOnClickListener(this);
        btn_feed_content.setOnClickListener(this);
        btn_feedqq.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_feed_content:
                // On failure, validation shows its own dialog, so nothing more happens here when
                // it returns false.
                if(canDoFeedContent()) {
                    doFeedContent();
                }
                break;
            case R.id.btn_feedqq:
                // The chat link is launched only when CacheInfoMgr finds the client package
                // installed; otherwise a long toast asks the user to install it.
                if (CacheInfoMgr.isInstallApp(this, CacheInfoMgr.PACKAGE_MOBILE_QQ)) {
                    String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + "12345678";//跳转到的QQ号
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    Toast.makeText(FeedBackActivity.this, "您需要安装QQ客户端", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Returns the stored user id, creating one on first use. With nothing stored under user_key,
     * getString returns the empty default and a new id from CacheInfoMgr.createUserId is written
     * with commit. commit blocks until the value is saved, so later calls return that same id.
     */
    private String getCurrentUserID() {
        // 获取偏好设置，存储的键值
        String config_file_name = getResources().getString(R.string.config_file);
        String userid_key = getResources().getString(R.string.user_key);
        SharedPreferences sp = this.getSharedPreferences(config_file_name, MODE_PRIVATE);
        String id = sp.getString(userid_key, "");
        Log.i("PushHelp-getCurrentUserID-zlq-1-UserID=", id);

        if (id == null || id.length() <= 0) {
            CacheInfoMgr.PopDebugInfo(this, "PushHelp-getCurrentUserID-zlq-1-UserID=", id);
            id = CacheInfoMgr.createUserId();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(userid_key, id);
            editor.commit();
            Log.i("PushHelp-getCurrentUserID-zlq-2-UserID=", id);
        }

        return id;
    }

    /**
     * The form is read on the main thread, and the request runs on a new thread because execute
     * blocks. The version suffix is added after validation, so the 150-character limit applies to
     * the text without it; for content "hi" and version "1.0", the posted content is "hi(1.0)".
     */
    private void doFeedContent() {
        String verName = "(" + CacheInfoMgr.getVerName(FeedBackActivity.this) + ")";
        final String strFeedTitle = et_feed_title.getText().toString();
        final String strFeedContent = et_feed_content.getText().toString() + verName;
        final String strUserName = getCurrentUserID();

        //提交反馈
        btn_feed_content.setEnabled(false);
        // The submit button was disabled just before this so that a second tap cannot start a
        // parallel post. Only FeedBackHandler enables it again, on both the failure path and the
        // reply path.
        new Thread() {
            public void run() {
                //获取反馈请求的URL
                String strFeedBackAspURL = FeedBackActivity.this.getResources().getString(R.string.savefeed_back_asp);

                // 提交反馈数据给服务器
                OkHttpClient.Builder b = new OkHttpClient.Builder();
                // Each timeout is 15 seconds. A connect or read that runs past it throws
                // IOException and ends in PUSH_CONTENT_FAIL.
                b.connectTimeout(15 , TimeUnit.SECONDS);
                b.readTimeout(15 , TimeUnit.SECONDS);
                OkHttpClient httpClient = b.build();

                FormBody body = new FormBody.Builder()
                        .add(KEY_USERNAME, strUserName)
                        .add(KEY_TITLE, strFeedTitle)
                        .add(KEY_CONTENT, strFeedContent)
                        .build();
                final Request request = new Request.Builder()
                        .post(body)
                        .url(strFeedBackAspURL)
                        .build();
                Call call = httpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The trimmed body goes to the handler as msg.obj, and the handler decides
                        // whether it counts as success.
                        String strResult = response.body().string().trim();
                        Log.i("zlq-result", strResult);
                        if (msgHandler != null) {
                            Message msg = msgHandler.obtainMessage();
                            // Resource integer ids serve as the message codes that FeedBackHandler
                            // switches on.
                            msg.what = R.integer.PUSH_CONTENT_OK;
                            msg.obj = strResult;
                            msgHandler.sendMessage(msg);
                        }
                    } else {
                        // A non-2xx response is closed without reading its body and is reported
                        // the same way as a network failure.
                        response.close();
                        if (msgHandler != null)  msgHandler.sendEmptyMessage(R.integer.PUSH_CONTENT_FAIL);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null)  msgHandler.sendEmptyMessage(R.integer.PUSH_CONTENT_FAIL);
                }
            }
        }.start();
    }

    /**
     * Shows at most one dialog. The trimmed title (in get-money mode the contact) is checked
     * first, so a whitespace-only one counts as empty. Then untrimmed content over 150 characters is rejected; exactly 150 is
     * allowed.
     */
    private boolean canDoFeedContent() {
        String strErrorInfo = "标题不可以是空哟！";
        if(CacheInfoMgr.Instance().isGetMoney()) {
            strErrorInfo = "联系方式不可为空哟！";
        }
        //首先判断标题（提现时判断联系方式）
        boolean can = true;
        String strFeedTitle = (CacheInfoMgr.Instance().isGetMoney() ? et_feed_content : et_feed_title).getText().toString().trim();
        if (strFeedTitle.length() <= 0) {
            can = false;

            new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage(strErrorInfo)
                    .setNegativeButton("知道了", null).show();
        }

        //再判断内容长度是否合理
        int length = et_feed_content.getText().toString().length();
        if(can && length > 150){
            can = false;
            new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage("你填写的内容超长了哟！").setNegativeButton("知道了", null).show();
        }

        return can;
    }

    /**
     * Static, with a weak reference, so a pending message does not keep a finished activity in
     * memory. If the activity is gone or no longer running, the message is dropped.
     */
    private static class FeedBackHandler extends Handler{
        private final WeakReference<FeedBackActivity> mActivity;

        public FeedBackHandler(FeedBackActivity activity){
            mActivity = new WeakReference<FeedBackActivity>(activity);
        }

        public void handleMessage(Message msg){
            final FeedBackActivity a = mActivity.get();
            if (a == null)return;
            if (!a.mb_isActivityRun) return;

            switch(msg.what){
                case R.integer.PUSH_CONTENT_FAIL:
                    new AlertDialog.Builder(a).setTitle("温馨提示")
                            .setMessage("Sorry！系统错误，反馈失败！").setNegativeButton("OK", null).show();

                    if (a.btn_feed_content != null) {
                        a.btn_feed_content.setEnabled(true);
                    }
                    break;
                case R.integer.PUSH_CONTENT_OK:
                    String strResult = (String)msg.obj;
                    // The reply only has to contain "success". The dialog cannot be cancelled, and
                    // its button finishes the activity.
                    if (strResult.contains("success")) {
                        String strTip = "亲，非常感谢您的宝贵意见！\r\n我们必将全力改进！";
                        if(CacheInfoMgr.Instance().isGetMoney()) {
                            strTip = "亲，您的申请已经提交！\n我们会在一周内联系您完成兑付！\n谢谢您的辛勤付出！";
                        }
                        new AlertDialog.Builder(a).setTitle("温馨提示")
                                .setMessage(strTip)
                                .setCancelable(false)
                                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        a.finish();
                                    }
                                }).show();
                    } else {
                        new AlertDialog.Builder(a).setTitle("温馨提示")
                                .setMessage("Sorry！反馈失败，可能网络或者服务器故障！").setNegativeButton("OK", null).show();
                    }

                    // Re-enabled after either kind of reply so the user can resubmit after a
                    // failed one.
                    if (a.btn_feed_content != null) {
                        a.btn_feed_content.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
