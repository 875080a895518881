/*
 * Exercises the library tab fragment (FragArticleClass), hosted in a bare AppCompatActivity, and
 * the list screens it starts, all against a fresh copy of the bundled article database. setUp
 * starts the test server, copies raw/iwrite over the app's database file, and hands the open
 * handle to CacheInfoMgr; tearDown closes and clears that handle. Because each test starts from a
 * new copy, rows inserted by one test never reach another. Navigation is checked through the
 * intents recorded by the host's shadow, which next reads after idling the main looper.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragArticleClass;
import com.example.zhou.iwrite.server.IWriteServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The 文库 tab (FragArticleClass) and the local-library lists it opens. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTabTest {
    /**
     * The fragment's host, created by showTab; next reads started intents from it, so showTab must
     * run before next.
     */
    private AppCompatActivity host;

    /** The article database as MainActivity leaves it: raw/iwrite copied and opened. */
    static SQLiteDatabase openLibrary() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The parent directories are created because the database directory may not exist yet in a
        // fresh test environment.
        File f = ctx.getDatabasePath(TestSupport.str(R.string.db_name));
        f.getParentFile().mkdirs();
        try (InputStream in = ctx.getResources().openRawResource(R.raw.iwrite)) {
            // REPLACE_EXISTING overwrites any copy left by an earlier test, so each test starts
            // from the bundled contents.
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Registers the handle as the shared database that the fragment and the list activities
        // query through CacheInfoMgr.
        CacheInfoMgr.Instance().setDatabase(db);
        return db;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        openLibrary();
    }

    @After
    public void tearDown() {
        // The null check covers tests that have already closed and cleared the database
        // themselves, such as the registration-gate test.
        if (CacheInfoMgr.Instance().getDatabase() != null) CacheInfoMgr.Instance().getDatabase().close();
        CacheInfoMgr.Instance().setDatabase(null);
    }

    private View showTab() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views exist by the time
        // findViewById runs.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragArticleClass()).commitNow();
        // Returns the root view so that the banner, the tools and the class cells can all be found
        // from one view.
        return host.findViewById(R.id.gv_tools).getRootView();
    }

    private Intent next() {
        // Idling first lets clicks posted to the main looper start their activity; the result is
        // null when nothing was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(host).getNextStartedActivity();
    }

    private void tool(View tab, String name) {
        // Looks a tool up by its displayed name rather than its position, so the test does not
        // depend on the order of the grid.
        GridView gv = tab.findViewById(R.id.gv_tools);
        for (int i = 0; i < gv.getAdapter().getCount(); i++)
            if (((FragArticleClass.ToolsItem) gv.getAdapter().getItem(i)).getToolName().equals(name)) {
                gv.performItemClick(null, i, i);
                return;
            }
        // Reached only when no cell carries the name.
        fail("no tool " + name);
    }

    private static String banners() {
        try {
            // Wraps the checked exception so that banners can be called inside waitUntil lambdas.
            return IWriteServer.fetch("get_bannerlist.asp");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bannerShowsServerBannersAndCountsClicks() {
        // On the test server, the first and third banners link to these two search pages.
        String link1 = IWriteServer.base() + "search_page?wd=春天", link3 = IWriteServer.base() + "search_page?wd=作文";
        // Takes the banner's click count before the test; the reply is cut at link1 first so that
        // getValueByKey, which reads the first match, finds this banner's clicknum and not an
        // earlier banner's.
        String before = CacheInfoMgr.getValueByKey(banners().substring(banners().indexOf(link1)), "clicknum");
        View tab = showTab();
        View banner = tab.findViewById(R.id.convenientBanner);
        // The banners load from the server, and the banner view stays hidden until they arrive.
        TestSupport.waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        // The banner's first child is its ViewPager, which holds one page per server banner.
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) banner).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());

        pager.getChildAt(0).performClick();                       // valid=2: in the app's web page
        Intent it = next();
        assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(link1, it.getStringExtra("LINK"));
        // The click is also reported to the server; for example, a clicknum of 4 before must
        // become 5 in that banner's record, which keeps valid=2.
        int want = Integer.parseInt(before) + 1;
        TestSupport.waitUntil(() -> banners().contains(link1 + ";valid=2;clicknum=" + want + ";"));

        pager.setCurrentItem(2, false);                           // valid=3: the outside browser
        pager.getChildAt(pager.getChildCount() - 1).performClick(); // the page last made
        it = next();
        // A valid=3 banner leaves the app with ACTION_VIEW, carrying the link as its data instead
        // of the LINK extra.
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(link3, it.getDataString());
    }

    @Test
    public void toolsAndCellsOpenTheirScreensBehindTheRegistrationGate() {
        View tab = showTab();
        tool(tab, TestSupport.str(R.string.readmean_txt));        // not registered: asked to register
        // The gate is a support AlertDialog, and its negative button leads to the registration
        // screen.
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("需要注册用户才可以阅读理解！", ((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(RegUserActivity.class.getName(), next().getComponent().getClassName());
        // This tool opens without a dialog even though the user is still unregistered.
        tool(tab, TestSupport.str(R.string.store_text));          // favourites need no registration
        assertEquals(UserActivity.class.getName(), next().getComponent().getClassName());

        // Once the user is registered, the same tool goes straight to its screen.
        TestSupport.registeredUser("ZWBtab1", "小读者", 0);
        tool(tab, TestSupport.str(R.string.readmean_txt));
        assertEquals(ReadmeanListActivity.class.getName(), next().getComponent().getClassName());
        tool(tab, TestSupport.str(R.string.chengyu_mi_txt));
        assertEquals(ChengyYuActivity.class.getName(), next().getComponent().getClassName());
        tool(tab, TestSupport.str(R.string.talk_grp_txt));
        assertEquals(GroupListActivity.class.getName(), next().getComponent().getClassName());
        tool(tab, TestSupport.str(R.string.prim_group_txt));      // first time: choose the chat style
        // The first visit to the prim group shows a chat-style chooser; btn_enter2 leads to
        // TalkMainCenterActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter2).performClick();
        Intent it = next();
        assertEquals(TalkMainCenterActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("prim", it.getStringExtra(TestSupport.str(R.string.group_typeid_key)));

        TextView cell = tab.findViewById(R.id.tv_class2);
        assertEquals("三年级", cell.getText().toString());
        // A class cell opens WriteListActivity with its own label as the search key.
        tab.findViewById(R.id.llay_class2).performClick();
        it = next();
        assertEquals(WriteListActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("三年级", it.getStringExtra(TestSupport.str(R.string.key_search)));
        // The search_type extra carries the resource id R.integer.SEARCH_CLASS_TYPE itself, not
        // the integer value that resource holds.
        assertEquals(R.integer.SEARCH_CLASS_TYPE, it.getIntExtra(TestSupport.str(R.string.search_type), 0));
        tab.findViewById(R.id.ibtn_main1).performClick();
        it = next();
        assertEquals("记事", it.getStringExtra(TestSupport.str(R.string.key_search)));
        assertEquals(R.integer.SEARCH_MAIN_TYPE, it.getIntExtra(TestSupport.str(R.string.search_type), 0));

        CacheInfoMgr.Instance().getDatabase().close();            // no local library: the cells do nothing
        CacheInfoMgr.Instance().setDatabase(null);
        tab.findViewById(R.id.btn_primschool).performClick();
        // null here means no activity was started.
        assertNull(next());
    }

    @Test
    public void readmeanListsTheLibraryAndOpensTheReader() {
        ReadmeanListActivity a = Robolectric.buildActivity(ReadmeanListActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_writelist);
        // The bundled database yields 33 rows for this list, and the first row is 我的妈妈 from
        // xiaoxue.
        assertEquals(33, lv.getAdapter().getCount());
        assertEquals("阅读理解", ((TextView) a.findViewById(R.id.tv_title_info)).getText().toString());
        shadowOf(lv).performItemClick(0);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(SelfContentActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("我的妈妈", it.getStringExtra(TestSupport.str(R.string.write_name)));
        assertEquals("xiaoxue", it.getStringExtra(TestSupport.str(R.string.write_subtype)));
    }

    private static Intent listIntent(String key, int type) {
        // Builds the same kind of intent the tab cells send: a search key plus a search-type
        // resource id.
        return new Intent(RuntimeEnvironment.getApplication(), WriteListActivity.class)
                .putExtra(TestSupport.str(R.string.key_search), key).putExtra(TestSupport.str(R.string.search_type), type);
    }

    @SuppressWarnings("unchecked")
    private static String row(ListView lv, int i) {
        return ((Map<String, String>) lv.getAdapter().getItem(i)).get("name");
    }

    @Test
    public void writeListFiltersAndOpensTheReader() {
        WriteListActivity a = Robolectric.buildActivity(WriteListActivity.class,
                listIntent("小学", R.integer.SEARCH_CLASS_TYPE)).setup().get();
        ListView list = a.findViewById(R.id.lv_writelist);
        TextView counter = a.findViewById(R.id.tv_lstnumVstotal);
        // The counter reads loaded/total; all 17 matches fit in the first page, so the two numbers
        // are equal.
        assertEquals("17/17", counter.getText().toString());
        assertEquals("小学作文", ((TextView) a.findViewById(R.id.tv_title_info)).getText().toString());

        a.findViewById(R.id.btn_searchkey).performClick();        // 分类: 低年级 (一年级, 二年级)
        // Each selection refilters the list and updates the counter: the class group brings 17
        // down to 4, the 300-500 word count brings 4 down to 1, and the subtype choice leaves a
        // different single article.
        shadowOf((ListView) a.findViewById(R.id.lv_searchkey)).performItemClick(1);
        assertEquals("4/4", counter.getText().toString());
        shadowOf((ListView) a.findViewById(R.id.lv_wordnum_items)).performItemClick(1);  // 300-500
        assertEquals("1/1", counter.getText().toString());
        assertEquals("我的好朋友", row(list, 0));
        shadowOf((ListView) a.findViewById(R.id.lv_subtype_items)).performItemClick(3);  // 更多分类 状物
        assertEquals("1/1", counter.getText().toString());
        assertEquals("可爱的小猫", row(list, 0));

        shadowOf(list).performItemClick(0);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(SelfContentActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("可爱的小猫", it.getStringExtra(TestSupport.str(R.string.write_name)));
        assertEquals("xiaoxue", it.getStringExtra(TestSupport.str(R.string.write_subtype)));
    }

    @Test
    public void wordCountFiltersKeepTheUpperBound() {
        // Inserts a row whose last value is exactly 500 and whose second value contains both 边界
        // and 小学. The 300-500 bucket must keep this upper bound both when the search is by main
        // type and after a subtype is picked.
        CacheInfoMgr.Instance().getDatabase().execSQL("insert into writelist values ('五百字', '边界 小学', 'xiaoxue', 500)");
        WriteListActivity a = Robolectric.buildActivity(WriteListActivity.class,
                listIntent("边界", R.integer.SEARCH_MAIN_TYPE)).setup().get();
        TextView counter = a.findViewById(R.id.tv_lstnumVstotal);
        ListView words = a.findViewById(R.id.lv_wordnum_items);
        shadowOf(words).performItemClick(1);                                    // 300-500 on the main type
        assertEquals("1/1", counter.getText().toString());
        shadowOf((ListView) a.findViewById(R.id.lv_subtype_items)).performItemClick(0);  // 更多分类 小学
        shadowOf(words).performItemClick(1);                                    // then 300-500
        assertEquals("1/1", counter.getText().toString());
    }

    @Test
    public void writeListPagesByTwentyOnScroll() {
        SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
        // Inserting 25 matching rows is more than the 20 that the list loads at first.
        for (int i = 0; i < 25; i++)
            db.execSQL("insert into writelist values (?, '翻页 写人', 'xiaoxue', 300)", new Object[]{"翻页" + i});
        WriteListActivity a = Robolectric.buildActivity(WriteListActivity.class,
                listIntent("翻页", R.integer.SEARCH_MAIN_TYPE)).setup().get();
        ListView list = a.findViewById(R.id.lv_writelist);
        TextView counter = a.findViewById(R.id.tv_lstnumVstotal);
        // Only the first 20 rows are loaded, while the counter already shows the full total of 25.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("20/25", counter.getText().toString());
        list.setSelection(19);
        // Waiting until row 19 is the last visible row ensures the end of the loaded page is on
        // screen before the idle scroll state is sent; the listener then appends the remaining 5
        // rows.
        TestSupport.waitUntil(() -> list.getLastVisiblePosition() == 19);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("25/25", counter.getText().toString());
    }
}
