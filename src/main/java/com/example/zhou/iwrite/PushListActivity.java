/*
 * Loads one page of the list URL at a time on a worker thread and passes the reply to
 * PushListHandler on the UI thread, tagged with the page it was requested for. Page 1 replaces the
 * list and later pages are appended, so the refresh button and scrolling to the footer share one
 * path. Tapping a draft, a row with a non-empty pushid, fetches its text through the same download
 * method and passes it through CacheInfoMgr to ContributeActivity. Every other row opens one of
 * three reader screens.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

//显示某个用户发表的作文列表（TA的发表）或自己的初稿（带&chugao=1），LINK为列表地址（已带?username=），按页加载
public class PushListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Separator that ends each record in the list reply; it has package visibility.
     */
    static final String WRITE_FLIT_KEY = "<br>";
    /**
     * Also used as the extra key when starting the reader screens below.
     */
    private static final String LINK = "LINK";
    private static final String TITLE = "TITLE";

    /**
     * Reply codes: a list page, a failure of either kind of download, and a draft's text.
     */
    private static final int MSG_LOAD_OK = 0x1E10;
    private static final int MSG_LOAD_NOK = 0x1E11;
    private static final int MSG_DRAFT_OK = 0x1E12;

    private TextView tv_info;
    private ListView lv_search_push;
    private View footerView;

    private SimpleAdapter ma_loadAdapter;
    private ArrayList<Map<String, String>> mlst_LoadData;
    private String mstr_Link;
    private int mi_curPage;
    /**
     * Starts true and is recomputed from endtag with each list reply; while it is false, scrolling
     * to the footer requests no more pages.
     */
    private boolean mb_LoadResume = true;
    private boolean mb_isActivityRun;
    private Handler msgHandler;
    /**
     * The draft row tapped most recently; it is read when the draft text arrives, so a second tap
     * before then replaces it.
     */
    private Map<String, String> mmap_Draft;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_push);
        mstr_Link = getIntent().getStringExtra(LINK);
        // Pages start at 1, and a reply for page 1 is the one that clears the list in the handler.
        mi_curPage = 1;
        mb_isActivityRun = true;
        msgHandler = new PushListHandler(this);
        init_UI();
        tv_info.setText(getIntent().getStringExtra(TITLE));
        load_Content();
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    private void init_UI() {
        tv_info = (TextView) findViewById(R.id.tv_info);
        lv_search_push = (ListView) findViewById(R.id.lv_search_push);
        ((ImageButton) findViewById(R.id.ibtn_web_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_web_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_push_refresh)).setOnClickListener(this);

        footerView = LayoutInflater.from(this).inflate(R.layout.viewfooter, null, false);
        // The footer counts in getCount, and the scroll check below relies on that.
        lv_search_push.addFooterView(footerView);
        lv_search_push.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                //滑到底部（页脚可见）时加载下一页
                if (scrollState == SCROLL_STATE_IDLE && lv_search_push.getLastVisiblePosition() + 1 == lv_search_push.getCount()) {
                    if (mb_LoadResume) {
                        // The page number is advanced before the request is sent;
                        // DownLoad_Link_String captures the new value for the reply.
                        mi_curPage++;
                        load_Content();
                    } else {
                        ((TextView) footerView.findViewById(R.id.tv_footer)).setText("》》 没有更多了 《《");
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });
        lv_search_push.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A tap on the footer gives position equal to the list size, and this guard
                // ignores it.
                if (position < 0 || position >= mlst_LoadData.size()) return;
                Map<String, String> map = mlst_LoadData.get(position);
                String strLink = getResources().getString(R.string.ip_address) + map.get("filelink");
                //初稿：取回正文后交给投稿页继续修改，发表后投稿页按pushid删除初稿
                if (map.get("pushid").length() > 0) {
                    mmap_Draft = map;
                    DownLoad_Link_String(strLink, MSG_DRAFT_OK);
                    return;
                }
                //本地文库的作文按标题和类型显示，投稿作文和其它网页作文按链接显示
                if (map.get("maintype").contains("(" + map.get("subtype") + ")")) {
                    Intent intent = new Intent(PushListActivity.this, SelfContentActivity.class);
                    intent.putExtra(getResources().getString(R.string.write_name), map.get("title"));
                    intent.putExtra(getResources().getString(R.string.write_subtype), map.get("subtype"));
                    startActivity(intent);
                } else if (strLink.contains(getResources().getString(R.string.get_contribute_write_asp))) {
                    Intent intent = new Intent(PushListActivity.this, WebContributeAcitvity.class);
                    intent.putExtra(LINK, strLink);
                    intent.putExtra(TITLE, map.get("title"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(PushListActivity.this, WebContentActivity.class);
                    intent.putExtra(LINK, strLink);
                    intent.putExtra(TITLE, map.get("title"));
                    startActivity(intent);
                }
            }
        });

        mlst_LoadData = new ArrayList<Map<String, String>>();
        // Each row binds title, maintype, filelink and wordnum, in that order, to the four text
        // views listed.
        ma_loadAdapter = new SimpleAdapter(this, mlst_LoadData,
                R.layout.datalist_view, new String[]{"title", "maintype", "filelink", "wordnum"},
                new int[]{R.id.tv_Name, R.id.tv_maintyppe, R.id.tv_subtype, R.id.tv_wordnum});
        lv_search_push.setAdapter(ma_loadAdapter);
    }

    //解析作文列表（每条以<br>结束，最后一页带endtag=1;）并追加到列表
    private void showNewWriteList(String strData) {
        // An empty reply leaves both the list and mb_LoadResume unchanged.
        if (strData == null || strData.length() <= 0) return;
        // endtag is looked up in the whole reply rather than per record, and only exactly "1" ends
        // paging.
        mb_LoadResume = !CacheInfoMgr.getValueByKey(strData, "endtag").equals("1");
        int pos = strData.indexOf(WRITE_FLIT_KEY);
        // Text after the last separator, where endtag sits, never becomes a row.
        while (pos >= 0 && strData.length() > 0) {
            String strLine = strData.substring(0, pos);
            strData = strData.substring(pos + WRITE_FLIT_KEY.length());
            pos = strData.indexOf(WRITE_FLIT_KEY);
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", CacheInfoMgr.getValueByKey(strLine, "title"));
            map.put("maintype", CacheInfoMgr.getValueByKey(strLine, "maintype"));
            map.put("filelink", CacheInfoMgr.getValueByKey(strLine, "filelink"));
            // The prefix is added here, so the row shows e.g. "字数：800".
            map.put("wordnum", "字数：" + CacheInfoMgr.getValueByKey(strLine, "wordnum"));
            String strSubType = CacheInfoMgr.getValueByKey(strLine, "subtype");
            // A blank subtype becomes "none", and the click handler's parenthesis test depends on
            // this.
            map.put("subtype", strSubType.trim().length() <= 0 ? "none" : strSubType);
            map.put("pushid", CacheInfoMgr.getValueByKey(strLine, "pushid"));
            mlst_LoadData.add(map);
        }
        ma_loadAdapter.notifyDataSetChanged();
        if (!mb_LoadResume) {
            ((TextView) footerView.findViewById(R.id.tv_footer)).setText("》》 没有更多了 《《");
        }
    }

    private void load_Content() {
        // The page is appended with '&', e.g. "…?username=u1&page=2".
        DownLoad_Link_String(mstr_Link + "&page=" + mi_curPage, MSG_LOAD_OK);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_web_back:
            case R.id.btn_web_back:
                finish();
                break;
            case R.id.btn_push_refresh:
                // Resetting to page 1 makes the reply replace the list, and mb_LoadResume is
                // recomputed from that reply.
                mi_curPage = 1;
                load_Content();
                break;
        }
    }

    private void DownLoad_Link_String(final String strUrl, final int nOK) {
        // The page is captured when the request starts and returned as arg1, so each reply is
        // judged by the page it asked for even if mi_curPage has changed since.
        final int nPage = mi_curPage;
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                Call call = builder.build().newCall(new Request.Builder().get().url(strUrl).build());
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The success code comes from the caller: MSG_LOAD_OK for list pages and
                        // MSG_DRAFT_OK for draft text.
                        Message msg = msgHandler.obtainMessage(nOK, nPage, 0, response.body().string().trim());
                        msgHandler.sendMessage(msg);
                    } else {
                        // Both callers share MSG_LOAD_NOK, so a failed draft fetch shows the same
                        // toast as a failed page.
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        }.start();
    }

    private static class PushListHandler extends Handler {
        private final WeakReference<PushListActivity> mActivity;

        public PushListHandler(PushListActivity activity) {
            mActivity = new WeakReference<PushListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PushListActivity theActivity = mActivity.get();
            // Replies that arrive after onDestroy are dropped.
            if (theActivity == null || !theActivity.mb_isActivityRun) return;
            switch (msg.what) {
                case MSG_LOAD_OK:
                    //第一页替换列表，之后的页追加
                    if (msg.arg1 == 1) theActivity.mlst_LoadData.clear();
                    theActivity.showNewWriteList((String) msg.obj);
                    break;
                case MSG_DRAFT_OK: {
                    //正文为"username=作者;"之后的内容，<br>为换行
                    String strText = (String) msg.obj;
                    CacheInfoMgr.Instance().setModifyTitle(theActivity.mmap_Draft.get("title"));
                    // Everything up to the first ';' is removed, so "username=u1;Hi<br>there"
                    // becomes "Hi\nthere". With no ';' at all, indexOf gives -1 and the whole text
                    // is kept.
                    CacheInfoMgr.Instance().setModifyContent(strText.substring(strText.indexOf(';') + 1).replace("<br>", "\n"));
                    CacheInfoMgr.Instance().setModifyPushId(theActivity.mmap_Draft.get("pushid"));
                    theActivity.startActivity(new Intent(theActivity, ContributeActivity.class));
                    break;
                }
                case MSG_LOAD_NOK:
                    Toast.makeText(theActivity, "数据读取失败！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
