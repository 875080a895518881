/*
 * Shows a list of original compositions downloaded from the server, with paging, a loading
 * overlay, and taps that open detail screens. On start and on refresh it first fetches a daily
 * HTML list file named from today's date. If that fetch fails, it asks the server to create the
 * file and then falls back to the paged list endpoint. Downloads run on plain background threads
 * and report back only through msgHandler, which parses the text into mlst_LoadData via
 * showNewWriteList and refreshes the adapter. The scroll listener, which requests the next page,
 * and the handler, which rolls the page back on failure, share mi_curPage and mb_LoadResume.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

public class NativeWriteActivity extends AppCompatActivity implements View.OnClickListener{
  /**
   * Separator between records in a downloaded list; each record's fields are looked up by key
   * through CacheInfoMgr.getValueByKey.
   */
  static  final String WRITE_FLIT_KEY="<br>";
  private TextView tv_info;
  private ListView lv_search_push;
  private Button btn_back;
  private Button btn_push_refresh;
  private FrameLayout webViewContainer;
  private ImageButton ibtn_back;
  private WebView wv_showInfo;

  private SimpleAdapter ma_loadAdapter;
  /**
   * Rows behind ma_loadAdapter; each map has title, maintype, filelink, wordnum and subtype keys,
   * and rows are added only by showNewWriteList.
   */
  private ArrayList<Map<String,String>> mlst_LoadData;
  /**
   * Page number of the paged list request, starting at 1; the scroll listener raises it before a
   * load and MSG_LOAD_NOK lowers it again.
   */
  private int mi_curPage;
  /**
   * Set false when a list reply carries endtag "1"; the scroll listener then stops requesting
   * pages.
   */
  private boolean mb_LoadResume=true;

  /**
   * Message codes: the MSG_ codes are for paged list loads, and the HTML_ codes are for the daily
   * file fetch and its creation; they only need to differ from each other.
   */
  private static final int MSG_LOAD_OK=0x1DD8;
  private static final int MSG_LOAD_NOK=0x1DD9;
  private static final int HTML_LOAD_OK=0x21EE;
  private static final int HTML_LOAD_NOK=0x21C8;
  private static final int HTML_CREATE_OVER=0x21DA;
  /**
   * Intent extra keys under which the link and title are passed to the web activities.
   */
  private static final  String LINK="LINK";
  private static final String TITLE="TITLE";


  private Handler msgHandler;
  private View footerView;
  /**
   * Cleared in onDestroy so the handler drops replies that arrive after the activity is gone.
   */
  private boolean mb_isActivityRun;
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_push);
    mi_curPage=1;

    mb_isActivityRun=true;
    // The handler is created on the main thread, so replies posted from download threads run there
    // and may touch views.
    msgHandler=new NativeWriteHandler(this);
   // init_UI must run before load_htmlContent because startLoad needs wv_showInfo and
   // webViewContainer, which init_UI sets up.
   init_UI();

    tv_info.setText("原创作文");
    load_htmlContent();

  }

  @Override
  protected void onDestroy() {
    mb_isActivityRun=false;
    super.onDestroy();
  }

  private void init_UI(){
    tv_info=(TextView)findViewById(R.id.tv_info);
    lv_search_push=(ListView)findViewById(R.id.lv_search_push);
    webViewContainer=(FrameLayout)findViewById(R.id.searchpush_load_container);
    ibtn_back=(ImageButton)findViewById(R.id.ibtn_web_back);
    btn_back=(Button)findViewById(R.id.btn_web_back);
    btn_push_refresh=(Button)findViewById(R.id.btn_push_refresh);

    ibtn_back.setOnClickListener(this);
    btn_back.setOnClickListener(this);
    btn_push_refresh.setOnClickListener(this);

    // Recolours the button text while it is pressed; returning false lets the normal click still
    // reach onClick.
    btn_back.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
          case MotionEvent.ACTION_DOWN:
            btn_back.setTextColor(Color.rgb(0xFF,0,0xFF));
            break;
          case MotionEvent.ACTION_UP:
            btn_back.setTextColor(Color.BLACK);
            break;
        }
        return false;
      }
    });
    btn_push_refresh.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
          case MotionEvent.ACTION_DOWN:
            btn_push_refresh.setTextColor(Color.rgb(0xFF,0,0xFF));
            break;
          case MotionEvent.ACTION_UP:
            btn_push_refresh.setTextColor(Color.BLACK);
            break;
        }
        return false;
      }
    });
    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    // The footer holds the load-more or no-more text; as a list row it is counted by getCount,
    // which the scroll check relies on.
    footerView=inflater.inflate(R.layout.viewfooter,null,false);

    lv_search_push.addFooterView(footerView);
    lv_search_push.setOnScrollListener(new NativeScrollLister());
    lv_search_push.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A view added with addFooterView(view) has no data item, so tapping the footer yields
        // null and returns below.
        Map rst_map=null;
        try {
          rst_map = (Map) lv_search_push.getItemAtPosition(i);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        if(rst_map==null)
          return;
        String str_link=getResources().getString(R.string.ip_address)+(String) rst_map.get("filelink");
        // Subtype is "none" when the record had none, which gives the test string "(none)".
        String str_type="("+(String) rst_map.get("subtype")+")";
        String str_maintype=(String) rst_map.get("maintype");
        // A row whose maintype contains "(subtype)" opens SelfContentActivity by title and subtype.
        // Every other row opens its filelink, prefixed with ip_address, in a web activity.
        if(str_maintype.contains(str_type))
        {
          Intent int_data=new Intent(NativeWriteActivity.this,SelfContentActivity.class);
          int_data.putExtra(getResources().getString(R.string.write_name),(String)rst_map.get("title"));
          int_data.putExtra(getResources().getString(R.string.write_subtype),(String)rst_map.get("subtype"));
          NativeWriteActivity.this.startActivity(int_data);
        }
        else
        {
          // Links containing the contribute endpoint path open WebContributeAcitvity and all
          // others open WebContentActivity; both get the same LINK and TITLE extras.
          if(str_link.contains(getResources().getString(R.string.get_contribute_write_asp))) {
            Intent intent = new Intent(NativeWriteActivity.this, WebContributeAcitvity.class);
            intent.putExtra(LINK,str_link);
            intent.putExtra(TITLE, (String) rst_map.get("title"));
            NativeWriteActivity.this.startActivity(intent);
          }
          else {
            Intent int_data = new Intent(NativeWriteActivity.this, WebContentActivity.class);
            int_data.putExtra(LINK, str_link);
            int_data.putExtra(TITLE, (String) rst_map.get("title"));
            NativeWriteActivity.this.startActivity(int_data);
          }
        }

      }
    });

    mlst_LoadData=new ArrayList<Map<String, String>>();
    // The key and view arrays pair by index, so the filelink text lands in tv_subtype; subtype
    // stays in the map for clicks but is not shown.
    ma_loadAdapter=new SimpleAdapter(this, mlst_LoadData,
        R.layout.datalist_view, new String[] {"title", "maintype", "filelink","wordnum" },
        new int[] {R.id.tv_Name,R.id.tv_maintyppe,R.id.tv_subtype,R.id.tv_wordnum});
    lv_search_push.setAdapter(ma_loadAdapter);

    // Runs last so that webViewContainer has already been found.
    createHTMLView();

  }

  /**
   * Appends one row per record without replacing anything; callers clear mlst_LoadData first when
   * they want a fresh list. Null or empty input leaves the list and mb_LoadResume unchanged.
   */
  private void showNewWriteList(String src_content){
    if((src_content==null)||(src_content.length()<=0))
      return;

    // Endtag is looked up in the whole reply, before it is split into records.
    String str_endTag= CacheInfoMgr.getValueByKey(src_content,"endtag");
    if(str_endTag.equals("1"))
      mb_LoadResume=false;
    else
      mb_LoadResume=true;

    // Only text that is followed by a separator becomes a row: for "A<br>B<br>C" the loop yields
    // rows A and B, and C is dropped because no separator follows it.
    int i_next=src_content.indexOf(WRITE_FLIT_KEY);
    while((i_next>=0)&&(src_content.length()>0)) {
      String str_text = src_content.substring(0, i_next);
      src_content=src_content.substring(i_next+WRITE_FLIT_KEY.length());
      i_next=src_content.indexOf(WRITE_FLIT_KEY);
      Map<String, String> map = new HashMap<String, String>();
      map.put("title", CacheInfoMgr.getValueByKey(str_text, "title"));
      String str_wordNum=CacheInfoMgr.getValueByKey(str_text, "wordnum");
      String str_mianType=CacheInfoMgr.getValueByKey(str_text, "maintype");
      // Rows whose maintype equals search_ask_key are relabelled with ex_help_title and show
      // wordnum as a reply count instead of a word count.
      if(str_mianType.trim().equals(getResources().getString(R.string.search_ask_key)))
      {
        str_mianType=getResources().getString(R.string.ex_help_title);
        map.put("wordnum", "回复："+str_wordNum);
      }
      else
      {
        map.put("wordnum", "字数："+str_wordNum);
      }
      map.put("maintype", str_mianType);
      map.put("filelink", CacheInfoMgr.getValueByKey(str_text, "filelink"));
      String str_subtype=CacheInfoMgr.getValueByKey(str_text, "subtype");
      // A blank subtype is stored as "none", so the click handler always builds a non-empty
      // "(subtype)" test.
      if(str_subtype.trim().length()<=0)
        str_subtype="none";
        map.put("subtype", str_subtype);
      mlst_LoadData.add(map);
    }

    if(lv_search_push!=null)
      ma_loadAdapter.notifyDataSetChanged();
  }

  private void load_Content(){
    startLoad();
    // On page 3, for example, the request is get_ycwritelist_asp + "?page=3"; the reply comes back
    // as MSG_LOAD_OK or MSG_LOAD_NOK.
    DownLoad_Link_String((getResources().getString(R.string.get_ycwritelist_asp)) + "?page=" + mi_curPage);
  }

  private void reload_Content(){
    mi_curPage = 1;
    // Clearing here, together with MSG_LOAD_OK's own clear on page 1, means a reload never shows
    // old rows.
    mlst_LoadData.clear();
    load_Content();
  }

  private void load_htmlContent(){
    startLoad();
    mi_curPage=1;
    // The file name follows the device's current date, giving ip_address + "ycwrite/YC" + the
    // yyyy-MM-dd date + ".html".
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    String curDate =  sdf.format(new Date());
    StringBuilder sb_filePath=new StringBuilder(getResources().getString(R.string.ip_address));
    sb_filePath.append("ycwrite/");
    sb_filePath.append("YC").append(curDate).append(".html");
    // A failure here shows no error: HTML_LOAD_NOK leads on to create_htmlContent.
    DownLoad_Link_Html_Msg(sb_filePath.toString(),HTML_LOAD_OK,HTML_LOAD_NOK);
  }

  private void create_htmlContent(){
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    String curDate =  sdf.format(new Date());
    // Asks the server to build the same daily file name; success and failure both send
    // HTML_CREATE_OVER, so the paged list is loaded either way.
    StringBuilder sb_url=new StringBuilder(getResources().getString(R.string.create_ycwritelist_asp));
    sb_url.append("?filename=");
    sb_url.append("YC").append(curDate).append(".html");
    DownLoad_Link_Html_Msg(sb_url.toString(),HTML_CREATE_OVER,HTML_CREATE_OVER);
  }


  private void startLoad(){
    // Both loading helpers do nothing when createHTMLView left wv_showInfo null.
    if((wv_showInfo==null)||(webViewContainer==null))
      return;
    wv_showInfo.loadUrl("file:///android_asset/loading.html");
    webViewContainer.setVisibility(View.VISIBLE);
  }

  private void endLoad(){
    if((wv_showInfo==null)||(webViewContainer==null))
      return;
    webViewContainer.setVisibility(View.INVISIBLE);
    // Navigates the WebView away from the loading page after hiding the container.
    wv_showInfo.loadUrl("null");
  }


  private class NativeScrollLister implements AbsListView.OnScrollListener{
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
      switch (i){
        case SCROLL_STATE_IDLE:
          // The footer is the last row, so this holds once the footer is in view after scrolling
          // stops.
          if(lv_search_push.getLastVisiblePosition() + 1
              == lv_search_push.getCount())
          {
            //Load more data here
            if(mb_LoadResume) {
              // The page is raised before the request is sent; MSG_LOAD_NOK lowers it again if the
              // load fails.
              mi_curPage++;
              load_Content();
            }
            else
            {
              if(footerView!=null) {
                TextView tv = (TextView) footerView.findViewById(R.id.tv_footer);
                tv.setText("》》 没有更多了 《《");
              }
            }
          }
          break;
      }

    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }
  }



  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.ibtn_web_back:
      case R.id.btn_web_back:
        finish();
        break;
      case R.id.btn_push_refresh:
        // Refresh repeats the whole daily-file flow, which resets the list to page 1.
        load_htmlContent();
        break;
    }

  }

  /**
   * Shared by the daily-file fetch and its creation; the caller picks which message codes report
   * success and failure. Runs the blocking request on a new thread with 15-second connect and read
   * timeouts, and sends a successful body, trimmed, as msg.obj.
   */
  private void DownLoad_Link_Html_Msg(final String strUrl,final  int i_sucess,final  int i_fail) {
    new Thread() {
      @Override
      public void run() {
        OkHttpClient.Builder builder=new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        OkHttpClient httpClient=builder.build();
        Request.Builder requestBuilder=new Request.Builder()
            .get().url(strUrl);
        Request request=requestBuilder.build();
        Call newCall=httpClient.newCall(request);
        try{
            Response response=newCall.execute();
            if(response.isSuccessful()) {
                String str_html = response.body().string().trim();
                if (msgHandler != null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = i_sucess;
                    msg.obj = str_html;
                    msgHandler.sendMessage(msg);
                }
            }
            else
            {
                // An unsuccessful response is closed without its body being read, then reported as
                // a failure.
                response.close();
                if (msgHandler != null)
                    msgHandler.sendEmptyMessage(i_fail);
            }
        }
        catch (IOException e)
        {
           e.printStackTrace();
            if (msgHandler != null)
                msgHandler.sendEmptyMessage(i_fail);
        }
      }
    }.start();
  }

  /**
   * Works like DownLoad_Link_Html_Msg but always reports with MSG_LOAD_OK or MSG_LOAD_NOK, which
   * the handler treats as one page of the list.
   */
  private void DownLoad_Link_String(final String strUrl) {
    new Thread() {
      @Override
      public void run() {
          OkHttpClient.Builder builder=new OkHttpClient.Builder();
          builder.connectTimeout(15, TimeUnit.SECONDS);
          builder.readTimeout(15, TimeUnit.SECONDS);
          OkHttpClient httpClient=builder.build();
          Request.Builder requestBuilder=new Request.Builder()
                  .get().url(strUrl);
          Request request=requestBuilder.build();
          Call newCall=httpClient.newCall(request);
          try{
              Response response=newCall.execute();
              if(response.isSuccessful()) {
                  String str_html = response.body().string().trim();
                  if (msgHandler != null) {
                      Message msg = msgHandler.obtainMessage();
                      msg.what = MSG_LOAD_OK;
                      msg.obj = str_html;
                      msgHandler.sendMessage(msg);
                  }
              }
              else
              {
                  response.close();
                  if (msgHandler != null)
                      msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
              }
          }
          catch (IOException e)
          {
              e.printStackTrace();
              if (msgHandler != null)
                  msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
          }

      }
    }.start();
  }


  /**
   * Static, holding the activity through a weak reference so queued messages do not keep a
   * finished activity alive; each message first checks that the activity still exists and is
   * running.
   */
  private static class NativeWriteHandler extends Handler {
    private final WeakReference<NativeWriteActivity> mActivity;

    public NativeWriteHandler(NativeWriteActivity activity) {
      mActivity = new WeakReference<NativeWriteActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      NativeWriteActivity activity = mActivity.get();
      if ((activity == null) || (!activity.mb_isActivityRun))
        return;
      switch (msg.what) {
        case MSG_LOAD_OK: {
          String str_data = (String) msg.obj;
          // Page 1 replaces the list; later pages append to it.
          if (activity.mi_curPage == 1)
            activity.mlst_LoadData.clear();

          activity.showNewWriteList(str_data);
          if (activity.footerView != null) {
            // mb_LoadResume was just set by showNewWriteList from this reply's endtag, unless the
            // reply was empty.
            if(!activity.mb_LoadResume) {
              TextView tv = (TextView) activity.footerView.findViewById(R.id.tv_footer);
              tv.setText("》》 没有更多了 《《");
            }
            else
            {
              TextView tv = (TextView) activity.footerView.findViewById(R.id.tv_footer);
              tv.setText("》》 上滑加载更多 《《");
            }
          }
          activity.endLoad();
        }
        break;
        case MSG_LOAD_NOK:
          // The page bumped for this load is taken back, so the next scroll asks for it again.
          if (activity.mi_curPage > 1)
            activity.mi_curPage--;
          activity.endLoad();
          Toast.makeText(activity, "数据读取失败！", Toast.LENGTH_SHORT).show();
          break;
        case HTML_LOAD_OK: {
          // The daily file replaces the whole list, and the footer shows the no-more text whatever
          // endtag said.
          String str_data = (String) msg.obj;
          activity.mlst_LoadData.clear();
          activity.showNewWriteList(str_data);
          if (activity.footerView != null) {
              TextView tv = (TextView) activity.footerView.findViewById(R.id.tv_footer);
              tv.setText("》》 没有更多了 《《");
          }
          activity.endLoad();

        }
        break;
        case HTML_LOAD_NOK:{
          // The daily file could not be fetched, so ask the server to create it; the chain
          // continues at HTML_CREATE_OVER.
          activity.create_htmlContent();
        }
        break;
        case HTML_CREATE_OVER:
          // Whether or not creation worked, fall back to the paged list from page 1.
          activity.reload_Content();
          break;
      }
    }
  }


  /**
   * Builds the loading overlay WebView in code. If the hook step or construction throws,
   * wv_showInfo stays null and the container is hidden, so startLoad and endLoad do nothing.
   */
  private void createHTMLView(){
    if(CanWebViewHook()) {
      try {
        wv_showInfo = new WebView(this);
        webViewContainer.addView(wv_showInfo);
        ViewGroup.LayoutParams parParams = wv_showInfo.getLayoutParams();
        // MATCH_PARENT on both sides makes the overlay cover the whole container.
        parParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        parParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wv_showInfo.setLayoutParams(parParams);
        wv_showInfo.setBackgroundColor(Color.TRANSPARENT);
        initWebViewSettings();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        wv_showInfo=null;
        webViewContainer.setVisibility(View.GONE);
      }
    }
    else
    {
      wv_showInfo=null;
      webViewContainer.setVisibility(View.GONE);
    }

  }

  /**
   * Returns false only when hookWebView throws.
   */
  private boolean CanWebViewHook(){
    boolean b_rst = true;
    try {
      hookWebView();
    } catch (Exception e) {
      e.printStackTrace();
      b_rst = false;
    }
    return b_rst;
  }

  // Creates the WebView provider instance via reflection when the factory has none yet
  public static void hookWebView() {
    int sdkInt = Build.VERSION.SDK_INT;
    try {
      Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
      Field field = factoryClass.getDeclaredField("sProviderInstance");
      field.setAccessible(true);
      // The field is static, so null is passed as the receiver; a non-null value means the factory
      // already has a provider, and nothing else is done.
      Object sProviderInstance = field.get(null);
      if (sProviderInstance != null) {
        Log.d("hookWebView","sProviderInstance isn't null");
        return;
      }

      Method getProviderClassMethod = null;
      // The private factory method that returns the provider class depends on the SDK:
      // getProviderClass above 22 and getFactoryClass at 22; below 22 the hook is skipped.
      if (sdkInt > 22) {
        getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
      } else if (sdkInt == 22) {
        getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
      } else {
        Log.i("hookWebView","Don't need to Hook WebView");
        return;
      }
      getProviderClassMethod.setAccessible(true);
      // Method.invoke ignores its receiver argument when the method is static.
      Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
      Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
      Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
      if (providerConstructor != null) {
        providerConstructor.setAccessible(true);
        Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
        delegateConstructor.setAccessible(true);
        // The provider is built around a fresh WebViewDelegate, reached through its no-argument
        // constructor made accessible above.
        sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
        Log.d("sProviderInstance:{}", sProviderInstance.toString());
        // For a static field, Field.set ignores its first argument, so the value is stored on the
        // class itself.
        field.set("sProviderInstance", sProviderInstance);
      }
      Log.d("hookWebView","Hook done!");
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }


  /**
   * Needs wv_showInfo to be set already; createHTMLView calls it right after creating the view.
   */
  private void initWebViewSettings() {
    WebSettings webSetting = wv_showInfo.getSettings();
    // A wide viewport together with overview mode fits the page width to the view.
    webSetting.setUseWideViewPort(true);
    webSetting.setLoadWithOverviewMode(true);
    webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
    webSetting.setJavaScriptEnabled(true);
    webSetting.setDefaultTextEncodingName("UTF-8");
    wv_showInfo.setWebViewClient(new WebViewClient() {

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // On a load error the page is replaced by an inline HTML notice; this overload of
        // onReceivedError is called only on API 23 and above.
        view.loadData("<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>", "text/html", "UTF-8");
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Calling cancel() stops loading any page whose certificate check fails.
        handler.cancel();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false keeps every navigation inside this WebView.
        return false;
      }
    });
  }

}
