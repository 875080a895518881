/*
 * Shows one of three paged lists chosen by three buttons, with a footer row that loads the next
 * page. Each load builds a URL from the list type, the saved user id, the URL-encoded net name and
 * mi_curPage, then fetches it on a worker thread. The worker posts the body to FragAskHandler,
 * tagged with the list type the request was made for. showNewHelpList parses the reply into
 * mlst_LoadData, updates the footer and the empty-state text, and calls saveShownCount.
 * mb_isActivityRun ties the handler and setUserVisibleHint to the lifetime of the view.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.PushHelpActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.WebViewActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The 问答 tab: the open help requests (help_list_asp), the user's own requests
 * (get_search_help_asp) and answers (get_search_answer_list_asp); a row opens its page in
 * WebViewActivity. Each list shown saves the count behind it (CacheInfoMgr, from the user state),
 * so MainActivity's dot on this tab clears.
 */
public class FragAskClass extends Fragment implements View.OnClickListener {

    /**
     * Keys of the extras that WebViewActivity is started with.
     */
    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";
    private static final String HELP_FLIT_KEY = "<br>";
    /**
     * Codes that DownLoad_Link_String posts; on success arg1 also carries the list type.
     */
    private static final int MSG_LOAD_OK = 5050;
    private static final int MSG_LOAD_NOK = 5051;

