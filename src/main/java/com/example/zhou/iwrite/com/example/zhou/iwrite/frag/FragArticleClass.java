/*
 * Builds a screen of three parts: a one-row strip of tool shortcuts, grids of class and main
 * search cells plus four pairs of fixed search buttons, and a rotating image banner filled from
 * the server. onViewCreated wires these in order. The banner data goes from a background OkHttp
 * GET, through FragArticleHandler on the main thread, into show_TopBanner, which fills three
 * parallel lists of image URL, link and open mode. Taps on search cells end in
 * procSearchItemSelected, which opens WriteListActivity. Tool taps are dispatched by display name
 * in procToolFunc, and most tools first check for a saved network name in the config preferences,
 * offering registration when it is absent.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ChengyYuActivity;
import com.example.zhou.iwrite.ContributeActivity;
import com.example.zhou.iwrite.GroupListActivity;
import com.example.zhou.iwrite.NativeWriteActivity;
import com.example.zhou.iwrite.PushHelpActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.ReadmeanListActivity;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.TalkMainActivity;
import com.example.zhou.iwrite.TalkMainCenterActivity;
import com.example.zhou.iwrite.UserActivity;
import com.example.zhou.iwrite.WebViewActivity;
import com.example.zhou.iwrite.WriteListActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements View.OnClickListener so one onClick serves the fixed search buttons and every grid
 * cell registered in init_ContentUI; the view fields are filled in onViewCreated.
 */
public class FragArticleClass extends Fragment implements View.OnClickListener {
    /**
     * Extra keys put on the intent that opens WebViewActivity for a banner tap; TITLE is always
     * sent empty.
     */
    private static final String LINK = "LINK";
    private static final String TITLE = "TITLE";
    /**
     * Each mbtn_ field has an imbtn_ twin, and onClick treats the two IDs of a pair alike.
     */
    private Button mbtn_Best,mbtn_PrimSchool,mbtn_MidlSchool,mbtn_Material;
    private Button imbtn_Best,imbtn_PrimSchool,imbtn_MidlSchool,imbtn_Material;
    /**
     * Views collected by init_ContentUI, in the same order as the GridHomeAdapter ID arrays they
     * came from; the _class lists hold the class cells, the _type lists the main cells.
     */
    private ArrayList<LinearLayout> lst_llay_type;
    private ArrayList<LinearLayout> lst_llay_class;
    private ArrayList<TextView> lst_tv_type;
    private ArrayList<TextView> lst_tv_class;
    private ArrayList<ImageButton> lst_ibtn_type;
    private ArrayList<ImageButton> lst_ibtn_class;
    private ConvenientBanner convenientBanner;//顶部广告栏控件
    /**
     * lst_images, lst_links and lst_valid are parallel: index i in each describes banner page i,
     * and show_TopBanner appends to all three in one step.
     */
    private ArrayList<String> lst_images;//顶部广告栏图片地址列表
    private ArrayList<String> lst_links;//顶部广告栏中对应图片的超链接地址列表
    /**
     * The value "3" opens the link outside the app; any other value, or no entry, opens
     * WebViewActivity.
     */
    private ArrayList<String> lst_valid;//顶部广告栏中对应链接的打开方式标志列表
    /**
     * One-row horizontal tool strip; its width and column count are set in setToolsView from the
     * size of toolList.
     */
    GridView gv_tools;
    /**
     * Created in onViewCreated before the banner download starts, so the worker thread finds it
     * set.
     */
    private Handler mh_Handler;
    /**
     * Separator between banner records in the server reply; see show_TopBanner.
     */
    static final String USER_FLIT_KEY = "<br>";
    /**
     * Message codes the download thread posts to mh_Handler: OK carries the trimmed body in obj,
     * NOK has no payload.
     */
    static final int MSG_LOAD_OK = 6161;
    static final int MSG_LOAD_NOK = 6162;
    /**
     * True from onViewCreated until onDestroyView; FragArticleHandler drops messages while it is
     * false, so a late reply does not touch a destroyed view.
     */
    private boolean mb_isActivityRun;
    /**
     * Tool items in display order; grid position i is toolList index i, which the item click
     * listener relies on.
     */
    List<ToolsItem> toolList;

