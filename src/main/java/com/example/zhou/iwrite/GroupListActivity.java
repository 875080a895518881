/*
 * Fetches the group list text on a worker thread and passes it to the UI thread through
 * GroupListHandler. There it is parsed into the maps that GroupAdapter also holds, refilled in
 * place so the adapter sees each change. Each group's read count comes from XGrpMsgNum in the
 * local database and decides whether its new-message tip shows. Opening a group writes the
 * server's current count there and hides the tip at once; the whole list is fetched again on every
 * onRestart.
 */
package com.example.zhou.iwrite;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;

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
 * 群聊列表：从服务器读取群组，用 GroupAdapter 显示。点击一个群进入 TalkGroupActivity，群主长按可设置群头像。
 * The new-message tip shows when the server's message count of a group is above the count read
 * here, kept in XGrpMsgNum: opening a group stores the server's count, and TalkGroupActivity adds
 * the messages it received while open.
 */
public class GroupListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Result codes for the worker thread: on success the message carries the text to parse, on
     * failure it triggers the error tip.
     */
    private static final int MSG_LOAD_OK = 2728;
    private static final int MSG_LOAD_NOK = 2729;
    /**
     * Separator that ends each group record in the server reply.
     */
    private static final String MSG_FLIT_KEY = "<br>";

    private ImageButton mibtn_back;
    private TextView mtv_loadtip;
    private ListView mlv_grouplist;
    private GroupAdapter mGroupAdapter;
    private ArrayList<HashMap<String, String>> mGroupListData;
    private Handler mHandler;
    /**
     * Set false in onDestroy so that replies arriving later are dropped instead of updating a
     * finished screen.
     */
    private boolean mb_isActivityRun;

    /**
     * Holds the activity only weakly, so a pending network reply does not keep a closed screen in
     * memory.
     */
    private static class GroupListHandler extends Handler {
        private final WeakReference<GroupListActivity> mActivity;

        public GroupListHandler(GroupListActivity activity) {
            mActivity = new WeakReference<GroupListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupListActivity activity = mActivity.get();
            // Messages that arrive after onDestroy, or after the activity has been collected, are
            // ignored.
            if (activity != null && activity.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOAD_OK:
                        activity.showGroupList((String) msg.obj);
                        break;
                    case MSG_LOAD_NOK:
                        activity.mtv_loadtip.setText("群组读取失败，请检查网络！");
                        activity.mtv_loadtip.setVisibility(View.VISIBLE);
                        Toast.makeText(activity, "信息读取失败!", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouplist);
        mb_isActivityRun = true;
        mHandler = new GroupListHandler(this);

        mibtn_back = (ImageButton) findViewById(R.id.ibtn_grplist_back);
        mtv_loadtip = (TextView) findViewById(R.id.tv_grplist_tip);
        mlv_grouplist = (ListView) findViewById(R.id.lv_grouplist);
        mibtn_back.setOnClickListener(this);

        // The adapter keeps this same list object, so showGroupList must clear and refill it
        // rather than assign a new one.
        mGroupListData = new ArrayList<HashMap<String, String>>();
        mGroupAdapter = new GroupAdapter(this, mGroupListData);
        mlv_grouplist.setAdapter(mGroupAdapter);

        mlv_grouplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openGroup(mGroupListData.get(position));
            }
        });
        mlv_grouplist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                setGroupPhoto(mGroupListData.get(position));
                return true;
            }
        });

        loadGroupList();
    }

    // Back from a group's chat or the photo screen: new tips and pictures.
    @Override
    protected void onRestart() {
        super.onRestart();
        loadGroupList();
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_grplist_back) {
            finish();
        }
    }

    private void openGroup(HashMap<String, String> group) {
        String strGroupId = group.get(GroupAdapter.KEY_GRP_ID);
        // Storing the server's current count as read means the tip comes back only when a later
        // reload reports more, e.g. stored 12 and the server later reports 15.
        saveReadMsgNum(strGroupId, CacheInfoMgr.parse2Int(group.get(GroupAdapter.KEY_GRP_MSGNUM)));
        // The tip is also hidden in memory so the row changes now, without waiting for the next
        // reload.
        group.put(GroupAdapter.KEY_MSG_TIP, GroupAdapter.GROUP_MSGTIP_HIDE);
        mGroupAdapter.notifyDataSetChanged();

        // 群主是本群的管理员
        int iLevel = isGroupOwner(group) ? CacheInfoMgr.MEM_LEVEL_MAIN : CacheInfoMgr.MEM_LEVEL_NOT;
        Intent intent = new Intent(this, TalkGroupActivity.class);
        intent.putExtra("GRPID", strGroupId);
        // The member level is passed as its decimal string.
        intent.putExtra("USERLEVEL", String.valueOf(iLevel));
        startActivity(intent);
    }

    private void setGroupPhoto(HashMap<String, String> group) {
        // Uses the same owner test as opening a group; anyone else only gets a toast.
        if (!isGroupOwner(group)) {
            Toast.makeText(this, "只有群主才可以设置群头像！", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, UploadGrpPhotoActivity.class);
        intent.putExtra("GRPID", group.get(GroupAdapter.KEY_GRP_ID));
        startActivity(intent);
    }

    private boolean isGroupOwner(HashMap<String, String> group) {
        String strUid = CacheInfoMgr.getLocalUserId(this);
        // The group's username field names its owner; an empty local id never matches, so a user
        // without an id owns no group.
        return strUid.length() > 0 && strUid.equals(group.get(GroupAdapter.KEY_GRP_USERNAME));
    }

    /**
     * Records are "groupid=..;groupname=..;imgurl=..;groupdesc=..;msgnum=..;grouptype=..;usernum=..;
     * username=..;" each ending in MSG_FLIT_KEY; the text after the last one (endtag) is no record.
     */
    private void showGroupList(String strData) {
        mGroupListData.clear();
        String[] keys = {GroupAdapter.KEY_GRP_ID, GroupAdapter.KEY_GRP_NAME, GroupAdapter.KEY_GRP_IMGURL,
                GroupAdapter.KEY_GRP_DESC, GroupAdapter.KEY_GRP_MSGNUM, GroupAdapter.KEY_GRP_TYPE,
                GroupAdapter.KEY_GRP_USERNUM, GroupAdapter.KEY_GRP_USERNAME};
        // Each pass cuts one record off the front, so text after the last separator is never
        // parsed. For example, "groupid=7;…;<br>endtag=1;" gives one record with group id 7.
        int iFlitIndex = strData.indexOf(MSG_FLIT_KEY);
        while (iFlitIndex >= 0) {
            String strRecord = strData.substring(0, iFlitIndex);
            strData = strData.substring(iFlitIndex + MSG_FLIT_KEY.length());
            iFlitIndex = strData.indexOf(MSG_FLIT_KEY);

            HashMap<String, String> map = new HashMap<String, String>();
            for (String key : keys) {
                map.put(key, CacheInfoMgr.getValueByKey(strRecord, key).trim());
            }
            // Records without a group id are dropped.
            if (map.get(GroupAdapter.KEY_GRP_ID).length() <= 0) {
                continue;
            }
            int iReadNum = getReadMsgNum(map.get(GroupAdapter.KEY_GRP_ID));
            // A group never opened has a read count of 0, so any positive server count shows the
            // tip. For example, server 5 against stored 5 shows no tip, while server 6 shows it.
            boolean bNewMsg = CacheInfoMgr.parse2Int(map.get(GroupAdapter.KEY_GRP_MSGNUM)) > iReadNum;
            map.put(GroupAdapter.KEY_MSG_TIP, bNewMsg ? GroupAdapter.GROUP_MSGTIP_SHOW : GroupAdapter.GROUP_MSGTIP_HIDE);
            mGroupListData.add(map);
        }
        mGroupAdapter.notifyDataSetChanged();

        // An empty result shows "暂无群组！" in place of the list.
        if (mGroupListData.size() > 0) {
            mtv_loadtip.setVisibility(View.GONE);
        } else {
            mtv_loadtip.setText("暂无群组！");
            mtv_loadtip.setVisibility(View.VISIBLE);
        }
    }

    private int getReadMsgNum(String strGroupId) {
        // Defaults to 0 when the group has no row or the read throws, so in those cases a group
        // with messages shows the tip.
        int iNum = 0;
        try {
            SQLiteDatabase db = new MyOpenHelper(this).getReadableDatabase();
            Cursor cursor = db.rawQuery("select msgnum from XGrpMsgNum where groupid = ?", new String[]{strGroupId});
            if (cursor.moveToFirst()) {
                iNum = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iNum;
    }

    private void saveReadMsgNum(String strGroupId, int iMsgNum) {
        try {
            SQLiteDatabase db = new MyOpenHelper(this).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("msgnum", iMsgNum);
            // Update first and insert only when no row for this group existed, which keeps one row
            // per group id.
            if (db.update("XGrpMsgNum", values, "groupid = ?", new String[]{strGroupId}) <= 0) {
                values.put("groupid", strGroupId);
                db.insert("XGrpMsgNum", null, values);
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadGroupList() {
        // Runs on create and on every restart; each call starts its own thread, and the handler
        // processes replies in the order they arrive.
        final String strUrl = getResources().getString(R.string.get_grouplist_asp);
        new Thread() {
            public void run() {
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpclient = httpBuilder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = httpclient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The body is read and trimmed on the worker thread; only the resulting
                        // string is passed to the UI thread.
                        Message msg = mHandler.obtainMessage(MSG_LOAD_OK, response.body().string().trim());
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        }.start();
    }
}