    private ListView lv_ask_list;
    private TextView tv_ask_state;
    private View footerView;
    private Button btn_ask_main, btn_ask_self, btn_ask_answer;
    private ArrayList<HashMap<String, String>> mlst_LoadData;
    private AskAdapter ma_loadAdapter;
    /**
     * The list now chosen, also sent with each request so that stale replies can be recognised.
     */
    private int mi_listType = CacheInfoMgr.HELPLIST_MAIN;
    /**
     * Page number, starting at 1; a footer tap raises it, and reload_Content sets it back to 1.
     */
    private int mi_curPage = 1;
    /**
     * False once a reply's endtag is "1"; while false, a footer tap loads nothing.
     */
    private boolean mb_LoadResume = false;
    /**
     * True only between onViewCreated and onDestroyView; the handler drops messages while it is
     * false, and setUserVisibleHint does not reload.
     */
    private boolean mb_isActivityRun = false;
    private Handler msgHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_ask, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler exists before init_UI and before any load, and the flag is set only after
        // the views are found.
        msgHandler = new FragAskHandler(this);
        init_UI(view);
        mb_isActivityRun = true;
    }

    @Override
    public void onDestroyView() {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    // Back from a request's page or from posting one, and when the tab is shown: the list is reloaded.
    @Override
    public void onResume() {
        super.onResume();
        // The load is skipped while the fragment's user-visible hint is false; setUserVisibleHint
        // loads it once the hint turns true.
        if (getUserVisibleHint()) {
            reload_Content();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can change before the view exists or while the fragment is paused; these checks
        // keep the reload from running then, and onResume covers the paused case later.
        if (isVisibleToUser && mb_isActivityRun && isResumed()) {
            reload_Content();
        }
    }

    private void init_UI(View v) {
        lv_ask_list = (ListView) v.findViewById(R.id.lv_ask_list);
        tv_ask_state = (TextView) v.findViewById(R.id.tv_ask_state);
        btn_ask_main = (Button) v.findViewById(R.id.btn_ask_main);
        btn_ask_self = (Button) v.findViewById(R.id.btn_ask_self);
        btn_ask_answer = (Button) v.findViewById(R.id.btn_ask_answer);
        btn_ask_main.setOnClickListener(this);
        btn_ask_self.setOnClickListener(this);
        btn_ask_answer.setOnClickListener(this);
        v.findViewById(R.id.btn_ask_push).setOnClickListener(this);

        lv_ask_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0) return;
                // The footer row (position == size) loads the next page.
                if (position >= mlst_LoadData.size()) {
                    // When the last page has already arrived, a tap on the footer does nothing.
                    if (mb_LoadResume) {
                        mi_curPage++;
                        load_Content();
                    }
                    return;
                }
                HashMap<String, String> map = mlst_LoadData.get(position);
                CacheInfoMgr.Instance().setPrevSearchKey(map.get("helptitle"));
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The reply's helplink is appended to the help_address prefix.
                intent.putExtra(LINK, getResources().getString(R.string.help_address) + map.get("helplink"));
                intent.putExtra(TITLE, getResources().getString(R.string.ex_help_title));
                startActivity(intent);
            }
        });
        // The footer is added before setAdapter, which ListView required before API 19; it sits at
        // position mlst_LoadData.size().
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.viewfooter, null, false);
        lv_ask_list.addFooterView(footerView);
        mlst_LoadData = new ArrayList<HashMap<String, String>>();
        ma_loadAdapter = new AskAdapter(getActivity(), mlst_LoadData);
        lv_ask_list.setAdapter(ma_loadAdapter);
        // Colours the buttons for the default list, HELPLIST_MAIN.
        refreshTypeButton();
    }

    private void refreshTypeButton() {
        // The chosen list's button is blue and the others are black.
        btn_ask_main.setTextColor(mi_listType == CacheInfoMgr.HELPLIST_MAIN ? Color.BLUE : Color.BLACK);
        btn_ask_self.setTextColor(mi_listType == CacheInfoMgr.HELPLIST_SELF ? Color.BLUE : Color.BLACK);
        btn_ask_answer.setTextColor(mi_listType == CacheInfoMgr.HELPLIST_ANSWER ? Color.BLUE : Color.BLACK);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ask_main:
                mi_listType = CacheInfoMgr.HELPLIST_MAIN;
                break;
            case R.id.btn_ask_self:
                mi_listType = CacheInfoMgr.HELPLIST_SELF;
                break;
            case R.id.btn_ask_answer:
                mi_listType = CacheInfoMgr.HELPLIST_ANSWER;
                break;
            case R.id.btn_ask_push:
                if (canPushHelp()) {
                    startActivity(new Intent(getActivity(), PushHelpActivity.class));
                }
                // Returning here keeps the push button from changing the list type or reloading.
                return;
            default:
                return;
        }
        refreshTypeButton();
        reload_Content();
    }

    private boolean canPushHelp() {
        // A non-empty net name in the preferences is what counts as a registered user here;
        // otherwise a dialog offers the sign-up screen and false is returned.
        if (getLocalNetName().length() > 0) {
            return true;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("温馨提示")
                .setMessage("需要注册用户才可以发布求助！")
                .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getActivity(), RegUserActivity.class));
                    }
                }).setPositiveButton("取消", null).show();
        return false;
    }

    private SharedPreferences getConfig() {
        return getActivity().getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
    }

    private String getLocalUserId() {
        return getConfig().getString(getResources().getString(R.string.user_key), "");
    }

    private String getLocalNetName() {
        return getConfig().getString(getResources().getString(R.string.net_name), "");
    }

    private void reload_Content() {
        // Page 1 makes showNewHelpList replace the list rather than append to it.
        mi_curPage = 1;
        load_Content();
    }

    private void load_Content() {
        String strAddr = getResources().getString(R.string.help_list_asp);
        // HELPLIST_MAIN, and any other value, keeps help_list_asp.
        switch (mi_listType) {
            case CacheInfoMgr.HELPLIST_SELF:
                strAddr = getResources().getString(R.string.get_search_help_asp);
                break;
            case CacheInfoMgr.HELPLIST_ANSWER:
                strAddr = getResources().getString(R.string.get_search_answer_list_asp);
                break;
        }
        String strUID = getLocalUserId();
        String strNetName;
        try {
            // The net name is URL-encoded because it can hold non-ASCII text; every Java platform
            // supports UTF-8, so the early return is not expected to run.
            strNetName = URLEncoder.encode(getLocalNetName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // The same id and net name are sent both as the user and as the search target; on page 2
        // the URL ends with "&page=2&searchname=ID&searchnetname=NAME".
        DownLoad_Link_String(strAddr + "?username=" + strUID + "&netname=" + strNetName + "&page=" + mi_curPage
                + "&searchname=" + strUID + "&searchnetname=" + strNetName, mi_listType);
    }

    private void showNewHelpList(String strInfo) {
        // Page 1 replaces the rows, and later pages append to them.
        if (mi_curPage == 1) {
            mlst_LoadData.clear();
        }
        // Any endtag other than "1" keeps the footer active for another page.
        mb_LoadResume = !CacheInfoMgr.getValueByKey(strInfo, "endtag").equals("1");
        // Records end at each "<br>": "r1<br>r2<br>tail" gives rows r1 and r2, and tail becomes no
        // row, though endtag was read from the whole string.
        int index = strInfo.indexOf(HELP_FLIT_KEY);
        while (index >= 0) {
            String strItem = strInfo.substring(0, index);
            strInfo = strInfo.substring(index + HELP_FLIT_KEY.length());
            index = strInfo.indexOf(HELP_FLIT_KEY);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("helptitle", CacheInfoMgr.getValueByKey(strItem, "helptitle"));
            map.put("helpuser", CacheInfoMgr.getValueByKey(strItem, "helpuser"));
            // The reward and the answer count are stored with their display labels already
            // attached.
            map.put("score", "悬赏：" + CacheInfoMgr.getValueByKey(strItem, "score"));
            map.put("helpdate", CacheInfoMgr.getValueByKey(strItem, "helpdate"));
            map.put("helplink", CacheInfoMgr.getValueByKey(strItem, "helplink"));
            map.put("answernum", "回答：" + CacheInfoMgr.getValueByKey(strItem, "answernum"));
            mlst_LoadData.add(map);
        }
        ma_loadAdapter.notifyDataSetChanged();
        ((TextView) footerView.findViewById(R.id.tv_footer)).setText(mb_LoadResume ? "》》 点击加载更多 《《" : "》》 没有更多了 《《");
        // An empty result shows a message that depends on the list type; for HELPLIST_ANSWER it
        // speaks of replies.
        if (mlst_LoadData.size() > 0) {
            tv_ask_state.setVisibility(View.INVISIBLE);
        } else {
            tv_ask_state.setText(mi_listType == CacheInfoMgr.HELPLIST_ANSWER ? "暂无答复信息！" : "暂无求助信息！");
            tv_ask_state.setVisibility(View.VISIBLE);
        }
        // The count is saved on every page shown, not only on the first.
        saveShownCount();
    }

    // The list shown covers one count of the user state: new requests, answers to the user's
    // requests, or the user's own answers. Saving it clears the tab's dot at the next user state.
    private void saveShownCount() {
        String strKey = getResources().getString(R.string.help_ask_count);
        // Defaults serve HELPLIST_MAIN; each other list saves its own count under its own key.
        int nCount = CacheInfoMgr.Instance().getAskCount();
        switch (mi_listType) {
            case CacheInfoMgr.HELPLIST_SELF:
                strKey = getResources().getString(R.string.help_answer_num);
                nCount = CacheInfoMgr.Instance().getAnswerCount();
                break;
            case CacheInfoMgr.HELPLIST_ANSWER:
                strKey = getResources().getString(R.string.ex_answer_num);
                nCount = CacheInfoMgr.Instance().getExAnswerCount();
                break;
        }
        SharedPreferences sp = getConfig();
        // The saved count only ever rises: if 5 is stored and the count is 3, 5 stays. commit
        // writes synchronously.
        if (nCount > sp.getInt(strKey, 0)) {
            sp.edit().putInt(strKey, nCount).commit();
        }
    }

    private void DownLoad_Link_String(final String strUrl, final int nListType) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .build();
                Call call = client.newCall(new Request.Builder().get().url(strUrl).build());
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        Message msg = msgHandler.obtainMessage();
                        msg.what = MSG_LOAD_OK;
                        // The list type at request time travels with the reply, so the handler can
                        // compare it with the current one.
                        msg.arg1 = nListType;
                        msg.obj = response.body().string().trim();
                        msgHandler.sendMessage(msg);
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

    private static class FragAskHandler extends Handler {
        private final WeakReference<FragAskClass> mFrag;

        FragAskHandler(FragAskClass frag) {
            mFrag = new WeakReference<FragAskClass>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            FragAskClass frag = mFrag.get();
            // Replies arriving after onDestroyView, or after the fragment has been collected, are
            // ignored.
            if (frag == null || !frag.mb_isActivityRun) return;
            switch (msg.what) {
                case MSG_LOAD_OK:
                    // A reply for a list the user has left is dropped.
                    if (msg.arg1 == frag.mi_listType) {
                        frag.showNewHelpList((String) msg.obj);
                    }
                    break;
                case MSG_LOAD_NOK:
                    // The failure toast is shown whatever list the request was for, since failures
                    // carry no list type.
                    Toast.makeText(frag.getActivity(), "数据读取失败！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