    /**
     * Only inflates the layout; all lookups and listeners are set in onViewCreated once the view
     * exists.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main1,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set first so replies from the download started below pass the handler's running check;
        // the handler is made before init_TopBanner because that call starts the thread that posts
        // to it.
        mb_isActivityRun = true;
        mh_Handler = new FragArticleHandler(this);
        init_UI(view);

        init_TopBanner(view);
        init_ContentUI(view);
    }

    /**
     * 网络图片加载例子
     */
    public class NetworkImageHolderView extends Holder<String> {
        /**
         * Page holder for the banner, created by createHolder in show_TopBanner for the
         * item_pageimage layout and bound to one image URL string at a time by updateUI.
         */
        private ImageView imageview;
        private Context context;
        /**
         * The context is taken here and the image view in initView; updateUI needs both, and each
         * step catches and prints its own exceptions rather than throwing.
         */
        public NetworkImageHolderView(View view) {
            super(view);
            try {
                this.context = view.getContext();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void initView(View view) {
            try {
                imageview = (ImageView) view.findViewById(R.id.ivPost);
                // FIT_XY stretches each banner image to fill the page, ignoring its aspect ratio.
                imageview.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void updateUI(String data) {
            try {
                // Glide loads the URL asynchronously into the view; the URL comes from lst_images,
                // already prefixed with the friend_address string.
                Glide.with(context).load(data).into(imageview);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view goes away so FragArticleHandler ignores replies that arrive
        // later.
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /**
     * Wires the class and main search grids from GridHomeAdapter's resource ID arrays in six
     * passes: layouts, image buttons and labels for the class cells, then the same three for the
     * main cells. Layouts and image buttons get this fragment as click listener, which sends them
     * through onClick's default branch to doTypeorClassClick; labels only get their text. Array
     * pairs must line up: IMG_CLASS_RES needs at least as many entries as IBTN_CLASS_RES, and
     * class_items at least as many as TV_CLASS_RES, else an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    private void init_ContentUI(View viewActivity) {

        lst_llay_type = new ArrayList<LinearLayout>();
        lst_llay_class = new ArrayList<LinearLayout>();
        lst_tv_type = new ArrayList<TextView>();
        lst_tv_class = new ArrayList<TextView>();
        lst_ibtn_type = new ArrayList<ImageButton>();
        lst_ibtn_class = new ArrayList<ImageButton>();

        int i;
        LinearLayout llay;
        TextView textView;
        ImageButton imageButton;

            int nViewResArray[];
            //组织考文数据
            nViewResArray = GridHomeAdapter.LLAY_CLASS_RES;
            // findViewById returns null for an ID not in the inflated layout, and the next call
            // would then throw, so every ID in these arrays must exist in activity_main1.
            for(i=0;i<nViewResArray.length;i++) {
                int nViewResID = nViewResArray[i];
                llay = (LinearLayout) viewActivity.findViewById(nViewResID);
                llay.setOnClickListener(this);
                llay.setBackgroundColor(0);//透明
                lst_llay_class.add(llay);
            }

            int nImgResArray[] = GridHomeAdapter.IMG_CLASS_RES;

            //组织考文数据
            nViewResArray = GridHomeAdapter.IBTN_CLASS_RES;
            for(i=0;i<nViewResArray.length;i++) {
                int nViewResID = nViewResArray[i];
                imageButton = (ImageButton) viewActivity.findViewById(nViewResID);
                // Image i goes on button i, e.g. IBTN_CLASS_RES[0] shows IMG_CLASS_RES[0].
                int nImgResID = nImgResArray[i];
                imageButton.setImageResource(nImgResID);
                imageButton.setOnClickListener(this);
                imageButton.setBackgroundColor(0);//透明
                lst_ibtn_class.add(imageButton);
            }

            String classItems[];
            //组织考文数据
            classItems = getResources().getStringArray(R.array.class_items);
            nViewResArray = GridHomeAdapter.TV_CLASS_RES;
            for(i=0;i<nViewResArray.length;i++) {
                int nViewResID = nViewResArray[i];
                textView = (TextView) viewActivity.findViewById(nViewResID);
                // Label i shows class_items[i]; a click on LLAY_CLASS_RES[i] or IBTN_CLASS_RES[i]
                // also searches class_items[i], so the three arrays must list cells in the same
                // order.
                textView.setText(classItems[i]);
                textView.setBackgroundColor(0);//透明
                lst_tv_class.add(textView);
            }

            //组织考文数据
            nViewResArray = GridHomeAdapter.LLAY_MAIN_RES;
            for(i=0;i<nViewResArray.length;i++) {
                int nViewResID = nViewResArray[i];
                llay = (LinearLayout) viewActivity.findViewById(nViewResID);
                llay.setOnClickListener(this);
                llay.setBackgroundColor(0);//透明
                lst_llay_type.add(llay);
            }

            //组织考文数据
            nImgResArray = GridHomeAdapter.IMG_MAIN_RES;
            nViewResArray = GridHomeAdapter.IBTN_MAIN_RES;
            for(i=0;i<nViewResArray.length;i++) {
                int nViewResID = nViewResArray[i];
                imageButton = (ImageButton) viewActivity.findViewById(nViewResID);
                int nImgResID = nImgResArray[i];
                imageButton.setImageResource(nImgResID);
                imageButton.setOnClickListener(this);
                imageButton.setBackgroundColor(0);//透明
                lst_ibtn_type.add(imageButton);
            }

            String searchItems[];
            //组织考文数据
            searchItems = getResources().getStringArray(R.array.search_items);
            nViewResArray = GridHomeAdapter.TV_MAIN_RES;
            for(i=0;i<nViewResArray.length;i++) {
                int nViewResID = nViewResArray[i];
                textView = (TextView) viewActivity.findViewById(nViewResID);
                // Main labels read search_items, the array doTypeorClassClick uses for the main
                // cells, so label i matches the search of main cell i.
                textView.setText(searchItems[i]);
                textView.setBackgroundColor(0);//透明
                lst_tv_type.add(textView);
            }
    }

    /**
     * Maps a clicked view ID back to its search text by scanning four ID arrays in turn: class
     * layouts and class image buttons index class_items and search with SEARCH_CLASS_TYPE, then
     * main layouts and main image buttons index search_items with SEARCH_MAIN_TYPE. The first
     * match wins and stops the scan; an ID in none of them does nothing. For example, if rid
     * equals IBTN_CLASS_RES[2], the first loop misses, the second finds i = 2 and searches
     * class_items[2].
     */
    private void doTypeorClassClick(int rid) {
        String searchItems[];
        searchItems = getResources().getStringArray(R.array.class_items);
        boolean bIsItemFound = false;
        for(int i = 0; i<GridHomeAdapter.LLAY_CLASS_RES.length; i++) {
            int nRid = GridHomeAdapter.LLAY_CLASS_RES[i];
            if( rid == nRid ) {
                bIsItemFound = true;
                String strSearch = searchItems[i];

                procSearchItemSelected(strSearch, R.integer.SEARCH_CLASS_TYPE);

                break;
            }
        }

        // Each early return stops once a match has been handled, so one tap never starts two
        // searches.
        if(bIsItemFound) return;
        for(int i = 0; i<GridHomeAdapter.IBTN_CLASS_RES.length; i++) {
            int nRid = GridHomeAdapter.IBTN_CLASS_RES[i];
            if( rid == nRid ) {
                bIsItemFound = true;

                String strSearch = searchItems[i];

                procSearchItemSelected(strSearch, R.integer.SEARCH_CLASS_TYPE);

                break;
            }
        }

        // searchItems is switched to search_items only after both class loops, which index
        // class_items.
        searchItems = getResources().getStringArray(R.array.search_items);
        if(bIsItemFound) return;
        for(int i = 0; i<GridHomeAdapter.LLAY_MAIN_RES.length; i++) {
            int nRid = GridHomeAdapter.LLAY_MAIN_RES[i];
            if( rid == nRid ) {
                bIsItemFound = true;
                String strSearch = searchItems[i];

                procSearchItemSelected(strSearch, R.integer.SEARCH_MAIN_TYPE);

                break;
            }
        }

        if(bIsItemFound) return;
        // Last loop, so the found flag is not set here; nothing after it reads it.
        for(int i = 0; i<GridHomeAdapter.IBTN_MAIN_RES.length; i++) {
            int nRid = GridHomeAdapter.IBTN_MAIN_RES[i];
            if( rid == nRid ) {
                String strSearch = searchItems[i];

                procSearchItemSelected(strSearch, R.integer.SEARCH_MAIN_TYPE);

                break;
            }
        }

    }
    /**
     * 初始化控件
     */
    private void init_TopBanner(View viewActivity) {
        // Only finds the banner and makes its empty lists here; they must exist before the
        // download below, because show_TopBanner appends to them when MSG_LOAD_OK arrives.
        convenientBanner = (com.bigkoo.convenientbanner.ConvenientBanner) viewActivity.findViewById(R.id.convenientBanner);
        lst_images = new ArrayList<>();

        lst_links =new ArrayList<>();
        lst_valid =new ArrayList<>();
        String strUrl = getResources().getString(R.string.get_bannerlist_asp);
        // Returns at once; the fetch runs on its own thread.
        DownLoad_Link_String(strUrl);
    }

    /**
     * Parses the server reply into the three banner lists and, if at least one record was read,
     * shows and starts the banner; it runs on the main thread through FragArticleHandler. Records
     * are split on USER_FLIT_KEY and only text followed by a separator counts: "A<br>B<br>" gives
     * records A and B, while "A<br>B" gives only A. From each record the imgurl, shoplink and
     * valid fields are taken with CacheInfoMgr.getValueByKey.
     */
    private void show_TopBanner(String strLink) {
        String strImageItem,strItemLink;
        String strVal;
        strVal = strLink;
        // A null or empty reply leaves the banner untouched.
        if( (strVal ==null) || (strVal.length() <= 0) ) {
            return;
        }
        int iPos = strVal.indexOf(USER_FLIT_KEY);
        // strVal is cut past each separator, so the loop ends once no separator is left.
        while( (iPos >= 0) && (strVal.length() > 0) ) {
            strImageItem = strVal.substring(0,iPos);
            strVal = strVal.substring(iPos+USER_FLIT_KEY.length());
            String strFileAddr = CacheInfoMgr.getValueByKey(strImageItem,"imgurl");
            // The full image URL is the friend_address string followed by the imgurl field.
            String strImgurl1 = getResources().getString(R.string.friend_address)+strFileAddr;
            lst_images.add(strImgurl1);

            strItemLink = CacheInfoMgr.getValueByKey(strImageItem,"shoplink");
            lst_links.add(strItemLink);

            String valid = CacheInfoMgr.getValueByKey(strImageItem,"valid");
            lst_valid.add(valid);

            iPos = strVal.indexOf(USER_FLIT_KEY);
        }
        // Each pass adds one entry to every list, so the sizes stay equal; an empty image list
        // means no record was parsed, and then the banner is neither shown nor started.
        if( (lst_images == null) || (lst_links == null) || (lst_images.size() <= 0) ||
                (lst_images.size() != lst_links.size()) ) {
            return;
        }

        convenientBanner.setVisibility(View.VISIBLE);
        // Pages turn automatically every 4000 ms.
        convenientBanner.startTurning(4000);

        //网络加载例子
        convenientBanner.setPages(
                new CBViewHolderCreator() {
                    @Override
                    public NetworkImageHolderView createHolder(View itemView) {
                        return new NetworkImageHolderView(itemView);
                    }
                    @Override
                    public int getLayoutId() {
                        return R.layout.item_pageimage;
                    }
                }, lst_images)
                //设置两个点图片作为翻页指示器
                .setPageIndicator(new int[]{R.drawable.dot, R.drawable.dot_selected})
                //设置指示器的方向
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The position is checked against the link list; lst_valid is checked on
                        // its own and falls back to "2" when it has no entry, which takes the
                        // WebViewActivity branch.
                        if (lst_links != null && position >= 0 && position < lst_links.size())
                        {
                            String strLink = lst_links.get(position);
                            String strValid = lst_valid != null && position >= 0  && position < lst_valid.size() ? lst_valid.get(position).trim() : "2";
                            // Mode "3" hands the link to whatever app handles ACTION_VIEW for it;
                            // a link with no handler throws ActivityNotFoundException, which is
                            // caught and printed.
                            if(strValid.equals("3")){
                                try{
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(strLink));
                                    startActivity(intent);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }else {
                                Intent it_Detail = new Intent(getActivity(), WebViewActivity.class);
                                it_Detail.putExtra(LINK, strLink);
                                it_Detail.putExtra(TITLE, "");
                                startActivity(it_Detail);
                            }
                            // The click is recorded for every valid position, whichever way the
                            // link was opened.
                            doRecordClick(strLink);
                        }
                    }
                });

    }

    /**
     * Reports a banner click as a POST with form field linkclick to the click_banneritem_asp URL,
     * on a new thread so the network call stays off the main thread. The reply is only logged, and
     * a null or empty link sends nothing.
     */
    private void doRecordClick(String strLinkClick) {
        if( (strLinkClick ==null) || (strLinkClick.length() <= 0) ) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String strRegUrl = getResources().getString(R.string.click_banneritem_asp);
                OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
                // Both timeouts are 15 seconds, the same as in DownLoad_Link_String.
                okBuilder.connectTimeout(15, TimeUnit.SECONDS);
                okBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = okBuilder.build();

                FormBody formBody = new FormBody.Builder()
                        .add("linkclick",strLinkClick)
                        .build();
                final Call call = okHttpClient.newCall( new Request.Builder().post(formBody).url(strRegUrl).build());
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes it; on the failure path the
                        // response is closed explicitly instead.
                        String strVal = response.body().string().trim();
                        Log.i("zlq-result",strVal);
                    } else {
                        response.close();
                        Log.i("zlq-result","-clickfail");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("zlq-result","-clickfail");
                }
            }}.start();
    }

