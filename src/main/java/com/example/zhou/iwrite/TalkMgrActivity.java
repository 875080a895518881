/*
 * Shows the users muted in one group and, for a manager of that group, lets one of them be
 * unmuted. onCreate reads the group id and calls load_Content, which builds the list URL and
 * passes it to procLink. procLink fetches the URL on a new thread and posts the body, or a failure
 * code, to TalkMgrHandler on the main thread. showLockList parses the reply into lockListData and
 * sets mb_isGroupMgr, which onItemClick checks before it offers the unmute request. A successful
 * unmute calls load_Content again, and replies that arrive after onDestroy are dropped.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The school group's management page (TalkMainActivity's 管理, extra group_typeid_key): the muted
 * users from get_lockuser_asp (whose talkmgr tells whether the local user manages the group); a
 * manager taps a user to lift the mute (del_lockuser_asp), others are told only managers may.
 */
public class TalkMgrActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Separator between records in the server reply; the text before each one describes one muted
     * user.
     */
    static final String MSG_FLIT_KEY = "<br>";

    /**
     * Codes that procLink posts; a failed unmute reuses MSG_LOAD_NOK, so both kinds of failure
     * show the same network toast.
     */
    static private final int MSG_LOAD_OK = 2020;
    static private final int MSG_LOAD_NOK = 2021;
    static private final int MSG_UNLOCK_OK = 1010;

    private TextView tv_mgr_tip;
    private ListView lv_lockuser;
    private SimpleAdapter lockAdapter;
    /**
     * Backs lockAdapter; showLockList changes it in place, so the list on screen updates only when
     * notifyDataSetChanged is called.
     */
    private ArrayList<HashMap<String, String>> lockListData;

    /**
     * Set from the reply's talkmgr value and false until the first list arrives, so a tap before
     * then gets the refusal toast.
     */
    private boolean mb_isGroupMgr;
    /**
     * Cleared in onDestroy; the handler reads it to drop replies that arrive after the screen has
     * closed.
     */
    private boolean mb_isActivityRun;
    private String mstr_GroupTypeId;
    private Handler msgHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkmgr);

        mstr_GroupTypeId = getIntent().getStringExtra(getResources().getString(R.string.group_typeid_key));
        mb_isActivityRun = true;
        // Created before load_Content so that the worker thread has a handler to post its result
        // to.
        msgHandler = new TalkMgrHandler(this);

        tv_mgr_tip = (TextView) findViewById(R.id.tv_mgr_tip);
        lv_lockuser = (ListView) findViewById(R.id.lv_lockuser);
        ((Button) findViewById(R.id.btn_talkmgr_return)).setOnClickListener(this);

        lockListData = new ArrayList<>();
        lockAdapter = new SimpleAdapter(this, lockListData, android.R.layout.simple_list_item_1,
                new String[]{"username"}, new int[]{android.R.id.text1});
        lv_lockuser.setAdapter(lockAdapter);
        lv_lockuser.setOnItemClickListener(this);

        load_Content();
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    private String getLocalUserId() {
        SharedPreferences sharef = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        // Empty string when no user id has been saved.
        return sharef.getString(getResources().getString(R.string.user_key), "");
    }

    private void load_Content() {
        // The resource string is followed directly by the group id, then by the local user id as
        // userid.
        String strURL = getResources().getString(R.string.get_lockuser_asp) + mstr_GroupTypeId + "&userid=" + getLocalUserId();
        procLink(strURL, MSG_LOAD_OK, MSG_LOAD_NOK);
    }

    private void showLockList(String info) {
        String strGroupMgr = CacheInfoMgr.getValueByKey(info, "talkmgr");
        // Any talkmgr value that parse2Int turns into a number above zero makes the local user a
        // manager.
        mb_isGroupMgr = CacheInfoMgr.parse2Int(strGroupMgr) > 0;

        lockListData.clear();
        // Each record ends at a "<br>", and text after the last one yields no row: "a<br>b<br>"
        // gives two rows, "a<br>b" gives one.
        int nPos = info.indexOf(MSG_FLIT_KEY);
        while (nPos >= 0) {
            String strMsg = info.substring(0, nPos);
            info = info.substring(nPos + MSG_FLIT_KEY.length());

            HashMap<String, String> item = new HashMap<>();
            // userid is kept for the unmute request; only username is bound to the row text.
            item.put("userid", CacheInfoMgr.getValueByKey(strMsg, "userid").trim());
            item.put("username", CacheInfoMgr.getValueByKey(strMsg, "username").trim());
            lockListData.add(item);

            nPos = info.indexOf(MSG_FLIT_KEY);
        }
        lockAdapter.notifyDataSetChanged();

        StringBuilder strTip = new StringBuilder(getResources().getString(R.string.lock_tip_txt));
        // The tip says either that there are no muted users or whether a tap can unmute one.
        if (lockListData.size() <= 0)
            strTip.append("暂无");
        else
            strTip.append(mb_isGroupMgr ? "点击用户可解除禁言" : "只有本群管理员才可以解除禁言");
        tv_mgr_tip.setText(strTip.toString());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_talkmgr_return)
            finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!mb_isGroupMgr) {
            Toast.makeText(this, "只有本群管理员才可以解除禁言！", Toast.LENGTH_SHORT).show();
            return;
        }
        // position indexes lockListData directly, because this list has no header or footer rows.
        final HashMap<String, String> item = lockListData.get(position);
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("是否解除 " + item.get("username") + " 的禁言？")
                .setPositiveButton("解禁", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strURL = getResources().getString(R.string.del_lockuser_asp) + mstr_GroupTypeId
                                + "&username=" + item.get("userid");
                        // On success the handler shows a toast and reloads the list; on failure it
                        // shows the network toast.
                        procLink(strURL, MSG_UNLOCK_OK, MSG_LOAD_NOK);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Runs one GET on a new thread with 15-second connect and read timeouts and posts nOK with the
     * trimmed body, or nNOK.
     */
    private void procLink(final String strUrl, final int nOK, final int nNOK) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = builder.build().newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        Message msg = msgHandler.obtainMessage();
                        msg.what = nOK;
                        msg.obj = response.body().string().trim();
                        msgHandler.sendMessage(msg);
                        // Returning here skips the failure message at the end of the method.
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached after a status that is not successful, or after an IOException.
                msgHandler.sendEmptyMessage(nNOK);
            }
        }.start();
    }

    /**
     * Static and holding only a weak reference, so a pending message does not keep a finished
     * activity alive.
     */
    private static class TalkMgrHandler extends Handler {
        private final WeakReference<TalkMgrActivity> mActivity;

        public TalkMgrHandler(TalkMgrActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TalkMgrActivity activity = mActivity.get();
            if (activity == null || !activity.mb_isActivityRun)
                return;
            switch (msg.what) {
                case MSG_LOAD_OK:
                    activity.showLockList((String) msg.obj);
                    break;
                case MSG_UNLOCK_OK:
                    Toast.makeText(activity, "已解除禁言！", Toast.LENGTH_SHORT).show();
                    // Fetches the list again, so the unmuted user drops out of it.
                    activity.load_Content();
                    break;
                case MSG_LOAD_NOK:
                    Toast.makeText(activity, "网络错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
