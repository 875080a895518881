/*
 * Drives the article reader (SelfContentActivity) and the favourites screen (UserActivity) through
 * Robolectric against the local test server, which is started before every test. Each reader test
 * opens the reader through read, which returns only after the comment view becomes visible, so
 * assertions never run against a half-loaded screen. Comments and shares are checked twice: once
 * on screen and once by asking the server directly through IWriteServer.fetch. Favourites stored
 * from reader screens must then appear in UserActivity, because both screens use CacheInfoMgr's
 * stored-article records, keyed as title, '+', subtype.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.zhou.iwrite.server.IWriteServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reader of library articles (SelfContentActivity, which the lists start) and the favourites (UserActivity). */
@RunWith(RobolectricTestRunner.class)
public class ArticleReaderTest {

    @Before
    public void setUp() {
        // Started before every test so that the reader's network calls and the direct fetches in
        // the assertions reach the same server.
        TestSupport.startServer();
    }

    /** The reader as WriteListActivity starts it, with the article shown. */
    private static ActivityController<SelfContentActivity> read(String title, String subtype) {
        // The extras use the string-resource keys the reader reads: the title goes under
        // write_name and the subtype under write_subtype. The subtype also becomes part of the
        // favourite key, as the title+subtype checks below show.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), SelfContentActivity.class)
                .putExtra(TestSupport.str(R.string.write_name), title).putExtra(TestSupport.str(R.string.write_subtype), subtype);
        // setup takes the activity through create, start and resume, but the article and comments
        // still arrive later, hence the wait that follows.
        ActivityController<SelfContentActivity> c = Robolectric.buildActivity(SelfContentActivity.class, it).setup();
        View comments = c.get().findViewById(R.id.tv_comment);
        // A visible comment view marks the end of loading; without this wait, the text and store
        // assertions would race with the load.
        TestSupport.waitUntil(() -> comments.getVisibility() == View.VISIBLE);
        return c;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String comments(String title) throws Exception {
        // Reads the comment list for a title straight from the server, with the title encoded by
        // IWriteServer.enc, so tests can check what was stored without relying on the screen.
        return IWriteServer.fetch("get_comment.asp?pushid=" + IWriteServer.enc(title));
    }

    @Test
    public void readerShowsTheArticleStoresItAndChangesTheFont() {
        SelfContentActivity a = read("春天来了", "xiaoxue").get();
        assertTrue(text(a, R.id.tv_htmlview).contains("小草从地里探出头来"));
        assertEquals("春天来了", text(a, R.id.tv_TitleInfo));

        // Storing relabels the button and writes a favourite keyed as the title, '+', and the
        // subtype.
        a.findViewById(R.id.btn_store).performClick();
        assertEquals("已收藏", text(a, R.id.btn_store));
        assertTrue(CacheInfoMgr.Instance().isStoreArticalValidinDB(a, "春天来了+xiaoxue"));

        ((Spinner) a.findViewById(R.id.sp_fontsize)).setSelection(3);
        // The spinner's selection listener runs through the main looper, so the looper must be
        // idled before the text size and the saved preference are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected pixel size is the sp value at index 3 times scaledDensity; for example, a
        // value of 20 with scaledDensity 1.5 gives 30.0 px.
        float px = SpinnerAdapter.FontSizeArr[3] * a.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(px, ((TextView) a.findViewById(R.id.tv_htmlview)).getTextSize(), 0.01f);
        // The chosen spinner index is what gets persisted under font_size, not the pixel size; the
        // default of 1 would show up only if nothing was written.
        assertEquals(3, TestSupport.prefs().getInt(TestSupport.str(R.string.font_size), 1));
    }

    @Test
    public void commentIsPostedAndShownButEmptyLongOrUnregisteredOnesAreNot() throws Exception {
        // Registering supplies the net name that the reader puts in front of each comment, as the
        // name, a full-width colon, and the text.
        TestSupport.registeredUser("ZWBreader5", "读者甲", 0);
        SelfContentActivity a = read("我的老师", "xiaoxue").get();
        EditText box = a.findViewById(R.id.edt_discuss_content);
        // The nanoTime suffix makes the comment unique, so a comment left on the server by an
        // earlier run cannot satisfy the matches below.
        String mine = "讲得生动有趣" + System.nanoTime();
        box.setText(mine);
        a.findViewById(R.id.btn_discuss_push).performClick();
        TestSupport.waitUntil(() -> text(a, R.id.tv_comment).contains("读者甲：" + mine));
        // A successful post also empties the input box.
        assertEquals("", box.getText().toString());
        assertTrue(comments("我的老师").contains("读者甲：" + mine));
        // Snapshot of the server's comments; none of the three refused posts below may change it.
        String stored = comments("我的老师");

        box.setText("   ");                                        // empty: ignored
        a.findViewById(R.id.btn_discuss_push).performClick();
        // Whitespace-only input is dropped silently: no dialog appears and the push button stays
        // enabled.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(a.findViewById(R.id.btn_discuss_push).isEnabled());
        // An array of 151 zero chars, each replaced by one character, gives a 151-character
        // comment, one over the limit.
        box.setText(new String(new char[151]).replace('\0', '长'));  // over 150: refused
        a.findViewById(R.id.btn_discuss_push).performClick();
        assertEquals("评论不能超出150字！", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Removing the net-name preference is what makes the next post count as coming from an
        // unregistered user.
        TestSupport.prefs().edit().remove(TestSupport.str(R.string.net_name)).commit();
        box.setText("没有注册");                                     // not registered: asked to register
        a.findViewById(R.id.btn_discuss_push).performClick();
        assertEquals("需要注册用户才可以发表作文评论！", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Matching the earlier snapshot proves that none of the refused posts reached the server.
        assertEquals(stored, comments("我的老师"));
    }

    @Test
    public void readingTenSecondsEarnsFiftyPoints() throws Exception {
        // Starting at 100 points makes the reward visible as a change to 150.
        TestSupport.registeredUser("ZWBreader6", "读者乙", 100);
        ActivityController<SelfContentActivity> c = read("我的妈妈", "xiaoxue");
        // The activity is torn down right after the article loads, so the visit is too short to
        // earn points and the score stays at 100.
        c.pause().stop().destroy();                                 // a short visit earns nothing
        assertEquals(100, TestSupport.prefs().getInt(TestSupport.str(R.string.user_score_key), 0));

        c = read("我的妈妈", "xiaoxue");
        // Sleeping 10,100 ms leaves a 100 ms margin over the ten-second threshold, so the reward
        // does not depend on timing jitter.
        Thread.sleep(10_100);                                       // the activity reads the wall clock
        c.pause().stop().destroy();
        // 100 plus 50 gives 150, and the reward is announced in a toast padded with spaces.
        assertEquals(150, TestSupport.prefs().getInt(TestSupport.str(R.string.user_score_key), 0));
        assertEquals("  阅读获得 50 个积分  ", ShadowToast.getTextOfLatestToast());
    }

    // Uses the server's TalkCalls (save_sharemsg_main1_asp, get_talkmsg_main_asp).
    @Test
    public void shareToTheSchoolGroupStoresALinkMessage() throws Exception {
        TestSupport.registeredUser("ZWBreader7", "读者丙", 0);
        // The preference is written before the reader opens; the share below is expected to
        // succeed with it set to "4".
        TestSupport.prefs().edit().putString(TestSupport.str(R.string.can_send_score), "4").commit();
        SelfContentActivity a = read("第一次洗碗", "xiaoxue").get();
        a.findViewById(R.id.btn_share).performClick();
        // Choosing this item starts TalkMainActivity at once with group type prim, while the post
        // itself finishes asynchronously, which is why the success toast is awaited.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // 分享小学堂
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(TalkMainActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("prim", it.getStringExtra(TestSupport.str(R.string.group_typeid_key)));
        TestSupport.waitUntil(() -> "  分享成功！  ".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the prim group's message list back as this user; the stored message must be of the
        // link type and must carry the article title.
        String msgs = IWriteServer.fetch("get_talkmsg_main.asp?userid1=ZWBreader7&talktype=sky&page=1&newid=0&groupid=prim");
        assertTrue(msgs, msgs.contains("cnttype=link") && msgs.contains("第一次洗碗"));
    }

    @SuppressWarnings("unchecked")
    private static String row(ListView lv, int i) {
        // List rows are maps, and the title is held under the key name.
        return ((Map<String, String>) lv.getAdapter().getItem(i)).get("name");
    }

    @Test
    public void favouritesAreListedFilteredOpenedRemovedAndCleared() {
        // Two favourites with different titles and subtypes give the search filter below something
        // to narrow.
        read("我的妈妈", "xiaoxue").get().findViewById(R.id.btn_store).performClick();
        read("秋天的校园", "chuzhong").get().findViewById(R.id.btn_store).performClick();
        // UserActivity reads the favourites when it is built, so it is built only after both have
        // been stored.
        UserActivity u = Robolectric.buildActivity(UserActivity.class).setup().get();
        ListView lv = u.findViewById(R.id.lv_storelist);
        assertEquals(2, lv.getAdapter().getCount());

        u.findViewById(R.id.btn_find).performClick();
        assertEquals(View.VISIBLE, u.findViewById(R.id.layout_find).getVisibility());
        ((EditText) u.findViewById(R.id.et_find)).setText("秋天");
        // Typing in the find box refilters the adapter immediately, without idling the looper.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("秋天的校园", row(lv, 0));

        // A row tap opens a dialog in which item 0 opens the reader with the row's title and
        // subtype, and item 1 removes the favourite.
        shadowOf(lv).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // 阅读作文
        Intent it = shadowOf(u).getNextStartedActivity();
        assertEquals(SelfContentActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("秋天的校园", it.getStringExtra(TestSupport.str(R.string.write_name)));
        assertEquals("chuzhong", it.getStringExtra(TestSupport.str(R.string.write_subtype)));
        shadowOf(lv).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // 取消收藏
        // The removal shows up both in the visible list and in the database.
        assertEquals(0, lv.getAdapter().getCount());
        assertFalse(CacheInfoMgr.Instance().isStoreArticalValidinDB(u, "秋天的校园+chuzhong"));

        ((EditText) u.findViewById(R.id.et_find)).setText("");
        // Clearing the search text brings back the remaining favourite.
        assertEquals("我的妈妈", row(lv, 0));
        // Clear asks for confirmation; in this dialog the negative button performs the clear, and
        // idling the looper lets the list refresh before the count is checked.
        u.findViewById(R.id.btn_clear).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lv.getAdapter().getCount());
        assertTrue(CacheInfoMgr.Instance().getStoreArticalsfromDB(u, new java.util.HashSet<String>()).isEmpty());
    }
}
