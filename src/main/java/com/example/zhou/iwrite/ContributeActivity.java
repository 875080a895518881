/*
 * Screen for writing an essay title and body, then either saving it as a draft or publishing it to
 * a server. Both actions validate the input on the main thread, show a loading page, and send an
 * OkHttp form POST from a background thread. The reply comes back through a Handler that updates
 * the result text and re-enables the submit button. A successful publish also deletes the draft
 * whose pushid was cached in CacheInfoMgr when the screen opened. User name, grade, school and
 * user id live in a private SharedPreferences file whose name and keys come from string resources.
 * The loading WebView is built in code only after a reflective WebView provider setup runs.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.DialogInterface;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ContributeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Distinct what codes for the Handler: the two CONTRIBUTE codes report a publish attempt and
     * the two SAVE codes report a draft save. The OK codes carry the trimmed reply body in
     * msg.obj; the NOK codes carry nothing.
     */
    private final static int MSG_CONTRIBUTE_OK  = 7676;
    private final static int MSG_CONTRIBUTE_NOK = 7677;
    private final static int MSG_SAVE_OK        = 7276;
    private final static int MSG_SAVE_NOK       = 7277;

    /**
     * View that takes focus in onResume, so neither EditText holds focus when the screen returns.
     */
    private View     focus;
    private Button   btn_contribute_back;
    private Button   ibtn_contribute_back;
    private Button   btn_sure_contribute;
    private TextView tv_show_userinfo;
    private TextView tv_result;
    private EditText et_school_name;
    private EditText et_contribute_title;
    private EditText et_contribute_content;
    private Spinner  sp_maintype;
    private CheckBox cb_yuanchuang;
    /**
     * Parent for the WebView created in createHTMLView; it is set to GONE when no WebView could be
     * made.
     */
    private FrameLayout webViewContainer;
    /**
     * Null when creation failed, so every use below checks it first.
     */
    private WebView wv_showInfo;

    private Handler           mh_ProcessHandler;
    /**
     * Set true in onCreate and false in onDestroy. The handler drops replies once it is false, so
     * a request that finishes after the screen is gone never touches its views.
     */
    private boolean mb_isActivityRun;

    /**
     * Static nested class holding only a WeakReference, so messages queued by worker threads do
     * not keep a destroyed Activity alive. It is built in onCreate with the no-argument Handler
     * constructor, which binds it to the main thread's looper, so handleMessage may update views.
     */
    private static class ContributeHandler extends Handler {

        private final WeakReference<ContributeActivity> mActivity;

        public ContributeHandler(ContributeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ContributeActivity curActivity = mActivity.get();
            if (curActivity != null) {
                if (curActivity.mb_isActivityRun) {
                    // A reply counts as success when the body contains "success" anywhere. For
                    // example, "success,12" passes, while any other text is shown after the
                    // failure prefix.
                    switch (msg.what) {
                        case MSG_CONTRIBUTE_OK:
                            String strContributeOKState = (String) msg.obj;
                            if (strContributeOKState.contains("success")) {
                                // Publish success order: set the have_push_write flag, toast, show
                                // the result, delete the old draft, then endContribute with the OK
                                // code, which relabels the button to close the screen.
                                curActivity.savePushWriteState();
                                new ToastUtil()
                                        .Short(curActivity.getApplicationContext(), "   后台审核通过后赠送积分   ")
                                        .setToastBackground(Color.WHITE, R.drawable.toast_radius)
                                        .show();
                                if (curActivity.tv_result != null) {
                                    curActivity.tv_result.setText("发布保存成功！");
                                }
                                // Only sends a delete request when a pushid was cached, that is,
                                // when this screen was opened to edit an existing draft.
                                curActivity.TryEraseChugao();
                                curActivity.endContribute(MSG_CONTRIBUTE_OK);
                            } else {
                                if (curActivity.tv_result != null) {
                                    curActivity.tv_result.setText("发布失败：" + strContributeOKState);
                                }
                                curActivity.endContribute(MSG_CONTRIBUTE_NOK);
                            }
                            break;
                        // Sent when the HTTP status was not successful or the request threw an
                        // IOException.
                        case MSG_CONTRIBUTE_NOK:
                            if (curActivity.tv_result != null) {
                                curActivity.tv_result.setText("发布失败：服务器没有响应");
                            }
                            curActivity.endContribute(MSG_CONTRIBUTE_NOK);
                            break;
                        case MSG_SAVE_OK:
                            String strSaveOKState = (String) msg.obj;
                            if (strSaveOKState.contains("success")) {
                                new ToastUtil()
                                        .Short(curActivity.getApplicationContext(), "   后续可继续修改初稿   ")
                                        .setToastBackground(Color.WHITE, R.drawable.toast_radius)
                                        .show();
                                if (curActivity.tv_result != null) {
                                    curActivity.tv_result.setText("初稿保存成功！");
                                }
                                // A saved draft also ends with the OK code, so the button turns
                                // into a close button just as after publishing.
                                curActivity.endContribute(MSG_CONTRIBUTE_OK);
                            } else {
                                if (curActivity.tv_result != null) {
                                    curActivity.tv_result.setText("保存失败：" + strSaveOKState);
                                }
                                curActivity.endContribute(MSG_CONTRIBUTE_NOK);
                            }
                            break;
                        case MSG_SAVE_NOK:
                            if (curActivity.tv_result != null) {
                                curActivity.tv_result.setText("发布失败：服务器没有响应");
                            }
                            // Draft save failures end with the same NOK handling as publish
                            // failures and leave the button label unchanged.
                            curActivity.endContribute(MSG_CONTRIBUTE_NOK);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribute_article);

        // The flag must be true before any request can reply, or the handler would discard the
        // message.
        mb_isActivityRun = true;
        //否则Change handler 内存泄露警告
        mh_ProcessHandler = new ContributeHandler(this);

        init_UI();
        init_UserInfo();
        // Prefills both fields from the cache only when title and content are both non-empty;
        // otherwise both fields stay blank.
        String strTitle = CacheInfoMgr.Instance().getModifyTitle();
        String strContent = CacheInfoMgr.Instance().getModifyContent();
        if (strTitle != null && strTitle.length() > 0 &&
                strContent != null && strContent.length() > 0) {
            et_contribute_title.setText(strTitle.trim());
            et_contribute_content.setText(strContent.trim());
        }
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        // Clears the cached draft fields so the next opening of this screen starts empty. Later
        // saves and deletes then do not reuse this draft's pushid.
        CacheInfoMgr.Instance().setModifyContent("");
        CacheInfoMgr.Instance().setModifyTitle("");
        CacheInfoMgr.Instance().setModifyPushId("");

        super.onDestroy();
    }

    private void init_UI() {
        focus = findViewById(R.id.focus);
        btn_contribute_back = findViewById(R.id.btn_contribute_back);
        ibtn_contribute_back = findViewById(R.id.ibtn_contribute_back);
        btn_sure_contribute = findViewById(R.id.btn_sure_contribute);
        tv_show_userinfo = findViewById(R.id.tv_show_userinfo);
        tv_result = findViewById(R.id.tv_result1);
        et_school_name = findViewById(R.id.et_school_name);
        et_contribute_title = findViewById(R.id.et_contribute_title);
        et_contribute_content = findViewById(R.id.et_contribute_content);
        sp_maintype = findViewById(R.id.sp_maintype);
        webViewContainer = findViewById(R.id.push_web_container);

        cb_yuanchuang = findViewById(R.id.cb_yuanchuang);
        // Checking adds the full-width prefix unless the title already contains the marker word in
        // any form. Unchecking removes the first form found, in this order: full-width brackets,
        // half-width brackets, then the bare word. replace drops every occurrence of that form, so
        // "（原创）春天" becomes "春天".
        cb_yuanchuang.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {//boolean型变量代表是否是原创复选框是否被选中
                    String title = et_contribute_title.getText().toString();
                    if (title == null) {
                        title = "";
                    }
                    if (!title.contains("原创")) {
                        String newTitle = "（原创）" + title;
                        et_contribute_title.setText(newTitle);
                    }
                } else {
                    String title = et_contribute_title.getText().toString();
                    if (title != null) {
                        title = title.contains("（原创）") ? title.replace("（原创）", "") :
                                title.contains("(原创)") ? title.replace("(原创)", "") :
                                        title.replace("原创", "");
                        et_contribute_title.setText(title);
                    }
                }
            }
        });
        // After every edit, shows the trimmed length as a character count, for example "  abc "
        // shows " 3 字". This overwrites any earlier result message, and canContribute applies its
        // 2000 limit to the same trimmed length.
        et_contribute_content.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String strContent = et_contribute_content.getText().toString().trim();
                tv_result.setText(" " + strContent.length() + " 字");
            }
        });
        btn_contribute_back.setOnClickListener(this);
        ibtn_contribute_back.setOnClickListener(this);
        btn_sure_contribute.setOnClickListener(this);

        // Must run after webViewContainer is looked up, because the new WebView is added to it.
        createHTMLView();

        // Kept invisible until startContribute shows the loading page.
        if (wv_showInfo != null) {
            wv_showInfo.setVisibility(View.INVISIBLE);
        }
    }

    private void init_UserInfo() {
        // Builds the author line. An empty stored name gives the anonymous label. The grade part
        // is added only for a named user whose stored grade index, default 0, falls inside
        // grade_items.
        StringBuilder sbText = new StringBuilder("作者：");
        Resources res = getResources();
        String strPrivateDoc = res.getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(strPrivateDoc, Context.MODE_PRIVATE);
        String strKey = res.getString(R.string.net_name);
        String strName = sp.getString(strKey, "").trim();
        if (strName == null || strName.length() <= 0) {
            sbText.append("匿名");
            sbText.append("  ");
        } else {
            sbText.append(strName);
            sbText.append("  ");
        }
        strKey = res.getString(R.string.user_grade);
        int nGrade = sp.getInt(strKey, 0);
        if (strName != null && strName.length() > 0) {
            String[] strArray = res.getStringArray(R.array.grade_items);
            if (nGrade >= 0 && nGrade < strArray.length) {
                sbText.append("年级：");
                sbText.append(strArray[nGrade]);
            }
        }
        if (tv_show_userinfo != null) {
            tv_show_userinfo.setText(sbText.toString());
        }
        // Prefills the school field with the last value saved by save_UserInfo, or empty.
        String strSchoolKey = res.getString(R.string.user_school_key);
        strName = sp.getString(strSchoolKey, "").trim();
        if (et_school_name != null) {
            et_school_name.setText(strName);
        }
    }

    /**
     * Sets the have_push_write flag to 1. commit writes synchronously on the main thread.
     */
    private void savePushWriteState() {
        Resources res = getResources();
        String strPrivateDoc = res.getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(strPrivateDoc, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String strKey = res.getString(R.string.have_push_write);
        editor.putInt(strKey, 1);
        editor.commit();
    }

    /**
     * Stores the school untrimmed and only when the field is non-empty, so clearing the field
     * keeps the previously stored school.
     */
    private void save_UserInfo() {
        if (et_school_name == null) {
            return;
        }
        String strName = et_school_name.getText().toString();
        if (strName == null || strName.length() <= 0) {
            return;
        }
        Resources res = getResources();
        String strPrivateDoc = res.getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(strPrivateDoc, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String strKey = res.getString(R.string.user_school_key);
        editor.putString(strKey, strName);
        editor.commit();
    }

    /**
     * Works on a copy of the title: it drops \ / * < > | and double quotes, and turns : and ? into
     * full-width forms. The copy is only used for the emptiness check, and the original title is
     * what gets sent. For example, "//" becomes empty and is rejected, while "?" becomes "？" and
     * passes. Checks run in order (title, empty content, content over 2000 chars), and only the
     * first failure shows a dialog.
     */
    private boolean canContribute() {
        boolean bCanContribute = true;
        String strTitle = et_contribute_title.getText().toString().trim();
        String strContent = et_contribute_content.getText().toString().trim();
        strTitle = strTitle.replace("\\", "");
        strTitle = strTitle.replace("/", "");
        strTitle = strTitle.replace(":", "：");
        strTitle = strTitle.replace("*", "");
        strTitle = strTitle.replace("?", "？");
        strTitle = strTitle.replace("<", "");
        strTitle = strTitle.replace(">", "");
        strTitle = strTitle.replace("|", "");
        strTitle = strTitle.replace("\"", "");
        strTitle = strTitle.trim();
        if (strTitle.length() <= 0) {
            bCanContribute = false;
            new AlertDialog.Builder(ContributeActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("作文标题不可为空及特殊字符(\\/:?*<>/\")！")
                    .setNegativeButton("知道了", null)
                    .show();
        }
        if (bCanContribute && strContent.length() <= 0) {
            bCanContribute = false;
            new AlertDialog.Builder(ContributeActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("作文内容不可为空！")
                    .setNegativeButton("知道了", null)
                    .show();
        }
        if (bCanContribute) {
            // Measured in chars of the trimmed content: 2000 passes, 2001 fails.
            if (strContent.length() > 2000) {
                bCanContribute = false;
                new AlertDialog.Builder(ContributeActivity.this)
                        .setTitle("温馨提示")
                        .setMessage("亲，作文内容超过2000字啦，麻烦您缩减一下内容吧！")
                        .setNegativeButton("知道了", null)
                        .show();
            }
        }
        return bCanContribute;
    }


    /**
     * Returns the stored user id. If it is missing or empty, it creates one with
     * CacheInfoMgr.createUserId and commits it, so every later call, including the request
     * builders below, returns the same id.
     */
    private String getCurrentUserID() {
        String strUserID;
        String TAG = "Contribute-getCurrentUserID-xyz-";
        Resources res = getResources();
        String strPrivateDoc = res.getString(R.string.config_file);
        String userKey = res.getString(R.string.user_key);
        SharedPreferences sp = getSharedPreferences(strPrivateDoc, Context.MODE_PRIVATE);
        strUserID = sp.getString(userKey, "");
        Log.i(TAG + "1-UserID=", strUserID);
        if (strUserID != null && strUserID.length() > 0) {
        } else {
            CacheInfoMgr.PopDebugInfo(this, TAG + "1-UserID=", strUserID);
            strUserID = CacheInfoMgr.createUserId();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(userKey, strUserID);
            editor.commit();
            Log.i(TAG + "2-UserID=", strUserID);
        }
        return strUserID;
    }

    /**
     * Builds a GET URL of the form del_chugao_asp?username=<id>&pushid=<cached id>, with both
     * values appended directly into the query. The request is fire-and-forget: the result is only
     * logged.
     */
    private void TryEraseChugao() {
        String strPushId = CacheInfoMgr.Instance().getModifyPushId();
        if (strPushId != null && strPushId.length() > 0) {
            String strAspPage = getResources().getString(R.string.del_chugao_asp);
            StringBuilder sb = new StringBuilder(strAspPage);
            sb.append("?username=");
            sb.append(getCurrentUserID());
            sb.append("&pushid=");
            sb.append(strPushId);//pushid
            Only_Proc_Link(sb.toString());
        }
    }

    /**
     * Collects every form value on the main thread before starting the worker, because views and
     * resources are read here and then captured in final locals for the thread.
     */
    private void doSaveContribute() {
        final String strUserName;
        final String strNetName;
        final String strGrade;
        final String strSchool;
        final String strPushId;
        final String strPushTitle;
        final String strPushContent;
        final String strMainType;

        // Reusing the cached pushid makes re-saving an edited draft target the same record. A new
        // draft gets a 14-digit yyyyMMddHHmmss timestamp instead.
        String strSaveName = CacheInfoMgr.Instance().getModifyPushId();
        if (strSaveName != null && strSaveName.length() > 0) {
            strPushId = strSaveName;
        } else {
            strPushId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }

        // Every space is removed from the title, not just the outer ones, so "My Essay" is sent as
        // "MyEssay".
        strPushTitle = et_contribute_title.getText().toString().replace(" ", "").trim();
        strPushContent = et_contribute_content.getText().toString().trim();

        strSchool = et_school_name.getText().toString().trim();
        Resources res = getResources();
        String strPrivateDoc = res.getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(strPrivateDoc, Context.MODE_PRIVATE);
        strUserName = getCurrentUserID();
        String strKey;
        strKey = res.getString(R.string.net_name);
        // The anonymous label is used only when the key is absent; a stored empty name is sent as
        // empty.
        strNetName = sp.getString(strKey, "匿名");
        strKey = res.getString(R.string.user_grade);
        int nGrade = sp.getInt(strKey, 0);
        strGrade = getGradeText(nGrade);
        strMainType = getSelMaintype();

        // Each request builds its own client with 15-second connect and read timeouts, and execute
        // blocks this worker thread, not the UI.
        new Thread() {
            @Override
            public void run() {
                String strAspPage = getResources().getString(R.string.save_chugao_article_asp);
                String strResult = "";

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15L, TimeUnit.SECONDS);
                builder.readTimeout(15L, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();
                RequestBody formBody = new FormBody.Builder()
                        .add("username", strUserName)
                        .add("netname", strNetName)
                        .add("grade", strGrade)
                        .add("school", strSchool)
                        .add("pushid", strPushId)
                        .add("pushtitle", strPushTitle)
                        .add("pushcontent", strPushContent)
                        .add("maintype", strMainType)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(strAspPage)
                        .build();
                Call call = httpClient.newCall(request);
                Response response;

                try {
                    response = call.execute();
                    // A non-2xx status and an IOException both end in MSG_SAVE_NOK. Only a 2xx
                    // reply forwards its trimmed body for the "success" check in the handler.
                    if (response.isSuccessful()) {
                        strResult = response.body().string();
                        strResult = strResult.trim();
                        Log.i("xyz-result", strResult);

                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = MSG_SAVE_OK;
                            msg.obj = strResult;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else if (mh_ProcessHandler != null) {
                        mh_ProcessHandler.sendEmptyMessage(MSG_SAVE_NOK);
                    }
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_ProcessHandler != null) {
                        mh_ProcessHandler.sendEmptyMessage(MSG_SAVE_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * Same flow as doSaveContribute, but it always uses a fresh timestamp pushid, posts to the
     * publish endpoint, and replies with the CONTRIBUTE codes. On success the handler then deletes
     * the cached draft.
     */
    private void doContribute() {
        final String strUserName;
        final String strNetName;
        final String strGrade;
        final String strSchool;
        final String strPushId;
        final String strPushTitle;
        final String strPushContent;
        final String strMainType;
        strPushTitle = et_contribute_title.getText().toString().replace(" ", "").trim();
        strPushContent = et_contribute_content.getText().toString().trim();

        strSchool = et_school_name.getText().toString().trim();
        Resources res = getResources();
        String strPrivateDoc = res.getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(strPrivateDoc, Context.MODE_PRIVATE);
        strUserName = getCurrentUserID();
        String strKey;
        strKey = res.getString(R.string.net_name);
        strNetName = sp.getString(strKey, "匿名");
        strKey = res.getString(R.string.user_grade);
        int nGrade = sp.getInt(strKey, 0);
        strGrade = getGradeText(nGrade);
        strPushId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        strMainType = getSelMaintype();

        new Thread() {
            @Override
            public void run() {
                String strAspPage = getResources().getString(R.string.save_contribute_article_asp);
                String strResult = "";

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15L, TimeUnit.SECONDS);
                builder.readTimeout(15L, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();
                RequestBody formBody = new FormBody.Builder()
                        .add("username", strUserName)
                        .add("netname", strNetName)
                        .add("grade", strGrade)
                        .add("school", strSchool)
                        .add("pushid", strPushId)
                        .add("pushtitle", strPushTitle)
                        .add("pushcontent", strPushContent)
                        .add("maintype", strMainType)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(strAspPage)
                        .build();
                Call call = httpClient.newCall(request);
                Response response;

                try {
                    response = call.execute();
                    // Non-2xx status or IOException both produce MSG_CONTRIBUTE_NOK.
                    if (response.isSuccessful()) {
                        strResult = response.body().string();
                        strResult = strResult.trim();
                        Log.i("xyz-result", strResult);

                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = MSG_CONTRIBUTE_OK;
                            msg.obj = strResult;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else if (mh_ProcessHandler != null) {
                        mh_ProcessHandler.sendEmptyMessage(MSG_CONTRIBUTE_NOK);
                    }
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_ProcessHandler != null) {
                        mh_ProcessHandler.sendEmptyMessage(MSG_CONTRIBUTE_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * Maps the spinner position into search_items, so the spinner entries are assumed to follow
     * that array's order. A position outside the array, such as -1 when nothing is selected, gives
     * "".
     */
    private String getSelMaintype() {
        String strMainType;
        int nSelPos = sp_maintype.getSelectedItemPosition();
        Resources res = getResources();
        String[] strArray = res.getStringArray(R.array.search_items);
        if (nSelPos >= 0 && nSelPos < strArray.length) {
            strMainType = strArray[nSelPos];
        } else {
            strMainType = "";
        }
        return strMainType;
    }

    /**
     * Index into grade_items, or "" when out of range. For example, index 0 gives the first grade
     * label.
     */
    private String getGradeText(int nIndex) {
        String strGrade;
        Resources res = getResources();
        String[] strArray = res.getStringArray(R.array.grade_items);
        if (nIndex >= 0 && nIndex < strArray.length) {
            strGrade = strArray[nIndex];
        } else {
            strGrade = "";
        }
        return strGrade;
    }

    /**
     * Reads the stored score (default 0), adds nAddScore, commits and returns the new total: a
     * stored 10 plus 5 returns and stores 15.
     */
    private int calcUserScoreToConfig(int nAddScore) {
        int nScore;
        Resources res = getResources();
        String strPrivateDoc = res.getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(strPrivateDoc, Context.MODE_PRIVATE);
        String strKey = res.getString(R.string.user_score_key);
        nScore = sp.getInt(strKey, 0);
        nScore += nAddScore;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(strKey, nScore);
        editor.commit();
        return nScore;
    }

    /**
     * Disabling the button blocks a second submission until endContribute re-enables it from the
     * handler.
     */
    private void startContribute() {
        if (btn_sure_contribute != null) {
            btn_sure_contribute.setEnabled(false);
        }
        if (wv_showInfo != null) {
            wv_showInfo.setVisibility(View.VISIBLE);
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
        }
    }

    /**
     * Always re-enables the button and hides the loading WebView, whatever the outcome. Only the
     * OK code relabels the button; onClick and onBackPressed compare that label text to decide
     * whether to simply finish, so the label doubles as the "done" state.
     */
    private void endContribute(int code) {
        if (btn_sure_contribute != null) {
            btn_sure_contribute.setEnabled(true);
        }
        if (wv_showInfo != null) {
            wv_showInfo.setVisibility(View.INVISIBLE);
            // Navigates the WebView away from the loading page so it does not keep running while
            // hidden.
            wv_showInfo.loadUrl("null");
        }
        if (code == MSG_CONTRIBUTE_OK) {
            if (btn_sure_contribute != null) {
                btn_sure_contribute.setText("关闭");
            }

        }
    }

    @Override
    public void onClick(View v) {
        String strContent;
        switch (v.getId()) {
            // Both back controls finish right away when the work is done or the content is empty.
            // Otherwise they offer a draft save that keeps the screen open, or leave without
            // saving.
            case R.id.btn_contribute_back:
            case R.id.ibtn_contribute_back:
                strContent = et_contribute_content.getText().toString().trim();
                if (btn_sure_contribute.getText().toString().equals("关闭") || strContent.length() <= 0) {
                    finish();
                } else if (strContent.length() > 0) {
                    new AlertDialog.Builder(ContributeActivity.this)
                            .setTitle("温馨提示")
                            .setMessage("亲，是否先保存一下初稿？")
                            .setPositiveButton("保存初稿", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    procSaveContribute();
                                }
                            })
                            .setNegativeButton("不保存了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
                break;
            // The school is stored even if validation then fails. Only valid input reaches the
            // dialog, whose positive button saves a draft and whose negative button publishes.
            case R.id.btn_sure_contribute:
                if (btn_sure_contribute.getText().toString().equals("关闭")) {
                    finish();
                } else {
                    save_UserInfo();
                    if (canContribute()) {
                        new AlertDialog.Builder(ContributeActivity.this)
                                .setTitle("温馨提示")
                                .setMessage("是否先保存初稿？发表后不能再修改")
                                .setPositiveButton("保存初稿", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startContribute();
                                        doSaveContribute();
                                    }
                                })
                                .setNegativeButton("直接发表", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startContribute();
                                        doContribute();
                                    }
                                })
                                .show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same steps as the submit dialog's draft branch, but it does not finish, so the user stays
     * and afterwards sees the close button.
     */
    private void procSaveContribute() {
        save_UserInfo();
        if (canContribute()) {
            startContribute();
            doSaveContribute();
        }
    }

    /**
     * Same decision as the back buttons in onClick; super.onBackPressed ends the screen.
     */
    @Override
    public void onBackPressed() {
        String strContent = et_contribute_content.getText().toString().trim();
        if (btn_sure_contribute.getText().toString().equals("关闭") || strContent.length() <= 0) {
            super.onBackPressed();
        } else if (strContent.length() > 0) {
            new AlertDialog.Builder(ContributeActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("亲，是否先保存一下初稿？")
                    .setPositiveButton("保存初稿", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            procSaveContribute();
                        }
                    })
                    .setNegativeButton("不保存了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     *  将焦点设为不在EditText上
     */

    @Override
    protected void onResume() {
        // Runs on every resume, so returning to the screen does not put the cursor in an EditText.
        super.onResume();
        //将焦点定位到focus上
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }


    /**
     * Sends a GET on its own thread with the same timeouts and only logs the outcome. No handler
     * message is sent, so the UI never learns whether it worked.
     */
    private void Only_Proc_Link(final String strLinkUrl) {

        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15L, TimeUnit.SECONDS);
                builder.readTimeout(15L, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();

                Request.Builder requestBuilder = new Request.Builder().get();

                Request request = requestBuilder.
                        url(strLinkUrl)
                        .build();
                Call call = httpClient.newCall(request);
                Response response;
                try {
                    response = call.execute();
                    if (response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        Log.i("xyz_delmsg : ", strResult);
                    } else {
                        response.close();
                        Log.i("xyz_delmsg fail", "");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("xyz_delmsg fail", "");
                }

            }
        }.start();
    }

    /**
     * Builds the WebView in code rather than in the layout, so a failure can fall back to no
     * loading page. If the provider setup reports failure, or anything here throws, wv_showInfo
     * stays null and the container is hidden.
     */
    private void createHTMLView() {
        if(CanWebViewHook()) {
            try {
                wv_showInfo = new WebView(this);
                webViewContainer.addView(wv_showInfo);
                // FrameLayout.addView assigns default layout params, so getLayoutParams is
                // non-null here; they are then widened to fill the container.
                ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_showInfo.setLayoutParams(params);
                // A transparent background lets the container behind show through around the
                // loading page.
                wv_showInfo.setBackgroundColor(Color.TRANSPARENT);
                initWebViewSettings();
            } catch (Exception e) {
                e.printStackTrace();
                wv_showInfo = null;
                webViewContainer.setVisibility(View.GONE);
            }
        }else{
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when hookWebView completes without an exception reaching this method; otherwise
     * it logs and returns false.
     */
    private boolean CanWebViewHook() {
        try {
            hookWebView();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses reflection on the platform's hidden WebViewFactory. If its static sProviderInstance is
     * already set, it does nothing. Otherwise it asks for the provider class (getProviderClass
     * above API 22, getFactoryClass on 22, nothing below) and constructs the provider with a
     * WebViewDelegate made through its no-argument constructor. The result is stored in the static
     * field, so the factory finds an instance already present.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field sProviderInstanceField = factoryClass.getDeclaredField("sProviderInstance");
            sProviderInstanceField.setAccessible(true);

            Object sProviderInstance = sProviderInstanceField.get(null);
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
            // The method is static, so the object passed to invoke is ignored.
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // For a static field, Field.set ignores its first argument, so the string passed
                // there has no effect.
                sProviderInstanceField.set("sProviderInstance", sProviderInstance);
            }

            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * JavaScript, the wide viewport and overview mode apply to the bundled loading page.
     */
    private void initWebViewSettings() {
        WebSettings settings = wv_showInfo.getSettings();
        settings.setUseWideViewPort(true);//设置此属性，可任意比例缩放
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置WebView的cache模式
        settings.setJavaScriptEnabled(true);//是否使用js
        settings.setDefaultTextEncodingName("UTF-8");//设置编码格式

        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload is called only on API 23 and later. It replaces the error page
                // with an empty document so no browser error text appears over the form.
                super.onReceivedError(view, request, error);
                String ErrorWeb = "<html><body></body></html>";
                view.loadData(ErrorWeb, "text/html", "UTF-8");
            }
            //重载shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

    }
}
