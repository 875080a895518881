/*
 * Screen where the user posts a help request with a title, a body and a bounty score to a server,
 * then pays the bounty from a locally stored score. A tap on the push button runs canDoPushContent
 * to validate, then tryPushContent, which may warn about frequent posting, then doPushContent,
 * which sends a form with OkHttp on a worker thread. The worker reports back through msgHandler,
 * and PushHelpHandler handles the reply on the main thread. On success it updates the daily post
 * counter, deducts the score, mirrors user data to external storage and offers to share. All of
 * this state lives in one SharedPreferences file named by R.string.config_file, and the push
 * button stays disabled while a request is in flight.
 */
package com.example.zhou.iwrite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The button and the back image button share the onClick listener implemented here and are told
 * apart by view id.
 */
public class PushHelpActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton ibtn_push_back;
    private Button btn_push_content;
    private EditText et_help_content, et_help_title, et_help_score;
    /**
     * This view takes focus in onResume, presumably so that no EditText grabs it when the screen
     * opens, so init must have assigned it before onResume runs.
     */
    private View focus;
    private Handler msgHandler;
    /**
     * Set in onCreate and cleared in onDestroy. The handler checks it so that replies arriving
     * after the screen is gone show no dialogs.
     */
    private boolean mb_isActivityRun = false;
    /**
     * The handler holds the activity through a WeakReference, so a pending network reply does not
     * keep a finished activity alive. It then drops the message if the activity has been collected
     * or is no longer running.
     */
    private static class PushHelpHandler extends Handler {
        private final WeakReference<PushHelpActivity> mActivity;
        public PushHelpHandler (PushHelpActivity activity) {
            mActivity = new WeakReference<PushHelpActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            PushHelpActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            if (!theActivity.mb_isActivityRun) return;
            // The message codes are resource integer ids, and doPushContent sends the same ids as
            // what.
            switch (msg.what) {
                case R.integer.PUSH_CONTENT_OK :
                    // The server reply body counts as success only if it contains the text
                    // "success". An HTTP 200 with any other body takes the failure dialog below.
                    if (((String)msg.obj).contains("success")) {
                        try {
                            // The counter is updated before the score is deducted, so a fault
                            // while saving it is only logged and the bounty is still taken from
                            // msg.arg1.
                            theActivity.saveCurPushDayAndTime();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        theActivity.LoseUserScore(msg.arg1);
                        // Both success branches return HELP_PUSH_CODE with the launching intent
                        // and close the screen. The sharing button is offered only when
                        // canOpenTalkGroup allows it.
                        if(theActivity.canOpenTalkGroup()){
                            new AlertDialog.Builder(theActivity)
                                    .setTitle("温馨提示")
                                    .setMessage("您已成功发布了相关内容")
                                    .setCancelable(false)
                                    .setNegativeButton("直接关闭", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent data = theActivity.getIntent();
                                            if (data != null){ theActivity.setResult(theActivity.getResources().
                                                    getInteger(R.integer.HELP_PUSH_CODE), data); }
                                            theActivity.finish();
                                        }
                                    })
                                    .setPositiveButton("分享到学堂", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            theActivity.doShareHelp();
                                            Intent data = theActivity.getIntent();
                                            if (data != null){ theActivity.setResult(theActivity.getResources().
                                                    getInteger(R.integer.HELP_PUSH_CODE), data); }
                                            theActivity.finish();
                                        }
                                    }).show();
                        }else {
                            new AlertDialog.Builder(theActivity)
                                    .setTitle("温馨提示")
                                    .setMessage("您已成功发布了相关内容")
                                    .setCancelable(false)
                                    .setNegativeButton("直接关闭", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent data = theActivity.getIntent();
                                            if (data != null){ theActivity.setResult(theActivity.getResources().
                                                    getInteger(R.integer.HELP_PUSH_CODE), data); }
                                            theActivity.finish();
                                        }
                                    }).show();
                        }
                    } else {
                        new AlertDialog.Builder(theActivity)
                                .setTitle("温馨提示")
                                .setMessage("Sorry！发布内容失败！")
                                .setNegativeButton("OK", null)
                                .show();
                    }
                    // Re-enables the button that doPushContent disabled, whether the server
                    // accepted the post or not.
                    theActivity.btn_push_content.setEnabled(true);
                    break;

                // Sent by the worker for a non-2xx response or an IOException. The screen stays
                // open so the user can retry.
                case R.integer.PUSH_CONTENT_FAIL :
                    new AlertDialog.Builder(theActivity)
                            .setTitle("温馨提示")
                            .setMessage("Sorry！发布内容失败！")
                            .setNegativeButton("OK", null)
                            .show();
                    theActivity.btn_push_content.setEnabled(true);
                    break;

                default: break;
            }
        }
    }
    /**
     * Hands the current user id and a group type id to ShareHelpService. Grade 6 and above goes to
     * the middle-school group, and lower or missing grades go to the primary one. For example, a
     * stored grade of 7 selects group_typeid_midl, and the toast names that group.
     */
    private void doShareHelp(){
        Intent intent = new Intent(this, ShareHelpService.class);
        intent.putExtra("msgUid", getCurrentUserID());
        String group = getResources().getString(R.string.group_typeid_prim);
        String tip = "小学堂";
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        if(sp.getInt(getResources().getString(R.string.user_grade), 0) >= 6){
            group = getResources().getString(R.string.group_typeid_midl);
            tip = "中学堂";
        }
        intent.putExtra("msgId", group);
        startService(intent);
        Toast.makeText(this, "已经分享到" + tip, Toast.LENGTH_LONG).show();
    }
    /**
     * Returns false only when the stored can_send_score string contains the character "6". A
     * missing key reads as "0" and gives true, and any exception also leaves the result true.
     */
    private boolean canOpenTalkGroup(){
        boolean result = true;
        try{
            SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String groups = sp.getString(getResources().getString(R.string.can_send_score), "0");
            if(groups.contains("6")){
                result = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_help);
        mb_isActivityRun = true;
        msgHandler = new PushHelpHandler(this);
        init();
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    /**
     * Requests focus on the placeholder view each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    /**
     * Records posts per day. The day number is milliseconds since the epoch divided by 86400000
     * and truncated, so 172800000 ms gives day 2. On the same day as the last post the stored
     * count goes up by one. On a new day it resets to 0, so the first post of a day stores 0, the
     * second 1 and the third 2.
     */
    private void saveCurPushDayAndTime() {
        try {
            long aCurDays = (long)(new Date().getTime()/ 86400000f);
            SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String curDay = getResources().getString(R.string.push_help_day);
            long aLastDay = sp.getLong(curDay, 0);
            String curTimes = getResources().getString(R.string.push_help_times);
            int aTimes = 0;
            if (aLastDay == aCurDays) {
                aTimes = sp.getInt(curTimes, 0);
                aTimes++;
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(curTimes, aTimes);
            editor.putLong(curDay, aCurDays);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subtracts the bounty with no lower bound. canDoPushContent already rejected a bounty above
     * the stored score, so a score of 50 with a bounty of 20 leaves 30. A zero bounty writes the
     * score back unchanged and shows no toast.
     */
    private void LoseUserScore(int aScore) {
        Resources resources = getResources();
        SharedPreferences sp = getSharedPreferences(resources.getString(R.string.config_file), MODE_PRIVATE);
        String curScore = resources.getString(R.string.user_score_key);
        int aUserScore = sp.getInt(curScore, 0);
        aUserScore -= aScore;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(curScore, aUserScore);
        editor.commit();
        if (aScore > 0) {
            String score = "  悬赏消耗 " + aScore + " 个积分  ";
            ToastUtil aToast = new ToastUtil();
            aToast.Short(this, score).setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
        }
        // Refreshes the external copy of the user data after the score change. Failures there are
        // only logged, and the score already saved in preferences stays.
        try {
            SyncLocalToExStorage();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Overwrites a file in the external storage root with the current preference values as
     * "key=value;" pairs. The keys are the resource strings themselves. It returns the stored user
     * id, or an empty string when storage is not mounted, in which case nothing is written.
     */
    private String SyncLocalToExStorage() throws IOException {
        String userID = "";
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!sdCardExist) return userID;
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.exfile_user_info);
        File file = new File(filePath);
        boolean exist = file.exists();
        if (!exist){ exist = file.createNewFile(); }
        String curConfig = getResources().getString(R.string.config_file);
        String curUserId = getResources().getString(R.string.user_key);
        SharedPreferences sp = getSharedPreferences(curConfig, MODE_PRIVATE);
        userID = sp.getString(curUserId, "");
        String curScore = getResources().getString(R.string.user_score_key);
        int aUserScore = sp.getInt(curScore, 0);
        String curUserAnswerScore = getResources().getString(R.string.user_answer_score);
        int curAnswerScore = sp.getInt(curUserAnswerScore, 0);
        String curUserDaoRuScore = getResources().getString(R.string.user_daoru_score);
        int daoRuScore = sp.getInt(curUserDaoRuScore, 0);
        String curNetName = getResources().getString(R.string.net_name);
        String netName = sp.getString(curNetName, "");
        String curGrade = getResources().getString(R.string.user_grade);
        int grade = sp.getInt(curGrade, 0);
        String aDataInfo = curUserId + "=" + userID + ";"
                         + curScore + "=" + aUserScore + ";"
                         + curUserAnswerScore + "=" + curAnswerScore + ";"
                         + curUserDaoRuScore + "=" + daoRuScore + ";"
                         + curNetName + "=" + netName + ";"
                         + curGrade + "=" + grade + ";" ;
        FileWriter fileWriter = new FileWriter(file);
        fileWriter.write(aDataInfo);
        fileWriter.flush();
        fileWriter.close();
        return userID;
    }

    /**
     * Finds the views and wires the listeners. The score field takes a raw numeric input type.
     */
    private void init() {
        focus = findViewById(R.id.focus);
        ibtn_push_back = (ImageButton) findViewById(R.id.ibtn_back);
        btn_push_content = (Button) findViewById(R.id.btn_push_content);
        et_help_content = (EditText) findViewById(R.id.et_help_content);
        et_help_title = (EditText) findViewById(R.id.et_help_title);
        et_help_score = (EditText) findViewById(R.id.et_help_score);
        et_help_score.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        ibtn_push_back.setOnClickListener(this);
        btn_push_content.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;

            case R.id.btn_push_content :
                if (canDoPushContent()) {
                    tryPushContent();
                }
                break;
        }
    }

    /**
     * Repeats the day calculation from saveCurPushDayAndTime to predict the count this post would
     * reach. Stored counts run 0, 1, 2 after three posts on one day, so the fourth attempt
     * computes 3 and gets a warning dialog first. Choosing to continue still posts.
     */
    private void tryPushContent() {
        try {
            long aCurDays = (long) (new Date().getTime() / 86400000f);
            long aLastDay;
            int aTimes;
            SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String curDay = getResources().getString(R.string.push_help_day);
            aLastDay = sp.getLong(curDay, 0);
            String curTimes = getResources().getString(R.string.push_help_times);
            aTimes = 0;
            if (aLastDay == aCurDays) {
                aTimes = sp.getInt(curTimes, 0);
                aTimes++;
            }
            if (aTimes >= 3) {
                new AlertDialog.Builder(PushHelpActivity.this)
                        .setTitle("温习提示")
                        .setMessage("发布作文无关内容可能被禁言或删除的！")
                        .setPositiveButton("继续发布", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doPushContent();
                            }
                        })
                        .setNegativeButton("不发布了", null)
                        .show();
            } else {
                doPushContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs three checks in order, and each later check runs only if the earlier ones passed, so at
     * most one dialog appears. First the bounty must not exceed the stored score, then the title
     * must not be blank, then the content must be at most 150 characters. An empty score field is
     * rewritten to "0" before parsing.
     */
    private boolean canDoPushContent() {
        final Activity thisActivity = this;
        if (et_help_score.getText() == null || et_help_score.getText().toString().trim().length() <= 0) {
            et_help_score.setText("0");
        }
        String aScoreString = et_help_score.getText().toString().trim();
        // Capping the score at 9 digits keeps parseInt below Integer.MAX_VALUE, because 999999999
        // fits in an int and a 10-digit value could overflow.
        if (aScoreString.length() > 9) {
            Toast.makeText(this, "输入悬赏积分长度不可大于9位数！", Toast.LENGTH_SHORT).show();
            return false;
        }
        int aScore = Integer.parseInt(aScoreString);
        boolean aScoreEnoghFlag = true;
        Resources resources = getResources();
        String curScore = resources.getString(R.string.user_score_key);
        SharedPreferences sp = getSharedPreferences(resources.getString(R.string.config_file), MODE_PRIVATE);
        int aUserScore = sp.getInt(curScore, 0);
        if (aScore > aUserScore) {
            aScoreEnoghFlag = false;
            new AlertDialog.Builder(PushHelpActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("当前积分不足以悬赏求助了！")
                    .setPositiveButton("查看积分", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(thisActivity, UserScoreActivity.class);
                            PushHelpActivity.this.startActivity(intent);
                        }
                    })
                    .setNegativeButton("OK", null)
                    .show();
        }
        String aContentTitle = et_help_title.getText().toString().trim();
        if (aScoreEnoghFlag && aContentTitle.length() <= 0) {
            aScoreEnoghFlag = false;
            new AlertDialog.Builder(PushHelpActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("不可以发布空的标题")
                    .setNegativeButton("知道了", null)
                    .show();
        }
        // The length check counts the content untrimmed, so leading and trailing spaces count
        // toward the 150-character limit.
        int aContentLen = et_help_content.getText().toString().length();
        if (aScoreEnoghFlag && aContentLen > 150) {
            aScoreEnoghFlag = false;
            new AlertDialog.Builder(PushHelpActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("你填写的内容超长了哟！")
                    .setNegativeButton("知道了", null)
                    .show();
        }
        return aScoreEnoghFlag;
    }
    /**
     * Returns the stored user id. If none is stored, it creates an id through CacheInfoMgr, saves
     * it and returns it, so later calls return the same id.
     */
    private String getCurrentUserID(){
        String curUserId = getResources().getString(R.string.user_key);
        String curConfig = getResources().getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(curConfig, MODE_PRIVATE);
        String uid = sp.getString(curUserId, "");
        Log.i("PushHelp-getCurrentUserID-app-1-UserID=", uid);
        if (uid == null || uid.length() <= 0) {
            CacheInfoMgr.PopDebugInfo(this, "PushHelp-getCurrentUserID-app-1-UserID=", uid);
            uid = CacheInfoMgr.createUserId();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(curUserId, uid);
            editor.commit();
            Log.i("PushHelp-getCurrentUserID-app-2-UserID=", uid);
        }
        return uid;
    }

    /**
     * Reads every field and preference on the main thread into final locals that the worker thread
     * captures. The worker then touches the UI only through msgHandler.
     */
    private void doPushContent() {
        final  String strHelpTitle = et_help_title.getText().toString();
        final  String strHelpContent = et_help_content.getText().toString();
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String curUserId = getResources().getString(R.string.user_key);
        final  String strUserName = getCurrentUserID();
        String curNetName = getResources().getString(R.string.net_name);
        // A missing network name is posted as the default text, and a grade outside the array's
        // range becomes an empty string.
        final  String strNetName = sp.getString(curNetName, "匿名");
        String curGrade = getResources().getString(R.string.user_grade);
        final  String strGrade = getGradeText(sp.getInt(curGrade, 0));
        // The help id is the current time down to milliseconds, 17 digits in yyyyMMddHHmmssSSS
        // form.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        final  String strHelpId = dateFormat.format(new Date());
        if (et_help_score.getText().toString().trim().length() <= 0) {
            et_help_score.setText("0");
        }
        final  String strHelpScore = et_help_score.getText().toString();
        // The parsed bounty travels to the handler in arg1 so that the handler deducts exactly the
        // amount that was posted.
        final  int aHelpScore = Integer.parseInt(strHelpScore.trim());
        // Disabling the button prevents a duplicate post while the request runs, and only the
        // handler turns it back on.
        btn_push_content.setEnabled(false);
        Thread task = new Thread() {
            @Override
            public void run() {
                String funPath = getResources().getString(R.string.savehelp_ask_asp);
                // Each push builds its own client with 15-second connect and read timeouts. A
                // timeout surfaces as an IOException and ends in PUSH_CONTENT_FAIL.
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = builder.build();
                RequestBody newBody = new FormBody.Builder()
                        .add("username", strUserName)
                        .add("netname", strNetName)
                        .add("grade", strGrade)
                        .add("helpid", strHelpId)
                        .add("helptitle", strHelpTitle)
                        .add("helpcontent", strHelpContent)
                        .add("score", strHelpScore)
                        .build();
                Request request = new Request.Builder()
                        .post(newBody)
                        .url(funPath)
                        .build();
                final Call call = okHttpClient.newCall(request);
                try {
                    // call.execute blocks, which is why it runs on this thread rather than the
                    // main one.
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The trimmed reply goes to the handler as msg.obj, where it is tested for
                        // "success".
                        String result = response.body().string().trim();
                        Log.i("app-result",result);
                        Message msg = msgHandler.obtainMessage();
                        msg.what = R.integer.PUSH_CONTENT_OK;
                        msg.obj = result;
                        msg.arg1 = aHelpScore;
                        msgHandler.sendMessage(msg);
                    } else {
                        // A non-2xx response is closed here without its body being read, and then
                        // a failure is reported.
                        response.close();
                        msgHandler.sendEmptyMessage(R.integer.PUSH_CONTENT_FAIL);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    msgHandler.sendEmptyMessage(R.integer.PUSH_CONTENT_FAIL);
                }
            }
        };
        task.start();

    }

    /**
     * Maps a grade index to its label from R.array.grade_items and returns an empty string for a
     * negative or too-large index.
     */
    private String getGradeText(int aGradePos) {
        String[] gradeItems = getResources().getStringArray(R.array.grade_items);
        String aGradeText = "";
        if (aGradePos >= 0 && aGradePos < gradeItems.length) {
            aGradeText = gradeItems[aGradePos];
        }
        return aGradeText;
    }

}
