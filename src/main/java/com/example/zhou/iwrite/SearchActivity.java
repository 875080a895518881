/*
 * Runs the composition search screen: a query typed in et_search runs either against the writelist
 * table of the shared database (local mode) or as a web search loaded into an embedded WebView
 * (web mode), chosen by checkbox_Baidu. Local results stay in one open cursor and are copied into
 * the result list in pages of LOAD_MAX_NUM rows, first after each query and again whenever the
 * list is scrolled to its end. Tag words pulled out of the query fill a toggle grid and drive
 * fallback searches when the plain title search finds nothing. Submitted keys are stored in the
 * SrcHistory table and sent with up to three selected tags to a server on a background thread,
 * whose count comes back through SearchActHandler to fill the btn_ServWrite recommendation.
 * mstr_CurrentMainSQL and mstrArr_CurSearchKeys keep the last local query so the word-count drawer
 * can narrow it.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SearchActivity extends AppCompatActivity  implements UnifiedInterstitialADListener, UnifiedBannerADListener{
    /**
     * Upper bound on rows copied per loadDataByCursor call; the first page after a query and each
     * later scroll-to-end page hold at most this many rows.
     */
    private int LOAD_MAX_NUM = 20;
    /**
     * Batch size used when initFlitTagKeyList reads the taglist table; reading continues while a
     * batch comes back with exactly this many rows.
     */
    private static int MAX_RECORD_NUM = 2000;
    private MyOpenHelper mSqlHelper;
    /**
     * Handle on the history database from MyOpenHelper; SrcHistory is queried, inserted into and
     * cleared through it, and onDestroy closes it and sets it to null.
     */
    private SQLiteDatabase mStoreImgDB;

    private View focus;            // 取得焦点,以屏蔽searchEdit自动获取焦点
    private int mi_searchType;     // 搜索种类：0 本地作文搜索，1 百度搜索

    private LinearLayout layout_search_history;
    private ListView lv_search_history;
    private ArrayList<String> mlst_HistoryKeys;//搜索历史关键词
    private ArrayAdapter ma_HistoryKeyAdapter;
    private Button btn_clear_history;

    private EditText et_search;
    private ListView mlv_SearchResult;
    private WebView wv_search_Result;
    private Button btn_ServWrite;
    private Button btn_push_help;
    private ImageButton btn_searchall;
    private ProgressBar pb_loadprogress;
    private LinearLayout search_type_layout;

    /**
     * Cursor of the current local search. It stays open after the query so that later scroll pages
     * can keep reading from it; every search method closes the old one before replacing it, and
     * onDestroy closes the last one.
     */
    private Cursor mcursor_SearchList = null;
    private ArrayList<Map<String, String>> mlst_LoadData;
    private SimpleAdapter ma_loadAdapter;
    private View footerView;
    /**
     * True while mcursor_SearchList sits on a row not yet copied into mlst_LoadData; moveToFirst
     * sets it after a query and moveToNext updates it in loadDataByCursor.
     */
    private boolean mb_LoadResume = false;

    private LinearLayout mlay_Search_Filter;
    private Button mbtn_SearchNumFilter;
    private CheckBox mcb_MHSeearch;
    private GridView mgv_TagList;
    private CheckBoxAdapter ma_tagAdapter;
    private ArrayList<HashMap<String, Object>> mlst_tagData;
    private ConstraintLayout mlay_TagAdvice;

    private ListView mlv_Search_Wordnum;

    private ImageButton mbtn_Return;

    /**
     * Last local query without its " limit 1000 offset 0;" tail; mstrArr_CurSearchKeys holds its
     * bound arguments in the same order. Every method that sets one also sets the other, which
     * procWordnumItems relies on when it appends a word-count range.
     */
    private String mstr_CurrentMainSQL = "";
    /**
     * Last key searched in each mode. procMainSearch compares the new key with these; a repeat
     * shows a suggestion dialog instead of searching again, and each mode clears the other mode's
     * key.
     */
    private String mstr_PreLocalSearchKey = "";
    private String mstr_PreNetSearchKey = "";
    private String mstrArr_CurSearchKeys[] = null;
    private String mstr_BaiduLink = "https://www.baidu.com/s?wd=";
    static final private String LINK = "LINK";
    static final private String TITLE = "TITLE";// 向WebActivity传递 标题
    static final private int SEARCH_TYPE_LOCAL = 0;
    static final private int SEARCH_TYPE_BAIDU = 1;
    private Handler mh_msgHandler;
    /**
     * Set to 1 when a local search starts and to 0 only when nothing matched, no tag could be
     * suggested and a WebView exists; SearchActHandler offers a web search when it is 0 or less
     * and the server count is 0.
     */
    private int mi_LocalSearchCount;
    /**
     * Set when a tag search had to fall back to fewer tags or to the plain name search;
     * SearchActHandler then turns btn_ServWrite into a web-search prompt instead of a plain
     * recommendation.
     */
    private boolean mb_tipNetSearch;
    private boolean mb_canShowTag;
    /**
     * Cleared in onDestroy so that a server reply arriving late is dropped by SearchActHandler
     * instead of building dialogs on a finished activity.
     */
    private boolean mb_isActivityRun;
    private ImageButton mbtn_QuerySearch;

    private ViewGroup search_typeContainer;
    private ViewGroup search_bannerContainer;
    private ViewGroup search_resultContainer;
    private UnifiedInterstitialAD search_iad;
    private UnifiedBannerView search_bv;

    private CheckBox checkbox_Baidu;
    /**
     * Maps each tag found in the query to the similar words read from the simlist table, all of
     * the tag's length; rebuilt by initializeTagKeyList on every local search and read by
     * procJQSearch and procTagTypeJQSearch.
     */
    private HashMap<String, ArrayList<String>> mmp_simTag;//词语近似

    /**
     * Indices into mlst_tagData in priority order; the first three name the tag0..tag2 values sent
     * to the server. procMainSearch resets it to null before each search so stale indices are not
     * reused.
     */
    private ArrayList<Integer> marr_SelTags;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Read once here; every web search URL in this class is this prefix with the key appended.
        mstr_BaiduLink = getSearchLink();

        init();//初始化控件
        initFilterWordNum();
        mSqlHelper = new MyOpenHelper(this);
        // init runs before this line, so a history refresh fired while init restores the previous
        // key finds mStoreImgDB still null; refreshSearchHistory's catch absorbs the resulting
        // exception.
        mStoreImgDB = mSqlHelper.getReadableDatabase();//初始化
        // Before the checkbox below, whose listener starts a thread that posts to this handler.
        mh_msgHandler = new SearchActHandler(this);

        Intent intent = getIntent();
        try {
            //搜索类型
            String tp = intent.getStringExtra("SEARCH_TYPE");
            // Only the exact extra value "SEARCH_BAIDU" switches to web mode. setChecked(true)
            // fires the checkbox listener, which immediately searches the restored key if it is
            // not blank.
            if(tp != null && tp.equals("SEARCH_BAIDU")) {
                mi_searchType = SEARCH_TYPE_BAIDU;
                checkbox_Baidu.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 广告容器
        search_bannerContainer = (ViewGroup) this.findViewById(R.id.banner_layout);
        // Cleared so that the banner's onADReceive does not try to show an interstitial that was
        // never requested.
        bloadInsertAdOK = false;
        String sAppID = CacheInfoMgr.Instance().getAdAppID(this);
        String sBannerID =  CacheInfoMgr.Instance().getAdBannerID(this);
        if(sAppID !=  null && sAppID.length() > 0 && sBannerID != null && sBannerID.length() > 0) {
           // The banner loads only when both ad IDs are non-empty and the ad level from
           // CacheInfoMgr is at least 2; getBanner also attaches the view to its container.
           if(CacheInfoMgr.Instance().getAdverseType() >= 2) getBanner().loadAD();
        }
        mb_isActivityRun = true;
    }

    /**
     * A prefix saved in preferences wins over the built-in one. The key is appended to it URL-encoded.
     */
    private String getSearchLink() {
        String str = getResources().getString(R.string.search_baidu_asp);
        String share_config = getResources().getString(R.string.config_file);
        String search_url = getResources().getString(R.string.search_url);
        SharedPreferences set = getSharedPreferences(share_config,Context.MODE_PRIVATE);
        return set.getString(search_url, str);
    }

    /**
     * Ad level 4 or more also lets SearchActHandler show the extra web-search dialog.
     */
    private boolean canShowAlertDlg() {

        return (CacheInfoMgr.Instance().getAdverseType() >= 4);
    }
    /**
     * Removes and destroys any earlier banner first, so the container never holds more than one
     * banner view.
     */
    private UnifiedBannerView getBanner() {
        String _appId = CacheInfoMgr.Instance().getAdAppID(this);
        String _bannerID = CacheInfoMgr.Instance().getAdBannerID(this);
        if(search_bv != null) {
            search_bannerContainer.removeView(search_bv);
            search_bv.destroy();
        }
        search_bv = new UnifiedBannerView(this, _appId, _bannerID,this);
        search_bannerContainer.addView(search_bv, getUnifiedBannerLayoutParams());
        return search_bv;
    }
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // Full screen width with height width/6.4; for example a 1080 px wide screen gives
        // round(168.75) = 169 px.
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }
    @Override
    public void onNoAD(AdError adError) {
        Log.i("GDT-", String.format("onNoAD, error code: %d, error msg: %s",
                adError.getErrorCode(), adError.getErrorMsg()));
        // The same listener serves banner and interstitial; clearing the flag makes later
        // callbacks be handled as banner events.
        bloadInsertAdOK = false;
    }

    @Override
    public void onADOpened() {
        Log.i("GDT-", "onADOpened");
    }

    @Override
    public void onADReceive() {
        Log.i("GDT-Banner", "onADReceive");
        // bloadInsertAdOK is true only between show_search_AD and the next close or failure, so
        // this shows the interstitial once it has loaded and does nothing for a banner.
        if(bloadInsertAdOK) {
            if(search_iad != null) {
                search_iad.show();
            }
        }
    }

    @Override
    public void onADExposure() {
        Log.i("GDT-Banner", "onADExposure");
    }

    @Override
    public void onADClosed() {
        Log.i("GDT-Banner", "onADClosed");
        // When no interstitial is pending the close came from the banner, so its view is removed
        // and destroyed; either way the flag is reset for the next ad.
        if(!bloadInsertAdOK) {
            if (search_bv != null) {
                search_bannerContainer.removeAllViews();
                search_bv.destroy();
                search_bv = null;
            }
        }
        bloadInsertAdOK = false;
    }

    @Override
    public void onADClicked() {
        //区分点击和点击的地址
        Log.i("GDT-Banner", "onADClicked" + " : " + "clickUrl");
    }

    @Override
    public void onADLeftApplication() {
        Log.i("GDT-Banner", "onADLeftApplication");
    }

    @Override
    public void onADOpenOverlay() {
        Log.i("GDT-Banner", "onADOpenOverlay");

    }

    @Override
    public void onADCloseOverlay() {
        Log.i("GDT-Banner", "onADCloseOverlay");
    }

    /**
     * Any earlier interstitial is closed and destroyed first, so the null check below always
     * passes and a fresh ad object is built on each call.
     */
    private UnifiedInterstitialAD get_search_IAD() {
        if(search_iad != null) {
            search_iad.close();
            search_iad.destroy();
            search_iad = null;
        }
        if (search_iad == null) {
            String sAppID = CacheInfoMgr.Instance().getAdAppID(this);
            String sInsertID =  CacheInfoMgr.Instance().getAdInsertID(this);
            search_iad = new UnifiedInterstitialAD(this, sAppID, sInsertID, this);
        }
        return search_iad;
    }

    private boolean bloadInsertAdOK = false;
    /**
     * The flag is set right after loadAD so that onADReceive shows the ad when it arrives.
     */
    private void show_search_AD(){
        get_search_IAD().loadAD();
        bloadInsertAdOK = true;
    }
    /**
     * Each entry of R.array.wordnum_items becomes one drawer row under the key_search key;
     * procWordnumItems later splits the chosen entry at its "-" into minimum and maximum.
     */
    private void initFilterWordNum(){//自动填充 下拉选词数列表
        ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
        String splist[] = getResources().getStringArray(R.array.wordnum_items);
        if(splist == null) return;
        for(int i = 0; i < splist.length; i++) {
            Map<String, String> item = new HashMap<String, String>();
            item.put(getResources().getString(R.string.key_search), splist[i]);
            data.add(item);
        }
        SimpleAdapter adm = new SimpleAdapter(this, data,
                R.layout.searchitems,
                new String[]{getResources().getString(R.string.key_search)},
                new int[]{R.id.tv_searchittem});
        mlv_Search_Wordnum.setAdapter(adm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moving focus to the hidden focus view each time the screen resumes stops et_search from
        // taking focus, which would open the history list over the results.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();//请求获取焦点
    }

    private void init() {
        mmp_simTag = new HashMap<String, ArrayList<String>>();
        mstr_PreLocalSearchKey = "";
        mstr_PreNetSearchKey = "";
        mb_tipNetSearch = false;
        pb_loadprogress = (ProgressBar) findViewById(R.id.baidu_progress);
        search_type_layout = (LinearLayout)findViewById(R.id.search_type_layout);
        // 找到EditText的对象
        et_search = (EditText) findViewById(R.id.et_search);
        // Restores the previous query; setText fires afterTextChanged below, so the history list
        // is shown filtered by this key.
        if(CacheInfoMgr.Instance().getPrevSearchKey() != null) {           // 搜索关键词
            String sskey = CacheInfoMgr.Instance().getPrevSearchKey();
            if(sskey != null) et_search.setText(sskey.trim());
        }
        // 为EditText设置OnFocusChangeListener
        et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the history filtered by the current text and hides both
                // result views.
                if(hasFocus) {
                    String key = et_search.getText().toString();
                    refreshSearchHistory(key);
                }
            }
        });
        // 给EditText设置事件
        et_search.addTextChangedListener(new TextWatcher() {
            // 当文字改变的时候会回调
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters the history from the database, so typing always hides the
                // results until a search is run.
                String key = et_search.getText().toString();
                refreshSearchHistory(key);
            }
        });

        // 找到搜索纪录的布局
        layout_search_history = (LinearLayout) findViewById(R.id.layout_search_history);

        // 找到搜索历史的Listview
        lv_search_history = (ListView) findViewById(R.id.lv_search_history);
        mlst_HistoryKeys = new ArrayList<String>();
        ma_HistoryKeyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mlst_HistoryKeys);
        lv_search_history.setAdapter(ma_HistoryKeyAdapter);
        lv_search_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                procHistoryKeyClick(position);
            }
        });
        // 清空历史按钮
        btn_clear_history = (Button) findViewById(R.id.btn_clear_history);
        btn_clear_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchHistory();
            }
        });
        // 取得焦点,以屏蔽searchEdit自动获取焦点
        focus = (View) findViewById(R.id.focus);

        mbtn_Return = (ImageButton) findViewById(R.id.btn_return);

        mgv_TagList = (GridView) findViewById(R.id.gv_tagsList);
        mlay_TagAdvice = (ConstraintLayout) findViewById(R.id.lay_taglayout);

        mlv_SearchResult = (ListView) findViewById(R.id.lv_searchresult);
        mlay_Search_Filter = (LinearLayout) findViewById(R.id.search_filter_layout);
        mi_searchType = SEARCH_TYPE_LOCAL;
        search_resultContainer = (ViewGroup) findViewById(R.id.layout_search_container);
        search_typeContainer = (ViewGroup) findViewById(R.id.search_type_layout);
        checkbox_Baidu = (CheckBox)findViewById(R.id.checkbox_baidu);
        checkbox_Baidu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The mode follows the checkbox; the current text is searched again at once in the
                // new mode and reported to the server in its forced-trim form.
                if(isChecked) mi_searchType = SEARCH_TYPE_BAIDU;
                else mi_searchType = SEARCH_TYPE_LOCAL;
                CharSequence text = et_search.getText();
                if(text == null) return;
                String key = text.toString();
                if(key.trim().length() > 0) {
                    procMainSearch(key.trim());
                    key = trimSearchKey(key.trim(), true);
                    saveSearchKeytoServer(key);
                }
                hideSoftInput();
            }
        });
        // 搜索结果显示
        if(CanWebViewHook()) {
            try {
                // Created in code rather than inflated, so a failure while building or configuring
                // it lands in the catch below.
                wv_search_Result = new WebView(this);
                search_resultContainer.addView(wv_search_Result);
                ViewGroup.LayoutParams webviewPam = wv_search_Result.getLayoutParams();
                webviewPam.height = ViewGroup.LayoutParams.MATCH_PARENT;
                webviewPam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_search_Result.setLayoutParams(webviewPam);
                initWebViewSettings();
                wv_search_Result.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                wv_search_Result = null;
                search_typeContainer.setVisibility(View.GONE);// 取消baidu搜索
            }
        } else {
            wv_search_Result = null;
            search_typeContainer.setVisibility(View.GONE);// 取消baidu搜索
        }

        mcb_MHSeearch = (CheckBox)findViewById(R.id.cb_mhsearch);
        mcb_MHSeearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling fuzzy mode reruns the tag search with the tags currently checked in the
                // grid.
                procTagSearch(mlst_tagData);
            }
        });

        mlv_Search_Wordnum = (ListView) findViewById(R.id.lv_search_wordnum);
        mlv_Search_Wordnum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> vmap = null;
                try {
                    vmap = (Map<String, String>) mlv_Search_Wordnum.getItemAtPosition(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(vmap == null) return;
                final String key = vmap.get(getResources().getString(R.string.key_search));
                DrawerLayout mDrawerLayout2 = (DrawerLayout) findViewById(R.id.search_draw_layout);
                mDrawerLayout2.closeDrawer(mlay_Search_Filter);
                // In web mode the chosen range is appended to the raw text together with "字作文" and
                // loaded straight into the WebView; no local query runs.
                if(mi_searchType == SEARCH_TYPE_BAIDU && wv_search_Result != null) {
                    CharSequence text = et_search.getText();
                    if (text == null) return;
                    String tmp = text.toString();
                    if (tmp.trim().length() > 0) {
                        String str = mstr_BaiduLink + tmp + key + "字作文";
                        wv_search_Result.loadUrl(str);
                    }
                    return;
                }
                // Narrows the last local query by word count; zero rows opens a dialog that either
                // switches to web search or reopens the drawer.
                int res_num = procWordnumItems(key);
                if(res_num <= 0) {
                    // 弹出搜索选框
                    String title = "温馨提示"; //弹窗的标题
                    String info = "没有你要搜的内容，建议全网搜索？";//弹窗的信息
                    new AlertDialog.Builder(SearchActivity.this)
                            .setTitle(title)
                            .setMessage(info)
                            .setPositiveButton("全网搜", new DialogInterface.OnClickListener() {
                                //确定按钮的点击事件
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mi_searchType = SEARCH_TYPE_BAIDU;
                                    checkbox_Baidu.setChecked(true);
                                    mstr_PreNetSearchKey = "";
                                    mstr_PreLocalSearchKey = "";
                                    procMainSearch(et_search.getText().toString());
                                }
                            })
                            .setNegativeButton("再选选", new DialogInterface.OnClickListener() {
                                //取消按钮的点击事件
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DrawerLayout mDrawerLayout2 = (DrawerLayout) findViewById(R.id.search_draw_layout);
                                    mDrawerLayout2.openDrawer(mlay_Search_Filter);
                                }
                            })
                            .show();//显示弹窗
                }
            }
        });

        mbtn_SearchNumFilter = (Button)findViewById(R.id.btn_numfilter);
        mbtn_SearchNumFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout mDrawerLayout2 = (DrawerLayout) findViewById(R.id.search_draw_layout);
                mDrawerLayout2.openDrawer(mlay_Search_Filter);
            }
        });
        mbtn_Return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press only closes the history list and brings back the view of the
                // current mode; only a press with history hidden finishes the activity.
                if(layout_search_history.getVisibility() == View.VISIBLE) {
                    layout_search_history.setVisibility(View.INVISIBLE);
                    if(mi_searchType == SEARCH_TYPE_LOCAL) mlv_SearchResult.setVisibility(View.VISIBLE);
                    else if(wv_search_Result != null) wv_search_Result.setVisibility(View.VISIBLE);
                    hideSoftInput();
                } else finish();
            }
        });
        // 在线搜索
        btn_ServWrite = (Button) findViewById(R.id.btn_ServWrite);
        btn_ServWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SearchActHandler sets this tag: the all-net text switches to web search, any
                // other non-empty key opens the server search page, and an empty or null tag does
                // nothing.
                String sTag = (String) btn_ServWrite.getTag();
                if(sTag == null) return;
                if(sTag.length() > 0) {
                    if(sTag.equals(getResources().getString(R.string.allnet_search_text))) {
                        mi_searchType = SEARCH_TYPE_BAIDU;
                        checkbox_Baidu.setChecked(true);
                        mstr_PreNetSearchKey = "";
                        mstr_PreLocalSearchKey = "";
                        procMainSearch(et_search.getText().toString());
                    } else procServerSearch(sTag);
                }
            }
        });

        // 求助帖子
        btn_push_help = (Button) findViewById(R.id.btn_push_help);
        btn_push_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the main screen to its ask page when it is registered in CacheInfoMgr,
                // then leaves this screen in either case.
                MainActivity tempActivity = (MainActivity) CacheInfoMgr.Instance().getMainActivity();
                if(tempActivity != null) tempActivity.selectPageItem(MainActivity.PAGE_ITEM_ASK);
                finish();
            }
        });
        // 全网搜搜素
        btn_searchall = (ImageButton) findViewById(R.id.btn_searchall);
        btn_searchall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence text = et_search.getText();
                if(text == null) return;
                String key = text.toString();
                if(key.trim().length() > 0) {
                    // Blank text is ignored; doBaiDuSearchAlone decides between an external
                    // browser and the embedded WebView.
                    doBaiDuSearchAlone(key.trim());
                }
                hideSoftInput();
            }
        });
        //查询搜索按钮
        mbtn_QuerySearch = (ImageButton) findViewById(R.id.btn_query_search);
        mbtn_QuerySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In web mode unchecking the box makes the listener run the local search, so the
                // search is not repeated here; in local mode it runs directly.
                if(checkbox_Baidu.isChecked()) checkbox_Baidu.setChecked(false);
                else {
                    CharSequence text = et_search.getText();
                    if(text == null) return;
                    String key = text.toString();
                    Log.i("zlq-btn_QuerySearch-",key);
                    if(key.trim().length() > 0) {
                        procMainSearch(key.trim());
                        key = trimSearchKey(key.trim(), true);
                        saveSearchKeytoServer(key);
                    }
                    hideSoftInput();
                }
            }
        });
        //加入尾部,loading进度条
        footerView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.viewfooter, null, false);
        // The footer shows the paging hint and is added before setAdapter, which older platform
        // versions require for header and footer views.
        mlv_SearchResult.addFooterView(footerView);

        mlst_LoadData = new ArrayList<Map<String,String>>();
        ma_loadAdapter = new SimpleAdapter(this,mlst_LoadData ,R.layout.datalist_view,new String[]{"name", "maintype","subtype","wordnum"}, new int[]{R.id.tv_Name,R.id.tv_maintyppe,R.id.tv_subtype,R.id.tv_wordnum});//初始化 ， 注意这里的"name","maintype","subtype","wordnum"必须要在Map中存在
        mlv_SearchResult.setAdapter(ma_loadAdapter);//设置到控件中
        //至ListView添加滑动监听器
        mlv_SearchResult.setOnScrollListener(new ResultScrollLister());
        //自定义
        mlv_SearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                try {
                    // Rejects positions outside the loaded data, including the footer row whose
                    // position equals mlst_LoadData.size().
                    if(mlst_LoadData == null || position < 0 || position >= mlst_LoadData.size()) return;

                    Map<?, ?> vmap = (Map<?, ?>) mlv_SearchResult.getItemAtPosition(position);
                    String str_name = (String) vmap.get("name");
                    String str_subtype = (String) vmap.get("subtype");
                    intent = new Intent(SearchActivity.this, SelfContentActivity.class);
                    intent.putExtra(getResources().getString(R.string.write_name), str_name);
                    intent.putExtra(getResources().getString(R.string.write_subtype), str_subtype);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        mlst_tagData = new ArrayList<HashMap<String, Object>>();
        ma_tagAdapter = new CheckBoxAdapter(this, mlst_tagData);
        mgv_TagList.setAdapter(ma_tagAdapter);
        mgv_TagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mlst_tagData == null) {
                    return;
                }
                // The new flag is the inverse of the cell's checkbox state as shown, after which
                // the grid is redrawn and the search rerun with all checked tags.
                CheckBoxAdapter.ViewCache holder = (CheckBoxAdapter.ViewCache) view.getTag();
                boolean bChecked = holder.cb.isChecked();
                HashMap<String, Object> hmap = mlst_tagData.get(position);
                if(hmap == null) return;
                hmap.put(CheckBoxAdapter.KEY_BOOL, !bChecked);
                ma_tagAdapter.notifyDataSetChanged();
                procTagSearch(mlst_tagData);
            }
        });
    }


    /*保存搜索记录*/
    private void saveSearchKeytoLocal(String key) {
        // Null or empty keys are not stored, and a key already present by exact match is not
        // inserted again, so history holds each key once.
        if(key == null || key.length() <= 0) return;

        try {
            boolean bExist = false;
            if(mStoreImgDB != null) {
                //查询此记录是否已经存在了
                Cursor cursor = mStoreImgDB.query("SrcHistory", null, "srckey = ? ", new String[]{key}, null, null, null);
                if (cursor != null) {
                    int nCount = cursor.getCount();
                    cursor.close();
                    if (nCount > 0) bExist = true;
                }
            }
            //如果没有存在，则存入数据库
            if (bExist == false && mStoreImgDB != null) {
                ContentValues values = new ContentValues();
                values.put("srckey", key);
                mStoreImgDB.insert("SrcHistory", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*刷新搜索记录*/
    private void refreshSearchHistory(String key) {
        // 显示出来搜索记录
        layout_search_history.setVisibility(View.VISIBLE);
        mlv_SearchResult.setVisibility(View.INVISIBLE);
        if(wv_search_Result != null) wv_search_Result.setVisibility(View.INVISIBLE);

        String tempSQL = "";
        String tempParam[] = null;
        // An empty key leaves selection and arguments null so that every row is returned; a key
        // such as "ab" becomes the pattern "%ab%" and matches any record containing it.
        if(key != null && key.length() > 0) {
            tempSQL = "srckey like ? ";
            tempParam = new String[1];
            tempParam[0] = "%" + key + "%";
        }
        try {
            mlst_HistoryKeys.clear();
            //查询符合条件的历史关键词
            Cursor cursor = mStoreImgDB.query("SrcHistory", null, tempSQL, tempParam, null, null, "_id desc");//倒序排序
            //遍历cursor
            for(boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                int columnindex = cursor.getColumnIndex("srckey");
                String tmp_key = cursor.getString(columnindex);
                mlst_HistoryKeys.add(tmp_key);
            }
            cursor.close();
            ma_HistoryKeyAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 处理点击搜索记录
    private void procHistoryKeyClick(int nIndex) {
        if(nIndex < 0 || nIndex > mlst_HistoryKeys.size()) return;
        String str_key = mlst_HistoryKeys.get(nIndex);
        et_search.setText(str_key);
        procMainSearch(str_key);
        str_key = trimSearchKey(str_key.trim(), true);
        saveSearchKeytoServer(str_key);
        hideSoftInput();
    }

    // 清空搜索历史记录
    private void clearSearchHistory() {
        // Deletes every row, then refreshes with an empty key, which leaves the history list
        // visible and empty.
        try {
            if(mStoreImgDB != null) {
                mStoreImgDB.delete("SrcHistory", null, null);
                refreshSearchHistory("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 隐藏软件盘
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null && et_search != null) {
            imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
        }
    }

    //尝试hook WebView，失败则不使用WebView
    private boolean CanWebViewHook() {
        // Returns false only when hookWebView throws out of its own handler; init then runs
        // without a WebView.
        try {
            hookWebView();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private int procWordnumItems(String vkey) {//返回搜索结果

        int res_num = 0;
        // The key must contain "-": for "300-500" nDivI is 3, minNum is "300" and maxNum is "500".
        int nDivI = vkey.indexOf("-");
        //第一个数是最小字数
        String minNum = vkey.substring(0,nDivI);
        String maxNum = vkey.substring(nDivI + 1);
        String str_query = "";
        String[] keyArr = null;
        // With a previous main query and non-empty text, the range is ANDed onto that query and
        // the two bounds are bound after its own arguments; mstr_CurrentMainSQL is not updated, so
        // choosing another range filters the same base query again.
        if(mstr_CurrentMainSQL != null && mstr_CurrentMainSQL.length() > 0 && et_search.getText().toString().length() > 0) {
            //如果有主语句,则进行子搜索
            str_query = mstr_CurrentMainSQL + " and ( wordnum >= ? and wordnum <= ? ) limit 1000 offset 0;";
            keyArr = new String[mstrArr_CurSearchKeys.length + 2];
            int ai = 0;
            for(; ai < mstrArr_CurSearchKeys.length; ai++) {
                keyArr[ai] = mstrArr_CurSearchKeys[ai];
            }
            keyArr[ai] = minNum;
            keyArr[ai + 1] = maxNum;
        } else {
            // Without a previous query the range alone is searched over the whole writelist table.
            str_query = "select * from writelist where wordnum >= ? and wordnum <= ? limit 1000 offset 0;";
            keyArr = new String[2];
            keyArr[0] = minNum;
            keyArr[1] = maxNum;
        }

        SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
        if(db != null && db.isOpen() == true) {
            if(mcursor_SearchList != null) {
                mcursor_SearchList.close();
                mcursor_SearchList = null;
            }
            try {
                //查询符合条件的搜索结果
                mcursor_SearchList = db.rawQuery(str_query, keyArr);
                if(mcursor_SearchList != null) {
                    mlst_LoadData.clear();
                    mb_LoadResume = mcursor_SearchList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    // The full number of matching rows, capped at 1000 by the limit clause, while
                    // only the first page has been copied into the list.
                    res_num = mcursor_SearchList.getCount();
                    String sInfo = "" + mlst_LoadData.size() + "/" + res_num;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res_num;
    }

    /**
     * Removes every trim_title_word entry, then a "左右" after a number, then with bForce the number
     * before "字", and finally turns a grade word G followed by "的" into G alone. The forced form
     * is what gets sent to the server; the unforced form is what the local search uses.
     */
    private String trimSearchKey(String skey, boolean bForce) {
        if(skey == null || skey.length() <= 0) return skey;
        // 去掉标题前缀
        String strArr[] = getResources().getStringArray(R.array.trim_title_word);
        if(strArr != null && strArr.length > 0) {
            String sTmp = skey;
            for(int i = 0; i < strArr.length; i++) {
                sTmp = sTmp.replace(strArr[i], "").trim();
            }
            skey = sTmp;
        }
        // 去掉“左右”（例如:300字左右--》300字）
        skey = trimWordNumKey(skey);
        if(bForce) skey = trimWordNumKeyForce(skey);
        // 年级描述不需要“的”
        String pctArr[] = getResources().getStringArray(R.array.grade_items);
        if(pctArr != null && pctArr.length > 0) {
            String sTmp = skey;
            for(int i = 0; i < pctArr.length; i++) {
                sTmp = sTmp.replace(pctArr[i] + "的", pctArr[i]);
            }
            skey = sTmp;
        }
        return skey;
    }

    /**
     * Removes the digits directly before the last "字" together with it. For "写春天300字", if
     * CacheInfoMgr.isNumeric accepts "300" but not "天300", k stops at 2, the head is "写春天" and the
     * result is "写春天". If every character before "字" passes the check, as in "300字", the key is
     * returned unchanged.
     */
    private String trimWordNumKeyForce(String key) {//去除 300字 标题关键词
        if (key != null && key.length() > 0) {
            int nIndex = key.lastIndexOf("字");
            if(nIndex >= 2) {//考虑 “字”左右等情况
                int k = nIndex;
                boolean bOK = true;
                while(bOK && k > 0) {
                    k--;
                    String tmpKey = key.substring(k, nIndex);
                    bOK = CacheInfoMgr.isNumeric(tmpKey);
                }
                if(!bOK) {//把“字”等数字字数去掉
                    String strHead = key.substring(0, k + 1);
                    String strTail = "";
                    if(nIndex < key.length() - 1) strTail = key.substring(nIndex + 1);
                    return strHead + strTail;
                }
            }
        }
        return key;
    }

    /**
     * For "写春天300字左右" the two characters before "字左右" are "00"; if isNumeric accepts them, every
     * "左右" in the key is removed, giving "写春天300字". Only those two characters are checked.
     */
    private String trimWordNumKey(String key) {//去除左右关键词
        if (key != null && key.length() > 0) {
            int nIndex = key.lastIndexOf("字左右");
            if(nIndex >= 2) {//考虑 “字左右”左右等情况
                String tmpKey = key.substring(nIndex - 2, nIndex);
                boolean bOK = CacheInfoMgr.isNumeric(tmpKey);
                if(bOK) return key.replace("左右", "").trim();
            }
        }
        return key;
    }
    //标签搜索程序
    private int procTagSearch(ArrayList<HashMap<String, Object>> data) {
        int retNum = 0;
        if(data == null) return retNum;
        int nlen = data.size();
        HashMap<String, Object> hmap;
        ArrayList<String> astr_keys = new ArrayList<>();
        try {
            for(int i = 0; i < nlen; i++) {
                hmap = data.get(i);
                // A map without a KEY_BOOL entry makes this unboxing throw; the catch returns 0
                // without running a search.
                boolean bcheck = (boolean) hmap.get(CheckBoxAdapter.KEY_BOOL);
                if(bcheck) {
                    String atv = (String) hmap.get(CheckBoxAdapter.KEY_TAG);
                    astr_keys.add(atv);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return retNum;
        }
        if(mcb_MHSeearch.isChecked() == true) {
            procTagMHSearch(astr_keys, true);
            retNum = nlen;
        } else {
            boolean bMainTypeSch = true;
            for(int i = 0; i < astr_keys.size() && bMainTypeSch; i++) {
                if(!isMainTypeKey(astr_keys.get(i).trim())) bMainTypeSch = false;
            }
            if(bMainTypeSch) retNum = procMaintypeJQSearch(astr_keys);
            else {//非主关键词, 词性优先
                retNum = procTagTypeJQSearch(astr_keys);
                if(retNum <= 0) {
                    mb_tipNetSearch = true;
                    retNum = procTagJQSearch(astr_keys);
                }
            }
        }
        return retNum;
    }

    /**
     * For keys A and B this builds "where maintype like ? and maintype like ?" with arguments %A%
     * and %B%, so every key must occur in maintype. An empty list clears the results and returns
     * 0, leaving the previous cursor and stored query in place.
     */
    private int procMaintypeJQSearch(ArrayList<String> astr_keys) {
        int retNum = 0;
        if(astr_keys == null) return retNum;
        int nlen = astr_keys.size();
        mlst_LoadData.clear();
        if(nlen > 0) {
            String tempParam[] = new String[nlen];
            String tempSQL = "select * from writelist where maintype like ? ";
            tempParam[0] = "%" + astr_keys.get(0) + "%";
            for(int ai = 1; ai < nlen; ai++) {
                tempSQL += " and maintype like ? ";
                tempParam[ai] = "%" + astr_keys.get(ai) + "%";
            }
            tempSQL += " limit 1000 offset 0;";
            // The stored form drops the limit clause so procWordnumItems can append its range
            // before adding its own limit.
            mstr_CurrentMainSQL = tempSQL.replace(" limit 1000 offset 0;", "");
            mstrArr_CurSearchKeys = tempParam;
            SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
            if(db != null && db.isOpen() == true) {
                if(mcursor_SearchList != null) {
                    mcursor_SearchList.close();
                    mcursor_SearchList = null;
                }
                try {
                    //查询符合条件的搜索结果
                    mcursor_SearchList = db.rawQuery(tempSQL, tempParam);
                    if(mcursor_SearchList != null) {
                        mlst_LoadData.clear();
                        mb_LoadResume = mcursor_SearchList.moveToFirst();
                        loadDataByCursor();
                        ma_loadAdapter.notifyDataSetChanged();
                        retNum = mcursor_SearchList.getCount();
                        String sInfo = "" + mlst_LoadData.size() + "/" + retNum;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retNum;
    }

    /**
     * Only tags that are not main-type keys take part; each must occur in the title. When every
     * tag is a main-type key the results are cleared and 0 is returned without a query.
     */
    private int procTagJQSearch(ArrayList<String> astr_keys) {
        int retNum = 0;
        if(astr_keys == null) return retNum;
        int nlen = astr_keys.size();
        ArrayList<String> astr_names = new ArrayList<>();
        ArrayList<String> astr_mtypes = new ArrayList<>();
        for(int i = 0; i < nlen; i++) {
            String tmp = astr_keys.get(i);
            if(isMainTypeKey(tmp)) {
                astr_mtypes.add(tmp);
            } else {
                astr_names.add(tmp);
            }
        }
        int nTitleLen = astr_names.size();
        int nTypeLen = astr_mtypes.size();
        mlst_LoadData.clear();
        if(nTitleLen > 0) {
            String tempParam[] = new String[nTitleLen];
            int ii = 0;
            String tempSQL = "select * from writelist where name like ? ";
            tempParam[ii] = "%" + astr_names.get(ii) + "%";
            ii++;
            for(; ii < nTitleLen; ii++) {
                tempSQL += " and name like ? ";
                tempParam[ii] = "%" + astr_names.get(ii) + "%";
            }
            tempSQL += " limit 1000 offset 0;";
            mstr_CurrentMainSQL = tempSQL.replace(" limit 1000 offset 0;", "");
            mstrArr_CurSearchKeys = tempParam;
            SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
            if(db != null && db.isOpen() == true) {
                if(mcursor_SearchList != null) {
                    mcursor_SearchList.close();
                    mcursor_SearchList = null;
                }
                try {
                    //查询符合条件的搜索结果
                    mcursor_SearchList = db.rawQuery(tempSQL, tempParam);
                    if(mcursor_SearchList != null) {
                        mlst_LoadData.clear();
                        mb_LoadResume = mcursor_SearchList.moveToFirst();
                        loadDataByCursor();
                        ma_loadAdapter.notifyDataSetChanged();
                        retNum = mcursor_SearchList.getCount();
                        String sInfo = "" + mlst_LoadData.size() + "/" + retNum;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retNum;
    }

    /**
     * Each title tag becomes a group "( name like ? or name like ? ... )" covering the tag and its
     * similar words, groups are ANDed, and main-type tags follow as ANDed maintype tests. The
     * argument array has one slot per tag plus one per similar word, so ii must advance once for
     * every placeholder appended.
     */
    private int procTagTypeJQSearch(ArrayList<String> astr_keys) {
        int retNum = 0;
        if(astr_keys == null || astr_keys.size() <= 0) return retNum;
        int nlen = astr_keys.size();
        int nSimLen = 0;
        ArrayList<String> astr_names = new ArrayList<>();
        ArrayList<String> astr_mtypes = new ArrayList<>();
        for(int i = 0; i < nlen; i++) {
            String tmp = astr_keys.get(i);
            if(isMainTypeKey(tmp)) {
                astr_mtypes.add(tmp);
            } else {
                astr_names.add(tmp);
                int ns = getSimTagCount(tmp);
                if(ns > 0) nSimLen += ns;
            }
        }
        int nTitleLen = astr_names.size();
        int nTypeLen = astr_mtypes.size();
        mlst_LoadData.clear();
        String tempSQL = "select * from writelist where ";
        String tempParam[] = new String[nlen + nSimLen];
        int ii = 0;
        if(nTitleLen > 0) {
            // For title tag A with similar word A2 and main tag M the result is "( name like ? or
            // name like ? ) and maintype like ?" with arguments %A%, %A2%, %M%: the first tag uses
            // slot 0, its similar word ++ii, then ii++ moves to 2.
            String sTemp = astr_names.get(ii);
            tempSQL += "(";
            tempSQL += " name like ? ";
            tempParam[ii] = "%" + sTemp + "%";//第ii个参数
            //摘取近似词
            ArrayList<String> aSimName = mmp_simTag.get(sTemp);
            if(aSimName != null && aSimName.size() > 0) {
                //匹配近似词
                for(int ai = 0; ai < aSimName.size(); ai++) {
                    sTemp = aSimName.get(ai);
                    tempSQL += " or name like ? ";
                    tempParam[++ii] = "%" + sTemp + "%";//第ii个参数
                }
            }
            tempSQL += ")";
            ii++;
            for(int k = 1; k < nTitleLen; k++) {
                tempSQL += " and ( name like ? ";
                sTemp = astr_names.get(k);
                tempParam[ii] = "%" + sTemp + "%";//第ii个参数
                ii++;
                //摘取近似词
                aSimName = mmp_simTag.get(sTemp);
                if(aSimName != null && aSimName.size() > 0) {
                    //匹配近似词
                    for(int ai = 0; ai < aSimName.size(); ai++) {
                        sTemp = aSimName.get(ai);
                        tempSQL += " or name like ? ";
                        tempParam[ii] = "%" + sTemp + "%";//第ii个参数
                        ii++;
                    }
                }
                tempSQL += " )";
            }
        }
        if(nTypeLen > 0) {
            // With no title tags there is no group before, so the first maintype test follows
            // "where" without "and".
            if(nTitleLen <= 0) {
                tempSQL += " maintype like ? ";
            } else {
                tempSQL += " and maintype like ? ";
            }
            tempParam[ii] = "%" + astr_mtypes.get(0) + "%";
            ii++;
            for(int ai = 1; ai < nTypeLen; ai++) {
                tempSQL += " and maintype like ? ";
                tempParam[ii] = "%" + astr_mtypes.get(ai) + "%";
                ii++;
            }
        }
        if(nTitleLen > 0 || nTypeLen > 0) {
            tempSQL += " limit 1000 offset 0;";
            mstr_CurrentMainSQL = tempSQL.replace(" limit 1000 offset 0;", "");
            mstrArr_CurSearchKeys = tempParam;
            SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
            if(db != null && db.isOpen() == true) {
                if(mcursor_SearchList != null) {
                    mcursor_SearchList.close();
                    mcursor_SearchList = null;
                }
                try {
                    //查询符合条件的搜索结果
                    mcursor_SearchList = db.rawQuery(tempSQL, tempParam);
                    if(mcursor_SearchList != null) {
                        mlst_LoadData.clear();
                        mb_LoadResume = mcursor_SearchList.moveToFirst();
                        loadDataByCursor();
                        ma_loadAdapter.notifyDataSetChanged();
                        retNum = mcursor_SearchList.getCount();
                        String sInfo = "" + mlst_LoadData.size() + "/" + retNum;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retNum;
    }

    private int getSimTagCount(String atv) {
        ArrayList<String> aSimName = mmp_simTag.get(atv);
        if(aSimName != null) return aSimName.size();
        return 0;
    }

    /**
     * Needs at least one main-type key among the tags; otherwise it returns 0 and leaves the list
     * untouched. The first nlen arguments serve the name tests and the second nlen the maintype
     * tests. For keys A and B with bOr the query is "(( name like ? or name like ? ) or ( maintype
     * like ? or maintype like ? ))" with arguments %A%, %B%, %A%, %B%.
     */
    private int procTagMHSearch(ArrayList<String> astr_keys, boolean bOr) {
        int retNum = 0;
        if(astr_keys == null) return retNum;
        int nlen = astr_keys.size();
        //必须含有主关键词
        boolean bMain = false;
        for(int i = 0; i < nlen && !bMain; i++) {
            bMain = isMainTypeKey(astr_keys.get(i));
        }
        if(!bMain) return retNum;
        mlst_LoadData.clear();
        String szOp = " and ";
        if(bOr) szOp = " or ";
        if(nlen > 0) {
            String tempParam[] = new String[nlen * 2];
            //name条件
            String tempSQL = "select * from writelist where (( name like ? ";
            String tempSQL_type = szOp + " ( maintype like ? ";
            tempParam[0] = "%" + astr_keys.get(0) + "%";
            tempParam[nlen] = "%" + astr_keys.get(0) + "%";
            for(int ai = 1; ai < nlen; ai++) {
                tempSQL += " or name like ? ";
                tempParam[ai] = "%" + astr_keys.get(ai) + "%";
            }
            for(int ai = nlen + 1; ai < nlen * 2; ai++) {
                tempSQL_type += " or maintype like ? ";
                tempParam[ai] = "%" + astr_keys.get(ai - nlen) + "%";
            }
            tempSQL_type += " ))";
            tempSQL += " ) " + tempSQL_type;
            tempSQL += " limit 1000 offset 0;";
            mstr_CurrentMainSQL = tempSQL.replace(" limit 1000 offset 0;", "");
            mstrArr_CurSearchKeys = tempParam;
            SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
            if(db != null && db.isOpen() == true) {
                if(mcursor_SearchList != null) {
                    mcursor_SearchList.close();
                    mcursor_SearchList = null;
                }
                try {
                    //查询符合条件的搜索结果
                    mcursor_SearchList = db.rawQuery(tempSQL, tempParam);
                    if(mcursor_SearchList != null) {
                        mlst_LoadData.clear();
                        mb_LoadResume = mcursor_SearchList.moveToFirst();
                        loadDataByCursor();
                        ma_loadAdapter.notifyDataSetChanged();
                        retNum = mcursor_SearchList.getCount();
                        String sInfo = "" + mlst_LoadData.size() + "/" + retNum;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retNum;
    }

    //单独搜索
    private void doBaiDuSearchAlone(String key) {
        //配置为浏览器搜索时，用外部浏览器打开
        String share_config = getResources().getString(R.string.config_file);
        String ie_search = getResources().getString(R.string.ie_search);
        SharedPreferences set = getSharedPreferences(share_config,Context.MODE_PRIVATE);
        // A stored value of "1" sends the search to an external browser; any other value, or no
        // value ("0"), uses the embedded WebView.
        String tmp_value = set.getString(ie_search, "0");
        if (tmp_value.trim().equals("1")) {
            // The key is URL-encoded and "作文" is appended unless the key contains "手抄报".
            String str = mstr_BaiduLink + Uri.encode(key);
            if(key.contains("手抄报") == false) str += "作文";
            //使用浏览器打开百度地址
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(str));
            startActivity(intent);
        } else {
            mi_searchType = SEARCH_TYPE_BAIDU;
            // Checking the box fires its listener, which performs the search; when it is already
            // checked nothing would fire, so the search is run here.
            if(!checkbox_Baidu.isChecked())checkbox_Baidu.setChecked(true);
            else {
                CharSequence text = et_search.getText();
                if (text == null) return;
                String tmp = text.toString();
                if (tmp.trim().length() > 0) {
                    procMainSearch(tmp.trim());
                    tmp = trimSearchKey(tmp.trim(), true);
                    saveSearchKeytoServer(tmp);
                }
                hideSoftInput();
            }
        }
    }
    // 进行百度搜索
    private void doBaiDuSearch(String key) {
        // Requires wv_search_Result to be non-null; procMainSearch only reaches this in web mode,
        // which it forces back to local when there is no WebView.
        wv_search_Result.setVisibility(View.VISIBLE);
        mlv_SearchResult.setVisibility(View.INVISIBLE);
        mlay_TagAdvice.setVisibility(View.GONE);

        String str = mstr_BaiduLink + Uri.encode(key);
        if(key.contains("手抄报") == false) str += "作文";
        wv_search_Result.loadUrl(str);
        // 全网搜后加载广告 插屏广告
        String sAppID = CacheInfoMgr.Instance().getAdAppID(this);
        String sInsertID =  CacheInfoMgr.Instance().getAdInsertID(this);
        if(sAppID !=  null && sAppID.length() > 0 && sInsertID != null && sInsertID.length() > 0) {//插屏广告
            // With both ad IDs set, every web search bumps the counter. When the ad level is 3 or
            // more and getSearchTimes(2) returns 0, the static flag flips on each such search, so
            // an interstitial is requested on every other one.
            CacheInfoMgr.Instance().addSearchTimes();
            if(CacheInfoMgr.Instance().getAdverseType() >= 3 && CacheInfoMgr.Instance().getSearchTimes(2) == 0) {
                if(CacheInfoMgr.mb_CanSearchShowAd) {
                    show_search_AD();
                    CacheInfoMgr.mb_CanSearchShowAd = false;
                } else {
                    CacheInfoMgr.mb_CanSearchShowAd = true;
                }
            }
        }
        // Moving focus to the WebView stops et_search from reopening the history list.
        et_search.clearFocus();//让EditText失去焦点
        wv_search_Result.requestFocus();//请求WebView获得焦点
    }

    private void procServerSearch(String skey) {

        // Always three slots, empty by default, so the link always carries tag0, tag1 and tag2
        // even when fewer tags were chosen.
        String sarry_tags[] = new String[3];
        sarry_tags[0] = "";
        sarry_tags[1] = "";
        sarry_tags[2] = "";


        try {
            if(marr_SelTags != null && mlst_tagData != null && marr_SelTags.size() > 0 && mlst_tagData.size() > 0) {
                // Copies the first three chosen indices in priority order, skipping any index past
                // the current tag list.
                for(int i = 0; i < marr_SelTags.size() && i < sarry_tags.length; i++) {
                    int nIndex = marr_SelTags.get(i);
                    if(nIndex < mlst_tagData.size()) {
                        HashMap<String, Object> hmap = mlst_tagData.get(nIndex);
                        String tag = (String) hmap.get(CheckBoxAdapter.KEY_TAG);
                        tag = tag.trim();
                        if(tag != null && !tag.isEmpty()) sarry_tags[i] = tag;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String str_ServLink = getShowSearchAddress();
        StringBuilder sb = new StringBuilder(str_ServLink);
        try {
            // Builds prefix + encoded key + "&tag0=..&tag1=..&tag2=.."; for key "a b" and no tags
            // that is prefix + "a+b&tag0=&tag1=&tag2=".
            String enc_key = URLEncoder.encode(skey, "UTF-8");
            sb.append(enc_key);
            for(int i = 0; i < sarry_tags.length; i++) {
                String enc_tag = URLEncoder.encode(sarry_tags[i], "UTF-8");
                sb.append("&tag").append(i).append("=").append(enc_tag);
            }
            str_ServLink = sb.toString();

            // The finished link goes to SearchPushActivity under LINK, with the shared result
            // title under TITLE.
            Intent intent = new Intent(this, SearchPushActivity.class);
            intent.putExtra(LINK, str_ServLink);
            intent.putExtra(TITLE, getTitleInfo());
            startActivity(intent);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    //主搜索函数
    private void procMainSearch(String key) {
        // Every main search is stored in history and closes the history list; marr_SelTags is
        // cleared so tags from the previous query cannot be reported with this one.
        saveSearchKeytoLocal(key.trim());
        layout_search_history.setVisibility(View.INVISIBLE);
        marr_SelTags = null;
        if(wv_search_Result == null) mi_searchType = SEARCH_TYPE_LOCAL;//当前无web搜索,地址搜索失效
        // The local search uses the unforced trim, keeping numbers before "字", while the repeat
        // check below compares the untrimmed key.
        String curkey = trimSearchKey(key.trim(), false);
        switch (mi_searchType) {
            case SEARCH_TYPE_LOCAL:
                if(wv_search_Result != null) wv_search_Result.setVisibility(View.INVISIBLE);
                mstr_PreNetSearchKey = "";
                // Searching the same key locally twice in a row offers a web search instead of
                // rerunning the query, and only when a WebView exists.
                if(mstr_PreLocalSearchKey.equals(key)) {
                    if(wv_search_Result != null) {
                        // 弹出搜索选框
                        String title = "温馨提示"; //弹窗的标题
                        String info = "亲，搜的不爽，建议全网搜索哟！";//弹窗的信息
                        new AlertDialog.Builder(SearchActivity.this)
                                .setTitle(title)
                                .setMessage(info)
                                .setPositiveButton("全网搜", new DialogInterface.OnClickListener() {
                                    //确定按钮的点击事件
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mstr_PreLocalSearchKey = "";
                                        mi_searchType = SEARCH_TYPE_BAIDU;
                                        checkbox_Baidu.setChecked(true);
                                        doBaiDuSearch(curkey);
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();//显示弹窗
                    }
                } else {
                    mlv_SearchResult.setVisibility(View.VISIBLE);
                    procMainSearchLocal(curkey);
                    mstr_PreLocalSearchKey = key;
                }
                break;
            case SEARCH_TYPE_BAIDU:
                mstr_PreLocalSearchKey = "";
                // Searching the same key on the web twice in a row offers the help page instead,
                // which also leaves this screen.
                if(mstr_PreNetSearchKey.equals(key)) {
                    // 弹出搜索选框
                    String title = "温馨提示"; //弹窗的标题
                    String info = "亲，搜不到，建议去发布求助哟！";//弹窗的信息
                    new AlertDialog.Builder(SearchActivity.this)
                            .setTitle(title)
                            .setMessage(info)
                            .setPositiveButton("去求助", new DialogInterface.OnClickListener() {
                                //确定按钮的点击事件
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mstr_PreNetSearchKey = "";
                                    MainActivity tempActivity = (MainActivity) CacheInfoMgr.Instance().getMainActivity();
                                    if(tempActivity != null) tempActivity.selectPageItem(MainActivity.PAGE_ITEM_ASK);
                                    finish();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();//显示弹窗
                } else {
                    mstr_PreNetSearchKey = key;
                    doBaiDuSearch(key);
                }
                break;
        }
    }

    //本地搜作文
    private void procMainSearchLocal(String key) {
        // The tag list is built before the first query so procJQSearch can use the similar words
        // stored in mmp_simTag. With no direct hit, suggested tags drive autoSelectTagAndSearch;
        // with a hit, the tags for the server report are chosen without changing the results.
        mi_LocalSearchCount = 1;
        mb_canShowTag = true;
        search_type_layout.setVisibility(View.VISIBLE);
        boolean bSuggest = initializeTagKeyList(key);
        int nRet = procJQSearch(key);
        if(nRet <= 0) {
            //推荐词语搜索
            if(bSuggest) {
                mb_canShowTag = true;
                mcb_MHSeearch.setChecked(false);
                autoSelectTagAndSearch(key);
            } else {
                mlay_TagAdvice.setVisibility(View.GONE);
                // A zero count here lets SearchActHandler offer a web search once the server also
                // reports nothing.
                if(wv_search_Result != null) mi_LocalSearchCount = 0;
                mlst_LoadData.clear();
                ma_loadAdapter.notifyDataSetChanged();
            }
        } else {
            mlay_TagAdvice.setVisibility(View.GONE);
            createServerSelectTags(key);
        }
        // The footer says more rows can be loaded while the cursor holds more rows than the list,
        // says there are no more otherwise, and is blank when there is no cursor.
        if(mcursor_SearchList != null) {//刷新底部标志提示后续是否有本地搜索内容
            int count = mcursor_SearchList.getCount();
            if(count > mlst_LoadData.size()) {
                if(footerView != null) {
                    TextView textView = (TextView) footerView.findViewById(R.id.tv_footer);
                    textView.setText("》》 上滑加载更多 《《");
                }//更新UI文本
            } else {
                if(footerView != null) {
                    TextView textView = (TextView) footerView.findViewById(R.id.tv_footer);
                    textView.setText("》》 没有更多了 《《");
                }//更新UI文本
            }
        } else {
            if(footerView != null) {
                TextView textView = (TextView) footerView.findViewById(R.id.tv_footer);
                textView.setText("");
            }//更新UI文本
        }
    }

    /**
     * Picks the tags reported to the server without searching. nMaxLen is the length of the
     * longest non-main tag found in the key, and only tags found in the key with at least that
     * length are kept. Tags at or after the first "的" go to the front, later ones ahead of
     * earlier; the rest follow in order of position in the key.
     */
    private void createServerSelectTags(String key) {
        if (mlst_tagData == null || ma_tagAdapter == null || mgv_TagList == null) return;
        if(mlst_tagData.size() <= 0 || key == null || key.length() <= 0) return;
        mb_tipNetSearch = false;
        HashMap<String, Object> hmap;
        int nMaxLen = 0;
        try {
            for (int i = 0; i < mlst_tagData.size(); i++) {
                hmap = mlst_tagData.get(i);
                String atv = (String) hmap.get(CheckBoxAdapter.KEY_TAG);
                atv = atv.trim();
                if (atv != null && !atv.isEmpty() && key.contains(atv) && !isMainTypeKey(atv))
                    if (atv.length() > nMaxLen) nMaxLen = atv.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        //最大长度tag优先
        ArrayList<Integer> arr_SelTagsIndex = new ArrayList<Integer>();
        ArrayList<Integer> arr_nIndex = new ArrayList<Integer>();
        int leno = key.indexOf("的");
        int nleno = 0;
        for (int i = 0; i < mlst_tagData.size(); i++) {
            hmap = mlst_tagData.get(i);
            String atv = (String) hmap.get(CheckBoxAdapter.KEY_TAG);
            atv = atv.trim();
            // For key "ABC的DE" with tags DE then AB, both length 2: DE sits at 4, past "的" at 3,
            // so it is added and nleno becomes 1; AB at 0 would go to index 0 but is raised to
            // nleno, giving DE, AB.
            if (atv != null && !atv.isEmpty() && key.contains(atv) && atv.length() >= nMaxLen) {
                int nIndex = key.indexOf(atv);
                if (arr_nIndex.size() <= 0) {
                    arr_SelTagsIndex.add(new Integer(i));
                    arr_nIndex.add(new Integer(nIndex));
                    if (leno >= 0 && nIndex >= leno) {
                        nleno++;
                    }
                } else {
                    //从尾部向前查找插入位置
                    int nidx = arr_nIndex.size();
                    while (nidx > 0 && nIndex <= arr_nIndex.get(nidx - 1)) {
                        nidx--;
                    }
                    if (leno >= 0 && nIndex >= leno) {
                        arr_nIndex.add(0, new Integer(nIndex));
                        arr_SelTagsIndex.add(0, new Integer(i));
                        nleno++;
                    } else {
                        if (nidx < nleno) nidx = nleno;
                        arr_nIndex.add(nidx, new Integer(nIndex));
                        arr_SelTagsIndex.add(nidx, new Integer(i));
                    }
                }
            }
        }
        // A single chosen tag of one of these lengths in a key containing these words gets
        // company: every main-type tag in the list, then every tag in the key whose length is the
        // longest below nMaxLen.
        if (arr_SelTagsIndex.size() == 1
                && ((nMaxLen == 3 && (key.contains("读后感") || key.contains("观后感")))
                || (nMaxLen == 4 && key.contains("读书笔记"))
                || (nMaxLen == 5 && key.contains("年级"))
                || (nMaxLen == 3 && key.contains("年级")))
                ) {

            int nSimMaxLen = 0;
            for (int i = 0; i < mlst_tagData.size(); i++) {
                hmap = mlst_tagData.get(i);
                String atv = (String) hmap.get(CheckBoxAdapter.KEY_TAG);
                atv = atv.trim();
                if (atv != null && !atv.isEmpty()) {
                    if (isMainTypeKey(atv))
                        arr_SelTagsIndex.add(new Integer(i));
                    else if (key.contains(atv) && atv.length() < nMaxLen && atv.length() > nSimMaxLen) {
                        nSimMaxLen = atv.length();
                    }
                }
            }
            for (int i = 0; i < mlst_tagData.size(); i++) {
                hmap = mlst_tagData.get(i);
                String atv = (String) hmap.get(CheckBoxAdapter.KEY_TAG);
                atv = atv.trim();
                if (atv != null && !atv.isEmpty() && key.contains(atv) && atv.length() == nSimMaxLen) {
                    arr_SelTagsIndex.add(new Integer(i));
                }
            }
        }
        marr_SelTags = arr_SelTagsIndex;
    }

    /**
     * Chooses tags exactly as createServerSelectTags does, then searches with them. When any
     * chosen tag is not a main-type key, the plain key search is tried first; a single main-type
     * tag is searched by main type alone; otherwise tags are checked and searched in priority
     * order, dropping the last one after each search with no result.
     */
    private void autoSelectTagAndSearch(String key) {
        if (mlst_tagData == null || ma_tagAdapter == null || mgv_TagList == null) return;
        if (mlst_tagData.size() <= 0 || key == null || key.length() <= 0) return;
        mb_tipNetSearch = false;
        HashMap<String, Object> hmap;
        int nMaxLen = 0;
        try {
            for (int i = 0; i < mlst_tagData.size(); i++) {
                hmap = mlst_tagData.get(i);
                String atv = (String) hmap.get(CheckBoxAdapter.KEY_TAG);
                atv = atv.trim();
                if (atv != null && !atv.isEmpty() && key.contains(atv) && !isMainTypeKey(atv))
                    if (atv.length() > nMaxLen) nMaxLen = atv.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        //最大长度tag优先
        ArrayList<Integer> arr_SelTagsIndex = new ArrayList<Integer>();
        ArrayList<Integer> arr_nIndex = new ArrayList<Integer>();
        int leno = key.indexOf("的");
        int nleno = 0;
        for (int i = 0; i < mlst_tagData.size(); i++) {
            hmap = mlst_tagData.get(i);
            String atv = (String) hmap.get(CheckBoxAdapter.KEY_TAG);
            atv = atv.trim();
            if (atv != null && !atv.isEmpty() && key.contains(atv) && atv.length() >= nMaxLen) {
                int nIndex = key.indexOf(atv);
                if (arr_nIndex.size() <= 0) {
                    arr_SelTagsIndex.add(new Integer(i));
                    arr_nIndex.add(new Integer(nIndex));
                    if (leno >= 0 && nIndex >= leno) {
                        nleno++;
                    }
                } else {
                    //从尾部向前查找插入位置
                    int nidx = arr_nIndex.size();
                    while (nidx > 0 && nIndex <= arr_nIndex.get(nidx - 1)) {
                        nidx--;
                    }
                    if (leno >= 0 && nIndex >= leno) {
                        arr_nIndex.add(0, new Integer(nIndex));
                        arr_SelTagsIndex.add(0, new Integer(i));
                        nleno++;
                    } else {
                        if (nidx < nleno) nidx = nleno;
                        arr_nIndex.add(nidx, new Integer(nIndex));
                        arr_SelTagsIndex.add(nidx, new Integer(i));
                    }
                }
            }
        }
        if (arr_SelTagsIndex.size() == 1
                && ((nMaxLen == 3 && (key.contains("读后感") || key.contains("观后感")))
                || (nMaxLen == 4 && key.contains("读书笔记"))
                || (nMaxLen == 5 && key.contains("年级"))
                || (nMaxLen == 3 && key.contains("年级")))
                ) {

            int nSimMaxLen = 0;
            for (int i = 0; i < mlst_tagData.size(); i++) {
                hmap = mlst_tagData.get(i);
                String atv = (String) hmap.get(CheckBoxAdapter.KEY_TAG);
                atv = atv.trim();
                if (atv != null && !atv.isEmpty()) {
                    if (isMainTypeKey(atv))
                        arr_SelTagsIndex.add(new Integer(i));
                    else if (key.contains(atv) && atv.length() < nMaxLen && atv.length() > nSimMaxLen) {
                        nSimMaxLen = atv.length();
                    }
                }
            }
            for (int i = 0; i < mlst_tagData.size(); i++) {
                hmap = mlst_tagData.get(i);
                String atv = (String) hmap.get(CheckBoxAdapter.KEY_TAG);
                atv = atv.trim();
                if (atv != null && !atv.isEmpty() && key.contains(atv) && atv.length() == nSimMaxLen) {
                    arr_SelTagsIndex.add(new Integer(i));
                }
            }
        }

        boolean bMainTypeSch = true;
        for (int i = 0; i < arr_SelTagsIndex.size() && bMainTypeSch; i++) {
            int nIndex = arr_SelTagsIndex.get(i);
            HashMap<String, Object> hmap_tags = mlst_tagData.get(nIndex);
            String atv = (String) hmap_tags.get(CheckBoxAdapter.KEY_TAG);
            atv = atv.trim();
            if (!isMainTypeKey(atv)) bMainTypeSch = false;
        }
        if (!bMainTypeSch) {//非主关键词, 词性优先
            // A hit here keeps the plain-key results and returns without checking any tag in the
            // grid.
            int nRet = procJQSearch(key);//第一次自动处理，先自行搜索
            if(nRet > 0) {
                //刷新提示
                ma_loadAdapter.notifyDataSetChanged();
                if(isContainWordNumKey(key)) {
                    DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.search_draw_layout);
                    mDrawerLayout.openDrawer(mlay_Search_Filter);
                }
                return;
            }
        }
        marr_SelTags = arr_SelTagsIndex;
        int nsublen = arr_SelTagsIndex.size();
        if (nsublen == 1) {
            int nIndex = arr_SelTagsIndex.get(0);
            HashMap<String, Object> hmap_tags = mlst_tagData.get(nIndex);
            String atv = (String) hmap_tags.get(CheckBoxAdapter.KEY_TAG);
            atv = atv.trim();
            if (isMainTypeKey(atv.trim())) {
                hmap_tags.put(CheckBoxAdapter.KEY_BOOL, true);
                procMaintypeSearchOnly(atv.trim());
                ma_tagAdapter.notifyDataSetChanged();
                ma_loadAdapter.notifyDataSetChanged();
                if(isContainWordNumKey(key)) {
                    DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.search_draw_layout);
                    mDrawerLayout.openDrawer(mlay_Search_Filter);
                }
                return;
            }
        }
        int nOutLen = 0;
        //按照排列次序递减查找
        for (int j = nsublen; j > 0; j--) {
            if (nOutLen > 0) break;
            for (int i = 0; i < mlst_tagData.size(); i++) {
                hmap = mlst_tagData.get(i);
                hmap.put(CheckBoxAdapter.KEY_BOOL, false);
            }
            for (int i = 0; i < j; i++) {
                int nIndex = arr_SelTagsIndex.get(i);
                HashMap<String, Object> hmap_tags = mlst_tagData.get(nIndex);
                hmap_tags.put(CheckBoxAdapter.KEY_BOOL, true);
            }
            nOutLen = procTagSearch(mlst_tagData);// 进行搜索
            if (j < nsublen) {
                mb_tipNetSearch = true;
            }
        }
        ma_tagAdapter.notifyDataSetChanged();
        ma_loadAdapter.notifyDataSetChanged();
        if(isContainWordNumKey(key)) {
            DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.search_draw_layout);
            mDrawerLayout.openDrawer(mlay_Search_Filter);
        }
    }

    private boolean isContainWordNumKey(String key) {
        return false;
    }

    private int procMaintypeSearchOnly(String main_type) {//仅仅按照主类别搜索
        int nRet = 0;
        if(main_type != null && main_type.trim().length() > 0) {
            ArrayList<String> aKeys = new ArrayList<>();
            aKeys.add(main_type);
            nRet = procMaintypeJQSearch(aKeys);
        }
        return nRet;
    }

    //未识别类型有哪些关键词
    private boolean initializeTagKeyList(String key) {
        // Rebuilds the grid from the key; every tag starts unchecked and its similar words are
        // loaded. Returns false when the key yields no tags, which makes procMainSearchLocal skip
        // the tag fallback.
        if (mlst_tagData == null) return false;
        boolean bRet = true;
        mlst_tagData.clear();
        mmp_simTag.clear();
        Set<String> aTagKeys = new HashSet<>();
        initFlitTagKeyList(key, aTagKeys);
        if (aTagKeys.size() > 0) {
            for (String avalue : aTagKeys) {
                HashMap<String, Object> hmap = new HashMap<>();
                hmap.put(CheckBoxAdapter.KEY_TAG, avalue);
                hmap.put(CheckBoxAdapter.KEY_BOOL, false);
                mlst_tagData.add(hmap);
                createSimArray(mmp_simTag, avalue);
            }
        } else bRet = false;
        //刷新
        ma_tagAdapter.notifyDataSetChanged();
        return bRet;
    }

    //创建近义词
    private void createSimArray(HashMap<String, ArrayList<String>> mmp_simTag, String akey) {
        // Only the first simlist row in which sim0, sim1 or sim2 contains the tag is used, and
        // only its non-empty entries of the tag's length that differ from the tag are kept. For a
        // two-character tag where sim1 has two characters and sim2 three, only sim1 is stored.
        if(mmp_simTag == null) return;
        SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
        if(db != null && db.isOpen() == true) {
            //查询符合条件的搜索结果
            String tempSQL = "select * from simlist where sim0 like ? or sim1 like ? or sim2 like ? ;";
            Cursor cursor = db.rawQuery(tempSQL, new String[]{"%" + akey + "%", "%" + akey + "%", "%" + akey + "%"});
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    int nidx0 = cursor.getColumnIndex("sim0");
                    int nidx1 = cursor.getColumnIndex("sim1");
                    int nidx2 = cursor.getColumnIndex("sim2");
                    String sim0 = cursor.getString(nidx0);
                    String sim1 = cursor.getString(nidx1);
                    String sim2 = cursor.getString(nidx2);
                    ArrayList<String> sslist = new ArrayList<>();
                    if(sim0 != null) {
                        sim0 = sim0.trim();
                        if(sim0.length() > 0 && sim0.length() == akey.length() && !sim0.equals(akey))
                            sslist.add(sim0);
                    }
                    if(sim1 != null) {
                        sim1 = sim1.trim();
                        if(sim1.length() > 0 && sim1.length() == akey.length() && !sim1.equals(akey))
                            sslist.add(sim1);
                    }
                    if(sim2 != null) {
                        sim2 = sim2.trim();
                        if(sim2.length() > 0 && sim2.length() == akey.length() && !sim2.equals(akey))
                            sslist.add(sim2);
                    }
                    mmp_simTag.put(akey, sslist);
                }
                cursor.close();
            }
        }
    }

    /**
     * The three fixed exam phrases are checked first, and the last one found in the key wins;
     * otherwise the first match from class_items, then unit_items, then grade_items. Returns ""
     * when nothing matches.
     */
    private String getContainMainType(String key) {
        boolean bType = false;
        String stype = "";
        String mTypeArr[] = new String[3];
        mTypeArr[0] = "中考满分";
        mTypeArr[1] = "高考满分";
        mTypeArr[2] = "小考满分";
        for(int i = 0; i < mTypeArr.length; i++) {
            String str = mTypeArr[i];
            if(key.contains(str)) {
                bType = true;
                stype = str;
            }
        }
        String sgrade_items[] = getResources().getStringArray(R.array.class_items);//自动填充
        if(key != null && sgrade_items != null) {
            for(int j = 0; j < sgrade_items.length && !bType; j++) {
                String str = sgrade_items[j];
                if(key.contains(str)) {
                    bType = true;
                    stype = str;
                }
            }
            String sunit_items[] = getResources().getStringArray(R.array.unit_items);//自动填充
            if(key != null && sunit_items != null) {
                for(int j = 0; j < sunit_items.length && !bType; j++) {
                    String str = sunit_items[j];
                    if(key.contains(str)) {
                        bType = true;
                        stype = str;
                    }
                }
                String sgrade_nums[] = getResources().getStringArray(R.array.grade_items);
                if(key != null && sgrade_nums != null) {
                    if(!bType) {
                        for(int i = 0; i < sgrade_nums.length && !bType; i++) {
                            String str = sgrade_nums[i];
                            if(key.contains(str)) {
                                stype = str;
                                bType = true;
                            }
                        }
                    }
                }
            }
        }
        return stype;
    }

    /**
     * True when the key contains any class_items or grade_items entry.
     */
    private boolean isContainGradeType(String key) {
        String sgrade_items[] = getResources().getStringArray(R.array.class_items);//自动填充
        if(key != null && sgrade_items != null) {
            boolean bfind = false;
            for(int j = 0; j < sgrade_items.length && !bfind; j++) {
                String str = sgrade_items[j];
                if(key.contains(str)) bfind = true;
            }
            String sgrade_nums[] = getResources().getStringArray(R.array.grade_items);
            if(key != null && sgrade_nums != null) {

                for(int i = 0; i < sgrade_nums.length && !bfind; i++) {
                    String str = sgrade_nums[i];
                    if(key.contains(str)) bfind = true;
                }
            } else return false;
            return bfind;
        }
        return false;
    }
    //判断是否主关键词
    private boolean isMainTypeKey(String value) {
        // Unlike the containment tests above, a main-type key must equal an entry of grade_items,
        // unit_items, class_items or search_items, or one of the six fixed words. A null value is
        // never a main-type key.
        boolean bfind = false;
        String sgrade_nums[] = getResources().getStringArray(R.array.grade_items);
        if(value != null && sgrade_nums != null) {
            for(int i = 0; i < sgrade_nums.length && !bfind; i++) {
                String str = sgrade_nums[i];
                if(str.equals(value)) bfind = true;
            }
            String sgrade_items[] = getResources().getStringArray(R.array.unit_items);
            if(value != null && sgrade_items != null) {
                for(int i = 0; i < sgrade_items.length && !bfind; i++) {
                    String str = sgrade_items[i];
                    if(str.equals(value)) bfind = true;
                }
            } else return bfind;

            String sgrade_items2[] = getResources().getStringArray(R.array.class_items);
            if(value != null && sgrade_items2 != null) {
                for(int i = 0; i < sgrade_items2.length && !bfind; i++) {
                    String str = sgrade_items2[i];
                    if(str.equals(value)) bfind = true;
                }
            } else return bfind;

            String sgrade_items3[] = getResources().getStringArray(R.array.search_items);
            if(value != null && sgrade_items3 != null) {
                for(int i = 0; i < sgrade_items3.length && !bfind; i++) {
                    String str = sgrade_items3[i];
                    if(str.equals(value)) bfind = true;
                }
            } else return bfind;

            if(value.equals("素材")) bfind = true;
            if(value.equals("中考")) bfind = true;
            if(value.equals("高考")) bfind = true;
            if(value.equals("小考满分")) bfind = true;
            if(value.equals("中考满分")) bfind = true;
            if(value.equals("高考满分")) bfind = true;
            return bfind;
        }
        return false;
    }

    /**
     * Repeatedly takes the main-type phrase found in the key, adds it as a tag and removes it, so
     * "写景物" is first shortened to "写景"; each round removes a non-empty substring, so the loop
     * ends. When a grade or class word is present, "语文" is removed as well. Every tag0..tag2 value
     * of taglist occurring in what remains is then added; the set drops duplicates.
     */
    private void initFlitTagKeyList(String key, Set<String> aTagKeys) {
        if(aTagKeys == null) return;
        if(key == null) return;
        boolean bFound = true;
        String skey_tmp = key.replace("写景物", "写景");
        skey_tmp = skey_tmp.trim();
        while(bFound) {
            //1.筛出是否包含主筛选关键词，如果包含去掉该关键词再进行
            String sTmpKey = getContainMainType(skey_tmp);
            sTmpKey = sTmpKey.trim();
            if(sTmpKey != null && sTmpKey.length() > 0) {
                if(isContainGradeType(skey_tmp) && skey_tmp.contains("语文") == true) {
                    skey_tmp = skey_tmp.replace("语文", "");
                    skey_tmp = skey_tmp.trim();
                }
                skey_tmp = skey_tmp.replace(sTmpKey, "");
                skey_tmp = skey_tmp.trim();
                aTagKeys.add(sTmpKey);
            } else bFound = false;
        }

        //查询符合条件的搜索结果
        SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
        if(db != null && db.isOpen() == true) {
            try {
                int ncount = MAX_RECORD_NUM;
                int noffset = 0;
                //分批查询标签表，每批最多MAX_RECORD_NUM条
                while(ncount >= MAX_RECORD_NUM) {
                    String str_query = "select * from taglist limit " + MAX_RECORD_NUM + " offset " + noffset + ";";
                    Cursor cursor = db.rawQuery(str_query, null);
                    ncount = cursor.getCount();
                    boolean readOk = cursor.moveToFirst();
                    int nidx0 = cursor.getColumnIndex("tag0");
                    int nidx1 = cursor.getColumnIndex("tag1");
                    int nidx2 = cursor.getColumnIndex("tag2");
                    while (readOk) {
                        String tag0 = cursor.getString(nidx0);
                        String tag1 = cursor.getString(nidx1);
                        String tag2 = cursor.getString(nidx2);
                        if (tag0 != null && tag0.length() > 0) {
                            if (skey_tmp.contains(tag0)) {
                                aTagKeys.add(tag0);
                            }
                        }
                        if (tag1 != null && tag1.length() > 0) {
                            if (skey_tmp.contains(tag1)) {
                                aTagKeys.add(tag1);
                            }
                        }
                        if (tag2 != null && tag2.length() > 0) {
                            if (skey_tmp.contains(tag2)) {
                                aTagKeys.add(tag2);
                            }
                        }
                        readOk = cursor.moveToNext();
                    }
                    cursor.close();
                    noffset = noffset + MAX_RECORD_NUM - 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    //进行本地搜索的第一层
    private int procJQSearch(String key) {
        // A main-type key searches maintype alone. Any other key matches the title against itself
        // and against each copy with a tag replaced by one of its similar words, ORed together.
        // Returns the number of matching rows, capped at 1000, or 0 when the database is not open
        // or the query fails.
        SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
        if(db != null && db.isOpen() == true) {
            if(mcursor_SearchList != null) {
                mcursor_SearchList.close();
                mcursor_SearchList = null;
            }
            String str_query = "";
            ArrayList<String> aKeys = new ArrayList<>();
            aKeys.add("%" + key + "%");
            if(isMainTypeKey(key.trim())) {
                str_query = "select * from writelist where maintype like ? limit 1000 offset 0;";
                mstr_CurrentMainSQL = "select * from writelist where maintype like ? ";
            } else {
                createSimKeyValues(aKeys, key);//构筑相似词
                StringBuilder sbQuery = new StringBuilder();
                sbQuery.append(" ( name like ? ");
                // One extra "or" per pattern after the first: key "春天的早晨" with mmp_simTag {"春天":
                // ["春季"]} yields "( name like ? or name like ? )" with %春天的早晨% and %春季的早晨%.
                for(int i = aKeys.size() - 1; i > 0; --i) {
                    sbQuery.append(" or name like ? ");
                }
                sbQuery.append(" ) ");
                str_query = "select * from writelist where" + sbQuery.toString() + " limit 1000 offset 0;";
                mstr_CurrentMainSQL = "select * from writelist where" + sbQuery.toString();
            }
            mstrArr_CurSearchKeys = createNewStringArray(aKeys);
            String[] keyArr = mstrArr_CurSearchKeys;
            try {
                //查询符合条件的搜索结果
                mcursor_SearchList = db.rawQuery(str_query, keyArr);
                if(mcursor_SearchList != null) {
                    mlst_LoadData.clear();
                    mb_LoadResume = mcursor_SearchList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    int nCount = mcursor_SearchList.getCount();
                    String sInfo = "" + mlst_LoadData.size() + "/" + nCount;
                    return nCount;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Each similar word produces one pattern in which every occurrence of its tag in the key is
     * replaced by that word.
     */
    private void createSimKeyValues(ArrayList<String> aKeys, String key) {
        //创建相似词语的搜索关键词
        if(aKeys == null || key.length() <= 0) return;
        int nsize = mmp_simTag.size();
        Set<String> akeys = mmp_simTag.keySet();
        for (String atv : akeys) {
            ArrayList<String> alist = mmp_simTag.get(atv);
            if (alist != null) {
                int len2 = alist.size();
                for (int k = 0; k < len2; k++) {
                    String stmp = key.replace(atv, alist.get(k));
                    stmp = "%" + stmp + "%";
                    aKeys.add(stmp);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null list; procJQSearch always passes at least the key pattern.
     */
    private String[] createNewStringArray(ArrayList<String> aKeys) {
        String strArr_Keys[] = null;
        if(aKeys != null && aKeys.size() > 0) {
            int nlen = aKeys.size();
                strArr_Keys = new String[nlen];
            for (int i = 0; i < nlen; i++) {
                strArr_Keys[i] = aKeys.get(i);
            }
        }
        return strArr_Keys;
    }

    /**
     * Runs only for a main-type key, matching it against either the title or the main type.
     */
    private int procMHSearch(String key) {

        if(isMainTypeKey(key) == false) return 0;
        SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
        if(db != null && db.isOpen() == true) {
            if(mcursor_SearchList != null) {
                mcursor_SearchList.close();
                mcursor_SearchList = null;
            }
            String[] keyArr = new String[2];
            keyArr[0] = "%" + key + "%";
            keyArr[1] = "%" + key + "%";
            mstr_CurrentMainSQL = "select * from writelist where ( name like ? or maintype like ? ) ";
            mstrArr_CurSearchKeys = keyArr;
            try {
                //查询符合条件的搜索结果
                String str_query = "select * from writelist where name like ? or maintype like ? limit 1000 offset 0;";
                mcursor_SearchList = db.rawQuery(str_query, keyArr);
                if(mcursor_SearchList != null) {
                    mlst_LoadData.clear();
                    mb_LoadResume = mcursor_SearchList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    int nCount = mcursor_SearchList.getCount();
                    String sInfo = "" + mlst_LoadData.size() + "/" + nCount;
                    return nCount;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Copies up to LOAD_MAX_NUM rows starting at the cursor's current row, advancing the cursor,
     * so later calls continue where this one stopped. The map keys match those given to
     * ma_loadAdapter, and a null word count is shown as "字数：---".
     */
    private void loadDataByCursor() {
        int refresh = 0;
        if(mcursor_SearchList != null) {                          //cursor不为空
            while (mb_LoadResume && refresh < LOAD_MAX_NUM) {     //cursor中数据可用
                Map<String, String> map_tmp = new HashMap<String, String>();//初始化
                map_tmp.put("name", mcursor_SearchList.getString(mcursor_SearchList.getColumnIndex("name")));//获取cursor数据
                map_tmp.put("maintype", mcursor_SearchList.getString(mcursor_SearchList.getColumnIndex("maintype")));//获取cursor数据
                map_tmp.put("subtype", mcursor_SearchList.getString(mcursor_SearchList.getColumnIndex("subtype")));//获取cursor数据
                String sWordNum= mcursor_SearchList.getString(mcursor_SearchList.getColumnIndex("wordnum"));
                if(sWordNum != null) {
                    sWordNum = "字数：" + sWordNum;
                    map_tmp.put("wordnum", sWordNum);//获取cursor数据
                } else {
                    sWordNum = "字数：---";
                    map_tmp.put("wordnum", sWordNum);//获取cursor数据
                }
                mlst_LoadData.add(map_tmp);//更新mlst_LoadData

                refresh++;//刷新条数加1
                mb_LoadResume = mcursor_SearchList.moveToNext();
            }
        }
    }
    //保存搜索关键词到服务器
    private void saveSearchKeytoServer(String key) {
        String sarry_tags[] = new String[3];
        sarry_tags[0] = "";
        sarry_tags[1] = "";
        sarry_tags[2] = "";


        try {
            if(marr_SelTags != null && mlst_tagData != null && marr_SelTags.size() > 0 && mlst_tagData.size() > 0) {
                for(int i = 0; i < marr_SelTags.size() && i < sarry_tags.length; i++) {
                    int nIndex = marr_SelTags.get(i);
                    if(nIndex < mlst_tagData.size()) {
                        HashMap<String, Object> hmap = mlst_tagData.get(nIndex);
                        String tag = (String) hmap.get(CheckBoxAdapter.KEY_TAG);
                        tag = tag.trim();
                        if(tag != null && !tag.isEmpty()) sarry_tags[i] = tag;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The link is host + "web-regist/key-search7.asp?keyvalue=" + the encoded key +
        // "&tag0=..&tag1=..&tag2=".
        String str_ServLink = null;
        try {
            String enc_key = URLEncoder.encode(key, "UTF-8");
            String str_Host = getSearckKeyIpAddress();
            StringBuilder sb = new StringBuilder(str_Host);
            sb.append("web-regist/key-search7.asp?keyvalue=").append(enc_key);
            for(int i = 0; i < sarry_tags.length; i++) {
                String enc_tag = URLEncoder.encode(sarry_tags[i], "UTF-8");
                sb.append("&tag").append(i).append("=").append(enc_tag);
            }
            str_ServLink = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        final String strLink = str_ServLink;
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Both timeouts are 15 seconds, so the worker thread ends within bounded time when
                // the server does not answer.
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                final Request request = new Request.Builder().get().url(strLink).build();
                Call call = client.newCall(request);
                Message msg = mh_msgHandler.obtainMessage();
                msg.what = R.integer.SEARCH_WRITE_OK;
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String savaDownLoadData = response.body().string();
                        String str = savaDownLoadData.trim();

                        // A numeric body becomes the recommendation count in arg1; a failed
                        // response, a non-numeric body or an I/O error all report 0.
                        if(CacheInfoMgr.isNumeric(str)) msg.arg1 = Integer.parseInt(str);
                        else msg.arg1 = 0;
                    } else {
                        msg.arg1 = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    msg.arg1 = 0;
                }
                // The result is only delivered while the screen is still in local mode; a reply
                // arriving after switching to web search is dropped.
                if(mi_searchType == SEARCH_TYPE_LOCAL)//判断当前是否在本地搜索状态
                    mh_msgHandler.sendMessage(msg);
            }
        }.start();
    }

    private String getShowSearchAddress() {
        String szSearchAddress = getResources().getString(R.string.get_showsearch_asp);
        String share_config = getResources().getString(R.string.config_file);
        String can_send_score = getResources().getString(R.string.can_send_score);
        SharedPreferences set = getSharedPreferences(share_config,Context.MODE_PRIVATE);
        String tmp_value = set.getString(can_send_score, "0");
        tmp_value = tmp_value.trim();
        // Any stored value containing "5", such as "5" or "15", selects the alternative address;
        // otherwise the default address is used.
        if(tmp_value.contains("5")) {
            szSearchAddress = getResources().getString(R.string.get_showsearch_w_asp);
        }
        return szSearchAddress;
    }

    private String getSearckKeyIpAddress() {
        String str_Host = getResources().getString(R.string.help_address);
            String share_config = getResources().getString(R.string.config_file);
            String can_send_score = getResources().getString(R.string.can_send_score);
            SharedPreferences set = getSharedPreferences(share_config,Context.MODE_PRIVATE);
            String tmp_value = set.getString(can_send_score, "0");
            tmp_value = tmp_value.trim();
            if(tmp_value.contains("5")) {
                str_Host = getResources().getString(R.string.ip_address);
            }
        return str_Host;
    }

    /**
     * Holds the activity only through a WeakReference, so a queued server reply does not keep a
     * finished screen in memory; replies are also dropped once mb_isActivityRun is false.
     */
    private static class SearchActHandler extends Handler {

        private final WeakReference<SearchActivity> mActivity;

        public SearchActHandler(SearchActivity activity) {
            mActivity = new WeakReference<SearchActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            SearchActivity tempActivity = mActivity.get();
            if(tempActivity == null || !tempActivity.mb_isActivityRun) return;

            if(msg.what == R.integer.SEARCH_WRITE_OK){
                // A zero count with no local results offers a web search. With local results, the
                // advice bar shows a plain recommendation, or a web-search prompt when
                // mb_tipNetSearch is set, and btn_ServWrite's tag decides what a tap does.
                if(msg.arg1 <= 0){
                    if(tempActivity.mi_LocalSearchCount <= 0) {
                        new AlertDialog.Builder(tempActivity)
                                .setTitle("温馨提示")
                                .setMessage("没有你要搜的内容，建议全网搜索？")
                                .setPositiveButton("全网搜",new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        tempActivity.mi_searchType = SEARCH_TYPE_BAIDU;
                                        tempActivity.checkbox_Baidu.setChecked(true);
                                        tempActivity.mstr_PreNetSearchKey = "";
                                        tempActivity.mstr_PreLocalSearchKey = "";
                                        tempActivity.procMainSearch(tempActivity.et_search.getText().toString());
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();//显示弹窗
                    } else {
                        if(tempActivity.mb_canShowTag) {
                            String str = "亲，为您推荐如下作文，看一看吧！";
                            if(tempActivity.mb_tipNetSearch) {
                                str = "亲，点这里可以全网搜更多哟！ -- 点击查看》";
                                tempActivity.btn_ServWrite.setTextColor(Color.BLUE);
                                tempActivity.btn_ServWrite.setTag(tempActivity.getResources().getString(R.string.allnet_search_text));
                                DrawerLayout mDrawerLayout2 = (DrawerLayout) tempActivity.findViewById(R.id.search_draw_layout);
                                if(mDrawerLayout2 != null) mDrawerLayout2.closeDrawer(tempActivity.mlay_Search_Filter);
                                if(tempActivity.canShowAlertDlg()) {
                                    // 弹出搜索选框
                                    String title = "温馨提示"; //弹窗的标题
                                    String info = "亲，没有完全匹配的内容，建议全网搜索？";//弹窗的信息
                                    new AlertDialog.Builder(tempActivity)
                                            .setTitle(title)
                                            .setMessage(info)
                                            .setPositiveButton("全网搜", new DialogInterface.OnClickListener() {
                                                //确定按钮的点击事件
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    tempActivity.mi_searchType = SEARCH_TYPE_BAIDU;
                                                    tempActivity.checkbox_Baidu.setChecked(true);
                                                    tempActivity.mstr_PreNetSearchKey = "";
                                                    tempActivity.mstr_PreLocalSearchKey = "";
                                                    tempActivity.procMainSearch(tempActivity.et_search.getText().toString());
                                                }
                                            })
                                            .setNegativeButton("看看再说", null)
                                            .show();//显示弹窗
                                }
                            } else {
                                tempActivity.btn_ServWrite.setTextColor(Color.DKGRAY);
                                tempActivity.btn_ServWrite.setTag("");
                            }
                            tempActivity.btn_ServWrite.setText(str);
                            tempActivity.mlay_TagAdvice.setVisibility(View.VISIBLE);
                        } else {
                            tempActivity.btn_ServWrite.setTag("");
                            tempActivity.mlay_TagAdvice.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A positive count shows it with the current text and tags the button with the
                    // forced-trim key, so a tap opens the server search page for it.
                    String str = "亲，为您推荐" + msg.arg1 + "篇：" + tempActivity.et_search.getText().toString().trim() + "--点击查看》";
                    tempActivity.btn_ServWrite.setText(str);
                    String sTag = tempActivity.et_search.getText().toString().trim();
                    sTag = tempActivity.trimSearchKey(sTag, true);
                    tempActivity.btn_ServWrite.setTag(sTag);
                    tempActivity.btn_ServWrite.setTextColor(Color.BLUE);
                    tempActivity.mlay_TagAdvice.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private class ResultScrollLister implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Acts only when scrolling stops; getCount includes the footer, so with 20 loaded rows
            // the count is 21 and the next page loads when position 20, the footer, is the last
            // one visible.
            if(scrollState != SCROLL_STATE_IDLE) return;
            if(mlv_SearchResult.getLastVisiblePosition() + 1 == mlv_SearchResult.getCount()){//如果处于最后一个位置，进行数据更新
                if(mcursor_SearchList != null) {
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    int count = mcursor_SearchList.getCount();
                    String sInfo = "" + mlst_LoadData.size() + "/" + count;
                    if(count > mlst_LoadData.size()) {
                        if(footerView != null) {
                            TextView textView = (TextView) footerView.findViewById(R.id.tv_footer);
                            textView.setText("》》 上滑加载更多 《《");
                        }//更新UI文本
                    } else {
                        if(footerView != null) {
                            TextView textView = (TextView) footerView.findViewById(R.id.tv_footer);
                            textView.setText("》》 没有更多了 《《");
                        }//更新UI文本
                    }
                } else {
                    if(footerView != null) {
                        TextView textView = (TextView) footerView.findViewById(R.id.tv_footer);
                        textView.setText("");
                    }//更新UI文本
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    @Override
    protected void onDestroy() {
        // Ads are released first; mb_isActivityRun is cleared before the databases close so a late
        // server reply is ignored.
        search_bannerContainer.removeAllViews();
        if (search_bv!= null) {
            search_bv.destroy();
            search_bv = null;
        }
        if(search_iad != null) {
            search_iad.destroy();
        }
        mb_isActivityRun = false;
        if(mStoreImgDB != null) {
            mStoreImgDB.close();
            mStoreImgDB = null;
        }
        super.onDestroy();
        if(mcursor_SearchList != null) mcursor_SearchList.close();
    }

    //网络获取超链接
    private void DownLoad_Get_Link(String downLoad_Url, int ntimes) {
        // Downloads the body of the given URL on a background thread and stores it, trimmed, as
        // the web-search link setting through CacheInfoMgr.
        final String strUrl = downLoad_Url;
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                final Request request = new Request.Builder().get().url(strUrl).build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response != null && response.isSuccessful()) {
                        String savaDownLoadData = null;
                        savaDownLoadData = response.body().string();
                        String sUrl = savaDownLoadData.trim();
                        CacheInfoMgr.Instance().setBaiduLinkConfig(SearchActivity.this, getResources(), sUrl);
                        Log.i("zlq-dnbaidu-link-", sUrl);//获取百度链接
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the history list is shown, Back only hides it and restores the current mode's
        // view. Otherwise, in web mode Back walks back through the WebView's history before
        // leaving the screen.
        if(layout_search_history.getVisibility() == View.INVISIBLE) {
            //进行回退操作
            if ( keyCode == KeyEvent.KEYCODE_BACK) {
                if(wv_search_Result != null && wv_search_Result.canGoBack() && mi_searchType == SEARCH_TYPE_BAIDU) {
                    wv_search_Result.goBack();
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                layout_search_history.setVisibility(View.INVISIBLE);
                if (mi_searchType == SEARCH_TYPE_LOCAL) mlv_SearchResult.setVisibility(View.VISIBLE);
                else if(wv_search_Result != null) wv_search_Result.setVisibility(View.VISIBLE);
                hideSoftInput();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results from WebViewActivity started by ProcInterActionWeb step the embedded WebView
        // back one page.
        if(requestCode == getResources().getInteger(R.integer.SEARCH_RESULT_CODE)) {
            if(wv_search_Result != null && wv_search_Result.canGoBack()) wv_search_Result.goBack();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True when the URL contains any entry of R.array.baidu_link_array; such links open in
     * WebViewActivity instead of the embedded view.
     */
    private boolean NeedInterActionWeb(String URL) {
        String str[] = getResources().getStringArray(R.array.baidu_link_array);
        if(str != null) {
            for(int i = 0; i < str.length; i++) {
                if(URL.contains(str[i])) return true;
            }
        }

        return false;
    }
    private void ProcInterActionWeb(WebView mWebView, String REURL) {
        Intent intent = new Intent(SearchActivity.this, WebViewActivity.class);
        intent.putExtra(LINK, REURL );
        intent.putExtra(TITLE, getTitleInfo() );
        startActivityForResult(intent, getResources().getInteger(R.integer.SEARCH_RESULT_CODE));
    }
    private String getTitleInfo() {
        return getResources().getString(R.string.search_result_show);
    }

    /**
     * Uses reflection on the platform's WebViewFactory to create and store its provider instance
     * if none exists yet. API level 23 and above uses getProviderClass, 22 uses getFactoryClass,
     * and lower levels return without doing anything. Every Throwable is caught and printed here.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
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
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // The field is static, so set ignores its first argument and stores the new
                // provider for the whole process.
                field.set("sProviderInstance", sProviderInstance);

            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void initWebViewSettings() {
        WebSettings webSettings = wv_search_Result.getSettings();
        webSettings.setUseWideViewPort(true);//设定支持viewport
        webSettings.setLoadWithOverviewMode(true);//自适应屏幕
        // No cache and JavaScript off: every search reloads from the network and page scripts do
        // not run.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        wv_search_Result.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The progress bar is visible only while loading and hidden at 100 percent.
                if (newProgress == 100) {
                    pb_loadprogress.setVisibility(View.INVISIBLE);
                } else {
                    pb_loadprogress.setVisibility(View.VISIBLE);
                    pb_loadprogress.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        //设置不用系统浏览器打开,直接显示在当前Webview
        wv_search_Result.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching links go to WebViewActivity and are not loaded here; all others load
                // inside the embedded view.
                if(NeedInterActionWeb(url)) {
                    ProcInterActionWeb(view, url);
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A load error of the page itself replaces it with a fixed HTML message.
                if (request.isForMainFrame()) view.loadData("<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>", "text/html", "UTF-8");
            }
        });
    }

}
