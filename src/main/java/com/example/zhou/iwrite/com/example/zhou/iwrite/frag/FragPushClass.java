/*
 * Shows a list of articles in two modes: a daily "hot" list read from one server HTML page, and a
 * paged "contribute" list read from a server script. Clicks, swipe-to-refresh and scrolling to the
 * footer start downloads on background threads with OkHttp. Each download reports back by posting
 * a message code to FragPushHandler. The handler runs on the thread that created it in
 * onViewCreated and fills the shared mlst_LoadData list behind the SimpleAdapter. mi_curPage,
 * mb_LoadResume and mb_isScrolling are shared between the scroll listener, the click handlers and
 * the handler, and control when the next page may be requested. While a download runs, an optional
 * WebView overlay shows a loading page.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.SelfContentActivity;
import com.example.zhou.iwrite.ContributeActivity;
import com.example.zhou.iwrite.NativeWriteActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.VpSwipeRefreshLayout;
import com.example.zhou.iwrite.WebContentActivity;
import com.example.zhou.iwrite.WebContributeAcitvity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FragPushClass extends Fragment implements View.OnClickListener{

    /**
     * Intent extra keys read by the web article activities for the page address and its title.
     */
    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";
    /**
     * List modes kept in mi_curListType; refreshTypeButton and getCurContentLink switch on them.
     */
    private static final int TYPE_LIST_HOTPUSH = 10;
    private static final int TYPE_LIST_CONTRIBUTE = 11;

    /**
     * Codes posted by DownLoad_Link_String for the paged list; FragPushHandler handles them.
     */
    private static final int MSG_LOAD_OK = 4040;
    private static final int MSG_LOAD_NOK = 4041;

    /**
     * Codes for the hot HTML page. HTML_CREATE_OVER is posted on both success and failure of the
     * create request, so the handler continues the same way either way.
     */
    private static final int HTML_LOAD_OK = 4646;
    private static final int HTML_LOAD_NOK = 4648;

    private static final int HTML_CREATE_OVER = 6666;
    /**
     * Separator between article records in a server response; showNewWriteList splits on it.
     */
    static final String WRITE_FLIT_KEY = "<br>";

    private VpSwipeRefreshLayout swipe_layout;
    private ListView lv_push_article;
    private View footerView;
    private FrameLayout push_web_container;
    private FrameLayout push_load_container;
    private Button btn_contribute_article;
    private Button btn_hot_article;
    private Button btn_push_contribute;
    private Button btn_shownative;
    private ArrayList<Map<String,String>> mlst_LoadData;
    private SimpleAdapter ma_loadAdapter;
    /**
     * 1-based page of the paged list. The scroll listener raises it before loading, and a failed
     * load lowers it again.
     */
    private int	 mi_curPage;
    /**
     * False once the server marks the last page, or always after the hot list loads. While false,
     * scrolling to the footer starts no new request.
     */
    private boolean mb_LoadResume = true;
    private int mi_curListType;
    /**
     * True while the list is being flung or dragged. The list-type buttons are ignored then, and
     * every load result resets it to false.
     */
    private boolean mb_isScrolling = false;
    /**
     * Cleared in onDestroyView so FragPushHandler drops results that arrive after the views are
     * gone.
     */
    private boolean mb_isActivityRun;
    private WebView wv_showInfo;
    private ViewPager mvp_ParentPager;

    private Handler msgHandler;

    /**
     * Only stores the pager; nothing in this class reads mvp_ParentPager after that.
     */
    public void setParentViewPager(ViewPager vp){
        mvp_ParentPager = vp;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with a null root, so the fragment container does not apply layout params to the
        // inflated root.
        return inflater.inflate(R.layout.activity_push_article, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // State is reset and the handler is created before init_UI and the first load, because the
        // download threads post to msgHandler and the UI code reads these fields.
        mi_curListType = TYPE_LIST_HOTPUSH;
        mb_isScrolling = false;
        mi_curPage = 1;
        mb_isActivityRun = true;
        msgHandler = new FragPushHandler(this);
        init_UI(view);
        load_htmlContent();
        refreshTypeButton();

    }

    @Override
    public void onDestroyView() {
        // Set before the view is torn down so any download still in flight finds the flag false
        // and its message is ignored.
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /**
     * Highlights the active list type in blue and the other in white. Any other mi_curListType
     * value leaves the colours unchanged.
     */
    private void refreshTypeButton(){

        switch (mi_curListType){
            case TYPE_LIST_HOTPUSH:{
                btn_contribute_article.setTextColor(Color.WHITE);
                btn_hot_article.setTextColor(Color.BLUE);
                break;
            }
            case TYPE_LIST_CONTRIBUTE:{
                btn_contribute_article.setTextColor(Color.BLUE);
                btn_hot_article.setTextColor(Color.WHITE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Finds the views, wires the listeners, then builds the adapter and the loading WebView. The
     * adapter must exist before the first load result arrives, because showNewWriteList calls
     * notifyDataSetChanged on it.
     */
    private void init_UI(View v){
        swipe_layout = (VpSwipeRefreshLayout)v.findViewById(R.id.swipe_layout);
        mi_curPage = 1;
        mb_LoadResume = true;
        lv_push_article = (ListView)v.findViewById(R.id.lv_push_article);
        btn_contribute_article = (Button)v.findViewById(R.id.btn_contribute_article);
        btn_hot_article = (Button)v.findViewById(R.id.btn_hot_article);
        btn_push_contribute = (Button)v.findViewById(R.id.btn_push_contribute);
        btn_shownative = (Button)v.findViewById(R.id.btn_shownative);
        push_web_container = (FrameLayout)v.findViewById(R.id.push_load_container);
        push_load_container = (FrameLayout)v.findViewById(R.id.push_load_container);

        btn_contribute_article.setOnClickListener(this);
        btn_hot_article.setOnClickListener(this);
        btn_push_contribute.setOnClickListener(this);
        btn_shownative.setOnClickListener(this);

        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull-down refresh repeats the load for the current mode: the hot page again,
                // or page 1 of the paged list.
                if(mi_curListType == TYPE_LIST_HOTPUSH){
                    load_htmlContent();
                } else{
                    reload_Content();
                }

            }
        });
        btn_push_contribute.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Gives a pressed look by greying the text on press and restoring white on
                // release.
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        btn_push_contribute.setTextColor(Color.LTGRAY);
                        break;
                    }
                    case MotionEvent.ACTION_UP:{
                        btn_push_contribute.setTextColor(Color.WHITE);
                        break;
                    }
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the button still gets its click
                // and onClick runs.
                return false;
            }
        });
        lv_push_article.setOnScrollListener(new PushScrollLister());
        lv_push_article.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The footer sits at position mlst_LoadData.size(), so this check also ignores
                // taps on the footer.
                if((mlst_LoadData == null) || (position >= mlst_LoadData.size())
                        || (position < 0)) return;
                Map<String,String> mapInfo = (Map)lv_push_article.getItemAtPosition(position);
                if(mapInfo != null){
                    String subType = mapInfo.get("subtype");
                    // An item opens as local content when its maintype contains its subtype in
                    // brackets. For example, subtype "Poem" and maintype "Essay(Poem)" open
                    // SelfContentActivity. Otherwise the item opens as a web page.
                    subType = "(" + subType +")";
                    String mainType = mapInfo.get("maintype");
                    if(mainType.contains(subType)){
                        Intent intent = new Intent(getActivity(), SelfContentActivity.class);
                        intent.putExtra(getResources().getString(R.string.write_name), mapInfo.get("title"));
                        intent.putExtra(getResources().getString(R.string.write_subtype), mapInfo.get("subtype"));
                        startActivity(intent);
                    } else{
                        // The web address is the server base plus the item's relative filelink.
                        // Links to the contribute script open in WebContributeAcitvity, and all
                        // others open in WebContentActivity.
                        String filelink = getResources().getString(R.string.ip_address) + mapInfo.get("filelink");
                        if(filelink.contains(getResources().getString(R.string.get_contribute_write_asp))){
                            Intent intent = new Intent(getActivity(), WebContributeAcitvity.class);
                            intent.putExtra(LINK, filelink);
                            intent.putExtra(TITLE, mapInfo.get("title"));
                            startActivity(intent);
                        } else{
                            Intent intent = new Intent(getActivity(), WebContentActivity.class);
                            intent.putExtra(LINK, filelink);
                            intent.putExtra(TITLE, mapInfo.get("title"));
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // The footer is added before setAdapter; its text shows whether more pages can be loaded.
        footerView = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.viewfooter, null,
                false);
        lv_push_article.addFooterView(footerView);
        mlst_LoadData = new ArrayList<Map<String,String>>();
        // Each map key fills the view at the same index. title goes to tv_Name, maintype to
        // tv_maintyppe, filelink to tv_subtype and wordnum to tv_wordnum.
        ma_loadAdapter = new SimpleAdapter(getActivity(),
                mlst_LoadData,
                R.layout.datalist_view,
                new String[]{"title","maintype","filelink","wordnum"},
                new int[]{R.id.tv_Name,
                        R.id.tv_maintyppe,
                        R.id.tv_subtype,
                        R.id.tv_wordnum});
        lv_push_article.setAdapter(ma_loadAdapter);

        createHTMLView();
    }

    /**
     * Appends the records in one response to mlst_LoadData. It also sets mb_LoadResume from the
     * response's endtag, where "1" means no further pages. The caller decides whether the list is
     * cleared first.
     */
    private void showNewWriteList(String infoStr){
        if(infoStr == null || infoStr.length() <= 0 || mlst_LoadData == null) return;
        String tempValue = CacheInfoMgr.getValueByKey(infoStr,"endtag");
        if (tempValue.equals("1")){
            mb_LoadResume = false;
        } else{
            mb_LoadResume = true;
        }
        // Only text that ends in the separator becomes a record. For "a<br>b<br>c", records are
        // made from "a" and "b", and the trailing "c" is dropped. A response with no separator
        // adds nothing.
        int index = infoStr.indexOf(WRITE_FLIT_KEY);
        String tempStr;
        while(index >= 0 && infoStr.length() > 0){
            tempStr = infoStr.substring(0, index);
            infoStr = infoStr.substring(index + WRITE_FLIT_KEY.length());
            Map<String,String> map = new HashMap<String,String>();
            map.put("title", CacheInfoMgr.getValueByKey(tempStr, "title"));
            map.put("maintype", CacheInfoMgr.getValueByKey(tempStr, "maintype"));
            map.put("filelink", CacheInfoMgr.getValueByKey(tempStr, "filelink"));
            // The word count is stored with its display label already in front, since the adapter
            // shows the map value as it is.
            map.put("wordnum", "字数："+ CacheInfoMgr.getValueByKey(tempStr, "wordnum"));
            map.put("subtype", CacheInfoMgr.getValueByKey(tempStr, "subtype"));
            mlst_LoadData.add(map);
            index = infoStr.indexOf(WRITE_FLIT_KEY);
        }

        if(lv_push_article != null){
            ma_loadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the hot page for today, at the server base plus "hotwrite/HOT", the current date as
     * yyyy-MM-dd, and ".html". On success FragPushHandler shows it. On failure it asks the server
     * to create the page.
     */
    private void load_htmlContent(){
        startLoad();
        mi_curPage = 1;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sdf.format(new Date());
        StringBuilder sb =  new StringBuilder(getResources().getString(R.string.ip_address));
        sb.append("hotwrite/");
        sb.append("HOT").append(dateStr).append(".html");
        DownLoad_Link_Html_Msg(sb.toString(), HTML_LOAD_OK, HTML_LOAD_NOK);
    }

    /**
     * Calls the create script with today's file name. Whatever the outcome, HTML_CREATE_OVER leads
     * to reload_Content.
     */
    private void create_htmlContent(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sdf.format(new Date());
        StringBuilder sb =  new StringBuilder(getResources().getString(R.string.create_writelist_asp));
        sb.append("?filename=").append("HOT").append(dateStr).append(".html");
        DownLoad_Link_Html_Msg(sb.toString(), HTML_CREATE_OVER,HTML_CREATE_OVER);
    }


    /**
     * Starts over at page 1. The handler clears the list when it sees page 1 in the result.
     */
    private void reload_Content(){
        startLoad();
        mi_curPage = 1;
        DownLoad_Link_String( new StringBuilder(getCurContentLink()).append("?page=").append(mi_curPage).toString());
    }

    /**
     * Requests mi_curPage as it stands; the scroll listener has already raised it for the next
     * page.
     */
    private void load_Content(){
        startLoad();
        DownLoad_Link_String( new StringBuilder(getCurContentLink()).append("?page=").append(mi_curPage).toString());
    }

    /**
     * The contribute mode uses the contribute list script. Every other mode, including the hot
     * mode when reached through HTML_CREATE_OVER, uses the new-writing list script.
     */
    private String getCurContentLink(){
        String strLink = getResources().getString(R.string.get_new_writelist_asp);
        switch (mi_curListType){
            case TYPE_LIST_CONTRIBUTE:{
                strLink = getResources().getString(R.string.get_contribute_list_asp);
                break;
            }
            default: break;
        }
        return strLink;
    }

    /**
     * Shows the loading asset in the overlay. This does nothing when createHTMLView could not make
     * the WebView.
     */
    private void startLoad(){
        if(wv_showInfo != null && push_load_container != null){
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            push_load_container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay and navigates the WebView away from the loading page.
     */
    private void endLoad(){
        if(wv_showInfo != null && push_load_container != null){
            push_load_container.setVisibility(View.INVISIBLE);
            wv_showInfo.loadUrl("null");
        }
    }

    /**
     * Allows contributing only when a non-empty user name is saved in the private config
     * preferences. Otherwise it shows a dialog that leads to registration and returns false at
     * once, without waiting for the user's choice.
     */
    private boolean canContribute(){
        String strFileName = getResources().getString(R.string.config_file);
        String strNetName = getActivity().getSharedPreferences(strFileName,Context.MODE_PRIVATE).getString(getResources().getString(R.string.net_name), null);
        if(strNetName != null && strNetName.length() > 0){
            return true;
        } else{
            new AlertDialog.Builder(getActivity()).setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发表作文！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(getActivity(), RegUserActivity.class);
                            startActivity(intent);
                        }
                    }).setPositiveButton("取消",null).show();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity context = getActivity();
        switch (v.getId()){
            case R.id.btn_contribute_article:{
                // Switching list type is refused while the list is scrolling, which keeps a page
                // load and a type change from both writing mi_curPage.
                if(mb_isScrolling) return;
                mi_curListType = TYPE_LIST_CONTRIBUTE;
                reload_Content();
                refreshTypeButton();
                break;
            }
            case R.id.btn_hot_article:{
                if(mb_isScrolling) return;
                mi_curListType = TYPE_LIST_HOTPUSH;
                load_htmlContent();
                refreshTypeButton();
                break;
            }
            case R.id.btn_push_contribute:{
                // canContribute shows its own prompt when it refuses, so nothing more is done here
                // in that case.
                if(canContribute()){
                    Intent intent = new Intent(context, ContributeActivity.class);
                    startActivity(intent);
                }
                break;
            }

            case R.id.btn_shownative:{
                Intent intent = new Intent(context, NativeWriteActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Downloads strUrl on a new thread, with 15-second connect and read timeouts. A successful
     * body is trimmed and posted with nOk. A non-2xx response or an IOException posts nNok with no
     * payload.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl, final int nOk, final int nNok){
        new Thread(){
            @Override
            public void run(){
                OkHttpClient.Builder ob = new OkHttpClient.Builder();
                ob.connectTimeout(15, TimeUnit.SECONDS);
                ob.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = ob.build();
                Request.Builder rb = new Request.Builder().get().url(strUrl);
                Request request = rb.build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    // Only the failure branch closes the response explicitly; on success, reading
                    // the body with string() consumes it.
                    if(response.isSuccessful()){
                        String strResult = response.body().string();
                        strResult = strResult.trim();
                        // The null check covers a thread that finishes before msgHandler is set.
                        if(msgHandler != null){
                            Message msg = msgHandler.obtainMessage();
                            msg.what = nOk;
                            msg.obj = strResult;
                            msgHandler.sendMessage(msg);
                        }
                    } else{
                        response.close();
                        if(msgHandler != null){
                            msgHandler.sendEmptyMessage(nNok);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(msgHandler != null){
                        msgHandler.sendEmptyMessage(nNok);
                    }
                }
            }
        }.start();
    }

    /**
     * Same flow as DownLoad_Link_Html_Msg, but with 20-second timeouts and the fixed codes
     * MSG_LOAD_OK and MSG_LOAD_NOK.
     */
    private void DownLoad_Link_String(final String strUrl){
        new Thread(){
            @Override
            public void run(){
                OkHttpClient.Builder ob = new OkHttpClient.Builder();
                ob.connectTimeout(20, TimeUnit.SECONDS);
                ob.readTimeout(20, TimeUnit.SECONDS);
                OkHttpClient client = ob.build();
                Request.Builder rb = new Request.Builder().get().url(strUrl);
                Request request = rb.build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if(response.isSuccessful()){
                        String strResult = response.body().string();
                        strResult = strResult.trim();
                        if(msgHandler != null){
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = strResult;
                            msgHandler.sendMessage(msg);
                        }
                    } else{
                        response.close();
                        if(msgHandler != null){
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(msgHandler != null){
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * Static, holding the fragment only weakly, so queued messages do not keep the fragment alive.
     * Each message is ignored once the fragment is collected or its view destroyed.
     */
    private static class FragPushHandler extends Handler {
        private final WeakReference<FragPushClass> mFragment;
        public FragPushHandler(FragPushClass frag){
            mFragment = new WeakReference<FragPushClass>(frag);
        }
        @Override
        public void handleMessage(Message msg) {
            FragPushClass frag = mFragment.get();
            if(frag == null || !frag.mb_isActivityRun) return;
            switch (msg.what){
                case MSG_LOAD_OK:{
                    String responseStr = (String)msg.obj;
                    // Page 1 replaces the list, and later pages append. For example, a scroll load
                    // of page 2 adds its records below those of page 1.
                    if(frag.mi_curPage == 1){
                        frag.mlst_LoadData.clear();
                    }
                    frag.showNewWriteList(responseStr);
                    // The footer text follows the endtag just parsed by showNewWriteList.
                    if(frag.footerView != null){
                        if(!frag.mb_LoadResume){
                            ((TextView)frag.footerView.findViewById(R.id.tv_footer)).setText("》》 没有更多了 《《");
                        }else {
                            ((TextView)frag.footerView.findViewById(R.id.tv_footer)).setText("》》 上滑加载更多 《《");
                        }
                    }
                    if(frag.swipe_layout != null){
                        frag.swipe_layout.setRefreshing(false);
                    }
                    frag.endLoad();
                    frag.mb_isScrolling = false;
                    break;
                }
                case MSG_LOAD_NOK:{
                    // The page bumped for this load is taken back, so the next scroll asks for it
                    // again.
                    if(frag.mi_curPage > 1) frag.mi_curPage--;
                    if(frag.swipe_layout != null){
                        frag.swipe_layout.setRefreshing(false);
                    }
                    frag.endLoad();
                    frag.mb_isScrolling = false;
                    Toast.makeText(frag.getActivity(),"数据读取失败！",Toast.LENGTH_SHORT).show();
                    break;
                }
                case HTML_LOAD_OK:{
                    String strHtml = (String)msg.obj;
                    // The hot list is always one page. Its footer is fixed to "no more" and paging
                    // stops, no matter what endtag said.
                    frag.mlst_LoadData.clear();
                    frag.showNewWriteList(strHtml);
                    frag.mb_LoadResume = false;
                    if(frag.footerView != null){
                        ((TextView)frag.footerView.findViewById(R.id.tv_footer)).setText("》》 没有更多了 《《");
                    }
                    if(frag.swipe_layout != null){
                        frag.swipe_layout.setRefreshing(false);
                    }
                    frag.endLoad();
                    frag.mb_isScrolling = false;
                    break;
                }
                // When today's hot page is missing or unreachable, it asks the server to create
                // it.
                case HTML_LOAD_NOK:{
                    frag.create_htmlContent();
                    break;
                }
                // After the create attempt, it falls back to the paged list from page 1.
                case HTML_CREATE_OVER:{
                    frag.reload_Content();
                    break;
                }
                default:break;
            }
        }
    }

    /**
     * Loads the next page when scrolling stops with the footer visible. getCount includes the
     * footer, so with 10 items the count is 11, and a last visible position of 10 triggers page 2.
     */
    private class PushScrollLister implements AbsListView.OnScrollListener{

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Any non-idle state marks scrolling, and the page check runs only once the list comes
            // to rest.
            if(scrollState != SCROLL_STATE_IDLE) {
                mb_isScrolling = true;
                return;
            }
            mb_isScrolling = false;
            if((lv_push_article.getLastVisiblePosition() + 1) == lv_push_article.getCount() ){
                    if(mb_LoadResume){
                        // The page is raised before the request, and MSG_LOAD_NOK lowers it again
                        // on failure.
                        mi_curPage++;
                        load_Content();
                    } else{
                        if(footerView != null){
                            ((TextView)footerView.findViewById(R.id.tv_footer)).setText("》》 没有更多了 《《");
                        }
                    }
                }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {

        }
    }


    /**
     * Makes the overlay WebView when CanWebViewHook allows it. If that is refused or construction
     * throws, wv_showInfo stays null and the overlay is hidden, so startLoad and endLoad do
     * nothing.
     */
    private void createHTMLView(){
        boolean canLoadWeb = CanWebViewHook();
        if(canLoadWeb){
            try{
                wv_showInfo = new WebView(getActivity());
                push_load_container.addView(wv_showInfo);
                ViewGroup.LayoutParams params =  wv_showInfo.getLayoutParams();
                params.height = ViewGroup.LayoutParams.FILL_PARENT;
                params.width = ViewGroup.LayoutParams.FILL_PARENT;
                wv_showInfo.setLayoutParams(params);
                // A colour value of 0 is fully transparent, so the list shows through around the
                // loading page.
                wv_showInfo.setBackgroundColor(0);
                initWebViewSettings();
            }catch (Exception e){
                e.printStackTrace();
                wv_showInfo = null;
                push_load_container.setVisibility(View.GONE);
            }
        } else{
            wv_showInfo = null;
            push_load_container.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false only if hookWebView lets an exception escape. hookWebView catches Throwable
     * itself.
     */
    private boolean CanWebViewHook(){
        boolean canLoadWebView = true;
        try{
            hookWebView();
        }catch (Exception e){
            canLoadWebView = false;
            e.printStackTrace();
        }
        return canLoadWebView;
    }

    // Creates the WebView provider instance via reflection when WebViewFactory has none yet
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            // The field is static, so it is read with a null receiver. An existing provider means
            // nothing needs to be done.
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Log.d("hookWebView", "sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod;
            // The hidden factory method that names the provider class differs by API level:
            // getProviderClass above 22 and getFactoryClass at 22. Below 22 nothing is done.
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i("hookWebView", "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            // The method is static, so the receiver passed to invoke is ignored.
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            // The provider is built with a WebViewDelegate made through that class's no-argument
            // declared constructor.
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // Setting a static field ignores the object argument, so this stores the new
                // provider in the static sProviderInstance.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initWebViewSettings(){
        WebSettings settings = wv_showInfo.getSettings();
        settings.setUseWideViewPort(true);                   // 将图片调整到适合WebView的大小
        settings.setLoadWithOverviewMode(true);            // 缩放至屏幕的大小
        // Pages are fetched without the cache, so the loading page is always loaded again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        // setMixedContentMode exists only from Lollipop on, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //设置默认的文本编码名称，以便在解码html页面时使用
        settings.setDefaultTextEncodingName("UTF-8");
    }
}
