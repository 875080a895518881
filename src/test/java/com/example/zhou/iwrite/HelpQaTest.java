/*
 * Drives the help Q&A flow end to end under Robolectric against the local IWriteServer. It covers
 * posting a request through PushHelpActivity, opening and answering it in WebViewActivity, the ask
 * tab's two lists and its nav dot, and posts that are refused or warned about first. The tab
 * fragment is hosted either alone in a bare FragmentActivity or inside MainActivity. Server
 * replies reach the app asynchronously, so tests poll with waitUntil instead of asserting at once.
 * Server rows outlive a test, so every user id and title carries the per-instance suffix n. The
 * helpers at the bottom fetch server pages, scrape form fields with regexes and post forms the way
 * the app and its web page do.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TestSupport.prefs;
import static com.example.zhou.iwrite.TestSupport.str;
import static com.example.zhou.iwrite.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragAskClass;
import com.example.zhou.iwrite.server.IWriteServer;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The help Q&A: posting a request, its page and answer, the tab's lists and its dot. */
@RunWith(RobolectricTestRunner.class)
public class HelpQaTest {
    /**
     * Base-36 nanosecond time. JUnit builds a new instance for each test method, so each test gets
     * its own suffix and its rows cannot collide with rows from other tests or earlier runs.
     */
    private final String n = Long.toString(System.nanoTime(), 36);

    /**
     * Runs before every test, so the server is up before any activity is built.
     */
    @Before
    public void server() {
        TestSupport.startServer();
    }

    @Test
    public void postRewardedRequestListsItAndSharesToSchool() {
        String uid = "ZWBask" + n, title = "“一丝不苟”造句-" + n;
        TestSupport.registeredUser(uid, "小红", 100);
        ActivityController<FragmentActivity> tab = hostAskTab();
        FragmentActivity host = tab.get();
        // The button only starts PushHelpActivity. The intent is taken from the host's shadow and
        // built through setup so the real activity handles it.
        host.findViewById(R.id.btn_ask_push).performClick();
        PushHelpActivity push = Robolectric.buildActivity(PushHelpActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) push.findViewById(R.id.et_help_title)).setText(title);
        ((EditText) push.findViewById(R.id.et_help_content)).setText("老师让造句，怎么写？");
        ((EditText) push.findViewById(R.id.et_help_score)).setText("30");
        push.findViewById(R.id.btn_push_content).performClick();
        // The post goes to the server off the main thread; the success dialog shows only once the
        // reply is handled.
        waitUntil(() -> "您已成功发布了相关内容".equals(dialogMessage()));
        assertEquals(70, prefs().getInt(str(R.string.user_score_key), 0));
        assertEquals("  悬赏消耗 30 个积分  ", ShadowToast.getTextOfLatestToast());
        // The search endpoint answers with key=value; records. Matching the whole record checks
        // title, net name and reward together.
        String mine = get("get_search_help.asp?username=" + uid + "&page=1");
        assertTrue(mine, mine.contains("helptitle=" + title + ";helpuser=小红;score=30;"));

        // The success dialog's positive button shares the request to the primary-school group
        // chat, shows a toast and finishes the activity.
        press(AlertDialog.BUTTON_POSITIVE);   // 分享到学堂
        Intent share = shadowOf(push).getNextStartedService();
        assertEquals(ShareHelpService.class.getName(), share.getComponent().getClassName());
        assertEquals(uid, share.getStringExtra("msgUid"));
        assertEquals(str(R.string.group_typeid_prim), share.getStringExtra("msgId"));
        assertEquals("已经分享到小学堂", ShadowToast.getTextOfLatestToast());
        assertTrue(push.isFinishing());
        // The school chat (the server's TalkCalls) stores the link message; TalkMainActivity reads it so.
        Robolectric.buildService(ShareHelpService.class, share).create().startCommand(0, 1);
        waitUntil(() -> get("get_talkmsg_main.asp?userid1=" + uid + "&talktype=sky&page=1&newid=0&groupid=prim")
                .contains("求助：(" + title + ")【点击打开】#@#TITLE=求助答疑#@#LINK=" + str(R.string.help_address) + "help_answer.asp?id="));

