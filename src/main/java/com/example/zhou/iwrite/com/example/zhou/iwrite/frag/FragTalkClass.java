/*
 * Fetches a ranking of users from the server address in R.string.get_top_userlist_asp and shows it
 * in a ListView; tapping a row opens TopUserInfoActivity for that user. onViewCreated raises the
 * running flag, creates the handler, builds the list and starts the first load, and the refresh
 * button starts another. Each load runs OkHttp on its own worker thread and sends either the
 * trimmed reply body or a failure code to FragTalkHandler. On the main thread, the handler parses
 * the body into rows or shows a failure text, and it drops messages once the view is destroyed.
 * The adapter and the click listener share one list, so a row position is also the index of that
 * row's map.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.TopUserInfoActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//榜单：服务器按积分排出的用户，点击进入该用户的主页（TopUserInfoActivity）
public class FragTalkClass extends Fragment implements View.OnClickListener {

    /**
     * Marks the end of each user record in the server reply; text after the last marker is never
     * turned into a row.
     */
    static final String USER_FLIT_KEY = "<br>";
    //用户主页需要的信息（TopUserInfoActivity的Bundle键）
    static final String[] USER_KEYS = {"userid", "username", "score", "asknum", "grade", "answernum", "connum", "fansnum", "imgurl"};

    /**
     * These two codes only tell FragTalkHandler which result arrived, so they just need to differ
     * from each other.
     */
    private static final int MSG_LOAD_OK = 5040;
    private static final int MSG_LOAD_NOK = 5041;

    private ListView lv_rank_user;
    private TextView tv_rank_state;
    private ArrayList<Map<String, String>> mlst_LoadData;
    private SimpleAdapter ma_loadAdapter;
    /**
     * True from onViewCreated until onDestroyView; the handler checks it so that a reply arriving
     * after the view is gone leaves the released views alone.
     */
    private boolean mb_isActivityRun;
    private Handler msgHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the layout parameters set on the root element of frag_talk are not
        // applied.
        return inflater.inflate(R.layout.frag_talk, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mb_isActivityRun = true;
        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so the worker thread's messages are handled where views may be touched.
        msgHandler = new FragTalkHandler(this);
        init_UI(view);
        load_Content();
    }

    @Override
    public void onDestroyView() {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    private void init_UI(View v) {
        lv_rank_user = (ListView) v.findViewById(R.id.lv_rank_user);
        tv_rank_state = (TextView) v.findViewById(R.id.tv_rank_state);
        ((Button) v.findViewById(R.id.btn_rank_refresh)).setOnClickListener(this);

        lv_rank_user.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the lookup inside the current list, which a reload may have cleared or
                // shortened.
                if (position < 0 || position >= mlst_LoadData.size()) return;
                Map<String, String> map = mlst_LoadData.get(position);
                Bundle bd = new Bundle();
                // Copies exactly the nine USER_KEYS fields, each holding whatever
                // CacheInfoMgr.getValueByKey returned when the row was parsed.
                for (String key : USER_KEYS) bd.putString(key, map.get(key));
                Intent intent = new Intent(getActivity(), TopUserInfoActivity.class);
                // The whole Bundle travels under the extra name "userid", so TopUserInfoActivity
                // has to read that extra as a Bundle.
                intent.putExtra("userid", bd);
                startActivity(intent);
            }
        });

        mlst_LoadData = new ArrayList<Map<String, String>>();
        // The adapter keeps this same list object, so showRankList must refill it in place; the
        // from-keys map to the view ids in order, e.g. "rankno" to tv_rank_no and "fansinfo" to
        // tv_rank_fans.
        ma_loadAdapter = new SimpleAdapter(getActivity(), mlst_LoadData, R.layout.item_rank_user,
                new String[]{"rankno", "username", "grade", "scoreinfo", "fansinfo"},
                new int[]{R.id.tv_rank_no, R.id.tv_rank_name, R.id.tv_rank_grade, R.id.tv_rank_score, R.id.tv_rank_fans});
        lv_rank_user.setAdapter(ma_loadAdapter);
    }

    //解析榜单（每个用户以<br>结束）
    private void showRankList(String strInfo) {
        // Clearing first means each reload, including two overlapping refreshes, replaces the rows
        // instead of appending to them.
        mlst_LoadData.clear();
        int index = strInfo.indexOf(USER_FLIT_KEY);
        while (index >= 0) {
            // Takes one record and cuts it off the remaining text; for "A<br>B<br>C" this yields A
            // and B, C is dropped, and an empty reply yields no rows.
            String strItem = strInfo.substring(0, index);
            strInfo = strInfo.substring(index + USER_FLIT_KEY.length());
            index = strInfo.indexOf(USER_FLIT_KEY);
            Map<String, String> map = new HashMap<String, String>();
            for (String key : USER_KEYS) map.put(key, CacheInfoMgr.getValueByKey(strItem, key));
            // The size before add gives the rank, so the first record becomes "No.1" and the
            // second "No.2".
            map.put("rankno", "No." + (mlst_LoadData.size() + 1));
            map.put("scoreinfo", "积分：" + map.get("score"));
            map.put("fansinfo", "粉丝：" + map.get("fansnum"));
            mlst_LoadData.add(map);
        }
        // One notification after the whole batch, so the list redraws once.
        ma_loadAdapter.notifyDataSetChanged();
        // An empty result leaves the list blank and shows the no-ranking text in the state view
        // instead.
        tv_rank_state.setText(mlst_LoadData.size() > 0 ? "" : "暂无上榜用户！");
    }

    private void load_Content() {
        tv_rank_state.setText("加载中...");
        DownLoad_Link_String(getResources().getString(R.string.get_top_userlist_asp));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_rank_refresh) {
            load_Content();
        }
    }

    /**
     * Every call starts a fresh thread, so pressing refresh repeatedly runs requests side by side,
     * and each reply refills the list when it arrives.
     */
    private void DownLoad_Link_String(final String strUrl) {
        new Thread() {
            @Override
            public void run() {
                // Builds a new client per request with 15-second connect and read limits; a
                // timeout surfaces as an IOException and ends up as MSG_LOAD_NOK.
                OkHttpClient.Builder ob = new OkHttpClient.Builder();
                ob.connectTimeout(15, TimeUnit.SECONDS);
                ob.readTimeout(15, TimeUnit.SECONDS);
                Call call = ob.build().newCall(new Request.Builder().get().url(strUrl).build());
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // Reading the body can itself throw IOException, which falls into the same
                        // failure branch; the body is trimmed so trailing whitespace after the
                        // last marker cannot form a record.
                        msgHandler.sendMessage(msgHandler.obtainMessage(MSG_LOAD_OK, response.body().string().trim()));
                    } else {
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        }.start();
    }

    /**
     * Static, and holds the fragment only weakly, so a message still queued does not keep a
     * finished fragment in memory.
     */
    private static class FragTalkHandler extends Handler {
        private final WeakReference<FragTalkClass> mFragment;

        FragTalkHandler(FragTalkClass fragment) {
            mFragment = new WeakReference<FragTalkClass>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FragTalkClass frag = mFragment.get();
            // Skips messages after the fragment is collected or its view destroyed, since
            // showRankList and the failure text both write to views.
            if (frag == null || !frag.mb_isActivityRun) return;
            switch (msg.what) {
                case MSG_LOAD_OK:
                    frag.showRankList((String) msg.obj);
                    break;
                case MSG_LOAD_NOK:
                    frag.tv_rank_state.setText("榜单加载失败！");
                    break;
            }
        }
    }
}
