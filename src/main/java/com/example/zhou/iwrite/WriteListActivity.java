/*
 * Shows a paged list of essays from the local SQLite database whose maintype contains the key
 * passed in the starting Intent, and lets a side drawer narrow that list by a category row, a
 * "more categories" item and a word-count range. A filter click builds a LIKE query, replaces the
 * shared cursor mcursor_WriteList, clears mlst_LoadData and pulls the first 20 rows through
 * loadDataByCursor; WriteScrollLister pulls 20 more whenever the list is scrolled to its end and
 * comes to rest. The last category and more-category choices stay in map_SubSearchKey and
 * map_OtherSearchKey, so a later word-count click can combine with them. Tapping an essay opens
 * SelfContentActivity with its name and sub type. In onCreate, init must run before the list
 * initializers and procMainFilter, because they use the views it looks up.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for the back button, the filter button and the three drawer tab
 * buttons, all routed through onClick by view id.
 */
public class WriteListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These three strings serve both as column names read from the typelist table and as map keys
     * in the category rows. That lets a row built in initializeSearchKeyList be passed directly to
     * the filter methods, which read the same keys back.
     */
    private static String SUBTYPE_KEY = "subtype";
    private static String ADDTYPE_KEY1 = "addtype1";
    private static String ADDTYPE_KEY2 = "addtype2";

    /**
     * map_SubSearchKey holds the category row last applied by procSubMainFilter or
     * procSubClassFilter, and procMainFilter resets it to null. map_OtherSearchKey holds the
     * more-category row set by procOtherSearchItems, and procSearchItems resets it.
     * procWordnumItems chooses its query by which of the two are non-null.
     */
    private Map<String,String> map_SubSearchKey = null;
    private Map<String,String> map_OtherSearchKey = null;

    private Button btn_subtype;
    private Button btn_wordnum;
    private Button btn_searchkey;
    private Button mbtn_Filter;

    private LinearLayout mlay_filter_layout;
    private ImageButton mbtn_Back;

    private TextView tv_title_info;
    private TextView mtv_LstnumVsTotal;

    /**
     * The word-count, category and more-category lists live in the drawer; after any tab button
     * click in onClick, at most one of them is visible.
     */
    private ListView mlv_wordnumItems ;
    private ListView mlv_WriteList ;
    private ListView mlv_searchKey ;
    private ListView lv_subtype_items;
    //获取数据Cursor
    private Cursor mcursor_WriteList = null;

    //ListView的适配器和数据源
    private ArrayList<Map<String,String>> mlst_LoadData;
    /**
     * mlst_LoadData is this adapter's backing list. Every query method therefore clears and
     * refills that same list object and then calls notifyDataSetChanged, rather than assigning a
     * new list that the adapter would not see.
     */
    private SimpleAdapter ma_loadAdapter;
    //筛选标签的数据
    private ArrayList<Map<String,String>> mlst_tagData;

    private String mstr_curMainSearchKey = "";//当前列表的大类名
    /**
     * Compared against the resource ids R.integer.SEARCH_MAIN_TYPE and
     * R.integer.SEARCH_CLASS_TYPE. Under the main type, category names are matched against the
     * essay name column; under the class type, they are matched against maintype.
     */
    private int mi_searchType;//是大类中还是类型大类里

    /**
     * Page size used by loadDataByCursor, both for the first page after a query and for each later
     * page loaded by the scroll listener.
     */
    private final int LOAD_MAX_NUM=20;//每次添加的最大数据条数
    /**
     * True while the cursor still points at an unread row. It is set from moveToFirst and
     * moveToNext, and forced to false before a cursor is closed so paging stops until a new cursor
     * is positioned.
     */
    private boolean mb_LoadResume=true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //加载作文列表布局
        setContentView(R.layout.activity_writelist);
        //初始化控件
        init();

        // Both extras are read under keys taken from string resources. When the type extra is
        // absent, the default is the resource id SEARCH_MAIN_TYPE itself, which is the same value
        // the later comparisons test for.
        Intent intent = getIntent();
        mstr_curMainSearchKey = intent.getStringExtra(getResources().getString(R.string.key_search));
        mi_searchType = intent.getIntExtra(getResources().getString(R.string.search_type), R.integer.SEARCH_MAIN_TYPE);

        // The title shows the main key followed by 作文, and the category tab shows the key followed
        // by 分类; both depend on the extra read above.
        tv_title_info.setText(mstr_curMainSearchKey+"作文");
        btn_searchkey.setText(mstr_curMainSearchKey+"分类");
        btn_subtype.setText("更多分类");

        //初始化分类列表
        initializeSearchKeyList();
        //初始化字数列表
        initializeWrodnumItems();
        //初始化更多分类列表
        initializeSubKeyList();

        //初始化数据
        procMainFilter();//如果没有开启筛选工具，应该显示整个类型

    }

    /**
     * 更多分类下的子类别
     */
    private void initializeSubKeyList() {

        ArrayList<Map<String,String>> _listData = new ArrayList<Map<String,String>>();
        // Picks the source of the more-category items. Under the main type, a key containing 素材
        // uses the search_items array and any other key uses grade_items. Under the class type,
        // search_items is used. Each item becomes a one-entry map under the key_search string.
        if( mi_searchType == R.integer.SEARCH_MAIN_TYPE ){
            if( mstr_curMainSearchKey.contains("素材")){//如果是素材采用数组中值
                String[] items = getResources().getStringArray(R.array.search_items);
                for(int i= 0 ; i<items.length; i++){
                    Map<String,String> _map = new HashMap<String, String>();
                    _map.put( getResources().getString(R.string.key_search),items[i]);
                    _listData.add(_map);
                }
            }else{//如果不是素材采用年级
                String[] items = getResources().getStringArray(R.array.grade_items);
                for(int i= 0 ; i<items.length; i++){
                    Map<String,String> _map = new HashMap<String, String>();
                    _map.put( getResources().getString(R.string.key_search),items[i]);
                    _listData.add(_map);
                }

                // Inserting 中学 at index 0 and then 小学 at index 0 leaves the order 小学, 中学, followed
                // by the grade array, so 小学 ends up at position 0 of the list.
                Map<String, String> _map = new HashMap<String, String>();
                _map.put(getResources().getString(R.string.key_search), "中学");
                _listData.add(0,_map);
                _map = new HashMap<String, String>();
                _map.put(getResources().getString(R.string.key_search),"小学");
                _listData.add(0,_map);
            }
        }else{//如果是类别搜索采用数组中值
            String[] items = getResources().getStringArray(R.array.search_items);
            for(int i= 0 ; i<items.length; i++){
                Map<String,String> _map = new HashMap<String, String>();
                _map.put( getResources().getString(R.string.key_search),items[i]);
                _listData.add(_map);
            }

        }


        // Each row shows its single key_search value in tv_searchittem. procOtherMainSearchItems
        // and the combined filters later read that same key from the clicked row.
        SimpleAdapter _searchkeyAdapter = new SimpleAdapter(this,_listData,R.layout.searchitems,
                new String[]{getResources().getString(R.string.key_search)},new int[]{R.id.tv_searchittem});
        lv_subtype_items.setAdapter(_searchkeyAdapter);
    }

    /**
     * 初始化字数列表
     */
    private void initializeWrodnumItems() {
        // Each word-count entry is expected to have the form "min-max", for example "300-500". The
        // filter methods split the value on its first '-' to get the two bounds.
        ArrayList<Map<String,String>> _listData = new ArrayList<Map<String,String>>();
        String[] items = getResources().getStringArray(R.array.wordnum_items);
        for(int i= 0 ; i<items.length; i++){
            Map<String,String> _map = new HashMap<String, String>();
            _map.put( getResources().getString(R.string.key_search),items[i]);
            _listData.add(_map);
        }

        SimpleAdapter _searchkeyAdapter = new SimpleAdapter(this,_listData,R.layout.searchitems,
                new String[]{getResources().getString(R.string.key_search)},new int[]{R.id.tv_searchittem});
        mlv_wordnumItems.setAdapter(_searchkeyAdapter);
    }

    /**
     * 初始化分类列表
     */
    private void initializeSearchKeyList() {

        // Without a database the method returns before an adapter is set, so the category list
        // stays empty.
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();
        if( _db == null ){ return;}

        Cursor _curTypeList = null;
        // Wrapping the key in % makes LIKE a substring match. For example, key K becomes "%K%" and
        // matches any maintype containing K anywhere.
        String _curParam=  "%"+mstr_curMainSearchKey+"%"  ;
        // If the query throws, the method returns with no adapter, which has the same visible
        // effect as a missing database.
        try {
            _curTypeList = _db.rawQuery("select * from typelist where maintype like ? ;", new String[]{_curParam});
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        // moveToFirst returns false on an empty result, which skips the loop and leaves only the
        // main-type row added below.
        boolean _moveResult = _curTypeList.moveToFirst();
        int sub_index = _curTypeList.getColumnIndex(SUBTYPE_KEY);//子类型
        int addtype_index1 = _curTypeList.getColumnIndex(ADDTYPE_KEY1);//追加的子类型
        int addtype_index2 = _curTypeList.getColumnIndex(ADDTYPE_KEY2);//追加的子类型
        String _maintype = mstr_curMainSearchKey;

        ArrayList<Map<String,String>> _listData = new ArrayList<Map<String,String>>();
        // The first row is the main type itself with empty extra types. procSearchItems and
        // procOtherSubSearchItems treat a row whose subtype equals mstr_curMainSearchKey as the 综合
        // choice and fall back to unfiltered queries. The position-0 click handler also clears the
        // word-count highlight for this row.
        Map<String,String> _map = new HashMap<String, String>();
        _map.put(SUBTYPE_KEY,_maintype);//放大类的
        _map.put(ADDTYPE_KEY1,"");
        _map.put(ADDTYPE_KEY2,"");
        _listData.add(_map);

        while( _moveResult ){
            //把数据放到ListView中
            String _Name_sub = _curTypeList.getString(sub_index);
            String _Name_addtype1 = _curTypeList.getString(addtype_index1); //追加一个小的类别
            String _Name_addtype2 = _curTypeList.getString(addtype_index2); //追加一个小类别
            // Null columns become "" because the filter methods call length() on these values to
            // decide how many OR patterns to build, and that call needs a non-null string.
            if( _Name_addtype1 == null ){ _Name_addtype1 = "";}
            if( _Name_addtype2 == null ){ _Name_addtype2 = "";}

            _map = new HashMap<String,String>();
            _map.put( SUBTYPE_KEY,_Name_sub);
            _map.put( ADDTYPE_KEY1,_Name_addtype1);
            _map.put( ADDTYPE_KEY2,_Name_addtype2);
            _listData.add(_map);

            _moveResult = _curTypeList.moveToNext();
        }

        // The cursor can be closed here because every value has already been copied into the row
        // maps.
        _curTypeList.close();

        // The three map keys are bound in order to the three text views, so a row shows its
        // subtype and up to two extra types.
        SimpleAdapter _searchkeyAdapter = new SimpleAdapter(this,_listData,R.layout.searchitems,
                new String[]{SUBTYPE_KEY,ADDTYPE_KEY1,ADDTYPE_KEY2},new int[]{R.id.tv_searchittem,R.id.tv_addtype1,R.id.tv_addtype2});
        mlv_searchKey.setAdapter(_searchkeyAdapter);

    }

    /**
     * Looks up every view, wires the listeners and creates the list adapter. Everything else in
     * onCreate relies on the fields this method fills.
     */
    private void init() {

        btn_subtype = (Button) findViewById(R.id.btn_subtype);
        btn_wordnum = (Button) findViewById(R.id.btn_wordnum);
        btn_searchkey = (Button) findViewById(R.id.btn_searchkey);

        mbtn_Back = (ImageButton)findViewById(R.id.btn_back);

        tv_title_info = (TextView)findViewById(R.id.tv_title_info);

        mtv_LstnumVsTotal = (TextView)findViewById(R.id.tv_lstnumVstotal) ;

        mlay_filter_layout = (LinearLayout) findViewById(R.id.filter_layout) ;

        //标签listview
        mlv_searchKey = (ListView)findViewById(R.id.lv_searchkey) ;//分类
        mlv_wordnumItems = (ListView)findViewById(R.id.lv_wordnum_items); //字数
        lv_subtype_items = (ListView)findViewById(R.id.lv_subtype_items); //分类，更多分类

        mbtn_Filter = (Button)findViewById(R.id.btn_filter);

        //设置事件
        mbtn_Filter.setOnClickListener(this);

        btn_subtype.setOnClickListener( this);
        btn_wordnum.setOnClickListener( this);
        btn_searchkey.setOnClickListener( this);
        mbtn_Back.setOnClickListener(this);

        mbtn_Back = (ImageButton)findViewById(R.id.btn_back);
        // Paints the back button light gray on press and transparent on release as a visual cue;
        // other touch actions leave the color unchanged.
        mbtn_Back.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mbtn_Back.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        mbtn_Back.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;//返回false才能执行onClick事件
            }
        });
        //作文列表
        mlst_LoadData = new ArrayList<Map<String, String>>();
        // The adapter maps the keys name, maintype, subtype and wordnum to four text views. These
        // keys must match the ones loadDataByCursor puts into each row.
        mlv_WriteList = (ListView) findViewById(R.id.lv_writelist);

        //创建 ListView适配器
        ma_loadAdapter = new SimpleAdapter(this,mlst_LoadData,R.layout.datalist_view,
                new String[]{"name","maintype","subtype","wordnum"},
                new int[]{R.id.tv_Name,R.id.tv_maintyppe,R.id.tv_subtype,R.id.tv_wordnum});
        //绑定到ListView中
        mlv_WriteList.setAdapter(ma_loadAdapter);
        // This listener triggers paging. Each time the list comes to rest with its last item
        // visible, the next 20 rows are pulled from the current cursor.
        mlv_WriteList.setOnScrollListener(new WriteScrollLister());//设置滚动监听器

        //创建点击ListVIew事件
        mlv_WriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    // The item at this position is the map built by loadDataByCursor, so name and
                    // subtype are the raw column values from writelist.
                    Map<String,String> _itemMap = (Map<String,String>)mlv_WriteList.getItemAtPosition(position);
                    String _writeName = _itemMap.get("name");
                    String _writeSubType = _itemMap.get("subtype");
                    Intent _intentTocontent = new Intent(WriteListActivity.this,SelfContentActivity.class);
                    //绑定传递值
                    _intentTocontent.putExtra(getResources().getString(R.string.write_name),_writeName);
                    _intentTocontent.putExtra(getResources().getString(R.string.write_subtype),_writeSubType);
                    // SelfContentActivity receives the essay name and sub type under extra keys
                    // taken from string resources.
                    startActivity(_intentTocontent);
                }catch (Exception e) {
                    // Any failure here, such as a bad cast or a failed start, is only printed, and
                    // the list stays open.
                    e.printStackTrace();
                }

            }
        });

        //创建分类下标点击ListVIew事件
        mlv_searchKey.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //刷新选项状态
                refreshSelectState(mlv_searchKey,position,false);
                //处理选项内容
                if( position == 0){//清除字数选项的高亮
                    // Position 0 is the main-type row, which leads to procMainFilter and drops the
                    // earlier category and more-category choices. Clearing the word-count
                    // highlight keeps the drawer consistent with that reset state.
                    refreshSelectState(mlv_wordnumItems,0,true);
                }//处理点击项目

                try{
                    // The row map built in initializeSearchKeyList, carrying the subtype and two
                    // extra types that the filter methods read.
                    Map<String,String> _itemMap = (Map<String,String>)mlv_searchKey.getItemAtPosition(position);
                    //执行搜索项目
                    procSearchItems(_itemMap);

                    //关闭筛选标签栏目
                    DrawerLayout _drawer_layout = (DrawerLayout) findViewById(R.id.draw_layout);
                    // The drawer closes only after the query has run; an exception from the query
                    // path or the drawer lookup is caught below.
                    _drawer_layout.closeDrawer(mlay_filter_layout);

                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        //创建字数下标点击ListVIew事件
        mlv_wordnumItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //刷新选项状态
                refreshSelectState( mlv_wordnumItems,position,false);
                //处理选项内容

                try{
                    Map<String,String> _itemMap = (Map<String,String>)mlv_wordnumItems.getItemAtPosition(position);
                    // This is the row's single key_search value, for example "300-500". It must
                    // contain '-', otherwise substring in the filter methods throws and the catch
                    // below prints the exception.
                    String _WordnumStr = _itemMap.get( getResources().getString(R.string.key_search));

                    // The chosen range is combined with whatever category or more-category choice
                    // is currently stored in the two search-key fields.
                    procWordnumItems( _WordnumStr );
                    //关闭筛选标签栏目
                    DrawerLayout _drawer_layout = (DrawerLayout) findViewById(R.id.draw_layout);
                    _drawer_layout.closeDrawer(mlay_filter_layout);
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        //创建更多分类下标点击ListVIew事件
        lv_subtype_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //刷新选项状态
                refreshSelectState( lv_subtype_items,position,false);
                //处理选项内容
                if( position == 0){//清除字数选项的高亮
                    // Position 0 of the more-category list also clears the word-count highlight,
                    // matching the category list handler.
                    refreshSelectState(mlv_wordnumItems,0,true);
                }//处理点击项目

                try{
                    // A more-category row holds only the key_search value set in
                    // initializeSubKeyList.
                    Map<String,String> _itemMap = (Map<String,String>)lv_subtype_items.getItemAtPosition(position);
                    //执行搜索项目
                    procOtherSearchItems(_itemMap);

                    //关闭筛选标签栏目
                    DrawerLayout _drawer_layout = (DrawerLayout) findViewById(R.id.draw_layout);
                    _drawer_layout.closeDrawer(mlay_filter_layout);

                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * 刷新选项状态
     * @param highLightIndex 高亮的序号
     * @param onlyNormal 是只否只恢复正常值
     */
    private void refreshSelectState(ListView targetView, int highLightIndex, boolean onlyNormal) {
        // Clears all row backgrounds in the target list and then, unless onlyNormal is true,
        // highlights the row at highLightIndex.
        if( targetView == null ){ return;}

        // getCount is the number of adapter items, but getChildAt returns only rows currently
        // attached on screen. The null check therefore skips indexes with no child, and the loop
        // clears every row that is attached.
        int lstCount = targetView.getCount();
        for(int i=0; i<lstCount; i++ ){
            View _childView = targetView.getChildAt(i);
            if( _childView != null ){
                _childView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if( onlyNormal ){ return;}
        //处理高亮的
        if( highLightIndex >= 0 && highLightIndex < lstCount ){
            // Child views are indexed from the first visible position. For example, tapping
            // adapter position 12 while position 10 is first visible paints child 2, and a row
            // that is not on screen yields null and is skipped.
            View _childView = targetView.getChildAt(highLightIndex - targetView.getFirstVisiblePosition());
            if( _childView != null ){
                _childView.setBackgroundColor(Color.LTGRAY);
            }
        }

    }

    /**
     * 处理字数的筛选
     * @param wordnumStr 字数
     */
    private void procWordnumItems(String wordnumStr) {
        //如果筛选主类筛选字数
        if( map_SubSearchKey == null && map_OtherSearchKey == null){
            // With no stored choice, the range applies only within the main type.
            procMainWordnumFilter(wordnumStr);
        }
        else if( map_OtherSearchKey == null && map_SubSearchKey != null){//如果筛选子类，再进一步筛选字数
            // With only a category stored, the range is added to that category's query;
            // procSubWordnumFilter then picks the main or class variant.
            procSubWordnumFilter(wordnumStr,map_SubSearchKey);
        }
        else if( map_OtherSearchKey != null && map_SubSearchKey == null){//如果筛选更多分类，再进一步筛选字数
            // With only a more-category stored, the range is added to that key.
            procOtherMainWordnumFilter(wordnumStr,map_OtherSearchKey);
        }
        else{//如果筛选子类和更多分类，再进一步筛选字数
            // With both stored, the variant depends on the search type. If mi_searchType matches
            // neither id, no query runs and the list keeps its rows.
            if( mi_searchType == R.integer.SEARCH_MAIN_TYPE){
                procOtherSubWordMainFilter(wordnumStr,map_SubSearchKey,map_OtherSearchKey);
            }else if( mi_searchType == R.integer.SEARCH_CLASS_TYPE){
                procOtherSubWordClassFilter(wordnumStr,map_SubSearchKey,map_OtherSearchKey);
            }
        }
    }

    /**
     * 处理其它选项搜索
     */
    private void procOtherSearchItems(Map<String, String> map) {


        if( map == null ){ return;}
        // The choice is stored before any query runs, so a later word-count click combines with it
        // even if this query fails.
        map_OtherSearchKey = map;

        //如果子搜索选项为空
        if(map_SubSearchKey == null) {
            procOtherMainSearchItems(map);
        }else{ //如果子搜索选项不空
            procOtherSubSearchItems(map);
        }
    }

    /**
     * Lists essays whose maintype contains both the main key and the chosen more-category key.
     * Both LIKE tests must hold.
     */
    private void procOtherMainSearchItems(Map<String, String> map) {
        if( map == null ){ return;}
        String _key = map.get(getResources().getString(R.string.key_search));
        //开始搜索
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();

        if (_db == null) {
            return;
        }
        //拼接查找的作文的语句
        String _WriteListparam=  "%"+mstr_curMainSearchKey+"%"  ;
        String _OtherWriteSearchparam=  "%"+_key+"%"  ;

        // Clearing the flag and nulling the field before the new query means that, if rawQuery
        // throws, the scroll listener sees a null cursor and loadDataByCursor reads nothing.
        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        try{
            // The limit of 2000 caps both the rows that can be paged in and the total shown by
            // getCount.
            mcursor_WriteList = _db.rawQuery("select * from writelist where maintype like ? and maintype like ?  limit 2000 offset 0;", new String[]{_WriteListparam,_OtherWriteSearchparam});
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                // On an empty result, moveToFirst gives false, loadDataByCursor adds nothing and
                // the label reads "0/0".
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                // getCount counts every row the query returned (at most 2000), while the list size
                // counts only the rows paged in so far. For example, 45 matches first shows
                // "20/45".
                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Called from procOtherSearchItems only after map_SubSearchKey has been checked as non-null.
     */
    private void procOtherSubSearchItems(Map<String, String> map) {
        if( map_SubSearchKey == null){
            procOtherMainSearchItems(map);
        }

        //如果子搜索选项为综合
        if( ! map_SubSearchKey.get(SUBTYPE_KEY).equals(mstr_curMainSearchKey) ) {//选中的不是综合
            if( mi_searchType == R.integer.SEARCH_MAIN_TYPE ){//如果是在大类中搜索
                procOtherSubMainFilter(map_SubSearchKey,map);
            }else if( mi_searchType == R.integer.SEARCH_CLASS_TYPE){//如果是在类别中搜索
                procOtherSubClassFilter(map_SubSearchKey,map);
            }
        }else{//如果选的是综合
            procOtherMainSearchItems(map);
        }
    }

    /**
     * Keeps essays whose maintype contains the main key and the more-category key, and whose name
     * contains the stored subtype or any non-empty extra type.
     */
    private void procOtherSubMainFilter(Map<String, String> map_SubSearchKey,Map<String, String> map_OtherSubSearchKey) {
        if( map_SubSearchKey == null || map_OtherSubSearchKey == null){ return;}
        String _subKey = map_SubSearchKey.get(SUBTYPE_KEY);
        String _addtype1Key = map_SubSearchKey.get(ADDTYPE_KEY1);
        String _addtype2Key = map_SubSearchKey.get(ADDTYPE_KEY2);
        String _otherKey = map_OtherSubSearchKey.get( getResources().getString(R.string.key_search));
        //开始搜索

        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();
        if (_db == null) {
            return;
        }

        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        //拼接查找的作文的语句
        String _WriteListparam =  "%"+mstr_curMainSearchKey+"%"  ;
        String _WriteSubSearchparam =  "%"+_subKey+"%"  ;
        String _WriteOtherSearchparam =  "%"+_otherKey+"%"  ;
        String _WriteTypesubAddition1 =  "%"+_addtype1Key+"%"  ;
        String _WriteTypesubAddition2 =  "%"+_addtype2Key+"%"  ;

        String _sqlStr;
        String[] _str_params;
        // The branch is chosen by which extra types are non-empty. For example, subtype A, extra1
        // B and extra2 "" take the second branch, giving name LIKE %A% OR name LIKE %B%. An empty
        // extra would become "%%", which matches every non-null name, so empty extras are left out
        // of the query.
        if( _addtype1Key.length() > 0 && _addtype2Key.length() > 0) {//有两个追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( name like ? or name like ? or name like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteOtherSearchparam,_WriteSubSearchparam,_WriteTypesubAddition1,_WriteTypesubAddition2};
        }
        else if( _addtype1Key.length() > 0){//有一个追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( name like ? or name like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteOtherSearchparam,_WriteSubSearchparam,_WriteTypesubAddition1};
        }
        else if( _addtype2Key.length() > 0){//有第二个追加
            // Same SQL as the previous branch; only the second OR pattern differs, taken from
            // extra type 2.
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( name like ? or name like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteOtherSearchparam,_WriteSubSearchparam,_WriteTypesubAddition2};
        }else{//没有追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ?  and name like ?  limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteOtherSearchparam,_WriteSubSearchparam};
        }

        try{
            mcursor_WriteList = _db.rawQuery(_sqlStr,_str_params);
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Same shape as procOtherSubMainFilter, but used under the class type: the subtype and extras
     * are matched against maintype instead of name, together with the main and more-category keys.
     */
    private void procOtherSubClassFilter(Map<String, String> map_SubSearchKey,Map<String, String> map_OtherSubSearchKey) {
        if( map_SubSearchKey == null || map_OtherSubSearchKey == null ){ return;}
        String _subKey = map_SubSearchKey.get(SUBTYPE_KEY);//子搜索
        String _addtype1Key = map_SubSearchKey.get(ADDTYPE_KEY1);//子搜索
        String _addtype2Key = map_SubSearchKey.get(ADDTYPE_KEY2);//子搜索
        String _otherKey = map_OtherSubSearchKey.get( getResources().getString(R.string.key_search));
        //开始搜索
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();
        if (_db == null) {
            return;
        }

        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        //拼接查找的作文的语句
        String _WriteListparam =  "%"+mstr_curMainSearchKey+"%"  ;
        String _subSearchparam =  "%"+_subKey+"%"  ;
        String _otherSearchparam =  "%"+_otherKey+"%"  ;
        String _TypeSubkeyAddition1 =  "%"+_addtype1Key+"%"  ;
        String _TypeSubkeyAddition2 =  "%"+_addtype2Key+"%"  ;

        String _sqlStr;
        String[] _str_params;
        if( _addtype1Key.length() > 0 && _addtype2Key.length() > 0) {//有两个追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( maintype like ? or maintype like ? or maintype like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_otherSearchparam,_subSearchparam,_TypeSubkeyAddition1,_TypeSubkeyAddition2};
        }
        else if( _addtype1Key.length() > 0){//有一个追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( maintype like ? or maintype like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_otherSearchparam,_subSearchparam,_TypeSubkeyAddition1};
        }
        else if( _addtype2Key.length() > 0){//有第二个追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( maintype like ? or maintype like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_otherSearchparam,_subSearchparam,_TypeSubkeyAddition2};
        }else{//没有追加
            // With no extras, all three LIKE tests apply to maintype and must all hold.
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and maintype like ?  limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_otherSearchparam,_subSearchparam};
        }

        try{
            mcursor_WriteList = _db.rawQuery(_sqlStr,_str_params);
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Combines the more-category key with a word-count range inside the main type.
     */
    private void procOtherMainWordnumFilter(String wordnumStr, Map<String, String> map_OtherSubSearchKey) {
        if( map_OtherSubSearchKey == null ){ return;}
        String _otherKey = map_OtherSubSearchKey.get( getResources().getString(R.string.key_search));

        // The string is split at its first '-'. For example, "300-500" gives min "300" and max
        // "500", and the query keeps wordnum > 300 and wordnum <= 500. The lower bound is excluded
        // and the upper bound is included, so adjacent ranges such as "0-300" and "300-500" do not
        // overlap.
        int _minus_index = wordnumStr.indexOf("-");
        String _wordnumMin = wordnumStr.substring(0,_minus_index);
        String _wordnumMax = wordnumStr.substring(_minus_index+1);

        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();
        if (_db == null) {
            return;
        }

        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        //拼接查找的作文的语句
        String _WriteListparam =  "%"+mstr_curMainSearchKey+"%"  ;
        String _WriteOtherSearchparam =  "%"+_otherKey+"%"  ;

        try{
            // The bounds are bound as the third and fourth parameters, after the two maintype
            // patterns.
            mcursor_WriteList = _db.rawQuery("select * from writelist where maintype like ? and maintype like ? and ( wordnum > ? and wordnum <= ? ) limit 2000 offset 0;", new String[]{_WriteListparam,_WriteOtherSearchparam,_wordnumMin,_wordnumMax});
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Under the main type, combines all three filters: maintype contains the main key and the
     * more-category key, name contains the subtype or a non-empty extra, and wordnum falls in the
     * range.
     */
    private void procOtherSubWordMainFilter(String wordnumStr, Map<String, String> map_SubSearchKey, Map<String, String> map_OtherSubSearchKey) {
        if( map_SubSearchKey == null || map_OtherSubSearchKey == null){ return;}
        //处理字数筛选部分
        int _minus_index = wordnumStr.indexOf("-");
        String _wordnumMin = wordnumStr.substring(0,_minus_index);
        String _wordnumMax = wordnumStr.substring(_minus_index+1);
        //处理分类筛选部分
        String _subKey = map_SubSearchKey.get(SUBTYPE_KEY);
        String _addtype1Key = map_SubSearchKey.get(ADDTYPE_KEY1);
        String _addtype2Key = map_SubSearchKey.get(ADDTYPE_KEY2);

        String _otherKey = map_OtherSubSearchKey.get( getResources().getString(R.string.key_search));

        //开始搜索

        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();
        if (_db == null) {
            return;
        }

        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        //拼接查找的作文的语句
        String _WriteListparam =  "%"+mstr_curMainSearchKey+"%"  ;
        String _WriteSubSearchparam =  "%"+_subKey+"%"  ;
        String _WriteOtherSearchparam =  "%"+_otherKey+"%"  ;
        String _WriteTypesubAddition1 =  "%"+_addtype1Key+"%"  ;
        String _WriteTypesubAddition2 =  "%"+_addtype2Key+"%"  ;

        String _sqlStr;
        String[] _str_params;
        if( _addtype1Key.length() > 0 && _addtype2Key.length() > 0) {//有两个追加
            // The range test is appended after the name group, so the parameter order is the two
            // maintype patterns, then the name patterns, then min and max.
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( name like ? or name like ? or name like ? ) and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteOtherSearchparam,_WriteSubSearchparam,_WriteTypesubAddition1,_WriteTypesubAddition2,_wordnumMin,_wordnumMax};
        }
        else if( _addtype1Key.length() > 0){//有一个追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( name like ? or name like ? ) and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteOtherSearchparam,_WriteSubSearchparam,_WriteTypesubAddition1,_wordnumMin,_wordnumMax};
        }
        else if( _addtype2Key.length() > 0){//有第二个追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( name like ? or name like ? ) and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteOtherSearchparam,_WriteSubSearchparam,_WriteTypesubAddition2,_wordnumMin,_wordnumMax};
        }else{//没有追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and name like ?  and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteOtherSearchparam,_WriteSubSearchparam,_wordnumMin,_wordnumMax};
        }

        try{
            mcursor_WriteList = _db.rawQuery(_sqlStr,_str_params);
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Under the class type, combines all three filters: the subtype and extras are matched against
     * maintype, alongside the main key, the more-category key and the word-count range.
     */
    private void procOtherSubWordClassFilter(String wordnumStr, Map<String, String> map_SubSearchKey, Map<String, String> map_OtherSubSearchKey) {
        if( map_SubSearchKey == null || map_OtherSubSearchKey == null){ return;}

        int _minus_index = wordnumStr.indexOf("-");
        String _wordnumMin = wordnumStr.substring(0,_minus_index);
        String _wordnumMax = wordnumStr.substring(_minus_index+1);

        String _subKey = map_SubSearchKey.get(SUBTYPE_KEY);//子搜索
        String _addtype1Key = map_SubSearchKey.get(ADDTYPE_KEY1);//子搜索
        String _addtype2Key = map_SubSearchKey.get(ADDTYPE_KEY2);//子搜索

        String _otherKey = map_OtherSubSearchKey.get( getResources().getString(R.string.key_search));
        //开始搜索
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();
        if (_db == null) {
            return;
        }

        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        //拼接查找的作文的语句
        String _WriteListparam =  "%"+mstr_curMainSearchKey+"%"  ;
        String _subSearchparam =  "%"+_subKey+"%"  ;
        String _otherSearchparam =  "%"+_otherKey+"%"  ;
        String _TypeSubkeyAddition1 =  "%"+_addtype1Key+"%"  ;
        String _TypeSubkeyAddition2 =  "%"+_addtype2Key+"%"  ;

        String _sqlStr;
        String[] _str_params;
        if( _addtype1Key.length() > 0 && _addtype2Key.length() > 0) {//有两个追加
            // Parameter order follows the placeholders: main, more-category, subtype, extra1,
            // extra2, min, max.
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( maintype like ? or maintype like ? or maintype like ? ) and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_otherSearchparam,_subSearchparam,_TypeSubkeyAddition1,_TypeSubkeyAddition2,_wordnumMin,_wordnumMax};
        }
        else if( _addtype1Key.length() > 0){//有一个追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( maintype like ? or maintype like ? ) and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_otherSearchparam,_subSearchparam,_TypeSubkeyAddition1,_wordnumMin,_wordnumMax};
        }
        else if( _addtype2Key.length() > 0){//有第二个追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and ( maintype like ? or maintype like ? ) and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_otherSearchparam,_subSearchparam,_TypeSubkeyAddition2,_wordnumMin,_wordnumMax};
        }else{//没有追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ? and maintype like ?  and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_otherSearchparam,_subSearchparam,_wordnumMin,_wordnumMax};
        }

        try{
            mcursor_WriteList = _db.rawQuery(_sqlStr,_str_params);
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 在搜索主类的前提下过滤字数
     * @param wordnumStr 字数
     */
    private void procMainWordnumFilter(String wordnumStr) {

        // Uses the same split rule as the other range filters: text before the first '-' is the
        // exclusive lower bound, and text after it is the inclusive upper bound.
        int _minus_index = wordnumStr.indexOf("-");
        String _wordnumMin = wordnumStr.substring(0,_minus_index);
        String _wordnumMax = wordnumStr.substring(_minus_index+1);

        //开始搜索
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();

        if (_db == null) { return;}

        //拼接查找的作文的语句
        String _WriteListparam=  "%"+mstr_curMainSearchKey+"%"  ;

        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        try{
            // Only the main-type pattern and the range apply here, because neither search-key
            // field is set when this method is reached.
            mcursor_WriteList = _db.rawQuery("select * from writelist where maintype like ? and ( wordnum > ? and wordnum <= ? ) limit 2000 offset 0;", new String[]{_WriteListparam,_wordnumMin,_wordnumMax});
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 在搜索子类别的前提下，再过滤字数
     */
    private void procSubWordnumFilter(String wordnumStr, Map<String, String> subSearchKey) {
        // If mi_searchType matches neither id, no query runs.
        if( mi_searchType == R.integer.SEARCH_MAIN_TYPE){
            procSubWordMainFilter(wordnumStr,subSearchKey);
        }else if( mi_searchType == R.integer.SEARCH_CLASS_TYPE){
            procSubWordClassFilter(wordnumStr,subSearchKey);
        }
    }

    /**
     * 在主类型搜索的前提下，搜索其中子类别在字数范围内的作文
     * @param wordnumStr 查询的字符串
     * @param subSearchKey 要查询那些子类别的
     */
    private void procSubWordMainFilter(String wordnumStr,Map<String,String> subSearchKey) {
        // Under the main type, the subtype and extras are matched against essay names, and the
        // range narrows the result further.
        if( subSearchKey == null ){ return;}

        int _minus_index = wordnumStr.indexOf("-");
        String _wordnumMin = wordnumStr.substring(0,_minus_index);
        String _wordnumMax = wordnumStr.substring(_minus_index+1);

        String _subKey = subSearchKey.get(SUBTYPE_KEY);
        String _addtype1Key = subSearchKey.get(ADDTYPE_KEY1);
        String _addtype2Key = subSearchKey.get(ADDTYPE_KEY2);

        //开始搜索
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();

        if (_db == null) {
            return;
        }

        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        //拼接查找的作文的语句
        String _WriteListparam=  "%"+mstr_curMainSearchKey+"%"  ;
        String _WriteSubSearchparam =  "%"+_subKey+"%"  ;
        String _WriteTypesubAddition1 =  "%"+_addtype1Key+"%"  ;
        String _WriteTypesubAddition2 =  "%"+_addtype2Key+"%"  ;

        String _sqlStr;
        String[] _str_params;
        // Example: subtype A with both extras B and C gives name LIKE %A% OR %B% OR %C%, together
        // with the main pattern and the range.
        if( _addtype1Key.length() > 0 && _addtype2Key.length() > 0) {//有两个追加
            _sqlStr = "select * from writelist where maintype like ? and ( name like ? or name like ? or name like ? ) and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteSubSearchparam,_WriteTypesubAddition1,_WriteTypesubAddition2,_wordnumMin,_wordnumMax};
        }
        else if( _addtype1Key.length() > 0){//有一个追加
            _sqlStr = "select * from writelist where maintype like ? and ( name like ? or name like ? ) and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteSubSearchparam,_WriteTypesubAddition1,_wordnumMin,_wordnumMax};
        }
        else if( _addtype2Key.length() > 0){//有第二个追加
            _sqlStr = "select * from writelist where maintype like ? and ( name like ? or name like ? ) and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteSubSearchparam,_WriteTypesubAddition2,_wordnumMin,_wordnumMax};
        }else{//没有追加
            _sqlStr = "select * from writelist where maintype like ? and name like ?  and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_WriteSubSearchparam,_wordnumMin,_wordnumMax};
        }

        try{
            mcursor_WriteList = _db.rawQuery(_sqlStr,_str_params);
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 在类型搜索的前提下，再搜索字数
     */
    private void procSubWordClassFilter(String wordnumStr, Map<String, String> subSearchKey) {
        // Under the class type, the subtype and extras are matched against maintype, together with
        // the range.
        if( subSearchKey == null ){ return;}

        int _minus_index = wordnumStr.indexOf("-");
        String _wordnumMin = wordnumStr.substring(0,_minus_index);
        String _wordnumMax = wordnumStr.substring(_minus_index+1);

        String _subKey = subSearchKey.get(SUBTYPE_KEY);//子搜索
        String _addtype1Key = subSearchKey.get(ADDTYPE_KEY1);//子搜索
        String _addtype2Key = subSearchKey.get(ADDTYPE_KEY2);//子搜索

        //开始搜索
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();
        if (_db == null) {
            return;
        }

        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        //拼接查找的作文的语句
        String _WriteListparam=  "%"+mstr_curMainSearchKey+"%"  ;
        String _subSearchparam=  "%"+_subKey+"%"  ;
        String _TypeSubkeyAddition1 =  "%"+_addtype1Key+"%"  ;
        String _TypeSubkeyAddition2 =  "%"+_addtype2Key+"%"  ;

        String _sqlStr;
        String[] _str_params;
        if( _addtype1Key.length() > 0 && _addtype2Key.length() > 0) {//有两个追加
            _sqlStr = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? or maintype like ? ) and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam,_TypeSubkeyAddition1,_TypeSubkeyAddition2,_wordnumMin,_wordnumMax};
        }
        else if( _addtype1Key.length() > 0){//有一个追加
            _sqlStr = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? ) and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam,_TypeSubkeyAddition1,_wordnumMin,_wordnumMax};
        }
        else if( _addtype2Key.length() > 0){//有第二个追加
            _sqlStr = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? ) and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam,_TypeSubkeyAddition2,_wordnumMin,_wordnumMax};
        }else{//没有追加
            // With no extras, maintype must contain both the main key and the subtype.
            _sqlStr = "select * from writelist where maintype like ? and maintype like ?  and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam,_wordnumMin,_wordnumMax};
        }

        try{
            mcursor_WriteList = _db.rawQuery(_sqlStr,_str_params);
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 处理子类目的搜索
     */
    private void procSearchItems(Map<String, String> subSearchKey) {

        // A null row leaves both stored choices untouched.
        if( subSearchKey == null ){ return;}
        // A new category choice drops any more-category choice, so a later word-count click
        // combines only with this category.
        map_OtherSearchKey = null;

        // A row equal to the main key is the 综合 row from initializeSearchKeyList; it leads to
        // procMainFilter, which also clears map_SubSearchKey.
        if(! subSearchKey.get(SUBTYPE_KEY).equals(mstr_curMainSearchKey)) {//不是综合选项
             if( mi_searchType == R.integer.SEARCH_MAIN_TYPE ){
                 procSubMainFilter(subSearchKey);
             }else if( mi_searchType == R.integer.SEARCH_CLASS_TYPE){
                 procSubClassFilter(subSearchKey);
             }
        }else{//综合选项
            procMainFilter();//如果没有开启筛选工具，应该显示整个类型
        }

    }

    /**
     * 处理关于类别的搜索
     */
    private void procSubClassFilter(Map<String, String> subSearchKey) {
        if( subSearchKey == null ){ return;}
        // The row is stored before the database check, so it stays as the current category even if
        // no query can run.
        map_SubSearchKey = subSearchKey;

        String _subKey = subSearchKey.get(SUBTYPE_KEY);//子搜索
        String _addtype1Key = subSearchKey.get(ADDTYPE_KEY1);//子搜索
        String _addtype2Key = subSearchKey.get(ADDTYPE_KEY2);//子搜索
        //开始搜索
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();

        if (_db == null) {
            return;
        }

        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        //拼接查找的作文的语句
        String _WriteListparam =  "%"+mstr_curMainSearchKey+"%"  ;
        String _subSearchparam =  "%"+_subKey+"%"  ;
        String _TypeSubkeyAddition1 =  "%"+_addtype1Key+"%"  ;
        String _TypeSubkeyAddition2 =  "%"+_addtype2Key+"%"  ;

        String _sqlStr;
        String[] _str_params;
        // Example under the class type: subtype A with extra1 B keeps rows whose maintype contains
        // the main key and contains A or B.
        if( _addtype1Key.length() > 0 && _addtype2Key.length() > 0) {//有两个追加
            _sqlStr = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? or maintype like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam,_TypeSubkeyAddition1,_TypeSubkeyAddition2};
        }
        else if( _addtype1Key.length() > 0){//有一个追加
            _sqlStr = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam,_TypeSubkeyAddition1};
        }
        else if( _addtype2Key.length() > 0){//有第二个追加
            _sqlStr = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam,_TypeSubkeyAddition2};
        }else{//没有追加
            _sqlStr = "select * from writelist where maintype like ? and maintype like ?  limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam};
        }

        try{
            mcursor_WriteList = _db.rawQuery(_sqlStr,_str_params);
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 处理关于主搜索的返回数据
     */
    private void procSubMainFilter(Map<String, String> subSearchKey) {
        if( subSearchKey == null ){ return;}

        String _subKey = subSearchKey.get(SUBTYPE_KEY);//子搜索
        String _addtype1Key = subSearchKey.get(ADDTYPE_KEY1);//子搜索
        String _addtype2Key = subSearchKey.get(ADDTYPE_KEY2);//子搜索
        // As in the class variant, the row is recorded before the database check.
        map_SubSearchKey = subSearchKey;
        //开始搜索
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();
        if (_db == null) {
            return;
        }

        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        //拼接查找的作文的语句
        String _WriteListparam=  "%"+mstr_curMainSearchKey+"%"  ;
        String _subSearchparam=  "%"+_subKey+"%"  ;
        String _TypeSubkeyAddition1 =  "%"+_addtype1Key+"%"  ;
        String _TypeSubkeyAddition2 =  "%"+_addtype2Key+"%"  ;

        String _sqlStr;
        String[] _str_params;
        if( _addtype1Key.length() > 0 && _addtype2Key.length() > 0) {//有两个追加
            // Under the main type, the subtype and extras are tested against the name column,
            // while maintype is tested only against the main key.
            _sqlStr = "select * from writelist where maintype like ? and ( name like ? or name like ? or name like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam,_TypeSubkeyAddition1,_TypeSubkeyAddition2};
        }
        else if( _addtype1Key.length() > 0){//有一个追加
            _sqlStr = "select * from writelist where maintype like ? and ( name like ? or name like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam,_TypeSubkeyAddition1};
        }
        else if( _addtype2Key.length() > 0){//有第二个追加
            _sqlStr = "select * from writelist where maintype like ? and ( name like ? or name like ? ) limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam,_TypeSubkeyAddition2};
        }else{//没有追加
            _sqlStr = "select * from writelist where maintype like ? and name like ?  limit 2000 offset 0;";
            _str_params = new String[]{_WriteListparam,_subSearchparam};
        }

        try{
            mcursor_WriteList = _db.rawQuery(_sqlStr,_str_params);
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 如果没有开启筛选工具，应该显示整个类型
     */
    private void procMainFilter(){
        //开始搜索
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();

        // Clears the stored category even when the database is unavailable. map_OtherSearchKey is
        // not touched here; its callers have already cleared it or it is still null.
        map_SubSearchKey = null;

        if (_db == null) {
            return;
        }
        //拼接查找的作文的语句
        String _WriteListparam=  "%"+mstr_curMainSearchKey+"%"  ;

        if ( mcursor_WriteList != null) {
            //关闭循环
            mb_LoadResume=false;
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        try{
            // This is the unfiltered list for the main type, and the starting state shown by
            // onCreate.
            mcursor_WriteList = _db.rawQuery("select * from writelist where maintype like ? limit 2000 offset 0;", new String[]{_WriteListparam});
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Free-text search over both name and maintype using the same "%text%" pattern. Unlike the
     * filter methods, the query has no row limit, so getCount here is the full match count.
     */
    private void beginSearchItems(String searchContent){
        //开始搜索
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();

        if (_db == null) {
            return;
        }

        if ( mcursor_WriteList != null) {
            mcursor_WriteList.close();
            mcursor_WriteList = null;
        }

        //拼接查找的作文的语句
        String _writeSearchparam=  "%"+searchContent+"%"  ;
        //模糊查找SQL语句
        try{
            // The same pattern is bound twice, once for each column, so a row matches if either
            // column contains the text.
            mcursor_WriteList = _db.rawQuery("select * from writelist where name like ? or maintype like ?;", new String[]{_writeSearchparam,_writeSearchparam});
            if( mcursor_WriteList != null){
                mlst_LoadData.clear();
                mb_LoadResume = mcursor_WriteList.moveToFirst();
                loadDataByCursor();//加载数据
                ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了

                int totalNum = mcursor_WriteList.getCount();
                String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                mtv_LstnumVsTotal.setText(_strLstnumVsTotal);//求出加载的Cursor当前数据和总条数的比例
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 加载数据
     */
    private void loadDataByCursor( ){
        // Appends up to LOAD_MAX_NUM rows from the cursor's current position to mlst_LoadData.
        // Each call resumes where the previous one stopped, because the cursor keeps its position
        // between calls.
        int curAddNum=0;
        int max_add_num = LOAD_MAX_NUM;

        if( mcursor_WriteList != null ){
            // Stops after 20 rows or when the cursor runs out. For example, with 45 rows,
            // successive calls bring the list to 20, 40 and 45, after which mb_LoadResume is false
            // and further calls add nothing.
            while( mb_LoadResume && curAddNum<max_add_num){

                Map<String,String> _map = new HashMap<String,String>();
                // Column indexes are looked up on each row, so the query must return columns named
                // name, maintype, subtype and wordnum.
                _map.put( "name",mcursor_WriteList.getString(mcursor_WriteList.getColumnIndex("name")));
                _map.put( "maintype",mcursor_WriteList.getString(mcursor_WriteList.getColumnIndex("maintype")));
                _map.put("subtype",mcursor_WriteList.getString(mcursor_WriteList.getColumnIndex("subtype")));
                // The count is stored as display text with a prefix; the word-count filters
                // compare the database column, not this string.
                _map.put( "wordnum","字数："+ mcursor_WriteList.getInt(mcursor_WriteList.getColumnIndex("wordnum")));

                mlst_LoadData.add(_map);

                curAddNum++;
                mb_LoadResume = mcursor_WriteList.moveToNext();
            }

        }

    }

    @Override
    protected void onDestroy() {

        // Releases the last query's cursor, which no other method closes once the activity goes
        // away.
        if( mcursor_WriteList != null ){
            mcursor_WriteList.close();
        }
        if( mlst_LoadData != null){
            mlst_LoadData.clear();
        }

        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id, so only the ids wired up in init reach this method.
        switch (v.getId()){
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.btn_filter:
                // Opens the drawer with the filter layout as its drawer pane; the list item
                // handlers close that same pane after a choice.
                DrawerLayout _drawer_layout = (DrawerLayout) findViewById(R.id.draw_layout);
                _drawer_layout.openDrawer(mlay_filter_layout);
                break;
            case R.id.btn_subtype://更多分类
                // Hides the other two lists and toggles the more-category list, so a second tap on
                // the same tab hides it again.
                mlv_searchKey.setVisibility(View.GONE);
                mlv_wordnumItems.setVisibility(View.GONE);

                if( lv_subtype_items.getVisibility() == View.VISIBLE){
                    lv_subtype_items.setVisibility(View.GONE);
                }else{
                    lv_subtype_items.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.btn_searchkey: //分类
                if( mlv_searchKey.getVisibility() == View.VISIBLE){
                    mlv_searchKey.setVisibility(View.GONE);
                }
                else{
                    mlv_searchKey.setVisibility(View.VISIBLE);
                }
                // The category list is toggled first, and then the other two are hidden, giving
                // the same one-at-a-time rule as the other tabs.
                mlv_wordnumItems.setVisibility(View.GONE);
                lv_subtype_items.setVisibility(View.GONE);
                break;
            case R.id.btn_wordnum:
                // Hides the category list and the more-category list around the toggle of the
                // word-count list.
                mlv_searchKey.setVisibility(View.GONE);
                if( mlv_wordnumItems.getVisibility() == View.VISIBLE){
                    mlv_wordnumItems.setVisibility(View.GONE);
                }
                else{
                    mlv_wordnumItems.setVisibility(View.VISIBLE);
                }
                lv_subtype_items.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * 作文列表视图滚动监听器
     */
    private class WriteScrollLister implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState ){
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 手指做了抛的动作（手指离开屏幕前，用力滑了一下）
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://数据静止状态
                    try {
                        // getLastVisiblePosition is zero-based, so adding 1 lets it be compared
                        // with getCount. For example, with 20 rows loaded and row 19 visible, 20
                        // equals getCount and the next page loads.
                        int lastVisibleItemPosition = mlv_WriteList.getLastVisiblePosition()+1;//mlv_WriteList.getLastVisiblePosition()位置从0开始
                        // The null check skips paging after a failed query, because the query
                        // methods null the field before querying.
                        if(lastVisibleItemPosition == mlv_WriteList.getCount() && mcursor_WriteList != null)//到达了最后一个项目
                        {

                            // When the cursor is already exhausted, nothing is added and the label
                            // keeps its previous numbers.
                            loadDataByCursor();//加载数据
                            ma_loadAdapter.notifyDataSetChanged();//通知数据已经更新了
                            //求出加载的Cursor当前数据和总条数的比例
                            int totalNum = mcursor_WriteList.getCount();
                            String _strLstnumVsTotal = mlst_LoadData.size() + "/"+totalNum;
                            mtv_LstnumVsTotal.setText(_strLstnumVsTotal);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: //手指屏幕上 正在滑动

                    break;


            }

        }

        /**
         * Paging reacts only to the idle state in onScrollStateChanged, so nothing is done on each
         * scroll frame.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    }

}
