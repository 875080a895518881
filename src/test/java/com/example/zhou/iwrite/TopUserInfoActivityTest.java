/*
 * Drives TopUserInfoActivity under Robolectric against the local server that TestSupport starts,
 * and checks each feature both on screen and in the server's own figures. Before each test, two
 * users are created with ids that end in the current nanoTime: a viewer "me", registered through
 * TestSupport.registeredUser, and a target "ta". Each test opens ta's page with only an id, waits
 * for the nickname to load, and then clicks buttons and dialogs. Server updates arrive after the
 * clicks return, so every assertion about server state polls through waitUntil.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TestSupport.prefs;
import static com.example.zhou.iwrite.TestSupport.str;
import static com.example.zhou.iwrite.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.example.zhou.iwrite.server.IWriteServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Another user's page: figures, asks and answers, articles, follow, black list, points, chat. */
@RunWith(RobolectricTestRunner.class)
public class TopUserInfoActivityTest {
    private String me, ta;

    @Before
    public void users() throws Exception {
        TestSupport.startServer();
        // A fresh suffix for every test keeps follow counts, scores and black-list rows from one
        // test out of the next; n % 1000 (0 to 999) becomes part of ta's nickname.
        long n = System.nanoTime();
        me = "ZWBme" + n;
        ta = "ZWBta" + n;
        // The server credits a posted score only when a user first registers, so ta starts at 120
        // points, the figure the first test reads.
        post("save_reguser.asp", "username", ta, "netname", "小明" + n % 1000, "grade", "三年级", "score", "120");
        TestSupport.registeredUser(me, "小红", 100);
        // Puts me's server score at 100, level with the 100 held locally, so the points tests
        // start from 100 on both sides.
        post("save_userscore.asp", "username", me, "score", "100");      // as MainActivity saves it
    }

    /** A form POST to the server, as the app's okhttp FormBody sends it; returns the status. */
    static int post(String path, String... kv) throws Exception {
        // Keys are written raw and values URL-encoded in UTF-8, with pairs joined by '&'; for
        // example ("a", "x y", "b", "1") gives "a=x+y&b=1". kv must alternate key and value,
        // because an odd length makes kv[i + 1] throw.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        // The base address is the app's own ip_address string, so these posts reach the same
        // server the activity talks to.
        HttpURLConnection c = (HttpURLConnection) new URL(str(R.string.ip_address) + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) { o.write(sb.toString().getBytes(StandardCharsets.UTF_8)); }
        // getResponseCode sends the body and waits for the reply; only the status is returned and
        // the body is never read.
        return c.getResponseCode();
    }

    /** The server's figure for a user (get_top_userinfo_asp). */
    static String figure(String uid, String key) throws Exception {
        // Parses the "k=v;" reply with the app's own CacheInfoMgr.getValueByKey, so a figure reads
        // the way the activity would read it.
        return CacheInfoMgr.getValueByKey(IWriteServer.fetch("get_top_userinfo.asp?userid=" + uid), key);
    }

