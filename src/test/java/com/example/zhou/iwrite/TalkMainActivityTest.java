/*
 * Drives the school group chat screens under Robolectric against the local replacement server.
 * Each test first seeds server state over HTTP (post, say, IWriteServer.fetch) and stores a
 * registered user in the preferences. It then opens a chat activity with a group id extra, clicks
 * views, and idles the main looper until server replies reach the RecyclerView. Rows are read by
 * forcing a very tall layout so every item is bound, taking the text of whichever half, left or
 * right, is visible. Results are checked both on screen and in the server's raw listings, and
 * uid-based tags keep each test's messages distinguishable in channels that other tests also write
 * to.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.zhou.iwrite.server.IWriteServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The school group chat (TalkMainActivity / TalkMainCenterActivity), its adapter, mutes and manager page. */
@RunWith(RobolectricTestRunner.class)
public class TalkMainActivityTest {
    /**
     * Ids the tests rely on the server treating as managers: MGR_PRIM gets both delete and mute in
     * its long-press menu, while MGR_MIDL gets only mute and is the one allowed to lift mutes on
     * the manager page.
     */
    static final String MGR_PRIM = "ZWBTALKMGR0000000000001", MGR_MIDL = "ZWBTALKMGR0000000000002";

    /**
     * Every test needs the server running, because the activities and all the helpers below call
     * URLs under IWriteServer.base().
     */
    @Before
    public void start() {
        startServer();
    }

    // ---- helpers shared with TalkCenterActivityTest

    static String uid() { return "ZWB" + System.nanoTime(); }

