/*
 * Drives the 我的 tab of MainActivity and the score shop, gift, feedback and shop screens in
 * Robolectric against the replacement server, then checks both what the screens show and what the
 * server stored, read through ServerState. Each test registers a fresh "ZWB" + nanoTime user,
 * because the server's tables are shared by all tests of the run and records are told apart by
 * user id. launchMain, userTab and userState set up the tab. scrollToEnd makes a ListView ask for
 * its next page. footer reads the list's last row, so expected counts are written as items + 1.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragUserClass;
import com.example.zhou.iwrite.server.IWriteServer;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 我的 tab, the score shop, the gift exchanges, the shop page and feedback. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Runs once for the class, so every test shares one server and its stored records; the
     * failed-page test stops it and restarts it in a finally block so that the tests after it
     * still find it running.
     */
    @BeforeClass
    public static void server() {
        startServer();
    }


    /**
     * Casts without checking: a missing id gives a NullPointerException and a non-text view gives
     * a ClassCastException, either of which fails the test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list's footer view ("》》 ... 《《"), the last item of the ListView's adapter. */
    private static String footer(ListView lv) {
        // Builds the footer row afresh with a null convertView, so the text shows the adapter's
        // current state even when nothing is laid out on screen.
        return ((TextView) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.tv_footer)).getText().toString();
    }

    /** Scrolled to the footer, then at rest: the list asks for its next page. */
    private static void scrollToEnd(ListView lv) {
        // Selecting the last row (the footer) and then giving the list a fixed 480x800 size and
        // layout gives it visible positions that reach the footer; the IDLE state is then sent
        // straight to the list's own scroll listener, since no real fling happens.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** The intent ScoreShopActivity builds for a gift of its list. */
    private static Intent giftIntent(String cptype, String score, String script) {
        // Uses the same three extras as the shop's list, so a test can open the gift page directly
        // instead of clicking through ScoreShopActivity.
        return new Intent(RuntimeEnvironment.getApplication(), ShowGiftInfoActivity.class).putExtra("cptype", cptype).putExtra("score", score).putExtra("script", script);
    }

    private static List<Map<String, String>> exchanges(String uid) throws Exception {
        // table returns a copy, so removeIf changes only this list and not the server's table;
        // keeping rows whose userid matches drops exchanges made by other tests in the shared
        // table.
        List<Map<String, String>> t = ServerState.table("giftbuy");
        t.removeIf(b -> !uid.equals(b.get("userid")));
        return t;
    }

    static MainActivity launchMain() {
        // setup() runs the whole create-start-resume sequence; waiting until a service has been
        // started marks the end of the start-up calls before any dialog is dismissed.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Closes every dialog shown so far, whether showing or not, so later dialog lookups find
        // only what the test itself opened.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();      // sign-in, package offer
        CacheInfoMgr.Instance().setNeedDnLoadNewDb(false);                // a pending package lights the dot too
        return a;
    }

    static View userTab(MainActivity a) {
        // Idling the main looper lets the fragment transaction started by the click commit, so the
        // tab fragment and its view exist when the loop below looks for them.
        a.findViewById(R.id.btn_nav_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof FragUserClass) return f.getView();
        throw new AssertionError("no 我的 tab");
    }

    private static void userState(String state) {
        // Sends the state string on the receiver's action with the USER_STATE extra; idling right
        // after lets the receiver update the views before the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.example.zhou.iwrite.DNLOADRECIVER").putExtra("USER_STATE", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tab mixes two sources: name and score (320) come from the registered user and the grade
     * from preferences, while the answer score, fans, reminders, talk and comment counts come from
     * the broadcast state (score=30 shows as 答题得分：30).
     */
    @Test
    public void userTabShowsTheUsersFiguresAndItsDotClears() {
        registeredUser("ZWB" + System.nanoTime(), "小林", 320);
        // Grade value 2 is shown as 三年级 below.
        prefs().edit().putInt(str(R.string.user_grade), 2).commit();
        MainActivity a = launchMain();
        String state = "answercount=0;exanswernum=0;askcount=0;talkmsgcount=2;talkmainmsgcount=0;fanscount=4;scarecount=1;imgurl=;pushcmtnum=5;score=30;";
        userState(state);
        View dot = a.findViewById(R.id.btn_nav_user_tip);
        assertEquals(View.VISIBLE, dot.getVisibility());

        View tab = userTab(a);
        assertEquals("小林", text(tab, R.id.tv_user_name));
        assertEquals("三年级", text(tab, R.id.tv_user_grade));
        assertEquals("积分：320", text(tab, R.id.tv_user_score));
        assertEquals("答题得分：30", text(tab, R.id.tv_answer_score));
        assertEquals("粉丝：4", text(tab, R.id.tv_fans_count));
        assertEquals("提醒：1", text(tab, R.id.tv_scare_count));
        assertEquals("2", text(tab, R.id.tv_talk_count));
        assertEquals("评论 5", text(tab, R.id.tv_cmt_count));

        // Switches away from the tab first; the same state sent again gives no dot because the tab
        // has already shown those figures.
        a.findViewById(R.id.btn_nav_wenku).performClick();
        userState(state);                                           // what the tab has shown: no dot
        assertNotEquals(View.VISIBLE, dot.getVisibility());
        // Changing only fanscount from 4 to 5 is enough to light the dot again.
        userState(state.replace("fanscount=4;", "fanscount=5;"));   // a new fan: the dot again
        assertEquals(View.VISIBLE, dot.getVisibility());
    }

    @Test
    public void answerScoreIsFivePointsForEachAnswerTheServerHolds() throws Exception {
        // The title includes the uid so that HelpQaTest.answer finds this test's request and no
        // other.
        String uid = "ZWB" + System.nanoTime(), title = "请教开头" + uid;
        registeredUser(uid, "小答", 0);
        MainActivity a = launchMain();
        org.robolectric.android.controller.ServiceController<DnUserStateService> state = MainActivityTest.runStartedService(DnUserStateService.class);
        View tab = userTab(a);
        // Waits for the first state fetch to show 0 before asking, so the later 10 can come only
        // from the two answers given here.
        waitUntil(() -> "答题得分：0".equals(text(tab, R.id.tv_answer_score)) && CacheInfoMgr.Instance().getFansCount() == 0);
        HelpQaTest.ask("ZWBasker" + uid, "提问", title, "0");
        HelpQaTest.answer(title, uid, "小答");                      // two answers on the request's page
        HelpQaTest.answer(title, uid, "小答");
        // Sends the started service another start command so that it fetches the user state again;
        // two answers at 5 points each give 10.
        state.startCommand(0, 2);
        waitUntil(() -> "答题得分：10".equals(text(tab, R.id.tv_answer_score)));
    }

    @Test
    public void userTabOpensTheUsersScreens() {
        String uid = "ZWB" + System.nanoTime();
        registeredUser(uid, "小木", 0);
        MainActivity a = launchMain();
        View tab = userTab(a);
        // buttons and screens are paired by index; each click must start exactly the next
        // activity, because getNextStartedActivity takes intents off the queue in order.
        int[] buttons = {R.id.btn_user_info, R.id.btn_user_talk, R.id.btn_user_push, R.id.btn_user_shop, R.id.btn_user_feedback};
        Class<?>[] screens = {RegUserActivity.class, TalkCenterActivity.class, PushListActivity.class, ScoreShopActivity.class, FeedBackActivity.class};
        Intent[] started = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            tab.findViewById(buttons[i]).performClick();
            started[i] = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
        }
        // Index 1 is the talk button: it opens the talk centre on the type that lists all talks;
        // index 2 opens the push list with the self-list address and ?username=uid.
        assertEquals(str(R.string.talk_type_all), started[1].getStringExtra(str(R.string.talk_cennter_type)));
        assertEquals("我的发表", started[2].getStringExtra("TITLE"));
        assertEquals(str(R.string.get_contribute_selflist_asp) + "?username=" + uid, started[2].getStringExtra("LINK"));
    }

    @Test
    public void scoreShopPagesTheGiftTypesAndOpensAGift() {
        // The registered score of 450 is what the header shows once the list has loaded.
        registeredUser("ZWB" + System.nanoTime(), "小商", 450);
        ScoreShopActivity a = Robolectric.buildActivity(ScoreShopActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScoreShopActivity.class)).setup().get();
        ListView lv = a.findViewById(R.id.lv_giftlist);
        // The first page holds 8 gifts plus the footer row, and its footer asks for an upward
        // swipe.
        waitUntil(() -> lv.getAdapter().getCount() == 8 + 1);
        assertEquals("当前积分：450", text(a.getWindow().getDecorView(), R.id.tv_curscore));
        assertEquals("》》 向上滑动加载 《《", footer(lv));

        // Loading the next page brings the list to the 10 gifts of the seed plus the footer;
        // position 9 is the tenth gift, 学习机.
        scrollToEnd(lv);
        waitUntil(() -> footer(lv).equals("》》 没有更多了 《《"));
        assertEquals(10 + 1, lv.getAdapter().getCount());          // the [gifts] seed: 10 gifts
        assertEquals("学习机", text(lv.getAdapter().getView(9, null, lv), R.id.tv_gift_name));

        // Position 1 is the second gift; its extras carry that gift's type, score and description
        // to ShowGiftInfoActivity.
        lv.performItemClick(null, 1, 1);
        Intent gift = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowGiftInfoActivity.class.getName(), gift.getComponent().getClassName());
        assertEquals("笔记本", gift.getStringExtra("cptype"));
        assertEquals("300", gift.getStringExtra("score"));
        assertEquals("说明：A5 加厚笔记本一本，记下每天的好词好句", gift.getStringExtra("script"));
        // The my-gifts button opens the gift page with an empty cptype, the form the other tests
        // use to show only the user's own exchanges.
        a.findViewById(R.id.btn_togift).performClick();
        assertEquals("", shadowOf(a).getNextStartedActivity().getStringExtra("cptype"));
        a.findViewById(R.id.btn_toshop).performClick();
        assertEquals(TaoBaoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGiftPageThatFailedIsAskedForAgain() {
        ScoreShopActivity a = Robolectric.buildActivity(ScoreShopActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScoreShopActivity.class)).setup().get();
        ListView lv = a.findViewById(R.id.lv_giftlist);
        waitUntil(() -> lv.getAdapter().getCount() == 8 + 1);
        // With the server stopped the page request fails and a toast reports it; startServer in
        // finally brings it back even if the wait times out.
        IWriteServer.stop();
        try {
            scrollToEnd(lv);
            waitUntil(() -> "信息读取失败!".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            startServer();
        }
        // Scrolling again asks for the same page: ending at 10 + 1 rows with 学习机 at position 9
        // shows that the failed page was neither skipped nor added twice.
        scrollToEnd(lv);
        waitUntil(() -> footer(lv).equals("》》 没有更多了 《《"));
        assertEquals(10 + 1, lv.getAdapter().getCount());
        assertEquals("学习机", text(lv.getAdapter().getView(9, null, lv), R.id.tv_gift_name));
    }

    @Test
    public void givingAGiftBackFromPageTwoReloadsTheListFromPageOne() throws Exception {
        String uid = "ZWB" + System.nanoTime();
        registeredUser(uid, "小多", 0);
        // Posts 11 exchanges directly, with buyids ending 10 to 20, so they are distinct and the
        // user's list needs a second page (10 + 1).
        for (int i = 10; i < 21; i++)
            assertEquals(200, ServerState.post("charge_gift.asp", "userid", uid, "cptype", "精美书签", "cpscore", "100", "buyid", "202401011200000" + i));
        // An empty cptype opens the page as a list of the user's own exchanges only.
        ShowGiftInfoActivity a = Robolectric.buildActivity(ShowGiftInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShowGiftInfoActivity.class).putExtra("cptype", "")).setup().get();
        ListView lv = a.findViewById(R.id.lv_usergiftlist);
        waitUntil(() -> lv.getAdapter().getCount() == 10 + 1);
        scrollToEnd(lv);
        waitUntil(() -> lv.getAdapter().getCount() == 11 + 1);
        // Giving back the first exchange refunds its 100 points to a user who started at 0; the
        // list is then reloaded from page one, where the 10 that remain fill a page and show 10 +
        // 1 rows, not 11 + 1.
        lv.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gifttoscore).performClick();
        waitUntil(() -> prefs().getInt(str(R.string.user_score_key), 0) == 100 && lv.getAdapter().getCount() == 10 + 1);
        assertEquals(10, exchanges(uid).size());
    }

    @Test
    public void exchangeAGiftCopyItsCodeAndGiveItBack() throws Exception {
        String uid = "ZWB" + System.nanoTime();
        registeredUser(uid, "小换", 450);
        ShowGiftInfoActivity a = Robolectric.buildActivity(ShowGiftInfoActivity.class,
                giftIntent("笔记本", "300", "说明：A5 加厚笔记本一本，记下每天的好词好句")).setup().get();
        View root = a.getWindow().getDecorView();
        ListView lv = a.findViewById(R.id.lv_usergiftlist);
        waitUntil(() -> footer(lv).equals("》》 没有更多了 《《"));
        assertEquals("当前积分：450", text(root, R.id.tv_user_score));

        // Exchanging the 300-point gift from 450 leaves 150, both on screen and in preferences;
        // the server then holds one giftbuy row for this user.
        a.findViewById(R.id.btn_scorechg).performClick();
        waitUntil(() -> lv.getAdapter().getCount() == 1 + 1);
        assertEquals("当前积分：150", text(root, R.id.tv_user_score));
        assertEquals(150, prefs().getInt(str(R.string.user_score_key), 0));
        List<Map<String, String>> stored = exchanges(uid);
        assertEquals(1, stored.size());
        assertEquals("笔记本", stored.get(0).get("cptype"));
        assertEquals("300", stored.get(0).get("score"));
        String buyid = stored.get(0).get("buyid");
        // The row shows the buyid the server stored, marked as still valid.
        assertEquals("兑换码：" + buyid + "（有效）", text(lv.getAdapter().getView(0, null, lv), R.id.tv_gift_buyid));

        lv.performItemClick(null, 0, 0);
        // The copy button in the row's dialog puts exactly the buyid on the clipboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_copybuyid).performClick();
        assertEquals(buyid, ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        lv.performItemClick(null, 0, 0);
        // Giving the gift back restores 450 and leaves only the footer row (count 1), with no
        // giftbuy row left for the user.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gifttoscore).performClick();
        waitUntil(() -> text(root, R.id.tv_user_score).equals("当前积分：450") && lv.getAdapter().getCount() == 1);
        assertEquals(450, prefs().getInt(str(R.string.user_score_key), 0));
        assertTrue(exchanges(uid).isEmpty());
    }

    @Test
    public void feedbackIsSentAndStored() throws Exception {
        // The stored content is the typed text with the app's version name appended in
        // parentheses, found in the feedback table by the username of the user registered here.
        String uid = "ZWB" + System.nanoTime();
        registeredUser(uid, "小反", 0);
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class)).setup().get();
        ((EditText) a.findViewById(R.id.et_feed_title)).setText("作文分类");
        ((EditText) a.findViewById(R.id.et_feed_content)).setText("希望多一些初中的作文");
        a.findViewById(R.id.btn_feed_content).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("亲，非常感谢您的宝贵意见！\r\n我们必将全力改进！", message(done));
        Map<String, String> stored = null;
        for (Map<String, String> f : ServerState.table("feedback")) if (uid.equals(f.get("username"))) stored = f;
        assertNotNull(stored);
        assertEquals("作文分类", stored.get("title"));
        assertEquals("希望多一些初中的作文(" + CacheInfoMgr.getVerName(a) + ")", stored.get("content"));
        // The negative button of the thank-you dialog closes the screen once the looper has run.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void shopPageShowsTheShopLinkOfTheBannerList() throws Exception {
        // Reads the shop link the same way the app parses server lists; the test only checks that
        // the link is not empty before comparing URLs.
        String banners = IWriteServer.fetch("get_bannerlist.asp");
        String link = CacheInfoMgr.getValueByKey(banners, "shoplink");
        assertTrue("the server lists banners with their shop links", link.length() > 0);
        TaoBaoActivity a = Robolectric.buildActivity(TaoBaoActivity.class, new Intent(RuntimeEnvironment.getApplication(), TaoBaoActivity.class)).setup().get();
        // The WebView is the first child of the container, so a layout with another first child
        // would break this cast.
        WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.taobao_web_container)).getChildAt(0);
        waitUntil(() -> link.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(View.GONE, a.findViewById(R.id.tv_shop_tip).getVisibility());
        a.findViewById(R.id.btn_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedExchangesAndEmptyFeedback() throws Exception {
        // a gift costing more than the user's score: the code's message, nothing stored
        String uid = "ZWB" + System.nanoTime();
        // 100 points is less than the gift's 300: the page answers with its own message and the
        // stored score stays 100.
        registeredUser(uid, "小少", 100);
        ShowGiftInfoActivity poor = Robolectric.buildActivity(ShowGiftInfoActivity.class, giftIntent("笔记本", "300", "说明：")).setup().get();
        poor.findViewById(R.id.btn_scorechg).performClick();
        assertEquals("亲，积分不足以兑换哟！", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(100, prefs().getInt(str(R.string.user_score_key), 0));

        // no user id yet: the way to registration
        prefs().edit().remove(str(R.string.user_key)).commit();
        // With the user key removed the same button offers registration; its positive button opens
        // RegUserActivity, and no exchange is stored for uid.
        poor.findViewById(R.id.btn_scorechg).performClick();
        AlertDialog reg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("亲，建议您注册后再进行积分兑换！", message(reg));
        reg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegUserActivity.class.getName(), shadowOf(poor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(exchanges(uid).isEmpty());

        // a gift given back on another device: the server refuses the second refund
        String uid2 = "ZWB" + System.nanoTime();
        registeredUser(uid2, "小退", 450);
        // The exchange is made directly on the server so that it can also be deleted there below,
        // as another device would do.
        assertEquals(200, ServerState.post("charge_gift.asp", "userid", uid2, "cptype", "精美书签", "cpscore", "100", "buyid", "20240101120000000"));
        ShowGiftInfoActivity mine = Robolectric.buildActivity(ShowGiftInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShowGiftInfoActivity.class).putExtra("cptype", "")).setup().get();
        ListView lv = mine.findViewById(R.id.lv_usergiftlist);
        waitUntil(() -> lv.getAdapter().getCount() == 1 + 1);
        // With an empty cptype the gift detail block is hidden and only the list is shown.
        assertEquals(View.GONE, mine.findViewById(R.id.layout_gift).getVisibility());
        // The exchange is deleted on the server while this screen still lists it, so the refund
        // asked for from the row is refused and the score stays 450.
        assertEquals(200, ServerState.post("del_gift.asp", "userid", uid2, "buyid", "20240101120000000"));
        lv.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gifttoscore).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message(ShadowAlertDialog.getLatestAlertDialog()).equals("系统错误，兑换失败！"));
        assertEquals(450, prefs().getInt(str(R.string.user_score_key), 0));

        // feedback without a title (blank counts as empty): refused before sending
        FeedBackActivity fb = Robolectric.buildActivity(FeedBackActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class)).setup().get();
        ((EditText) fb.findViewById(R.id.et_feed_title)).setText("  ");
        ((EditText) fb.findViewById(R.id.et_feed_content)).setText("没有标题");
        // A title of spaces counts as empty; idling lets any queued work run before the table is
        // checked for a row under uid2, who is the registered user at this point.
        fb.findViewById(R.id.btn_feed_content).performClick();
        assertEquals("标题不可以是空哟！", message(ShadowAlertDialog.getLatestAlertDialog()));
        shadowOf(Looper.getMainLooper()).idle();
        for (Map<String, String> f : ServerState.table("feedback")) assertNotEquals(uid2, f.get("username"));

        // a withdrawal request without a contact: refused before sending
        CacheInfoMgr.Instance().setGetMoneyState(true);
        // The withdrawal mode is turned on only for this screen's setup and click, and turned off
        // again at once so later tests see the normal feedback form; an empty contact is refused
        // before sending.
        FeedBackActivity money = Robolectric.buildActivity(FeedBackActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class)).setup().get();
        money.findViewById(R.id.btn_feed_content).performClick();
        CacheInfoMgr.Instance().setGetMoneyState(false);
        assertEquals("联系方式不可为空哟！", message(ShadowAlertDialog.getLatestAlertDialog()));
        shadowOf(Looper.getMainLooper()).idle();
        for (Map<String, String> f : ServerState.table("feedback")) assertNotEquals(uid2, f.get("username"));
    }
}