    /**
     * Rebuilds toolList in display order: fabiao_txt, for_help_txt, yuanchuang_txt, talk_grp_txt,
     * then prim_group_txt and midl_group_txt only when canOpenTalkGroup allows, then store_text,
     * readmean_txt and chengyu_mi_txt. The codes are shown in the grid, but procToolFunc
     * dispatches on the name, so each name string must be distinct. Must run before setToolsView,
     * which reads toolList.
     */
    private void setToolsData()
    {
        //定义一个集合对象，用来存储数据
        toolList = new ArrayList<ToolsItem>();

        ToolsItem menu0 = new ToolsItem();
        menu0.setToolName(getResources().getString(R.string.fabiao_txt));
        menu0.setToolCode("2");
        menu0.setToolImg(R.drawable.fabiao);
        toolList.add(menu0);

        ToolsItem menu00 = new ToolsItem();
        menu00.setToolName(getResources().getString(R.string.for_help_txt));
        menu00.setToolCode("4");
        menu00.setToolImg(R.drawable.help1);
        toolList.add(menu00);

        ToolsItem menu1 = new ToolsItem();
        menu1.setToolName(getResources().getString(R.string.yuanchuang_txt));
        menu1.setToolCode("3");
        menu1.setToolImg(R.drawable.yuanchuang);
        toolList.add(menu1);

        ToolsItem menu10 = new ToolsItem();
        menu10.setToolName(getResources().getString(R.string.talk_grp_txt));
        menu10.setToolCode("9");
        menu10.setToolImg(R.drawable.groupgrp);
        toolList.add(menu10);

        // Adds two items, so the strip has 9 items when allowed and 7 when not.
        if( canOpenTalkGroup() )
        {
            ToolsItem menu2 = new ToolsItem();
            menu2.setToolName(getResources().getString(R.string.prim_group_txt));
            menu2.setToolCode("5");
            menu2.setToolImg(R.drawable.primtalk);
            toolList.add(menu2);

            ToolsItem menu3 = new ToolsItem();
            menu3.setToolName(getResources().getString(R.string.midl_group_txt));
            menu3.setToolCode("6");
            menu3.setToolImg(R.drawable.midltalk);
            toolList.add(menu3);
        }

        ToolsItem menu4 = new ToolsItem();
        menu4.setToolName(getResources().getString(R.string.store_text));
        menu4.setToolCode("1");
        menu4.setToolImg(R.drawable.storetool);
        toolList.add(menu4);

        ToolsItem menu5 = new ToolsItem();
        menu5.setToolName(getResources().getString(R.string.readmean_txt));
        menu5.setToolCode("8");
        menu5.setToolImg(R.drawable.readmean);
        toolList.add(menu5);

        ToolsItem menu6 = new ToolsItem();
        menu6.setToolName(getResources().getString(R.string.chengyu_mi_txt));
        menu6.setToolCode("7");
        menu6.setToolImg(R.drawable.chengyu);
        toolList.add(menu6);
    }