    /**
     * Reads kv as alternating key and value, so post("a.asp", "x", "1", "y", "2") sends x=1&y=2;
     * an odd count throws at kv[i + 1]. The body is read inside try-with-resources so the response
     * is closed once it has been turned into a string.
     */
    static String post(String path, String... kv) throws Exception {
        FormBody.Builder b = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) b.add(kv[i], kv[i + 1]);
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(IWriteServer.base() + path).post(b.build()).build()).execute()) {
            return r.body().string();
        }
    }

    /** Another user's message in a school chat, as TalkMainActivity posts it. */
    static void say(String uid, String name, String group, String type, String msg) throws Exception {
        // The date is fixed and the user image is empty, so only the sender, name, group, channel
        // and text vary between calls.
        post("save_talkmsg_main1.asp", "senduid", uid, "senduserimg", "", "talktype", type, "msg", msg,
                "talkdate", "2024-05-01 10:00:00", "groupid", group, "netname", name, "cnttype", "text");
    }

    static String channel(String group, String type) throws Exception {
        // Returns the raw page-1 listing of one channel from newid 0; tests search it for
        // "key=value;" fragments such as "senduid=...;".
        return IWriteServer.fetch("get_talkmsg_main.asp?userid1=x&talktype=" + type + "&page=1&newid=0&groupid=" + group);
    }

    /** The rows of a chat list, all laid out (a tall measure binds every row). */
    static List<View> rows(RecyclerView rv) {
        // A 720 by 200000 exact measure gives the layout manager room to bind a child for every
        // item, so rows() sees old messages as well as the newest; a screen-sized height would
        // bind only the rows that fit.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 200000);
        List<View> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) l.add(rv.getChildAt(i));
        return l;
    }

    /** The shown text of a row: the message text of its visible half. */
    static String text(View row) {
        // A row whose right half is VISIBLE is read from the right text view (the test user's own
        // message); any other row is read from the left one.
        boolean send = row.findViewById(R.id.layout_msg_right).getVisibility() == View.VISIBLE;
        return ((TextView) row.findViewById(send ? R.id.tv_right_msg : R.id.tv_left_msg)).getText().toString();
    }

    /**
     * Texts come in child order, which the tests treat as oldest first, newest last.
     */
    static List<String> texts(RecyclerView rv) {
        List<String> l = new ArrayList<>();
        for (View v : rows(rv)) l.add(text(v));
        return l;
    }

    /**
     * Returns the first row whose shown text contains part, or null, so waitUntil conditions can
     * poll it until a reply lands.
     */
    static View row(RecyclerView rv, String part) {
        for (View v : rows(rv)) if (text(v).contains(part)) return v;
        return null;
    }

    /**
     * The group is passed as the string value of a resource under the group-type key. setup() runs
     * the full create-to-resume sequence, and the controller is returned so tests can later pause,
     * stop and destroy the activity to reach its leaving logic.
     */
    static <T extends Activity> ActivityController<T> chat(Class<T> c, int group) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), c).putExtra(str(R.string.group_typeid_key), str(group));
        return Robolectric.buildActivity(c, it).setup();
    }

    static RecyclerView list(Activity a) { return a.findViewById(R.id.lv_talkmain_content); }

    /**
     * Advances the main looper's clock and runs the delayed tasks that fall due, which is how
     * tests reach the scheduled poll without waiting in real time.
     */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** A gallery entry as MediaStore lists it; its file holds the picture, or is not there when none is given. */
    static Uri galleryImage(byte[] picture) throws Exception {
        // Registers a PNG entry under a fresh uid-based name, so every call gives a distinct
        // gallery item.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, uid() + ".png");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri u = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // Asks the provider for the file path it assigned to the new entry; the assertion fails
        // the test if the row cannot be read back.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(u, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File f = new File(c.getString(0));
            // Writes the bytes only when a picture is given and the parent directory exists or can
            // be created; with null no file is written, so the entry points at nothing readable.
            if (picture != null && (f.getParentFile().isDirectory() || f.getParentFile().mkdirs())) Files.write(f.toPath(), picture);
        }
        return u;
    }

    /** The chat's background button, the dialog's gallery button, and the picker's answer; returns the stored background. */
    static String pickBackground(Activity a, Uri picked) {
        // The background button opens a dialog whose gallery button must start an ACTION_PICK for
        // result; the picked uri is then returned as RESULT_OK, just as a picker would answer.
        a.findViewById(R.id.ibtn_setbackground).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gallary).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The stored background name is returned, or "NONE" when none was ever saved.
        return prefs().getString(str(R.string.talk_ground_file), "NONE");
    }

    /**
     * A picture sets the background; then one whose file cannot be read, and one from a provider
     * that gives no cursor, change nothing (the stored picture stays whole).
     */
    static void backgroundKeptOnUnreadablePicks(Activity a, View background) throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);                          // as on a device: no picture, no bitmap
        // The chosen picture is copied to this file under the app's database path; its length is
        // compared before and after the unreadable picks.
        File stored = RuntimeEnvironment.getApplication().getDatabasePath("zlqbackphoto.jpg");
        // The first pick is a readable 30 by 40 PNG, so it must be saved and shown as a bitmap
        // background.
        assertEquals("zlqbackphoto.jpg", pickBackground(a, galleryImage(IWriteServer.png("B", java.awt.Color.BLUE, 30, 40))));
        assertTrue(background.getBackground() instanceof BitmapDrawable);
        long size = stored.length();
        assertTrue(size > 0);
        assertEquals("zlqbackphoto.jpg", pickBackground(a, galleryImage(null)));
        assertEquals("zlqbackphoto.jpg", pickBackground(a, Uri.parse("content://com.example.photos/picked/1")));
        assertEquals(size, stored.length());
    }

    // ---- jobs

    @Test
    public void openChatListsChannelNewestLastSwitchesAndPollsNewer() throws Exception {
        // tag marks this test's messages; other is the sender, so the viewer registered below sees
        // them in the left half.
        String tag = uid(), other = uid();
        say(other, "小龙", "midl", "dragon", "龙一" + tag);
        say(other, "小龙", "midl", "dragon", "龙二" + tag);
        registeredUser(uid(), "看客", 0);
        Activity a = chat(TalkMainCenterActivity.class, R.string.group_typeid_midl).get();   // the centre-style entry
        RecyclerView rv = list(a);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);                           // channel 天空 (sky), seeded

        // Switching to the dragon channel must replace the sky list rather than add to it, which
        // the missing seed message then confirms.
        a.findViewById(R.id.btn_talk_dragon).performClick();
        waitUntil(() -> row(rv, "龙二" + tag) != null);
        List<String> t = texts(rv);
        assertEquals("龙二" + tag, t.get(t.size() - 1));
        assertEquals("龙一" + tag, t.get(t.size() - 2));
        assertNull(row(rv, "欢迎来到中学堂"));                                          // the sky channel's seed
        // The selected channel button is recoloured, and the test checks that exact colour.
        assertEquals(0xFFFFA500, ((ColorDrawable) a.findViewById(R.id.btn_talk_dragon).getBackground()).getColor());

        // This third message is posted after the list has loaded, so it can only arrive through
        // the poll.
        say(other, "小龙", "midl", "dragon", "龙三" + tag);
        idleFor(4600);                                                                 // the poll (get_talkmsg_other)
        waitUntil(() -> row(rv, "龙三" + tag) != null);
        // The count grows by exactly one, so the poll fetched only messages newer than those
        // already shown instead of reloading the channel.
        assertEquals(t.size() + 1, rv.getAdapter().getItemCount());                    // only the newer one came
    }

    /**
     * For each chat class, eight rounds each post one message and idle past a poll; round i waits
     * for before + i items, so the poll must keep being rescheduled after every non-empty reply.
     */
    @Test
    public void pollingGoesOnWhileMessagesKeepComing() throws Exception {
        String other = uid();
        registeredUser(uid(), "看客", 0);
        for (Class<? extends Activity> k : List.of(TalkMainActivity.class, TalkMainCenterActivity.class)) {
            ActivityController<? extends Activity> c = chat(k, R.string.group_typeid_midl);
            RecyclerView rv = list(c.get());
            waitUntil(() -> rv.getAdapter().getItemCount() > 0);
            int before = rv.getAdapter().getItemCount();
            for (int i = 1; i <= 8; i++) {                                             // more polls than empty ones may run
                say(other, "小龙", "midl", "sky", "接龙" + i + other);
                idleFor(4600);
                int n = before + i;
                waitUntil(() -> rv.getAdapter().getItemCount() == n);
            }
            assertNotNull(row(rv, "接龙8" + other));
            // Each controller is destroyed before the next class opens, so only one chat is
            // polling at a time.
            c.pause().stop().destroy();
        }
    }

    /**
     * Both chat classes store the same background file name, so the second round's first pick
     * overwrites the picture saved by the first round.
     */
    @Test
    public void backgroundFromTheGalleryIsKeptWhenAPickCannotBeRead() throws Exception {
        registeredUser(uid(), "换背景", 0);
        for (Class<? extends Activity> k : List.of(TalkMainActivity.class, TalkMainCenterActivity.class)) {
            Activity a = chat(k, R.string.group_typeid_prim).get();
            backgroundKeptOnUnreadablePicks(a, a.findViewById(R.id.talkmainfocus));
        }
    }

    /**
     * Starts with 50 points so that leaving can be checked to add exactly 10.
     */
    @Test
    public void sentMessageIsStoredCutShownAndGivesTenPointsOnLeaving() throws Exception {
        String me = uid(), tag = uid();
        registeredUser(me, "小明", 50);
        ActivityController<TalkMainActivity> c = chat(TalkMainActivity.class, R.string.group_typeid_prim);
        TalkMainActivity a = c.get();
        RecyclerView rv = list(a);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);                            // loaded (the seed has a message)
        // Builds a 1200-character message that starts with the tag and is padded with one repeated
        // character.
        StringBuilder longMsg = new StringBuilder(tag);
        while (longMsg.length() < 1200) longMsg.append("长");
        EditText et = a.findViewById(R.id.et_talkmain_input);
        // Two spaces on each side: the stored text equals the first 1000 characters of longMsg, so
        // the spaces are trimmed before the cut to 1000; cutting first would leave leading spaces
        // in the stored copy.
        et.setText("  " + longMsg + "  ");
        a.findViewById(R.id.btn_talkmain_send).performClick();

        waitUntil(() -> row(rv, tag) != null);
        // A message that is sent clears the input box.
        assertEquals("", et.getText().toString());
        View mine = row(rv, tag);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.layout_msg_right).getVisibility());
        assertEquals(1000, text(mine).length());
        String stored = channel("prim", "sky");
        assertTrue(stored.contains("senduid=" + me + ";"));
        assertTrue(stored.contains("sendnetname=小明;talkdate="));
        assertTrue(stored.contains("msg=" + longMsg.substring(0, 1000) + ";"));

        // Finishing alone is checked here; the score and toast are checked only after destroy.
        a.findViewById(R.id.btn_talkmain_return).performClick();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        // 50 + 10 = 60: the chat reward is given once the activity is torn down.
        assertEquals(60, prefs().getInt(str(R.string.user_score_key), 0));
        assertEquals("  聊天赠送 10 个积分  ", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts with a blank message and a filtered one, then sends a good message to prove that only
     * the good one reaches the server.
     */
    @Test
    public void emptyAndFilteredMessagesAreNotSent() throws Exception {
        String me = uid(), tag = uid();
        registeredUser(me, "小红", 5);
        ActivityController<TalkMainActivity> c = chat(TalkMainActivity.class, R.string.group_typeid_prim);
        TalkMainActivity a = c.get();
        RecyclerView rv = list(a);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);                            // loaded (the seed has a message)
        EditText et = a.findViewById(R.id.et_talkmain_input);
        // A whitespace-only message is dropped without being sent.
        et.setText("   ");
        a.findViewById(R.id.btn_talkmain_send).performClick();
        et.setText("加我微信" + tag);
        a.findViewById(R.id.btn_talkmain_send).performClick();
        assertEquals("不可发敏感或者骂人的信息！", ShadowToast.getTextOfLatestToast());
        // A filtered message shows a toast and stays in the input box instead of being cleared.
        assertEquals("加我微信" + tag, et.getText().toString());

        et.setText("好的" + tag);                                                      // a good one after them
        a.findViewById(R.id.btn_talkmain_send).performClick();
        waitUntil(() -> row(rv, "好的" + tag) != null);
        String stored = channel("prim", "sky");
        // With limit -1 the split keeps trailing empty pieces, so the piece count minus one is the
        // number of times this sender occurs; it must be exactly 1.
        assertEquals(1, stored.split("senduid=" + me + ";", -1).length - 1);           // only that one arrived
        assertFalse(stored.contains("加我微信" + tag));
    }

    /**
     * The picture goes out through PushPhotoActivity's web page, and the result is handed back by
     * hand to the chat.
     */
    @Test
    public void pictureGoesThroughTheUploadPageAndShows() throws Exception {
        String me = uid();
        registeredUser(me, "小画家", 0);
        TalkMainActivity a = chat(TalkMainActivity.class, R.string.group_typeid_prim).get();
        RecyclerView rv = list(a);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);                            // loaded (the seed has a message)
        a.findViewById(R.id.ibtn_sendimg).performClick();
        ShadowActivity.IntentForResult push = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PushPhotoActivity.class.getName(), push.intent.getComponent().getClassName());
        // The upload screen gets the channel under "RecvUid" and the group under "RecvImg", the
        // extra names the app uses.
        assertEquals("sky", push.intent.getStringExtra("RecvUid"));
        assertEquals("prim", push.intent.getStringExtra("RecvImg"));

        PushPhotoActivity p = Robolectric.buildActivity(PushPhotoActivity.class, push.intent).setup().get();
        // The upload page lives in a WebView that is the first child of the container.
        WebView wv = (WebView) ((FrameLayout) p.findViewById(R.id.selphoto_web_container)).getChildAt(0);
        // the page's part: its form (hidden fields) posts the picture; the server sends it on to the save URL
        String page = IWriteServer.fetch(shadowOf(wv).getLastLoadedUrl().replace(IWriteServer.base(), "").replace(" ", "%20"));
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "p.png", RequestBody.create(MediaType.parse("image/png"), IWriteServer.png("P", java.awt.Color.RED, 20, 20)));
        // Copies each hidden name and value pair from the page into the multipart form, turning
        // &quot; back into quotes, just as the page's own form would submit them.
        Matcher m = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find()) form.addFormDataPart(m.group(1), m.group(2).replace("&quot;", "\""));
        // The page carries the sender's user id in one of its fields.
        assertTrue(page.contains("value=\"" + me + "\""));
        String save;
        // Redirects are not followed, so the Location header naming the save URL can be captured.
        try (Response r = new OkHttpClient.Builder().followRedirects(false).build().newCall(new Request.Builder()
                .url(str(R.string.upload_mainbigphoto_address)).post(form.build()).build()).execute()) {
            save = r.header("Location");
        }
        // The WebViewClient must claim the save URL, which makes the upload screen finish with
        // result code 16.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, save));
        waitUntil(p::isFinishing);
        assertEquals(16, shadowOf(p).getResultCode());

        // Passes result 16 and its intent back to the chat, which must then show the picture as
        // its own last row.
        shadowOf(a).receiveResult(push.intent, 16, shadowOf(p).getResultIntent());
        waitUntil(() -> {
            View last = rows(rv).get(rv.getChildCount() - 1);
            return last.findViewById(R.id.iv_right_img).getVisibility() == View.VISIBLE;
        });
        String stored = channel("prim", "sky");
        // (?s) lets .* run across line breaks in the listing; the stored row must be an image
        // message whose msg is a talkimg/ path ending in .png.
        assertTrue(stored.matches("(?s).*senduid=" + me + ";.*cnttype=img;.*msg=talkimg/[^;]+\\.png;.*"));
    }

    @Test
    public void managerMutesUserWhoUnmutesForTwentyPoints() throws Exception {
        // substring(12) drops "ZWB" and the first nine digits of the nanoTime, so
        // "ZWB1234567890123456" gives the name suffix "0123456".
        String u = uid(), name = "小捣蛋" + u.substring(12);
        say(u, name, "midl", "write", "捣乱" + u);
        registeredUser(MGR_MIDL, "中学堂管理员", 0);
        ActivityController<TalkMainActivity> mc = chat(TalkMainActivity.class, R.string.group_typeid_midl);
        RecyclerView mrv = list(mc.get());
        mc.get().findViewById(R.id.btn_talk_write).performClick();
        waitUntil(() -> row(mrv, "捣乱" + u) != null);
        row(mrv, "捣乱" + u).findViewById(R.id.tv_left_msg).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // MGR_MIDL is an ordinary manager, so the menu holds only the mute item.
        assertEquals("[禁言]", java.util.Arrays.toString(shadowOf(menu).getItems()));      // a manager, not a big one
        shadowOf(menu).clickOnItem(0);
        waitUntil(() -> fetchQuietly("get_lockuser.asp?groupid=midl").contains("userid=" + u + ";username=" + name + ";<br>"));
        mc.pause().stop().destroy();

        // the muted user opens the chat; DnLockStateService brings the server's list
        registeredUser(u, name, 10);
        // Clearing the recorded services makes getNextStartedService return the one this chat
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        TalkMainActivity a = chat(TalkMainActivity.class, R.string.group_typeid_midl).get();
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("midl", svc.getStringExtra("GROUP_TYPEID"));
        // Robolectric only records started services, so DnLockStateService is built and run here
        // with the chat's own intent.
        Robolectric.buildService(DnLockStateService.class, svc).create().startCommand(0, 1);
        View unlock = a.findViewById(R.id.btn_new_msg);
        waitUntil(() -> unlock.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) a.findViewById(R.id.tv_lock_info)).getText().toString().contains(name));
        ((EditText) a.findViewById(R.id.et_talkmain_input)).setText("我改了");
        a.findViewById(R.id.btn_talkmain_send).performClick();
        // While muted, sending shows a dialog instead of posting.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("亲，您已被系统禁言"));

        unlock.performClick();                                                         // 10 points: not enough
        assertEquals("亲，您的积分不足以解禁发言，可等待第二天自动解除！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, unlock.getVisibility());
        // 30 points is enough: the lift costs 20, leaving 10, hides the button and removes the
        // server row.
        prefs().edit().putInt(str(R.string.user_score_key), 30).commit();
        unlock.performClick();
        assertEquals(View.GONE, unlock.getVisibility());
        assertEquals(10, prefs().getInt(str(R.string.user_score_key), 0));
        waitUntil(() -> !fetchQuietly("get_lockuser.asp?groupid=midl").contains("userid=" + u + ";"));
    }

    /**
     * The mute is set on the server after the chat has loaded and before DnLockStateService has
     * run, so the app still tries to send and must treat the server's refusal as a failure.
     */
    @Test
    public void messageRefusedForAMuteMadeWhileTheChatIsOpenIsNotCountedAsSent() throws Exception {
        String me = uid(), tag = uid();
        registeredUser(me, "刚被禁言", 50);
        ActivityController<TalkMainActivity> c = chat(TalkMainActivity.class, R.string.group_typeid_prim);
        TalkMainActivity a = c.get();
        waitUntil(() -> list(a).getAdapter().getItemCount() > 0);
        IWriteServer.fetch("save_lockuser.asp?groupid=prim&username=" + me + "&mgrid=" + MGR_PRIM);
        ((EditText) a.findViewById(R.id.et_talkmain_input)).setText(tag);
        a.findViewById(R.id.btn_talkmain_send).performClick();
        waitUntil(() -> "聊天内容发送失败，请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(channel("prim", "sky").contains(tag));
        c.pause().stop().destroy();
        // The score stays 50, so a refused message earns no chat reward on leaving.
        assertEquals(50, prefs().getInt(str(R.string.user_score_key), 0));               // no 聊天赠送
        // Removes the lock row so the prim list holds no leftover entry.
        IWriteServer.fetch("del_lockuser.asp?groupid=prim&username=" + me);
    }

    /**
     * Uses a fresh user per class; the same service intent is run twice, once while the user is
     * muted and once after the lift.
     */
    @Test
    public void aLiftedMuteHidesTheUnmuteButtonInBothSchoolChats() throws Exception {
        for (Class<? extends Activity> chat : List.of(TalkMainActivity.class, TalkMainCenterActivity.class)) {
            String u = uid();
            registeredUser(u, "被解禁", 0);
            IWriteServer.fetch("save_lockuser.asp?groupid=midl&username=" + u + "&mgrid=" + MGR_MIDL);
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            Activity a = chat(chat, R.string.group_typeid_midl).get();
            Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            View unlock = a.findViewById(R.id.btn_new_msg);
            Robolectric.buildService(DnLockStateService.class, svc).create().startCommand(0, 1);
            waitUntil(() -> unlock.getVisibility() == View.VISIBLE);
            IWriteServer.fetch("del_lockuser.asp?groupid=midl&username=" + u);           // TalkMgrActivity's lift
            // A second run of the service carries the emptied lock list to the open chat.
            Robolectric.buildService(DnLockStateService.class, svc).create().startCommand(0, 1);
            waitUntil(() -> ((TextView) a.findViewById(R.id.tv_lock_info)).getText().toString().endsWith("暂无"));
            assertEquals(View.GONE, unlock.getVisibility());
        }
    }

    /**
     * PushHelpActivity's share is played by running ShareHelpService directly with the asker's id
     * and the primary group id.
     */
    @Test
    public void sharedHelpRequestOpensItsPageWhereTheClassmateAnswers() throws Exception {
        String asker = uid(), helper = uid(), title = "求助分享" + asker;
        HelpQaTest.ask(asker, "提问者", title, "0");
        registeredUser(asker, "提问者", 0);
        Intent share = new Intent(RuntimeEnvironment.getApplication(), ShareHelpService.class)
                .putExtra("msgUid", asker).putExtra("msgId", str(R.string.group_typeid_prim));
        Robolectric.buildService(ShareHelpService.class, share).create().startCommand(0, 1);  // PushHelpActivity's 分享到学堂
        // The shared request must reach the prim sky channel before the classmate opens the chat.
        waitUntil(() -> fetchQuietly("get_talkmsg_main.asp?userid1=x&talktype=sky&page=1&newid=0&groupid=prim").contains(title));
        registeredUser(helper, "热心同学", 0);
        TalkMainActivity a = chat(TalkMainActivity.class, R.string.group_typeid_prim).get();
        RecyclerView rv = list(a);
        waitUntil(() -> row(rv, title) != null);
        row(rv, title).findViewById(R.id.tv_left_msg).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(str(R.string.ex_help_title), open.getStringExtra("TITLE"));

        // The link's leading help_address is stripped, so the page is fetched by its path.
        String page = HelpQaTest.get(open.getStringExtra("LINK").substring(str(R.string.help_address).length()));
        // The answer is posted with the id and uid fields scraped from the page; the answer then
        // lists under the helper's name, which shows the page carried the helper's id.
        HelpQaTest.postForm(str(R.string.help_answer_asp), "id", HelpQaTest.field(page, "name=\"id\" value=\"([^\"]*)\""),
                "uid", HelpQaTest.field(page, "name=\"uid\" value=\"([^\"]*)\""), "content", "同学来答");
        assertTrue(fetchQuietly("get_search_answer_list.asp?username=" + helper + "&page=1").contains("helptitle=" + title + ";"));
    }

    @Test
    public void managerPageListsMutedUsersAndLiftsAMute() throws Exception {
        String u = uid(), name = "话多" + u.substring(12);
        // Stores a mute with a URL-encoded net name, which the manager page lists.
        IWriteServer.fetch("save_lockuser.asp?groupid=midl&username=" + u + "&netname=" + IWriteServer.enc(name) + "&mgrid=" + MGR_MIDL);
        registeredUser(uid(), "路人", 0);                                               // not a manager: may only look
        TalkMainActivity a = chat(TalkMainActivity.class, R.string.group_typeid_midl).get();
        a.findViewById(R.id.btn_talkmgr).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals("midl", page.getStringExtra(str(R.string.group_typeid_key)));
        // The same page intent is later used to build a second TalkMgrActivity once a manager is
        // registered.
        TalkMgrActivity g = Robolectric.buildActivity(TalkMgrActivity.class, page).setup().get();
        ListView lv = g.findViewById(R.id.lv_lockuser);
        waitUntil(() -> names(lv).contains(name));
        // Items are clicked by adapter position, which names() keeps in the same order.
        lv.performItemClick(null, names(lv).indexOf(name), 0);
        assertEquals("只有本群管理员才可以解除禁言！", ShadowToast.getTextOfLatestToast());

        registeredUser(MGR_MIDL, "中学堂管理员", 0);
        TalkMgrActivity mg = Robolectric.buildActivity(TalkMgrActivity.class, page).setup().get();
        ListView mlv = mg.findViewById(R.id.lv_lockuser);
        waitUntil(() -> names(mlv).contains(name));
        // Only a manager is shown the tip telling them to click a user to lift the mute.
        assertTrue(((TextView) mg.findViewById(R.id.tv_mgr_tip)).getText().toString().contains("点击用户可解除禁言"));
        mlv.performItemClick(null, names(mlv).indexOf(name), 0);
        // The lift asks for confirmation; the positive button removes the user from the list and
        // from the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !names(mlv).contains(name));
        assertFalse(IWriteServer.fetch("get_lockuser.asp?groupid=midl").contains("userid=" + u + ";"));
    }

    /**
     * Builds each item view afresh through getView with no view to reuse, reading
     * android.R.id.text1; the index of a name is its adapter position.
     */
    static List<String> names(ListView lv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            l.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(android.R.id.text1)).getText().toString());
        return l;
    }

    /**
     * waitUntil takes a BooleanSupplier, which cannot throw checked exceptions, so a failed fetch
     * becomes an AssertionError and fails the test.
     */
    static String fetchQuietly(String path) {
        try {
            return IWriteServer.fetch(path);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Posts a shared article in the same form as the share screen: the display text, then TITLE=
     * and LINK= parts, each ended by the share_cntend separator.
     */
    @Test
    public void sharedArticleOpensTheReaderAndRowsOpenProfileAndMention() throws Exception {
        String sharer = uid(), tag = uid(), cntend = str(R.string.share_cntend);
        post("save_sharemsg_main1.asp", "senduid", sharer, "senduserimg", "", "talktype", "sky",   // as WebContentActivity shares
                "msg", "分享：(我的妈妈)" + tag + "......【点击打开】" + cntend + "TITLE=我的妈妈" + cntend + "LINK=xiaoxue" + cntend,
                "talkdate", "2024-05-01 10:00:00", "groupid", "prim", "netname", "书虫");
        // The share endpoint stores the row as a link, not as text.
        assertTrue(channel("prim", "sky").contains("cnttype=link;sendnetname=书虫;"));
        registeredUser(uid(), "读者", 0);
        TalkMainActivity a = chat(TalkMainActivity.class, R.string.group_typeid_prim).get();
        RecyclerView rv = list(a);
        waitUntil(() -> row(rv, tag) != null);
        View r = row(rv, tag);
        // Only the text before the first separator is shown in the row.
        assertEquals("分享：(我的妈妈)" + tag + "......【点击打开】", text(r));

        // Clicking the text opens the reader with the name taken from the TITLE= part and the
        // subtype from the LINK= part.
        r.findViewById(R.id.tv_left_msg).performClick();
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals(SelfContentActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("我的妈妈", reader.getStringExtra(str(R.string.write_name)));
        assertEquals("xiaoxue", reader.getStringExtra(str(R.string.write_subtype)));

        // Clicking the head opens the sender's profile, with the user id inside a bundle extra
        // called "userid".
        r.findViewById(R.id.iv_left_head).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(TopUserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(sharer, profile.getBundleExtra("userid").getString("userid"));

        r.findViewById(R.id.tv_left_name).performClick();                              // ALTUSER broadcast
        EditText et = a.findViewById(R.id.et_talkmain_input);
        waitUntil(() -> et.getText().toString().equals("@书虫，"));
    }

    /**
     * MGR_PRIM is a big manager, so its menu offers delete before mute, and item 0 deletes.
     */
    @Test
    public void bigManagerDeletesAMessage() throws Exception {
        String u = uid();
        say(u, "乱发", "prim", "dragon", "删我" + u);
        registeredUser(MGR_PRIM, "小学堂管理员", 0);
        TalkMainActivity a = chat(TalkMainActivity.class, R.string.group_typeid_prim).get();
        RecyclerView rv = list(a);
        a.findViewById(R.id.btn_talk_dragon).performClick();
        waitUntil(() -> row(rv, "删我" + u) != null);
        row(rv, "删我" + u).findViewById(R.id.tv_left_msg).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[删除, 禁言]", java.util.Arrays.toString(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(0);
        waitUntil(() -> row(rv, "删我" + u) == null);
        // The row is gone from the server's dragon channel as well as from the list.
        assertFalse(channel("prim", "dragon").contains("删我" + u));
    }
}
