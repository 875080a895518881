/*
 * Checks WebContentActivity, the reader opened with LINK set to get_showwrite_asp?id=<id> and a
 * TITLE, against the local server. It waits for the body text, then exercises the font-size
 * spinner, the favourite toggle kept by CacheInfoMgr, the reading points granted when the reader
 * closes, and the text file that a favourite writes.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The reader of server-held articles (get_showwrite links of the hot list): text, font size, favourite, reading points. */
@RunWith(RobolectricTestRunner.class)
public class WebContentActivityTest {

    /** As FragPushClass starts it for a row whose link is not a contribution. */
    private static ActivityController<WebContentActivity> open(String title, String id) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebContentActivity.class);
        // The id is passed through PushServer.enc, the same way the other tests build their query
        // ids; setup() runs create, start and resume.
        i.putExtra("LINK", TestSupport.str(R.string.get_showwrite_asp) + "?id=" + PushServer.enc(id));
        i.putExtra("TITLE", title);
        return Robolectric.buildActivity(WebContentActivity.class, i).setup();
    }

    @Test
    public void showsALibraryArticleWithFontSizeFavouriteAndReadingPoints() throws Exception {
        TestSupport.startServer();
        // The reader starts with 100 points, so a 50-point award shows up as 150.
        TestSupport.registeredUser("ZWBreader2", "读者二", 100);
        ActivityController<WebContentActivity> c = open("我的妈妈", "xiaoxue/我的妈妈");
        WebContentActivity a = c.get();
        TextView body = a.findViewById(R.id.tv_htmlview), title = a.findViewById(R.id.tv_TitleInfo);
        TestSupport.waitUntil(() -> body.getText().toString().startsWith("我的妈妈有一双会笑的眼睛。"));
        // Line breaks in the article arrive as "\r\n".
        assertTrue(body.getText().toString().contains("早饭。\r\n我生病的时候"));
        assertEquals("我的妈妈", title.getText().toString());
        // The original-work notice stays hidden for a library article.
        assertEquals(View.GONE, a.findViewById(R.id.tv_tipyc).getVisibility());

        ((Spinner) a.findViewById(R.id.sp_fontsize)).setSelection(3);
        // The chosen index is saved under font_size; the default 1 keeps the wait going until the
        // save happens.
        TestSupport.waitUntil(() -> TestSupport.prefs().getInt(TestSupport.str(R.string.font_size), 1) == 3);
        // The expected size is FontSizeArr[3] in sp, converted to pixels; the body and the title
        // must both use it.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SpinnerAdapter.FontSizeArr[3], a.getResources().getDisplayMetrics());
        assertEquals(px, body.getTextSize(), 0.01f);
        assertEquals(px, title.getTextSize(), 0.01f);

        TextView store = a.findViewById(R.id.btn_store);
        // The favourite is keyed by the title, a '+' and the full link.
        String key = "我的妈妈+" + a.getIntent().getStringExtra("LINK");
        store.performClick();
        assertEquals("已收藏", store.getText().toString());
        assertTrue(CacheInfoMgr.Instance().isStoreArticalValidinDB(a, key));
        store.performClick();
        assertEquals("收藏", store.getText().toString());
        assertFalse(CacheInfoMgr.Instance().isStoreArticalValidinDB(a, key));

        // more than 10 s read: +50 points when the reader closes
        ReflectionHelpers.setField(a, "lstartReadTime", System.currentTimeMillis() - 11_000);
        // The start time is set 11 s back so that closing counts as more than 10 s of reading;
        // destroying the reader grants the points, 100 + 50 = 150.
        c.pause().stop().destroy();
        assertEquals(150, TestSupport.prefs().getInt(TestSupport.str(R.string.user_score_key), 0));
        assertEquals("  阅读获得 50 个积分  ", ShadowToast.getTextOfLatestToast());

        // a link the server has no article for; closed at once: no points
        ActivityController<WebContentActivity> missing = open("没有这篇", "xiaoxue/没有这篇");
        TextView none = missing.get().findViewById(R.id.tv_htmlview);
        TestSupport.waitUntil(() -> none.getText().toString().equals("作文获取失败，请稍后再试..."));
        // An article the server cannot supply, closed at once, earns nothing, so the score stays
        // at 150.
        missing.pause().stop().destroy();
        assertEquals(150, TestSupport.prefs().getInt(TestSupport.str(R.string.user_score_key), 0));
    }

    @Test
    public void aBookmarkKeepsTheArticleItShows() throws Exception {
        TestSupport.startServer();
        WebContentActivity a = open("春天来了", "xiaoxue/春天来了").get();
        TextView body = a.findViewById(R.id.tv_htmlview);
        // The body is filled after the fetch, so the wait comes before the favourite click.
        TestSupport.waitUntil(() -> body.getText().length() > 0);
        a.findViewById(R.id.btn_store).performClick();
        // the stored copy, <store_path>/<title>.txt beside the app's databases, holds the text shown
        File stored = new File(a.getDatabasePath("x").getParent(), TestSupport.str(R.string.store_path) + "/春天来了.txt");
        // The file holds exactly the text on screen.
        assertEquals(body.getText().toString(), new String(Files.readAllBytes(stored.toPath())));
    }
}