    /**
     * Returns false when the can_send_score preference contains the character 6 anywhere; a
     * missing value defaults to "0", which allows it. It is a substring test, so "6" and "16" both
     * hide the group items. Any exception leaves the result true.
     */
    private boolean canOpenTalkGroup()
    {
        boolean bCanSend = true;
        try {
            String strFileName = getResources().getString(R.string.config_file);
            SharedPreferences lSharedPreferences = this.getActivity().getSharedPreferences(strFileName, Context.MODE_PRIVATE);
            String strAuthorList = lSharedPreferences.getString(getResources().getString(R.string.can_send_score), "0");
            if (strAuthorList.contains("6")) {
                bCanSend = false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return bCanSend;
    }

    private void setToolsView()
    {
        // Sizes the GridView as one row wide enough for every item: each column is 80 dp plus 4
        // dp, converted to pixels with the screen density. With 9 items at density 2.0 the width
        // is 9 × 84 × 2 = 1512 px and each column is 80 × 2 = 160 px.
        int size = toolList.size();
        int length = 80;

        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int gridviewWidth = (int) (size * (length + 4) * density);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, AbsListView.LayoutParams.MATCH_PARENT);
        gv_tools.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键
        gv_tools.setColumnWidth((int) (length * density)); // 设置列表项宽
        // Spacing is given in pixels, unlike the width and column width above, which are scaled by
        // density.
        gv_tools.setHorizontalSpacing(5); // 设置列表项水平间距
        gv_tools.setStretchMode(GridView.NO_STRETCH);
        // Column count equals item count, so every item stays on a single row.
        gv_tools.setNumColumns(size); // 设置列数量=列表集合数

        GridViewAdapter adapter = new GridViewAdapter(getActivity(), toolList);
        gv_tools .setAdapter(adapter);
    }

    /**
     * One entry of the tool strip: display name, drawable resource ID and a code string shown in
     * the tvCode view.
     */
    public class ToolsItem {
        private String toolName;
        private int toolImg;
        private String toolCode;

        public String getToolName() {
            return toolName;
        }
        public void setToolName(String toolName) {
            this.toolName = toolName;
        }

        public String getToolCode() {
            return toolCode;
        }
        public void setToolCode(String toolCode) {
            this.toolCode = toolCode;
        }

        public int getToolImg() {
            return toolImg;
        }
        public void setToolImg(int toolImg) {
            this.toolImg = toolImg;
        }
    }

    /**
     * Adapts toolList to the tool grid: getItemId is the position, and getView inflates list_item
     * and fills name, code and image from the item at that position. It keeps the fragment's list
     * object itself, so both index the same items.
     */
    public  class GridViewAdapter extends BaseAdapter {
        Context context;
        List<ToolsItem> list;

        public GridViewAdapter(Context ctx, List<ToolsItem> list) {
            this.list = list;
            context = ctx;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public android.view.View getView(int position, android.view.View convertView,
                                         android.view.ViewGroup parent) {

            android.view.View view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item, null);

            TextView itemName = (TextView) view.findViewById(R.id.tv_Name);
            TextView itemCode = (TextView) view.findViewById(R.id.tvCode);
            ImageView itemImage = (ImageView) view.findViewById(R.id.ItemImage);

            ToolsItem itemObj = list.get(position);

            itemName.setText(itemObj.getToolName());
            itemCode.setText(itemObj.getToolCode());
            itemImage.setImageResource(itemObj.getToolImg());

            return view;
        }
    }

    /**
     * Dispatches a tool tap by comparing its display name with each tool string resource; the
     * first match acts. fabiao_txt, for_help_txt, talk_grp_txt, both group chats, chengyu_mi_txt
     * and readmean_txt go through a registration check first, which shows its own dialog and
     * returns false for an unregistered user; store_text and yuanchuang_txt open directly. A name
     * matching none of them does nothing.
     */
    private void procToolFunc(String strItem) {
        if( strItem.equals(getResources().getString(R.string.fabiao_txt)) ) {
            boolean bCanSend = canContribute();
            if(bCanSend) {
                Intent it_Contri = new Intent(getActivity(), ContributeActivity.class);
                startActivity(it_Contri);
            }
        } else if( strItem.equals(getResources().getString(R.string.yuanchuang_txt)) ) {
            Intent it_Write = new Intent(getActivity(), NativeWriteActivity.class);
            startActivity(it_Write);
        } else if( strItem.equals(getResources().getString(R.string.for_help_txt)) ) {
            boolean bCanSend = canPushHelp();
            if(bCanSend) {
                Intent it_Help = new Intent(getActivity(), PushHelpActivity.class);
                startActivity(it_Help);
            }
        } else if( strItem.equals(getResources().getString(R.string.store_text)) ) {
            Intent it_Store = new Intent(getActivity(), UserActivity.class);
            startActivity(it_Store);
        } else if( strItem.equals(getResources().getString(R.string.talk_grp_txt)) ) {
            boolean bCanSend = canTalkAll();
            if(bCanSend) {
                Intent it_group = new Intent(getActivity(), GroupListActivity.class);
                startActivity(it_group);
            }
        } else if( strItem.equals(getResources().getString(R.string.prim_group_txt)) ) {
            boolean bCanSend = canTalkAll();
            if(bCanSend) {
                // Enter type 1 opens TalkMainActivity and 2 opens TalkMainCenterActivity (the centre layout); any
                // other value asks the user, and the choice is saved so later taps skip the
                // dialog.
                int enterType = CacheInfoMgr.Instance().getEnterType(getActivity());
                if (enterType == 1) {
                    Intent it_group = new Intent(getActivity(), TalkMainActivity.class);
                    // The prim and midl branches differ only in the group ID extra:
                    // group_typeid_prim here, group_typeid_midl below, always under the
                    // group_typeid_key key.
                    String strGrpId = getResources().getString(R.string.group_typeid_prim);
                    it_group.putExtra(getResources().getString(R.string.group_typeid_key), strGrpId);
                    startActivity(it_group);
                } else if (enterType == 2) {
                    Intent it_grpCenter = new Intent(getActivity(), TalkMainCenterActivity.class);
                    String strGrpId = getResources().getString(R.string.group_typeid_prim);
                    it_grpCenter.putExtra(getResources().getString(R.string.group_typeid_key), strGrpId);
                    startActivity(it_grpCenter);
                } else {
                    procEnterTalkPrim();
                }
            }
        } else if( strItem.equals(getResources().getString(R.string.midl_group_txt)) ) {
            boolean bCanSend = canTalkAll();
            if(bCanSend) {
                int enterType = CacheInfoMgr.Instance().getEnterType(getActivity());
                if (enterType == 1) {
                    Intent it_group = new Intent(getActivity(), TalkMainActivity.class);
                    String strGrpId = getResources().getString(R.string.group_typeid_midl);
                    it_group.putExtra(getResources().getString(R.string.group_typeid_key), strGrpId);
                    startActivity(it_group);
                } else if (enterType == 2) {
                    Intent it_grpCenter = new Intent(getActivity(), TalkMainCenterActivity.class);
                    String strGrpId = getResources().getString(R.string.group_typeid_midl);
                    it_grpCenter.putExtra(getResources().getString(R.string.group_typeid_key), strGrpId);
                    startActivity(it_grpCenter);
                } else {
                    procEnterTalkMidl();
                }
            }
        } else if( strItem.equals(getResources().getString(R.string.chengyu_mi_txt)) ) {
            boolean bCanSend = canDoChengYu();
            if(bCanSend) {
                Intent it_chenyu = new Intent(getActivity(), ChengyYuActivity.class);
                startActivity(it_chenyu);
            }
        } else if( strItem.equals(getResources().getString(R.string.readmean_txt)) ) {
            boolean bCanSend = canReadmean();
            if(bCanSend) {
                Intent it_readmean = new Intent(getActivity(), ReadmeanListActivity.class);
                startActivity(it_readmean);
            }
        }
    }

    /**
     * Asks which talk screen to open using the enter_sel_dlg layout: the first button saves enter
     * type 1 and opens TalkMainActivity, the second saves 2 and opens TalkMainCenterActivity, both
     * with the prim group ID.
     */
    private void procEnterTalkPrim() {

        final AlertDialog selEnterDlg = new AlertDialog.Builder(getActivity()).create();
        // show() comes before setContentView so the custom layout replaces the dialog's own
        // content, and the buttons can only be found after that.
        selEnterDlg.show();

        Window window = selEnterDlg.getWindow();
        // 设置内容视图
        window.setContentView(R.layout.enter_sel_dlg);

        Button btn_enter1 = (Button)window.findViewById(R.id.btn_enter1);
        Button btn_enter2 = (Button)window.findViewById(R.id.btn_enter2);

        btn_enter1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selEnterDlg.dismiss();
                // The type is saved before startActivity, so the choice is kept even if opening
                // the screen throws.
                CacheInfoMgr.Instance().saveEnterType(1, getActivity());
                Intent it_group = new Intent(getActivity(), TalkMainActivity.class);
                String strGrpId = getResources().getString(R.string.group_typeid_prim);
                it_group.putExtra(getResources().getString(R.string.group_typeid_key),strGrpId);
                startActivity(it_group);
            }
        });