    /** Opened as WebViewActivity opens it from a help page: only the user id is known. */
    static TopUserInfoActivity open(String uid) {
        Bundle bd = new Bundle();
        bd.putString("userid", uid);
        // All other figures are blank, so every number on the page must come from the activity's
        // own fetch; the bundle travels under the "userid" extra.
        for (String k : new String[]{"username", "score", "asknum", "grade", "answernum", "connum", "fansnum", "imgurl"}) bd.putString(k, "");
        TopUserInfoActivity a = Robolectric.buildActivity(TopUserInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TopUserInfoActivity.class).putExtra("userid", bd)).setup().get();
        // A non-empty nickname shows that the server's reply has reached the views; later
        // assertions rely on this.
        waitUntil(() -> text(a, R.id.tv_top_username).length() > 0);
        return a;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    static Intent started(android.app.Activity a, Class<?> c) {
        // getNextStartedActivity consumes the intent, so each call checks the next launch; null
        // means nothing was started since the last call.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The give-points dialog: type the amount, press send. */
    static void give(TopUserInfoActivity a, String amount) {
        a.findViewById(R.id.btn_givescore).performClick();
        // The give button has just shown this dialog, and the amount field and send button live in
        // its window, not in the activity.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.getWindow().findViewById(R.id.et_myscore)).setText(amount);
        d.getWindow().findViewById(R.id.btn_sendscore).performClick();
    }

    /** A dialog button: its listener runs through the dialog's handler. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // The click only posts the listener to the dialog's handler, so the main looper must be
        // idled before anything it does can be seen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int score() {
        // The local points kept in preferences, 0 if none are stored.
        return prefs().getInt(str(R.string.user_score_key), 0);
    }

    @Test
    public void showsTheFiguresAndFollowingChangesTheCounts() throws Exception {
        TopUserInfoActivity a = open(ta);
        assertEquals("120", text(a, R.id.tv_top_userscore));
        assertEquals("三年级", text(a, R.id.tv_top_grade));
        assertEquals("0", text(a, R.id.tv_top_fans));

        // The label changes at once, but the server count changes later, so fansnum is polled
        // until it reaches 1.
        a.findViewById(R.id.btn_top_fans).performClick();
        assertEquals("已关注", text(a, R.id.btn_top_fans));
        waitUntil(() -> { try { return figure(ta, "fansnum").equals("1"); } catch (Exception e) { return false; } });
        // One follow also raises the follower's connum, here me's.
        assertEquals("1", figure(me, "connum"));
        // A second page load shows the count from the server, and the button shows the followed
        // state.
        TopUserInfoActivity again = open(ta);                              // the page shows the new count
        assertEquals("1", text(again, R.id.tv_top_fans));
        assertEquals("已关注", text(again, R.id.btn_top_fans));

        // Clicking again unfollows, and both counts fall back to 0.
        again.findViewById(R.id.btn_top_fans).performClick();
        assertEquals("关注", text(again, R.id.btn_top_fans));
        waitUntil(() -> { try { return figure(ta, "fansnum").equals("0"); } catch (Exception e) { return false; } });
        assertEquals("0", figure(me, "connum"));
    }

    @Test
    public void anUnreachableServerEndsTheLoadingWithANotice() {
        // With the server down, the page's fetch fails; the finally block restarts the server so
        // later tests still have one.
        IWriteServer.stop();
        try {
            // Only the userid key is set, unlike open(), and the page still ends its loading
            // without it.
            Bundle bd = new Bundle();
            bd.putString("userid", ta);
            TopUserInfoActivity a = Robolectric.buildActivity(TopUserInfoActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), TopUserInfoActivity.class).putExtra("userid", bd)).setup().get();
            waitUntil(() -> "信息加载失败！".equals(ShadowToast.getTextOfLatestToast()));
            // After the failure notice, the loading container is hidden rather than left spinning.
            assertEquals(View.INVISIBLE, a.findViewById(R.id.load_state_container).getVisibility());
        } finally {
            TestSupport.startServer();
        }
    }

    @Test
    public void givingPointsMovesThemOnTheServer() throws Exception {
        // With "134" under can_send_score the give button is visible; the last test stores "0"
        // there and the button is gone.
        prefs().edit().putString(str(R.string.can_send_score), "134").commit();
        TopUserInfoActivity a = open(ta);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_givescore).getVisibility());
        give(a, "30");
        // Giving 30 moves the points on both sides: me goes from 100 to 70, locally and on the
        // server, and ta goes from 120 to 150.
        waitUntil(() -> "转送积分成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast()).trim()));
        assertEquals(70, score());
        assertEquals("150", figure(ta, "score"));
        assertEquals("70", figure(me, "score"));
    }

    @Test
    public void blackListingIsKeptLocally() {
        TopUserInfoActivity a = open(ta);
        // Black-listing asks first; the positive button stores one BlackUser row in the app's
        // database and nothing on the server.
        a.findViewById(R.id.btn_blackuser).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("亲，是否要将TA加入黑名单？", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);       // 拉黑
        assertEquals("已拉黑", text(a, R.id.btn_blackuser));
        assertEquals(1, blackRows());

        // Undoing skips the dialog and deletes the row.
        a.findViewById(R.id.btn_blackuser).performClick();                 // undo, no question
        assertEquals("拉黑", text(a, R.id.btn_blackuser));
        assertEquals(0, blackRows());
    }

    private int blackRows() {
        // Opens the app's own SQLite database through MyOpenHelper and counts rows that match ta's
        // id and its nickname from the server; the database is closed in finally, even when the
        // query fails.
        SQLiteDatabase db = new MyOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.query("BlackUser", null, "username = ? and netname = ?", new String[]{ta, figureQuiet("username")}, null, null, null)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    private String figureQuiet(String key) {
        // Turns the checked exception into an AssertionError so that blackRows can call it without
        // declaring throws.
        try { return figure(ta, key); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    public void privateMessageOffersToFollowFirst() throws Exception {
        TopUserInfoActivity a = open(ta);
        // me does not follow ta yet, so talking first offers a follow; the positive button follows
        // and opens the chat.
        a.findViewById(R.id.btn_top_talk).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        press(d, DialogInterface.BUTTON_POSITIVE);       // 关注
        // TalkCenterActivity gets a bundle under "userid" with ta's id and its server nickname.
        Bundle peer = started(a, TalkCenterActivity.class).getBundleExtra("userid");
        assertEquals(ta, peer.getString("userid"));
        assertEquals(figure(ta, "username"), peer.getString("username"));
        assertEquals("已关注", text(a, R.id.btn_top_fans));
        waitUntil(() -> { try { return figure(ta, "fansnum").equals("1"); } catch (Exception e) { return false; } });

        a.findViewById(R.id.btn_top_talk).performClick();                  // following: straight to the chat
        // The dialog returned is the same object as before, so no new dialog appeared; once
        // following, the chat opens directly.
        assertSame(d, ShadowDialog.getLatestDialog());
        started(a, TalkCenterActivity.class);
    }

    // Needs the server's HelpCalls (savehelp_ask, get_search_help, get_search_answer_list).
    @Test
    public void asksAndAnswersOpenTheHelpPages() throws Exception {
        String title = "求助" + System.nanoTime();
        // Posts an ask for ta straight to the server; status 200 means it was stored, and the
        // title is unique for each run.
        assertEquals(200, post("savehelp_ask.asp", "username", ta, "netname", figure(ta, "username"), "grade", "三年级",
                "helpid", "20260101120000000", "helptitle", title, "helpcontent", "怎么写开头？", "score", "0"));
        TopUserInfoActivity a = open(ta);
        ListView lv = a.findViewById(R.id.lv_topinfo_list);
        // The asks list fills from the server after the page load, so the count is polled.
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        assertEquals(title, ((java.util.Map<?, ?>) lv.getAdapter().getItem(0)).get("helptitle"));
        // A row click opens WebViewActivity on a link under help_address, titled with
        // ex_help_title.
        lv.performItemClick(null, 0, 0);
        Intent page = started(a, WebViewActivity.class);
        assertTrue(page.getStringExtra("LINK").startsWith(str(R.string.help_address)));
        assertEquals(str(R.string.ex_help_title), page.getStringExtra("TITLE"));

        // ta has given no answers, so switching tabs empties the list and shows the load-state
        // text.
        a.findViewById(R.id.btn_top_answer).performClick();
        waitUntil(() -> text(a, R.id.tv_load_state).equals("暂无答复信息！"));
        assertEquals(0, lv.getAdapter().getCount());
    }

    // Needs the server's PushCalls (save_contribute_article, get_contribute_selflist).
    @Test
    public void articlesListOpensTheReader() throws Exception {
        String title = "我的作文" + System.nanoTime() % 100000;
        // Publishes an article for ta straight to the server; title and status are checked below.
        assertEquals(200, post("save_contribute_article.asp", "username", ta, "netname", figure(ta, "username"), "grade", "三年级",
                "school", "", "pushid", "20260101120000", "pushtitle", title, "pushcontent", "今天天气很好。", "maintype", ""));
        TopUserInfoActivity a = open(ta);
        waitUntil(() -> text(a, R.id.btn_top_push).equals("TA的发表(1)"));   // pushcount, with the asks list
        a.findViewById(R.id.btn_top_push).performClick();
        Intent list = started(a, PushListActivity.class);
        assertEquals("TA的发表", list.getStringExtra("TITLE"));
        // The list link is get_contribute_selflist_asp with ?username= and ta's id appended.
        assertEquals(str(R.string.get_contribute_selflist_asp) + "?username=" + ta, list.getStringExtra("LINK"));

        // Robolectric only records the launch, so the list activity is built by hand from the same
        // intent.
        PushListActivity p = Robolectric.buildActivity(PushListActivity.class, list).setup().get();
        assertEquals("TA的发表", text(p, R.id.tv_info));
        ListView lv = p.findViewById(R.id.lv_search_push);
        // Two rows: the one article plus the footer.
        waitUntil(() -> lv.getAdapter().getCount() == 2);                  // the article and the footer
        assertEquals(title, ((java.util.Map<?, ?>) lv.getAdapter().getItem(0)).get("title"));
        // An idle scroll asks for the next page; there is none, so the footer shows its
        // end-of-list text.
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("》》 没有更多了 《《", ((TextView) p.findViewById(R.id.tv_footer)).getText().toString());
        // A row click opens WebContributeAcitvity on a get_contribute_write_asp link, titled with
        // the article title.
        lv.performItemClick(null, 0, 0);
        Intent reader = started(p, WebContributeAcitvity.class);
        assertTrue(reader.getStringExtra("LINK").contains(str(R.string.get_contribute_write_asp)));
        assertEquals(title, reader.getStringExtra("TITLE"));
    }

    @Test
    public void refusesTooManyPointsGivingToSelfFollowingSelfAndUnregistered() throws Exception {
        prefs().edit().putString(str(R.string.can_send_score), "1").commit();
        TopUserInfoActivity a = open(ta);
        // 101 is more than the 100 held locally, so a dialog refuses before anything is sent.
        give(a, "101");                                                    // more than the 100 held
        assertEquals("亲，您的积分没有送出的积分多哟！",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Ten digits go past the nine-digit limit and give a toast instead.
        give(a, "1234567890");
        assertEquals("积分数据长度不可超过9位数！", ShadowToast.getTextOfLatestToast());
        // Now 150 is held locally but 100 on the server, so 120 passes the local check and the
        // server refuses it; afterwards local 150, ta 120 and me 100 are all unchanged.
        prefs().edit().putInt(str(R.string.user_score_key), 150).commit();   // the server holds 100 for me
        give(a, "120");
        waitUntil(() -> "转送积分失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(150, score());
        assertEquals("120", figure(ta, "score"));
        assertEquals("100", figure(me, "score"));

        // Gives me a server record with the nickname 小红 so that its own page loads a username; the
        // posted score 0 leaves its 100 points as they are.
        post("save_reguser.asp", "username", me, "netname", "小红", "grade", "三年级", "score", "0");
        TopUserInfoActivity mine = open(me);
        give(mine, "5");
        assertEquals("亲！不可给自己赠送积分！",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The app sends the follow, and a direct fetch of save_user_fans shows the server's
        // refusal; both of me's counts stay at 0.
        mine.findViewById(R.id.btn_top_fans).performClick();               // the server refuses it
        assertEquals("fail：不能关注自己", IWriteServer.fetch("save_user_fans?fansuser=" + me + "&conuser=" + me));
        assertEquals("0", figure(me, "fansnum"));
        assertEquals("0", figure(me, "connum"));

        // An empty net_name makes the viewer count as unregistered, and "0" under can_send_score
        // hides the give button.
        prefs().edit().putString(str(R.string.net_name), "").putString(str(R.string.can_send_score), "0").commit();
        TopUserInfoActivity guest = open(ta);
        assertEquals(View.GONE, guest.findViewById(R.id.btn_givescore).getVisibility());
        guest.findViewById(R.id.btn_top_fans).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("亲，您需要先注册才可以哟！", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The negative button leads to RegUserActivity, and the follow label stays unchanged.
        press(d, DialogInterface.BUTTON_NEGATIVE);       // 去注册
        started(guest, RegUserActivity.class);
        assertEquals("关注", text(guest, R.id.btn_top_fans));
    }
}
