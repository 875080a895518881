/*
 * Tests the 推送 tab fragment against the test server, hosting it alone as the only page of a
 * ViewPager inside a bare AppCompatActivity. The cases cover the day's hot list (built on the
 * first load, read from its file after pull-to-refresh), paging the contributed list until
 * endtag=1, which reader a tapped row starts, and the publish and originals buttons with and
 * without a registered user. openTab must run before list, rows, footer, row and rowTitle, because
 * they all read the tab's view. Each row's item is a map of strings, with keys such as "title".
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragPushClass;
import com.example.zhou.iwrite.server.IWriteServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The 推送 tab: the hot and contributed lists, paging, the readers a row opens, the tab's buttons. */
@RunWith(RobolectricTestRunner.class)
public class FragPushClassTest {
    /**
     * Both fields are set by openTab and used by the helpers and the intent checks.
     */
    private AppCompatActivity host;
    private FragPushClass tab;

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /** The tab as MainActivity hosts it: a page of a ViewPager, which it is given. */
    private void openTab() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ViewPager pager = new ViewPager(host);
        // The pager gets the mainviewpager id and is handed to the tab through setParentViewPager
        // before it is attached, as it is inside MainActivity.
        pager.setId(R.id.mainviewpager);
        host.setContentView(pager);
        tab = new FragPushClass();
        tab.setParentViewPager(pager);
        // A one-page adapter returns the same fragment; the fragment manager attaches it on its
        // own schedule, so the next line waits for the tab's view.
        pager.setAdapter(new FragmentPagerAdapter(host.getSupportFragmentManager()) {
            @Override public Fragment getItem(int i) { return tab; }
            @Override public int getCount() { return 1; }
        });
        TestSupport.waitUntil(() -> tab.getView() != null);
    }

    private ListView list() { return tab.getView().findViewById(R.id.lv_push_article); }

    private int rows() { return list().getCount() - 1; }            // without the footer

    private String footer() { return ((TextView) tab.getView().findViewById(R.id.tv_footer)).getText().toString(); }

    @SuppressWarnings("unchecked")
    private Map<String, String> row(int i) { return (Map<String, String>) list().getItemAtPosition(i); }

    private String rowTitle(int i) { return row(i).get("title"); }

    @Test
    public void hotListIsBuiltForTheDayThenReadFromItsFile() throws Exception {
        // A fresh contribution, so that it heads the newest list shown before the day's file
        // exists.
        assertTrue(PushServer.publish("ZWBhot1", "热门测试新作", "新的一天。").contains("success"));
        // Thirty reads of one library article make it the most read, so it heads the hot file.
        for (int i = 0; i < 30; i++) IWriteServer.fetch("get_showwrite.asp?id=" + PushServer.enc("xiaoxue/春天来了"));
        // The day's file name is built from today's date.
        String file = "hotwrite/HOT" + PushServer.today() + ".html";
        openTab();
        // no file for today yet: the server is asked to build it, and the newest list shows
        TestSupport.waitUntil(() -> rows() > 0 && footer().length() > 0);
        assertEquals("热门测试新作", rowTitle(0));
        // The first row's view shows the contribution's maintype 写人.
        assertEquals("写人", ((TextView) list().getChildAt(0).findViewById(R.id.tv_maintyppe)).getText().toString());
        String hot = IWriteServer.fetch(file);
        // By the time the list has shown, the server has written the day's file, and the file ends
        // with the end marker.
        assertTrue(hot, hot.endsWith("endtag=1;"));

        // pull to refresh: now the day's file is there and is what the list shows
        SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipe_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        TestSupport.waitUntil(() -> footer().equals("》》 没有更多了 《《"));
        // The list now holds exactly as many rows as the file has records, and its footer says
        // there are no more.
        assertEquals(PushServer.records(hot), rows());
        assertTrue(hot.contains("title=" + rowTitle(0) + ";<br>"));

        // the most read comes first: a library article (get_showwrite link), opened in the plain reader
        assertEquals("春天来了", rowTitle(0));
        shadowOf(list()).performItemClick(0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("春天来了", started.getStringExtra("TITLE"));
        // LINK is the get_showwrite address with the encoded article id, the same one the reads
        // were sent to.
        assertEquals(TestSupport.str(R.string.get_showwrite_asp) + "?id=" + PushServer.enc("xiaoxue/春天来了"), started.getStringExtra("LINK"));
    }

    @Test
    public void contributedListPagesUntilEndtagAndOpensTheContributionReader() throws Exception {
        // Eleven pieces are published, one more than the 10 rows a page shows, so at least a
        // second page is needed.
        for (int i = 1; i <= 11; i++) PushServer.publish("ZWBpage1", "翻页测试" + i, "第" + i + "篇。");
        // The expected total is counted over every server page before the tab opens, so it
        // includes contributions left by other tests.
        int total = PushServer.records(PushServer.allPages("get_contribute_list.asp"));
        openTab();
        TestSupport.waitUntil(() -> rows() > 0);
        View loading = tab.getView().findViewById(R.id.push_load_container);
        tab.getView().findViewById(R.id.btn_contribute_article).performClick();
        // The loading container shows while the contributed list is fetched, and it is hidden
        // again once the rows are in.
        assertEquals(View.VISIBLE, loading.getVisibility());
        TestSupport.waitUntil(() -> loading.getVisibility() == View.INVISIBLE);
        assertEquals("翻页测试11", rowTitle(0));
        assertEquals(10, rows());
        assertEquals("》》 上滑加载更多 《《", footer());
        PushServer.scrollToEnd(list(), this::footer);                      // loads pages until endtag=1
        assertEquals(total, rows());
        // Newest comes first: 翻页测试11 is at row 0 and 翻页测试1, published ten pieces earlier, is at
        // row 10.
        assertEquals("翻页测试1", rowTitle(10));

        shadowOf(list()).performItemClick(0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(WebContributeAcitvity.class.getName(), started.getComponent().getClassName());
        assertEquals("翻页测试11", started.getStringExtra("TITLE"));
        // Contributed rows open WebContributeAcitvity, with a get_contribute_write_asp link
        // carrying the id.
        assertTrue(started.getStringExtra("LINK").startsWith(TestSupport.str(R.string.get_contribute_write_asp) + "?id="));
    }

    @Test
    public void publishingNeedsARegisteredUserAndTheOriginalsButtonOpensTheirList() {
        // Clearing the preferences removes the registered user, so the publish button asks the
        // user to register.
        TestSupport.prefs().edit().clear().commit();
        openTab();
        tab.getView().findViewById(R.id.btn_push_contribute).performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("需要注册用户才可以发表作文！", ((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
        // The dialog's negative button leads to the registration screen.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegUserActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        TestSupport.registeredUser("ZWBtab1", "小作者", 0);
        // Once a user is registered, the same button starts the compose screen directly.
        tab.getView().findViewById(R.id.btn_push_contribute).performClick();
        assertEquals(ContributeActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        tab.getView().findViewById(R.id.btn_shownative).performClick();
        assertEquals(NativeWriteActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
