/*
 * A Robolectric test of NativeWriteActivity's list of original articles. It publishes eleven
 * articles to the local test server and opens the screen as its caller does. It then checks the
 * paged list: ten rows first, and the footer loading more until the server's full total is shown.
 * A row tap starts WebContributeAcitvity with the row's title and link. Finally the refresh button
 * re-reads the day's list file the server wrote, which holds only the first page of ten.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.zhou.iwrite.server.IWriteServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 原创作文: the day's list file, built by the server when missing, the paged list, a row's reader. */
@RunWith(RobolectricTestRunner.class)
public class NativeWriteActivityTest {
    /**
     * The activity under test; it is set inside the test before any of the view helpers below are
     * called.
     */
    private NativeWriteActivity a;

    /**
     * The helpers look the views up on every call, so each read reflects the list's latest state
     * after an asynchronous load.
     */
    private ListView list() { return a.findViewById(R.id.lv_search_push); }

    /**
     * The list's count includes its footer view, so one is subtracted: ten records plus the footer
     * give a count of 11 and a result of 10.
     */
    private int rows() { return list().getCount() - 1; }

    private String footer() { return ((TextView) a.findViewById(R.id.tv_footer)).getText().toString(); }

    @Test
    public void originalsAreListedPagedOpenedAndThenReadFromTheDayFile() throws Exception {
        TestSupport.startServer();
        // Eleven publishes make the list longer than one page of ten, so a second page exists, and
        // the newest, 原创页11, heads the list.
        for (int i = 1; i <= 11; i++) PushServer.publish("ZWByc1", "（原创）原创页" + i, "原创第" + i + "篇。");
        // The total over every page of the server's list, which can include records other tests
        // published on the same server, so the end-of-list check compares against it rather than
        // against eleven.
        int total = PushServer.records(PushServer.allPages("get_ycwritelist.asp"));
        // as FragPushClass's 原创作文 button starts it; a publication has dropped the day's file
        a = Robolectric.buildActivity(NativeWriteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeWriteActivity.class)).setup().get();
        assertEquals("原创作文", ((TextView) a.findViewById(R.id.tv_info)).getText().toString());
        // The first page arrives asynchronously, so the test waits for any row before counting.
        TestSupport.waitUntil(() -> rows() > 0);
        assertEquals(10, rows());
        assertEquals("》》 上滑加载更多 《《", footer());
        @SuppressWarnings("unchecked") Map<String, String> first = (Map<String, String>) list().getItemAtPosition(0);
        assertEquals("（原创）原创页11", first.get("title"));
        // The word count is the text's length in characters: "原创第11篇。" has 7.
        assertEquals("字数：7", first.get("wordnum"));

        list().setSelection(rows());                                       // the footer asks for page 2, not page 1 again
        TestSupport.waitUntil(() -> list().getLastVisiblePosition() == rows());
        // Robolectric does not report scrolling by itself, so once the footer is the last visible
        // row the idle scroll state is sent to the list's listener by hand.
        shadowOf(list()).getOnScrollListener().onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitUntil(() -> rows() > 10);
        // Position 10 is the first row of page 2; with the newest first, the oldest of the eleven
        // lands there.
        assertEquals("（原创）原创页1", ((Map<?, ?>) list().getItemAtPosition(10)).get("title"));
        PushServer.scrollToEnd(list(), this::footer);                      // load more at the footer
        assertEquals(total, rows());

        shadowOf(list()).performItemClick(0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(WebContributeAcitvity.class.getName(), started.getComponent().getClassName());
        assertEquals("（原创）原创页11", started.getStringExtra("TITLE"));
        // The reader's link is the server base followed by the row's relative filelink.
        assertEquals(IWriteServer.base() + first.get("filelink"), started.getStringExtra("LINK"));

        // the server wrote the day's file (the list's first page); 刷新 now reads it
        String file = IWriteServer.fetch("ycwrite/YC" + PushServer.today() + ".html");
        // The file holds exactly ten records, one page, not the whole list.
        assertEquals(10, PushServer.records(file));
        a.findViewById(R.id.btn_push_refresh).performClick();
        // Refresh replaces the eleven-plus rows with the file's ten, and the footer then reports
        // nothing more to load.
        TestSupport.waitUntil(() -> rows() == 10);
        assertEquals("》》 没有更多了 《《", footer());
    }
}