        // Pausing and resuming the host makes the tab reload its open list, which now includes the
        // new request.
        tab.pause().resume();               // back on the tab: the open list has the request
        ListView lv = host.findViewById(R.id.lv_ask_list);
        waitUntil(() -> row(lv, title) >= 0);
        // Renders the row through the adapter to check the reward and answer-count text the user
        // sees.
        View v = lv.getAdapter().getView(row(lv, title), null, lv);
        assertEquals("悬赏：30", ((TextView) v.findViewById(R.id.tv_ask_score)).getText().toString());
        assertEquals("回答：0", ((TextView) v.findViewById(R.id.tv_ask_answernum)).getText().toString());
    }

    @Test
    public void clearingTheScoreWhileTheRequestIsSentDeductsTheSentScore() {
        String uid = "ZWBclear" + n, title = "看图写话怎么写-" + n;
        TestSupport.registeredUser(uid, "小亮", 100);
        FragmentActivity host = hostAskTab().get();
        host.findViewById(R.id.btn_ask_push).performClick();
        PushHelpActivity push = Robolectric.buildActivity(PushHelpActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) push.findViewById(R.id.et_help_title)).setText(title);
        EditText score = push.findViewById(R.id.et_help_score);
        score.setText("30");
        push.findViewById(R.id.btn_push_content).performClick();
        // Cleared after the click but before the reply is handled; 30 is still deducted (100 → 70)
        // and the server stores 30.
        score.setText("");                     // cleared before the server's reply lands
        waitUntil(() -> "您已成功发布了相关内容".equals(dialogMessage()));
        assertEquals(70, prefs().getInt(str(R.string.user_score_key), 0));
        assertEquals("  悬赏消耗 30 个积分  ", ShadowToast.getTextOfLatestToast());
        assertTrue(get("get_search_help.asp?username=" + uid + "&page=1").contains("helptitle=" + title + ";helpuser=小亮;score=30;"));
    }

    @Test
    public void answerOnRequestPageIsRecordedAndRewarded() throws Exception {
        String asker = "ZWBasker" + n, uid = "ZWBhelper" + n, title = "写景作文怎么开头-" + n;
        ask(asker, "小树", title, "5");
        TestSupport.registeredUser(uid, "热心人", 100);
        FragmentActivity host = hostAskTab().get();
        ListView lv = host.findViewById(R.id.lv_ask_list);
        waitUntil(() -> row(lv, title) >= 0);
        // Clicking a row opens WebViewActivity with the request page in LINK and the help title in
        // TITLE.
        lv.performItemClick(null, row(lv, title), 0);
        Intent open = shadowOf(host).getNextStartedActivity();
        String link = open.getStringExtra("LINK");
        assertEquals(str(R.string.ex_help_title), open.getStringExtra("TITLE"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        // WebViewActivity puts its WebView as the first child of frame_layout_web.
        WebView wv = (WebView) ((FrameLayout) web.findViewById(R.id.frame_layout_web)).getChildAt(0);
        assertEquals(link, shadowOf(wv).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.findViewById(R.id.btn_tosearch).getVisibility());

        // The page's part: its form posts the answer, the server answers with the save_ok URL.
        String page = get(link.substring(str(R.string.help_address).length()));
        assertTrue(page.contains(title) && page.contains("悬赏 5 积分"));
        // Posts the page's own form: its action URL, the hidden id, uid and netname fields, plus
        // the answer text. The server replies with a redirect to the save_ok URL.
        String saveOk = postForm(field(page, "action=\"([^\"]+)\""), "id", field(page, "name=\"id\" value=\"([^\"]*)\""),
                "uid", field(page, "name=\"uid\" value=\"([^\"]*)\""), "netname", field(page, "name=\"netname\" value=\"([^\"]*)\""),
                "content", "可以先写家乡小河的声音。");
        assertTrue(saveOk, saveOk.startsWith(str(R.string.save_ok_asp)));
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The app's client recognizes the save_ok URL, credits the reward and ask counter, and
        // returns true so the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(wv, saveOk));
        assertEquals(105, prefs().getInt(str(R.string.user_score_key), 0));
        assertEquals(1, prefs().getInt(str(R.string.ex_answer_num), 0));
        assertEquals("  答复获得 5 个积分  ", ShadowToast.getTextOfLatestToast());
        // After the reward the WebView is back on the request page rather than on the save_ok URL.
        assertEquals(link, shadowOf(wv).getLastLoadedUrl());
        page = get(link.substring(str(R.string.help_address).length()));
        assertTrue(page.contains("热心人</a>：可以先写家乡小河的声音。") && page.contains("答复（1）"));
        assertTrue(get("get_search_answer_list.asp?username=" + uid + "&page=1").contains("helptitle=" + title + ";"));
        assertTrue(get("get_top_userinfox.asp?userid=" + uid).contains("answernum=1;"));

        // The asker's name on the page opens TopUserInfoActivity for that user.
        String userLink = field(page, "href=\"([^\"]*show_topuser[^\"]*" + asker + ")\"");
        assertTrue(client.shouldOverrideUrlLoading(wv, userLink));
        Intent top = shadowOf(web).getNextStartedActivity();
        assertEquals(TopUserInfoActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(asker, top.getBundleExtra("userid").getString("userid"));

        // A failed image leaves the page; only a failed page shows the message.
        failLoad(wv, str(R.string.help_address) + "head.png", false);
        assertNull(shadowOf(wv).getLastLoadData());
        // Only a main-frame failure makes the client load its error page.
        failLoad(wv, link, true);
        assertTrue(shadowOf(wv).getLastLoadData().data.contains("Page not found"));
    }

    @Test
    public void ownAsksAndAnswersClearTheTabDot() throws Exception {
        String uid = "ZWBdot" + n, mineTitle = "我的求助-" + n, otherTitle = "别人的求助-" + n;
        ask(uid, "小兰", mineTitle, "0");
        ask("ZWBother" + n, "小竹", otherTitle, "0");
        answer(otherTitle, uid, "小兰");                   // the user answered one request,
        answer(mineTitle, "ZWBkind" + n, "好心人");          // and got one answer
        int asks = 0;
        // Pages through the open list until a page carries endtag=1, so asks ends up as the total
        // number of requests on the server.
        for (int p = 1; ; p++) {
            String s = get("help_list.asp?page=" + p);
            // Each record ends in "<br>", and the -1 limit keeps the trailing empty part, so
            // "a<br>b<br>" splits into 3 parts, giving 2 rows.
            asks += s.split("<br>", -1).length - 1;
            if (s.contains("endtag=1;")) break;
        }
        // Registered only after the posts, so the stored state on the device is fresh when
        // MainActivity starts.
        TestSupport.registeredUser(uid, "小兰", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same state string the user-state service would broadcast, with askcount matching the
        // server's total.
        String state = "answercount=1;score=0;exanswernum=1;askcount=" + asks + ";";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.example.zhou.iwrite.DNLOADRECIVER").putExtra("USER_STATE", state));
        // The broadcast is handled asynchronously, so this polls until the ask dot appears.
        waitUntil(() -> main.findViewById(R.id.btn_nav_ask_tip).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.btn_nav_ask).performClick();
        // Lets the pager switch pages and the tab fragment create its view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View tab = null;
        // The ask fragment is found among the fragment manager's fragments; if there are several,
        // the last one wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof FragAskClass) tab = f.getView();
        ListView lv = tab.findViewById(R.id.lv_ask_list);
        waitUntil(() -> row(lv, otherTitle) >= 0);
        // The self list shows only this user's requests, so the other request must leave the list.
        tab.findViewById(R.id.btn_ask_self).performClick();
        waitUntil(() -> row(lv, mineTitle) == 0 && row(lv, otherTitle) < 0);
        // The user's own request has one answer, from the kind helper.
        assertEquals("回答：1", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_ask_answernum)).getText().toString());
        // The answer list shows the requests the user answered, here only the other user's
        // request.
        tab.findViewById(R.id.btn_ask_answer).performClick();
        waitUntil(() -> row(lv, otherTitle) == 0 && row(lv, mineTitle) < 0);
        // Opening the lists stored the counts from the broadcast state; these are what the next
        // state is compared against.
        assertEquals(asks, prefs().getInt(str(R.string.help_ask_count), 0));
        assertEquals(1, prefs().getInt(str(R.string.help_answer_num), 0));
        assertEquals(1, prefs().getInt(str(R.string.ex_answer_num), 0));

        // Moves off the ask tab, then sends the same state again. The counts now match the stored
        // ones, so the dot must be hidden.
        main.findViewById(R.id.btn_nav_wenku).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.example.zhou.iwrite.DNLOADRECIVER").putExtra("USER_STATE", state));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_nav_ask_tip).getVisibility());
    }

    @Test
    public void refusedRequestsAndTheDailyWarning() throws Exception {
        String uid = "ZWBpoor" + n;
        TestSupport.registeredUser(uid, "小明", 10);
        PushHelpActivity push = Robolectric.buildActivity(PushHelpActivity.class).setup().get();
        EditText title = push.findViewById(R.id.et_help_title), score = push.findViewById(R.id.et_help_score);
        title.setText("求助" + n);
        score.setText("50");                                   // more than the user's 10 points
        push.findViewById(R.id.btn_push_content).performClick();
        assertEquals("当前积分不足以悬赏求助了！", dialogMessage());
        // The positive button of the refusal dialog opens UserScoreActivity.
        press(AlertDialog.BUTTON_POSITIVE);   // 查看积分
        Intent see = shadowOf(push).getNextStartedActivity();
        assertEquals(UserScoreActivity.class.getName(), see.getComponent().getClassName());
        UserScoreActivity scores = Robolectric.buildActivity(UserScoreActivity.class, see).setup().get();
        assertEquals("当前积分：10", ((TextView) scores.findViewById(R.id.tv_user_score)).getText().toString());

        // A title of only spaces counts as empty and is refused.
        title.setText("  ");
        score.setText("5");
        push.findViewById(R.id.btn_push_content).performClick();
        assertEquals("不可以发布空的标题", dialogMessage());

        // Fourth request of the day: a warning first; 不发布了 posts nothing, 继续发布 posts.
        long today = (long) (new Date().getTime() / 86400000f);
        prefs().edit().putLong(str(R.string.push_help_day), today).putInt(str(R.string.push_help_times), 2).commit();
        title.setText("第四个求助" + n);
        push.findViewById(R.id.btn_push_content).performClick();
        assertEquals("发布作文无关内容可能被禁言或删除的！", dialogMessage());
        // The negative button posts nothing and enables the send button again, so the user can
        // retry.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(push.findViewById(R.id.btn_push_content).isEnabled());
        push.findViewById(R.id.btn_push_content).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "您已成功发布了相关内容".equals(dialogMessage()));
        String mine = get("get_search_help.asp?username=" + uid + "&page=1");
        // Exactly one record: neither the refused posts nor the cancelled one reached the server.
        assertEquals(mine, 1, mine.split("<br>", -1).length - 1);
        assertTrue(mine.contains("helptitle=第四个求助" + n + ";"));
        // 10 - 5 = 5 points after the one 5-point request.
        assertEquals(5, prefs().getInt(str(R.string.user_score_key), 0));
        // The accepted post raises the day's count from 2 to 3.
        assertEquals(3, prefs().getInt(str(R.string.push_help_times), 0));

        // Reading a help page gives no read points: WebViewActivity gives them only to 最新作文 pages.
        for (String t : new String[]{str(R.string.ex_help_title), str(R.string.new_write_name)}) {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                    .putExtra("LINK", str(R.string.help_address) + "help_answer.asp?id=0").putExtra("TITLE", t);
            ActivityController<WebViewActivity> c = Robolectric.buildActivity(WebViewActivity.class, open).setup();
            // The read time is private, so reflection moves it 11 s into the past; the
            // pause/stop/destroy that follows then measures 11 s.
            java.lang.reflect.Field start = WebViewActivity.class.getDeclaredField("lstartReadTime");
            start.setAccessible(true);
            start.setLong(c.get(), System.currentTimeMillis() - 11_000);     // read for 11 s
            c.pause().stop().destroy();
        }
        // Only the newest-articles pass pays, 5 + 50 = 55; the help pass adds nothing.
        assertEquals(55, prefs().getInt(str(R.string.user_score_key), 0));
        assertEquals("  阅读获得 50 个积分  ", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    /** The 问答 tab as MainActivity's pager shows it (current page). */
    private static ActivityController<FragmentActivity> hostAskTab() {
        // commitNow attaches the fragment at once, so its views can be found as soon as this
        // returns.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragAskClass()).commitNow();
        return c;
    }

    /** Position of the row with this title in the tab's list, or -1. */
    @SuppressWarnings("unchecked")
    private static int row(ListView lv, String title) {
        // Adapter items are maps keyed by helptitle; any non-map item is skipped.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof Map && title.equals(((Map<String, String>) item).get("helptitle"))) return i;
        }
        return -1;
    }

    private static void press(int button) {
        // Clicks the button on the most recent dialog, whether or not it is still showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs anything the click posted to the main looper, such as starting an activity or
        // service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when there is no dialog or it has been dismissed, so waitUntil keeps polling until
        // the expected dialog is showing.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The WebView reports that loading url failed, for the page itself or for one of its images. */
    static void failLoad(WebView wv, String url, boolean mainFrame) {
        // A dynamic proxy answers only isForMainFrame and getUrl; every other method returns null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? mainFrame
                        : m.getName().equals("getUrl") ? Uri.parse(url) : null);
        // Calls the app's own client as the WebView would, with a host-lookup error.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, request, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    /**
     * Wraps checked exceptions in AssertionError, so it can be used inside waitUntil lambdas and
     * fails the test on I/O errors.
     */
    static String get(String pathAndQuery) {
        try {
            return IWriteServer.fetch(pathAndQuery);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String field(String page, String regex) {
        // Takes the first match only. HTML escapes & as &amp; in attributes, so it is turned back
        // before the value is used as a URL or form value.
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(regex, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** POSTs a form (fields name, value, ...) and returns the redirect's Location, or the body. */
    static String postForm(String url, String... kv) throws Exception {
        FormBody.Builder b = new FormBody.Builder();
        // Reads the arguments as name/value pairs; an odd last argument is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) b.add(kv[i], kv[i + 1]);
        // Redirects are not followed, so the save_ok Location the answer form produces can be
        // returned to the caller.
        try (Response r = new OkHttpClient.Builder().followRedirects(false).build()
                .newCall(new Request.Builder().url(url).post(b.build()).build()).execute()) {
            return r.header("Location") != null ? r.header("Location") : r.body().string();
        }
    }

    /** A request posted as PushHelpActivity posts it. */
    static void ask(String uid, String netname, String title, String score) throws Exception {
        // The helpid is the current time down to milliseconds. A reward of "0" offers no points.
        String r = postForm(str(R.string.savehelp_ask_asp), "username", uid, "netname", netname, "grade", "三年级",
                "helpid", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()), "helptitle", title,
                "helpcontent", "请大家帮帮我。", "score", score);
        assertEquals("success", r);
    }

    /** An answer posted as the request's page posts it, by the viewer the page was opened for. */
    static void answer(String title, String uid, String netname) throws Exception {
        // Filtering the list by the viewer's id and net name makes the request page's hidden
        // fields carry that viewer, so the answer is recorded under them.
        String list = get("help_list.asp?page=1&searchname=" + uid + "&searchnetname=" + IWriteServer.enc(netname));
        // Finds the record with this exact title (quoted for regex) and takes its helplink from
        // the same record.
        String link = field(list, "helptitle=" + Pattern.quote(title) + ";[^<]*helplink=([^;]+);");
        String page = get(link);
        postForm(str(R.string.help_answer_asp), "id", field(page, "name=\"id\" value=\"([^\"]*)\""),
                "uid", field(page, "name=\"uid\" value=\"([^\"]*)\""), "netname", field(page, "name=\"netname\" value=\"([^\"]*)\""),
                "content", "我来答：" + title);
    }
}
