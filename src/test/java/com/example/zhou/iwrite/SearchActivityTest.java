/*
 * Tests SearchActivity's local library search with its paging, history, word-count drawer and tag
 * grid. It also covers the server suggestion bar and SearchPushActivity behind it, the web search
 * page, and the nudges shown when a key is repeated. setUp copies the bundled article database
 * into place and hands it to the CacheInfoMgr singleton that the activity reads. tearDown closes
 * it and clears both the database and the main-activity reference, so singleton state does not
 * carry into the next test. The server's recorded keys are read by reflection from its own Store
 * class, so the test sees the table the running server writes. The helpers type a key, press
 * search, and read result rows without the footer.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TestSupport.str;
import static com.example.zhou.iwrite.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.zhou.iwrite.server.IWriteServer;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** SearchActivity (opened from the main screen's search button) and SearchPushActivity behind its suggestion bar. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * The application context, used for the database path, raw resources and intents.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The main screen's help-tab switch, as SearchActivity calls it on the instance CacheInfoMgr keeps. */
    public static class MainScreen extends MainActivity {
        /**
         * -1 means selectPageItem was never called; the override records the index instead of
         * switching real tabs.
         */
        int page = -1;
        @Override public void selectPageItem(int nPageIdx) { page = nPageIdx; }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // The article database as MainActivity leaves it: raw/iwrite copied to databases/<db_name> and opened.
        File f = ctx.getDatabasePath(str(R.string.db_name));
        // The databases folder may not exist yet in a fresh Robolectric file system.
        f.getParentFile().mkdirs();
        try (InputStream in = ctx.getResources().openRawResource(R.raw.iwrite)) {
            // REPLACE_EXISTING gives each test a fresh copy of the bundled database, dropping rows
            // an earlier test inserted.
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        CacheInfoMgr.Instance().setDatabase(SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READWRITE));
        // Cleared so the repeated-key check starts fresh and no key from an earlier test counts as
        // the previous search.
        CacheInfoMgr.Instance().setPrevSearchKey(null);
    }

    @After
    public void tearDown() {
        // The database is closed before the reference is dropped, so no open handle is left
        // behind.
        CacheInfoMgr.Instance().getDatabase().close();
        CacheInfoMgr.Instance().setDatabase(null);
        CacheInfoMgr.Instance().setMainActivity(null);
    }

    private SearchActivity open() {
        // SEARCH_LOCAL starts the screen on the library search rather than a web search.
        Intent i = new Intent(ctx, SearchActivity.class).putExtra("SEARCH_TYPE", "SEARCH_LOCAL");
        return Robolectric.buildActivity(SearchActivity.class, i).setup().get();
    }

    private static void search(SearchActivity a, String key) {
        ((EditText) a.findViewById(R.id.et_search)).setText(key);
        // The local results are asserted right after the click, so the library query completes
        // within it.
        a.findViewById(R.id.btn_query_search).performClick();
    }

    private static ListView results(SearchActivity a) { return a.findViewById(R.id.lv_searchresult); }

    /** Rows of the result list (its count includes the footer). */
    private static int rows(SearchActivity a) { return results(a).getCount() - 1; }

    private static String footer(SearchActivity a) {
        // The footer is the first footer view the shadow list records, and its text holds the
        // load-more state.
        return ((TextView) shadowOf(results(a)).getFooterViews().get(0).findViewById(R.id.tv_footer)).getText().toString();
    }

    /**
     * Each result row is a map, and its "name" entry is the article title.
     */
    private static String name(ListView lv, int pos) { return ((Map<?, ?>) lv.getItemAtPosition(pos)).get("name").toString(); }

    private static WebView webView(SearchActivity a) {
        // The web view is the first child of the container, added when the screen is set up.
        return (WebView) ((ViewGroup) a.findViewById(R.id.layout_search_container)).getChildAt(0);
    }

    /** Checks the latest dialog's message and presses its positive button. */
    private static void confirm(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work the button posts finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The keys the server recorded (its own state, in the JVM's one server). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> serverKeys() throws Exception {
        // Robolectric runs tests under its own class loader, so loading Store through the system
        // class loader reaches the copy the server uses rather than a fresh, empty one.
        Class<?> store = Class.forName("com.example.zhou.iwrite.server.Store", true, ClassLoader.getSystemClassLoader());
        // The static table method returns the server's live list for the "searchkeys" table.
        return (List<Map<String, String>>) store.getMethod("table", String.class).invoke(null, "searchkeys");
    }

    /** The records the server keeps for this key. */
    private static List<Map<String, String>> serverKeys(String key) throws Exception {
        // Compared by keyvalue so that records for other keys, from this or earlier tests, are
        // left out.
        List<Map<String, String>> l = serverKeys(), out = new java.util.ArrayList<>();
        // The scan holds the list's lock so the server cannot change the list while it is being
        // read.
        synchronized (l) { for (Map<String, String> m : l) if (key.equals(m.get("keyvalue"))) out.add(m); }
        return out;
    }

    @Test
    public void localSearchPagesTwentyAtATimeOpensReaderAndKeepsHistory() throws Exception {
        SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
        // Twenty-five matches are more than one page of twenty, so the second page holds five.
        for (int i = 0; i < 25; i++) {
            ContentValues v = new ContentValues();
            // Word counts run from 300 to 324, and the subtype "xiaoxue" is later checked in the
            // reader's extras.
            v.put("name", "分页测试" + i); v.put("maintype", "小学 三年级 记事"); v.put("subtype", "xiaoxue"); v.put("wordnum", 300 + i);
            db.insert("writelist", null, v);
        }
        SearchActivity a = open();
        search(a, "分页测试");
        assertEquals(20, rows(a));
        assertEquals("》》 上滑加载更多 《《", footer(a));
        ListView lv = results(a);
        lv.setSelection(lv.getCount() - 1);                 // scrolled to the footer
        // The looper is run so the selection is applied before the scroll state is sent.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page adds the remaining five, 20 + 5 = 25, and the footer then shows that
        // nothing more is left.
        assertEquals(25, rows(a));
        assertEquals("》》 没有更多了 《《", footer(a));

        shadowOf(lv).performItemClick(0);
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals(SelfContentActivity.class.getName(), reader.getComponent().getClassName());
        // The extra keys come from string resources, so the test reads them the same way the
        // screen does.
        assertEquals(name(lv, 0), reader.getStringExtra(str(R.string.write_name)));
        assertEquals("xiaoxue", reader.getStringExtra(str(R.string.write_subtype)));

        // History: another search, then typing shows the earlier key; a tap searches it again; clear empties it.
        search(a, "老师");
        // The bundled database has three matches for 老师.
        assertEquals(3, rows(a));
        ((EditText) a.findViewById(R.id.et_search)).setText("分页");
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_search_history).getVisibility());
        ListView history = a.findViewById(R.id.lv_search_history);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("分页测试", history.getItemAtPosition(0));
        shadowOf(history).performItemClick(0);
        // A history tap hides the history panel and searches the key again, giving the first page
        // of twenty back.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.layout_search_history).getVisibility());
        assertEquals(20, rows(a));
        a.findViewById(R.id.btn_clear_history).performClick();
        assertEquals(0, history.getAdapter().getCount());
    }

    @Test
    public void wordCountDrawerAndTagGridNarrowTheListAndNothingFoundOffersWeb() {
        SearchActivity a = open();
        search(a, "老师");
        assertEquals(3, rows(a));
        a.findViewById(R.id.btn_numfilter).performClick();
        // A second of looper time lets the drawer finish opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing the window once lays out the drawer, so the visibility check sees it open.
        a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        DrawerLayout drawer = a.findViewById(R.id.search_draw_layout);
        assertTrue(drawer.isDrawerVisible(a.findViewById(R.id.search_filter_layout)));
        ListView wordnum = a.findViewById(R.id.lv_search_wordnum);
        shadowOf(wordnum).performItemClick(3);             // 800-1200
        // Only one of the three 老师 results falls between 800 and 1200 words.
        assertEquals(1, rows(a));
        assertEquals("老师的眼睛", name(results(a), 0));

        // No exact title: the tags found in the key (a grade and a tag word) are ticked and searched.
        search(a, "一年级妈妈");
        GridView grid = a.findViewById(R.id.gv_tagsList);
        // Two tags are found in the key, the grade 一年级 and the word 妈妈.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1, rows(a));
        assertEquals("我的妈妈", name(results(a), 0));
        CheckBox fuzzy = a.findViewById(R.id.cb_mhsearch);
        fuzzy.performClick();                              // grade OR word, in title or type
        // OR-matching widens the result to three; clicking again brings back the single match.
        assertEquals(3, rows(a));
        fuzzy.performClick();
        assertEquals(1, rows(a));
        // The grade's position in the grid is searched for rather than assumed.
        int grade = 0;
        while (!"一年级".equals(((Map<?, ?>) grid.getAdapter().getItem(grade)).get(CheckBoxAdapter.KEY_TAG))) grade++;
        // A fresh cell from the adapter carries a ViewCache tag whose checkbox shows whether the
        // tag is ticked.
        View cell = grid.getAdapter().getView(grade, null, grid);
        assertTrue(((CheckBoxAdapter.ViewCache) cell.getTag()).cb.isChecked());
        grid.performItemClick(cell, grade, grade);         // untick the grade: every 妈妈 title (and synonyms)
        // With only 妈妈 left ticked, two titles match.
        assertEquals(2, rows(a));
        assertFalse(((CheckBoxAdapter.ViewCache) grid.getAdapter().getView(grade, null, grid).getTag()).cb.isChecked());

        shadowOf(wordnum).performItemClick(4);             // 1200-3000: none of them
        // No result passes both the tag and the 1200-3000 filter, which brings up the web-search
        // prompt.
        assertEquals(0, rows(a));
        confirm("没有你要搜的内容，建议全网搜索？");
        assertTrue(((CheckBox) a.findViewById(R.id.checkbox_baidu)).isChecked());
        // The web search URL is the search_baidu_asp address, then the encoded key, then 作文.
        assertEquals(str(R.string.search_baidu_asp) + Uri.encode("一年级妈妈") + "作文", shadowOf(webView(a)).getLastLoadedUrl());
    }

    @Test
    public void serverCountShowsSuggestionThatOpensServerListAndReader() throws Exception {
        // Records already on the server for 妈妈, from earlier runs or tests, are counted first, so
        // only the new one is checked.
        int sent = serverKeys("妈妈").size();
        SearchActivity a = open();
        search(a, "妈妈");
        Button bar = a.findViewById(R.id.btn_ServWrite);
        // The bar text changes only after the server replies, so the test waits for its ending.
        waitUntil(() -> bar.getText().toString().endsWith("--点击查看》"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_taglayout).getVisibility());
        List<Map<String, String>> recs = serverKeys("妈妈");
        assertEquals(sent + 1, recs.size());
        // The new record sits at index sent, right after the earlier ones, and carries the tag
        // taken from the key.
        assertEquals("妈妈", recs.get(sent).get("tag0"));        // the tag picked from the key goes with it

        bar.performClick();
        Intent push = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchPushActivity.class.getName(), push.getComponent().getClassName());
        // The link is the showsearch address, the encoded key, then the tag parameters.
        assertTrue(push.getStringExtra("LINK").startsWith(str(R.string.get_showsearch_asp) + URLEncoder.encode("妈妈", "UTF-8") + "&tag0="));
        SearchPushActivity p = Robolectric.buildActivity(SearchPushActivity.class, push).setup().get();
        ListView lv = p.findViewById(R.id.lv_search_push);
        waitUntil(() -> lv.getCount() > 0);
        // The count in the bar matches the number of rows SearchPushActivity lists, and this list
        // has no footer row.
        assertEquals("亲，为您推荐" + lv.getCount() + "篇：妈妈--点击查看》", bar.getText().toString());
        assertEquals(str(R.string.search_result_show), ((TextView) p.findViewById(R.id.tv_info)).getText().toString());
        Map<?, ?> row = (Map<?, ?>) lv.getItemAtPosition(0);
        assertTrue(row.get("title").toString().contains("妈妈"));
        assertTrue(row.get("wordnum").toString().startsWith("字数："));
        // 刷新 empties the list at once (it stays so if the download fails) and the reply fills it again.
        int shown = lv.getCount();
        p.findViewById(R.id.btn_push_refresh).performClick();
        // The list is emptied at once, before the download finishes.
        assertEquals(0, lv.getCount());
        waitUntil(() -> lv.getCount() == shown);

        shadowOf(lv).performItemClick(0);
        Intent reader = shadowOf(p).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), reader.getComponent().getClassName());
        // The reader's link is the ip_address string followed by the row's relative filelink.
        assertEquals(str(R.string.ip_address) + row.get("filelink"), reader.getStringExtra("LINK"));
        assertTrue(reader.getStringExtra("LINK").startsWith(str(R.string.get_showwrite_asp) + "?id="));
        assertEquals(row.get("title"), reader.getStringExtra("TITLE"));

        // A key with more than 20 server results: the list holds every one the bar announced.
        search(a, "的");
        waitUntil(() -> bar.getText().toString().startsWith("亲，为您推荐") && bar.getText().toString().contains("篇：的"));
        // Dropping every non-digit leaves the count, since the key 的 and the rest of the text
        // contain no digits.
        int announced = Integer.parseInt(bar.getText().toString().replaceAll("\\D", ""));
        assertTrue(announced > 20);
        bar.performClick();
        SearchPushActivity all = Robolectric.buildActivity(SearchPushActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ListView allRows = all.findViewById(R.id.lv_search_push);
        waitUntil(() -> allRows.getCount() > 0);
        // More than twenty announced results must all appear, so the list is not cut to one page.
        assertEquals(announced, allRows.getCount());
    }

    @Test
    public void webSearchLoadsTheConfiguredSearchPage() throws Exception {
        // The search page address comes from the server's config reply, read under the searchurl
        // key.
        String searchUrl = CacheInfoMgr.getValueByKey(IWriteServer.fetch("new_config.asp"), "searchurl");
        TestSupport.prefs().edit().putString(str(R.string.search_url), searchUrl).commit();   // as MainActivity saves it
        SearchActivity a = open();
        ((EditText) a.findViewById(R.id.et_search)).setText("春天");
        a.findViewById(R.id.btn_searchall).performClick();
        assertTrue(((CheckBox) a.findViewById(R.id.checkbox_baidu)).isChecked());
        assertEquals(View.VISIBLE, webView(a).getVisibility());
        assertEquals(View.INVISIBLE, results(a).getVisibility());
        assertEquals(searchUrl + Uri.encode("春天") + "作文", shadowOf(webView(a)).getLastLoadedUrl());
        // A failed image leaves the page; only a failed page shows the message.
        HelpQaTest.failLoad(webView(a), searchUrl + "logo.png", false);
        // A failed image leaves no error page loaded.
        assertNull(shadowOf(webView(a)).getLastLoadData());
        HelpQaTest.failLoad(webView(a), searchUrl + Uri.encode("春天") + "作文", true);
        assertTrue(shadowOf(webView(a)).getLastLoadData().data.contains("Page not found"));
        // The path is taken relative to the server base, and fetching it checks that the page
        // itself has content for the key.
        String page = IWriteServer.fetch(searchUrl.substring(IWriteServer.base().length()) + URLEncoder.encode("春天作文", "UTF-8"));
        assertTrue(page.contains("春天来了"));
    }

    @Test
    public void pushHelpButtonSwitchesMainScreenToHelpTabAndCloses() {
        // The screen is never started as an activity; it is only handed to CacheInfoMgr so the
        // search screen can call it.
        MainScreen main = new MainScreen();
        CacheInfoMgr.Instance().setMainActivity(main);
        SearchActivity a = open();
        a.findViewById(R.id.btn_push_help).performClick();
        // The help button switches the main screen to the ask tab and closes the search.
        assertEquals(MainActivity.PAGE_ITEM_ASK, main.page);
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyBoxDoesNothingAndSameKeyTwiceNudges() throws Exception {
        SearchActivity a = open();
        int keys = serverKeys().size();
        // A blank key shows no dialog, records nothing on the server, adds no history and lists no
        // rows.
        search(a, "  ");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(keys, serverKeys().size());
        assertEquals(0, ((ListView) a.findViewById(R.id.lv_search_history)).getAdapter().getCount());
        assertEquals(0, rows(a));

        // Same key twice in the library: offers the web; the same key twice on the web: offers the help tab.
        search(a, "春天来了");
        assertEquals(1, rows(a));
        // The second identical library search brings up the web prompt instead of running again.
        search(a, "春天来了");
        confirm("亲，搜的不爽，建议全网搜索哟！");
        assertEquals(str(R.string.search_baidu_asp) + Uri.encode("春天来了") + "作文", shadowOf(webView(a)).getLastLoadedUrl());
        MainScreen main = new MainScreen();
        CacheInfoMgr.Instance().setMainActivity(main);
        // The same key on the web a second time offers the help tab; accepting it switches the
        // main screen's tab and closes the search.
        a.findViewById(R.id.btn_searchall).performClick();
        confirm("亲，搜不到，建议去发布求助哟！");
        assertEquals(MainActivity.PAGE_ITEM_ASK, main.page);
        assertTrue(a.isFinishing());
    }
}