        btn_enter2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selEnterDlg.dismiss();
                CacheInfoMgr.Instance().saveEnterType(2, getActivity());
                Intent it_grpCenter = new Intent(getActivity(), TalkMainCenterActivity.class);
                String strGrpId = getResources().getString(R.string.group_typeid_prim);
                it_grpCenter.putExtra(getResources().getString(R.string.group_typeid_key),strGrpId);
                startActivity(it_grpCenter);
            }
        });
    }

    /**
     * Same dialog and saved types as procEnterTalkPrim, but both buttons pass the midl group ID.
     */
    private void procEnterTalkMidl() {

        final AlertDialog selEnterDlg = new AlertDialog.Builder(getActivity()).create();
        selEnterDlg.show();

        Window window = selEnterDlg.getWindow();
        // 设置内容视图
        window.setContentView(R.layout.enter_sel_dlg);

        Button btn_enter1 = (Button)window.findViewById(R.id.btn_enter1);
        Button btn_enter2 = (Button)window.findViewById(R.id.btn_enter2);

        btn_enter1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selEnterDlg.dismiss();
                CacheInfoMgr.Instance().saveEnterType(1, getActivity());
                Intent it_group = new Intent(getActivity(), TalkMainActivity.class);
                String strGrpId = getResources().getString(R.string.group_typeid_midl);
                it_group.putExtra(getResources().getString(R.string.group_typeid_key),strGrpId);
                startActivity(it_group);
            }
        });

        btn_enter2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selEnterDlg.dismiss();
                CacheInfoMgr.Instance().saveEnterType(2, getActivity());
                Intent it_grpCenter = new Intent(getActivity(), TalkMainCenterActivity.class);
                String strGrpId = getResources().getString(R.string.group_typeid_midl);
                it_grpCenter.putExtra(getResources().getString(R.string.group_typeid_key),strGrpId);
                startActivity(it_grpCenter);
            }
        });
    }

    /**
     * Registered means the net_name preference in config_file is non-null and non-empty. Otherwise
     * it shows a dialog whose 去注册 button opens RegUserActivity and whose 取消 button just closes it,
     * and returns false at once without waiting for the choice.
     */
    private boolean canReadmean() {
        String strFileName = getResources().getString(R.string.config_file);
        SharedPreferences sharePreferences = getActivity().getSharedPreferences(strFileName,
                Context.MODE_PRIVATE);
        String strNetName = sharePreferences.getString(getResources().getString(R.string.net_name), null);
        boolean bCanSend = false;
        if( (strNetName != null) && (strNetName.length() > 0 ) ) {
            bCanSend = true;
        }else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以阅读理解！")
                    .setNegativeButton("去注册",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent it_RegUser = new Intent(getActivity(), RegUserActivity.class);
                                    startActivity(it_RegUser);
                                }
                            }).setPositiveButton("取消", null).show();
        }
        return bCanSend;
    }

    /**
     * Same check as canReadmean; only the dialog message differs.
     */
    private boolean canContribute() {
        String strFileName = getResources().getString(R.string.config_file);
        SharedPreferences sharePreferences = getActivity().getSharedPreferences(strFileName,
                Context.MODE_PRIVATE);
        String strNetName = sharePreferences.getString(getResources().getString(R.string.net_name), null);
        boolean bCanSend = false;
        if( (strNetName != null) && (strNetName.length() > 0 ) ) {
            bCanSend = true;
        }else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发表作文！")
                    .setNegativeButton("去注册",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent it_RegUser = new Intent(getActivity(), RegUserActivity.class);
                                    startActivity(it_RegUser);
                                }
                            }).setPositiveButton("取消", null).show();
        }
        return bCanSend;
    }

    /**
     * Same registration check, gating PushHelpActivity.
     */
    private boolean canPushHelp() {
        String strFileName = getResources().getString(R.string.config_file);
        SharedPreferences sharePreferences = getActivity().getSharedPreferences(strFileName,
                Context.MODE_PRIVATE);
        String strNetName = sharePreferences.getString(getResources().getString(R.string.net_name), null);
        boolean bCanSend = false;
        if( (strNetName != null) && (strNetName.length() > 0 ) ) {
            bCanSend = true;
        }else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发布求助！")
                    .setNegativeButton("去注册",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent it_RegUser = new Intent(getActivity(), RegUserActivity.class);
                                    startActivity(it_RegUser);
                                }
                            }).setPositiveButton("取消", null).show();
        }
        return bCanSend;
    }

    /**
     * Same registration check, used for the group list and for both group chats.
     */
    private boolean canTalkAll() {
        String strFileName = getResources().getString(R.string.config_file);
        SharedPreferences sharePreferences = getActivity().getSharedPreferences(strFileName,
                Context.MODE_PRIVATE);
        String strNetName = sharePreferences.getString(getResources().getString(R.string.net_name), null);
        boolean bCanSend = false;
        if( (strNetName != null) && (strNetName.length() > 0 ) ) {
            bCanSend = true;
        }else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以参与互动聊天哟！")
                    .setNegativeButton("去注册",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent it_RegUser = new Intent(getActivity(), RegUserActivity.class);
                                    startActivity(it_RegUser);
                                }
                            }).setPositiveButton("取消", null).show();
        }
        return bCanSend;
    }

    /**
     * Same registration check, gating ChengyYuActivity.
     */
    private boolean canDoChengYu() {
        String strFileName = getResources().getString(R.string.config_file);
        SharedPreferences sharePreferences = getActivity().getSharedPreferences(strFileName,
                Context.MODE_PRIVATE);
        String strNetName = sharePreferences.getString(getResources().getString(R.string.net_name), null);
        boolean bCanSend = false;
        if( (strNetName != null) && (strNetName.length() > 0 ) ) {
            bCanSend = true;
        }else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以进行成语谜游戏哟！")
                    .setNegativeButton("去注册",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent it_RegUser = new Intent(getActivity(), RegUserActivity.class);
                                    startActivity(it_RegUser);
                                }
                            }).setPositiveButton("取消", null).show();
        }
        return bCanSend;
    }

    /**
     * Builds the tool strip first, since setToolsView reads both gv_tools and toolList, then wires
     * the four pairs of fixed search buttons to onClick.
     */
    private void init_UI(View viewActivity) {

        gv_tools = (GridView) viewActivity.findViewById(R.id.gv_tools);

        setToolsData();

        setToolsView();

        gv_tools.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against toolList because the adapter shows that same
                // list.
                if (toolList != null && position >= 0  && position < toolList.size()) {
                    ToolsItem itemTool = toolList.get(position);
                    if (itemTool != null) {
                        String strItemName = itemTool.getToolName();
                        procToolFunc(strItemName);
                    }
                }
            }
        });

        //测试类型定义
        mbtn_Best = (Button) viewActivity.findViewById(R.id.btn_btest);
        mbtn_PrimSchool  = (Button) viewActivity.findViewById(R.id.btn_primschool);
        mbtn_MidlSchool = (Button) viewActivity.findViewById(R.id.btn_midlschool);
        mbtn_Material = (Button) viewActivity.findViewById(R.id.btn_material);

        // The ibtn_ views are cast to Button, so those layout IDs must be Button views or
        // subclasses, or a ClassCastException is thrown.
        imbtn_Best = (Button) viewActivity.findViewById(R.id.ibtn_btest);
        imbtn_PrimSchool = (Button) viewActivity.findViewById(R.id.ibtn_primschool);
        imbtn_MidlSchool = (Button) viewActivity.findViewById(R.id.ibtn_midlschool);
        imbtn_Material = (Button) viewActivity.findViewById(R.id.ibtn_material);

        //添加测试监听器
        mbtn_Best.setOnClickListener(this);
        mbtn_PrimSchool.setOnClickListener(this);
        mbtn_MidlSchool.setOnClickListener(this);
        mbtn_Material.setOnClickListener(this);

        imbtn_Best.setOnClickListener(this);
        imbtn_PrimSchool.setOnClickListener(this);
        imbtn_MidlSchool.setOnClickListener(this);
        imbtn_Material.setOnClickListener(this);
    }

    /**
     * Opens WriteListActivity with the search text under key_search and the search type under
     * search_type. An empty search text, or no database from CacheInfoMgr, returns silently. The
     * type extra holds the resource ID R.integer.SEARCH_CLASS_TYPE or SEARCH_MAIN_TYPE itself, not
     * the integer value it resolves to.
     */
    private void procSearchItemSelected(String strSearch, int searchTypeResId) {
        if( strSearch.isEmpty() ) {
            return;
        }
        if(CacheInfoMgr.Instance().getDatabase() == null) {
            return;
        }

        Intent it_WriteList = new Intent(getActivity(), WriteListActivity.class);
        it_WriteList.putExtra(getResources().getString(R.string.key_search), strSearch);
        it_WriteList.putExtra(getResources().getString(R.string.search_type), searchTypeResId);

        getActivity().startActivity(it_WriteList);

    }

    /**
     * Each fixed button pair maps to one search: the btest pair searches the literal 满分 and the
     * primschool and midlschool pairs search prim_search and midl_search, all as class searches,
     * while the material pair searches material_search as a main search. Every other ID, that is
     * the grid cells from init_ContentUI, goes to doTypeorClassClick.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_btest:
            case R.id.ibtn_btest:
            {
                procSearchItemSelected("满分",R.integer.SEARCH_CLASS_TYPE);
                break;
            }
            case R.id.btn_primschool:
            case R.id.ibtn_primschool:
            {
                procSearchItemSelected(getResources().getString(R.string.prim_search),R.integer.SEARCH_CLASS_TYPE);
                break;
            }
            case R.id.btn_midlschool:
            case R.id.ibtn_midlschool:
            {
                procSearchItemSelected(getResources().getString(R.string.midl_search),R.integer.SEARCH_CLASS_TYPE);
                break;
            }
            case R.id.btn_material:
            case R.id.ibtn_material:
            {
                procSearchItemSelected(getResources().getString(R.string.material_search),R.integer.SEARCH_MAIN_TYPE);
                break;
            }
            default:
            {
                doTypeorClassClick(v.getId());
            }
        }
    }

    /**
     * 下载连接返回字符串的过程
     */
    private void DownLoad_Link_String(final String strUrl) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
                okBuilder.connectTimeout(15, TimeUnit.SECONDS);
                okBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = okBuilder.build();
                final Call call = okHttpClient.newCall( new Request.Builder().get().url(strUrl).build());
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory and closes it.
                        final String strVal = response.body().string();
                        if( mh_Handler != null ) {
                            Message msgStatic = mh_Handler.obtainMessage();
                            msgStatic.what = MSG_LOAD_OK;
                            msgStatic.obj = strVal.trim();
                            mh_Handler.sendMessage(msgStatic);
                        }
                    } else {
                        // Closed here because the body is not read on this path.
                        response.close();
                        if( mh_Handler != null ) {
                            mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if( mh_Handler != null ) {
                        mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();
    }

    // 弱引用持有Fragment，避免Handler导致内存泄漏
    private static class FragArticleHandler extends Handler {
        /**
         * Created in onViewCreated on the main thread, and the no-argument Handler constructor
         * binds it to that thread's looper, so handleMessage may update views.
         */
        private final WeakReference<FragArticleClass> mFragment;

        public FragArticleHandler(FragArticleClass fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FragArticleClass fragment = mFragment.get();
            // Drops the message if the fragment was collected or its view destroyed.
            if (fragment == null || !fragment.mb_isActivityRun)
                return;
            switch (msg.what) {
                case MSG_LOAD_OK:
                {
                    String strLink = (String) msg.obj;
                    fragment.show_TopBanner(strLink);
                    break;
                }
                case MSG_LOAD_NOK:
                    // A failed load only shows a toast; the banner lists stay empty and the banner
                    // is not started.
                    Toast.makeText(fragment.getActivity(), "信息读取失败!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
