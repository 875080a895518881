/*
 * Tests user groups against the test server: the group list with its new-message tips, group chat
 * with polling, manager actions, pictures and background, and the group photo. A tall screen
 * qualifier is set, and the helpers index rows by their position in the list's private data. The
 * helpers read private fields through ReflectionHelpers, post as other users over plain HTTP, read
 * a group's stored messages from the server, and read the local XGrpMsgNum read counts. passPage
 * stands in for the upload web page, which the WebView does not run. Cases share the server's
 * groups, so the polling case deletes the many messages it adds.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TestSupport.str;
import static com.example.zhou.iwrite.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.example.zhou.iwrite.server.IWriteServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** User groups: the list (GroupListActivity), a group's chat (TalkGroupActivity), its pictures and the group photo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class GroupTest {
    /**
     * Registered under OWNER_2003, a user opens group 2003 with USERLEVEL 4 and gets the mute and
     * delete menu. Under OWNER_2004, a user may set group 2004's photo, which another user is
     * refused for group 2002.
     */
    static final String OWNER_2003 = "ZWB1700000000000032024-01-03_08:00:00";
    static final String OWNER_2004 = "ZWB1700000000000042024-01-04_08:00:00";

    @Before
    public void start() { TestSupport.startServer(); }

    @Test
    public void listShowsGroupsWithNewMessageTips() throws Exception {
        TestSupport.registeredUser("ZWBgrplist1", "列表用户", 100);
        ActivityController<GroupListActivity> ctl = Robolectric.buildActivity(GroupListActivity.class, new Intent()).setup();
        GroupListActivity list = ctl.get();
        // mGroupListData is the list screen's private backing data; it is empty until the server's
        // reply arrives.
        List<HashMap<String, String>> data = ReflectionHelpers.getField(list, "mGroupListData");
        waitUntil(() -> !data.isEmpty());
        // Each group record in the reply ends with <br>, so the number of rows equals the number
        // of <br> occurrences.
        assertEquals(count(IWriteServer.fetch("get_grouplist.asp"), "<br>"), data.size());
        assertEquals("作文交流群", ((TextView) row(list, "2001").findViewById(R.id.tv_groupname)).getText().toString());
        assertEquals(View.VISIBLE, row(list, "2001").findViewById(R.id.btn_msg_tip).getVisibility());   // unread welcome
        assertEquals(View.INVISIBLE, row(list, "2004").findViewById(R.id.btn_msg_tip).getVisibility()); // no messages

        // Opening a group: read count stored, tip gone, chat started as a plain member.
        Intent it = click(list, "2001");
        assertEquals("2001", it.getStringExtra("GRPID"));
        // A user who is not the group's manager opens the chat with USERLEVEL 0.
        assertEquals("0", it.getStringExtra("USERLEVEL"));
        // Opening a group stores its current msgnum in XGrpMsgNum as the count already read.
        assertEquals(group(data, "2001").get("msgnum"), String.valueOf(readCount("2001")));
        // A count of 3 for id 12001, which contains 2001, is checked after the chat closes to show
        // it was left alone.
        new MyOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("insert into XGrpMsgNum (groupid, msgnum) values ('12001', 3)");       // another group read earlier
        // The list is paused and stopped as it would be when the chat covers it, so that reload
        // can restart it.
        ctl.pause().stop();
        ActivityController<TalkGroupActivity> chatCtl = Robolectric.buildActivity(TalkGroupActivity.class, it).setup();
        RecyclerView lv = chatCtl.get().findViewById(R.id.lv_talkmain_content);
        waitUntil(() -> lv.getAdapter().getItemCount() > 0);
        // A message arriving while the chat is open is read there (poll), so it brings no tip.
        assertEquals(200, postAs("ZWBgrpother1", "路人甲", "2001", "列表测试消息一"));
        // Moves the main looper's clock on by 4600 ms, so that a poll the chat has scheduled runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
        waitUntil(() -> msgRow(lv, "列表测试消息一") != null);
        chatCtl.pause().stop().destroy();
        assertEquals(3, readCount("12001"));                                           // leaving 2001 adds to 2001 only
        reload(ctl, data);
        assertEquals(View.INVISIBLE, row(list, "2001").findViewById(R.id.btn_msg_tip).getVisibility());
        // One posted after leaving does.
        assertEquals(200, postAs("ZWBgrpother1", "路人甲", "2001", "列表测试消息二"));
        // reload resumed the list, so it is stopped again before the next restart.
        ctl.pause().stop();
        reload(ctl, data);
        assertEquals(View.VISIBLE, row(list, "2001").findViewById(R.id.btn_msg_tip).getVisibility());
    }

    @Test
    public void managerChatsPollsMutesAndDeletes() throws Exception {
        String other = "ZWBgrpchat2";
        // Posted before the chat opens, so this message comes in with the first load.
        assertEquals(200, postAs(other, "小明", "2003", "小明的第一条"));
        TestSupport.registeredUser(OWNER_2003, "小学老师", 100);
        TalkGroupActivity chat = openChat("2003");
        // The owner name gives USERLEVEL 4.
        assertEquals("4", chat.getIntent().getStringExtra("USERLEVEL"));
        RecyclerView lv = chat.findViewById(R.id.lv_talkmain_content);
        waitUntil(() -> msgRow(lv, "小明的第一条") != null);

        assertEquals(200, postAs(other, "小明", "2003", "小明的第二条"));       // get_grpmsg_other
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
        waitUntil(() -> msgRow(lv, "小明的第二条") != null);

        ((EditText) chat.findViewById(R.id.et_talkmain_input)).setText("  群主来了  ");
        chat.findViewById(R.id.btn_talkmain_send).performClick();
        waitUntil(() -> msgRow(lv, "群主来了") != null);
        String stored = messages("2003");
        // The stored record names the sender, the group as recvuid, cnttype text and the sender's
        // net name.
        assertTrue(stored, stored.contains("senduid=" + OWNER_2003 + ";recvuid=2003;") && stored.contains("cnttype=text;sendnetname=小学老师;"));
        assertTrue(stored, stored.contains("msg=群主来了;"));

        menu(lv, "小明的第一条", "禁言此人");
        waitUntil(() -> "已禁言该用户！".equals(ShadowToast.getTextOfLatestToast()));
        // After muting, the server refuses that user's posts with 403.
        assertEquals(403, postAs(other, "小明", "2003", "被禁言后"));

        menu(lv, "小明的第二条", "删除消息");
        waitUntil(() -> msgRow(lv, "小明的第二条") == null);
        // Deleting removes only the chosen message; the other message from the same sender stays.
        assertFalse(messages("2003").contains("小明的第二条"));
        assertTrue(messages("2003").contains("小明的第一条"));
    }

    @Test
    public void pollingGoesOnWhileMessagesKeepComing() throws Exception {
        TestSupport.registeredUser("ZWBgrppoll6", "看客", 100);
        assertEquals(200, postAs("ZWBgrppoll7", "路人乙", "2003", "接龙0"));
        TalkGroupActivity chat = openChat("2003");
        RecyclerView lv = chat.findViewById(R.id.lv_talkmain_content);
        waitUntil(() -> lv.getAdapter().getItemCount() > 0);
        int before = lv.getAdapter().getItemCount();
        for (int i = 1; i <= 62; i++) {                                                // more polls than empty ones may run
            assertEquals(200, postAs("ZWBgrppoll7", "路人乙", "2003", "接龙" + i));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
            // n is copied into a final local so that the lambda can use it; each poll adds exactly
            // one row.
            int n = before + i;
            waitUntil(() -> lv.getAdapter().getItemCount() == n);
        }
        // The other cases look for rows on the chat's first screen: the group is left with few messages.
        List<HashMap<String, String>> rows = ReflectionHelpers.getField(chat, "msgListData");
        for (HashMap<String, String> m : rows)
            if (m.get("msgCnt").startsWith("接龙")) IWriteServer.fetch(str(R.string.del_group_msg_asp).substring(IWriteServer.base().length()) + "?messageid=" + m.get("msgId"));
        assertFalse(messages("2003").contains("接龙"));
    }

    @Test
    public void backgroundFromTheGalleryIsKeptWhenAPickCannotBeRead() throws Exception {
        TestSupport.registeredUser("ZWBgrpbg8", "换背景", 100);
        TalkGroupActivity chat = openChat("2002");
        // The gallery-background checks are shared with the private chat test, and are given this
        // chat and its focus view.
        TalkMainActivityTest.backgroundKeptOnUnreadablePicks(chat, chat.findViewById(R.id.talkmainfocus));
    }

    @Test
    public void pictureIsSentIntoTheGroup() throws Exception {
        TestSupport.registeredUser("ZWBgrppic3", "画家", 100);
        // The user's profile is saved on the server with net name 画家, which the stored image
        // message carries.
        assertEquals(200, post(str(R.string.save_reguser_asp), "username=ZWBgrppic3&netname=" + enc("画家") + "&grade=&score=500"));
        TalkGroupActivity chat = openChat("2002");
        RecyclerView lv = chat.findViewById(R.id.lv_talkmain_content);
        waitUntil(() -> lv.getAdapter().getItemCount() > 0);
        int before = lv.getAdapter().getItemCount();

        chat.findViewById(R.id.ibtn_sendimg).performClick();
        Intent it = shadowOf(chat).getNextStartedActivity();
        // The picture button starts PushPhotoActivity, passing the upload page address as
        // UpImgAsp.
        assertEquals(str(R.string.upload_grpbigphoto_address), it.getStringExtra("UpImgAsp"));
        PushPhotoActivity push = Robolectric.buildActivity(PushPhotoActivity.class, it).setup().get();
        // passPage uploads the picture and hands over the save address; the activity then finishes
        // with result code 16.
        String save = passPage(push, "?senduid=ZWBgrppic3&");
        assertTrue(save.startsWith(str(R.string.save_grpbigphoto_asp) + "?"));
        waitUntil(push::isFinishing);
        assertEquals(16, shadowOf(push).getResultCode());

        // Delivering the upload activity's result to the chat adds one image row, with its image
        // view shown.
        shadowOf(chat).receiveResult(it, 16, shadowOf(push).getResultIntent());
        waitUntil(() -> lv.getAdapter().getItemCount() == before + 1);
        View img = lv.findViewHolderForAdapterPosition(before).itemView.findViewById(R.id.iv_grpmsg_img);
        assertEquals(View.VISIBLE, img.getVisibility());
        // The stored image message gives the saved path, and the server serves exactly the
        // uploaded bytes at that path.
        Matcher m = Pattern.compile("senduid=ZWBgrppic3;[^<]*cnttype=img;sendnetname=画家;[^<]*msg=(grpbigphoto/[^;]+);").matcher(messages("2002"));
        assertTrue(m.find());
        assertArrayEquals(PNG, served(m.group(1)));
    }

    @Test
    public void configWithAUsesTheAlternateCalls() throws Exception {
        TestSupport.registeredUser("ZWBgrpalt4", "备用", 100);
        // With can_send_score set to this value, sending goes through the get_grpmsg_main_asp1
        // path, and the upload uses the address1 page and the asp1 save.
        TestSupport.prefs().edit().putString(str(R.string.can_send_score), "134A").commit();
        TalkGroupActivity chat = openChat("2002");
        RecyclerView lv = chat.findViewById(R.id.lv_talkmain_content);
        waitUntil(() -> lv.getAdapter().getItemCount() > 0);
        ((EditText) chat.findViewById(R.id.et_talkmain_input)).setText("走备用线路");
        chat.findViewById(R.id.btn_talkmain_send).performClick();
        waitUntil(() -> msgRow(lv, "走备用线路") != null);
        assertTrue(IWriteServer.fetch("get_grpmsg_main_asp1?groupid=2002&newid=0&page=1").contains("msg=走备用线路;"));

        chat.findViewById(R.id.ibtn_sendimg).performClick();
        Intent it = shadowOf(chat).getNextStartedActivity();
        assertEquals(str(R.string.upload_grpbigphoto_address1), it.getStringExtra("UpImgAsp"));
        PushPhotoActivity push = Robolectric.buildActivity(PushPhotoActivity.class, it).setup().get();
        assertTrue(passPage(push, "?senduid=ZWBgrpalt4&").startsWith(str(R.string.save_grpbigphoto_asp1) + "?"));
        waitUntil(push::isFinishing);
    }

    @Test
    public void ownerSetsTheGroupPhoto() throws Exception {
        TestSupport.registeredUser(OWNER_2004, "初中老师", 100);
        ActivityController<GroupListActivity> ctl = Robolectric.buildActivity(GroupListActivity.class, new Intent()).setup();
        GroupListActivity list = ctl.get();
        List<HashMap<String, String>> data = ReflectionHelpers.getField(list, "mGroupListData");
        waitUntil(() -> !data.isEmpty());
        // The old path is kept so the check below can confirm the photo really changed.
        String oldImg = group(data, "2004").get("imgurl");
        ListView lv = list.findViewById(R.id.lv_grouplist);
        // The long-click listener is called directly at group 2004's position, with a null view.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, data.indexOf(group(data, "2004")), 0);
        Intent it = shadowOf(list).getNextStartedActivity();
        assertEquals("2004", it.getStringExtra("GRPID"));
        UploadGrpPhotoActivity up = Robolectric.buildActivity(UploadGrpPhotoActivity.class, it).setup().get();
        // The list is stopped while the upload screen is in front, so reload can restart it
        // afterwards.
        ctl.pause().stop();
        assertTrue(passPage(up, "?groupid=2004").startsWith(str(R.string.save_grpphoto_asp) + "?"));
        waitUntil(up::isFinishing);
        assertEquals(16, shadowOf(up).getResultCode());

        reload(ctl, data);
        String img = group(data, "2004").get("imgurl");
        // The new photo is stored under grpphoto/, and the group list on the server now points to
        // it.
        assertTrue(img, img.startsWith("grpphoto/") && !img.equals(oldImg));
        assertArrayEquals(PNG, served(img));
        assertTrue(IWriteServer.fetch("get_grouplist.asp").contains("groupid=2004;groupname=初中作文互助群;imgurl=" + img + ";"));
    }

    @Test
    public void mistakes() throws Exception {
        TestSupport.registeredUser("ZWBgrpbad5", "出错", 100);
        // Only the owner may set a group's photo.
        ActivityController<GroupListActivity> ctl = Robolectric.buildActivity(GroupListActivity.class, new Intent()).setup();
        GroupListActivity list = ctl.get();
        List<HashMap<String, String>> data = ReflectionHelpers.getField(list, "mGroupListData");
        waitUntil(() -> !data.isEmpty());
        ListView glv = list.findViewById(R.id.lv_grouplist);
        // A user who is not the owner gets a toast and no upload screen starts.
        glv.getOnItemLongClickListener().onItemLongClick(glv, null, data.indexOf(group(data, "2002")), 0);
        assertEquals("只有群主才可以设置群头像！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // An empty message is not sent; the server refuses one too.
        String before = messages("2002");
        TalkGroupActivity chat = openChat("2002");
        RecyclerView lv = chat.findViewById(R.id.lv_talkmain_content);
        waitUntil(() -> lv.getAdapter().getItemCount() > 0);
        ((EditText) chat.findViewById(R.id.et_talkmain_input)).setText("   ");
        chat.findViewById(R.id.btn_talkmain_send).performClick();
        // An empty send has nothing to wait for, so the test sleeps and then drains the main
        // looper before checking that the server's messages are unchanged.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, messages("2002"));
        // The server refuses a message of only spaces with 400.
        assertEquals(400, postAs("ZWBgrpbad5", "出错", "2002", "  "));

        // A group the server does not hold: nothing to load, sending fails, no photo saved.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), TalkGroupActivity.class).putExtra("GRPID", "9999").putExtra("USERLEVEL", "0");
        TalkGroupActivity lost = Robolectric.buildActivity(TalkGroupActivity.class, it).setup().get();
        ((EditText) lost.findViewById(R.id.et_talkmain_input)).setText("有人吗");
        lost.findViewById(R.id.btn_talkmain_send).performClick();
        waitUntil(() -> "聊天内容发送失败，请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) lost.findViewById(R.id.lv_talkmain_content)).getAdapter().getItemCount());
        // For an unknown group the server answers only maxmsgid=0;, with no messages.
        assertEquals("maxmsgid=0;", messages("9999"));
        assertFalse(IWriteServer.fetch("get_grouplist.asp").contains("groupid=9999;"));
        UploadGrpPhotoActivity up = Robolectric.buildActivity(UploadGrpPhotoActivity.class, new Intent().putExtra("GRPID", "9999")).setup().get();
        // An upload for the unknown group brings up a failure dialog and leaves the upload screen
        // open.
        passPage(up, "?groupid=9999");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("网络或服务器问题，保存图片失败！", msg.getText().toString());
        assertFalse(up.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    static final byte[] PNG = IWriteServer.png("P", java.awt.Color.RED, 40, 30);

    /** From the list (as the user), taps the group's row and starts the chat with that intent. */
    static TalkGroupActivity openChat(String groupid) {
        // A fresh list screen is built and given time for its data to arrive before a row is
        // tapped.
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class, new Intent()).setup().get();
        List<HashMap<String, String>> data = ReflectionHelpers.getField(list, "mGroupListData");
        waitUntil(() -> !data.isEmpty());
        return Robolectric.buildActivity(TalkGroupActivity.class, click(list, groupid)).setup().get();
    }

    /**
     * Clicks the group's row, passing the child at the data index as the view; that child is the
     * row only while the list shows from its first row.
     */
    static Intent click(GroupListActivity list, String groupid) {
        List<HashMap<String, String>> data = ReflectionHelpers.getField(list, "mGroupListData");
        ListView lv = list.findViewById(R.id.lv_grouplist);
        int pos = data.indexOf(group(data, groupid));
        lv.performItemClick(lv.getChildAt(pos), pos, pos);
        Intent it = shadowOf(list).getNextStartedActivity();
        assertEquals(TalkGroupActivity.class.getName(), it.getComponent().getClassName());
        return it;
    }

    static View row(GroupListActivity list, String groupid) {
        List<HashMap<String, String>> data = ReflectionHelpers.getField(list, "mGroupListData");
        ListView lv = list.findViewById(R.id.lv_grouplist);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the list lay out. Subtracting the first visible position turns a data
        // index into a child index: index 3 with first visible 1 gives child 2.
        return lv.getChildAt(data.indexOf(group(data, groupid)) - lv.getFirstVisiblePosition());
    }

    static HashMap<String, String> group(List<HashMap<String, String>> data, String groupid) {
        for (HashMap<String, String> m : data) if (groupid.equals(m.get("groupid"))) return m;
        // A group missing from the data fails at once, instead of returning a wrong row.
        throw new AssertionError("no group " + groupid);
    }

    /** Back on the list (onRestart): waits for the list call's reply to replace the rows. */
    static void reload(ActivityController<GroupListActivity> ctl, List<HashMap<String, String>> data) {
        // The first map is kept so its identity can be compared: the reply puts in new maps, so !=
        // detects the reload even when the contents are equal.
        HashMap<String, String> old = data.get(0);
        ctl.restart().resume();
        waitUntil(() -> !data.isEmpty() && data.get(0) != old);
    }

    static int readCount(String groupid) {
        try (Cursor c = new MyOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select msgnum from XGrpMsgNum where groupid = ?", new String[]{groupid})) {
            // Returns -1 when the group has no stored read count.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    static View msgRow(RecyclerView lv, String text) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            // Only children that are laid out are searched, so null also means the message is not
            // on screen.
            if (text.equals(((TextView) v.findViewById(R.id.tv_grpmsg_cnt)).getText().toString())) return v;
        }
        return null;
    }

    /** Long-presses the message and picks the menu item. */
    static void menu(RecyclerView lv, String text, String item) {
        // The long-click must be handled (return true) for the menu dialog to be the latest
        // dialog.
        assertTrue(msgRow(lv, text).findViewById(R.id.ll_grpmsg_body).performLongClick());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = d.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (item.equals(items.getItemAtPosition(i))) { items.performItemClick(null, i, i); return; }
        throw new AssertionError("no menu item " + item);
    }

    static String messages(String groupid) throws Exception {
        // Reads the first page of the group's messages from newid 0; userid1 is sent as x.
        return IWriteServer.fetch("get_grpmsg_main.asp?userid1=x&page=1&newid=0&groupid=" + groupid);
    }

    static byte[] served(String path) throws Exception {
        try (java.io.InputStream in = new URL(IWriteServer.base() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The -1 limit keeps trailing empty pieces, so "a<br>b<br>" splits into 3 pieces and gives a
     * count of 2; Pattern.quote makes the part match literally.
     */
    static int count(String s, String part) { return s.split(Pattern.quote(part), -1).length - 1; }

    static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    /** Another user posts into a group as the app does (save_talkgrp_msg_asp); returns the HTTP status. */
    static int postAs(String uid, String netname, String groupid, String msg) throws Exception {
        // Sends the same form fields the app sends, with a fixed talkdate and no sender image or
        // talk type.
        return post(str(R.string.save_talkgrp_msg_asp), "senduid=" + enc(uid) + "&senduserimg=&talktype=&msg=" + enc(msg)
                + "&talkdate=" + enc("2024-05-01 10:00:00") + "&groupid=" + groupid + "&netname=" + enc(netname) + "&cnttype=text");
    }

    /**
     * Sends a URL-encoded form and returns only the HTTP status; the body is not read.
     */
    static int post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode();
    }

    /**
     * Does the upload page's part (the WebView runs no page here): reads the page the activity
     * loaded, posts its form with a picture, and hands the save URL it is sent to to the
     * activity's WebViewClient. Returns that URL.
     */
    static String passPage(android.app.Activity a, String urlPart) throws Exception {
        // The activity's WebView is the first child of selphoto_web_container.
        WebView wv = (WebView) ((FrameLayout) a.findViewById(R.id.selphoto_web_container)).getChildAt(0);
        String url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(url, url.contains(urlPart));
        // The loaded address is made relative to the server base, and spaces are escaped as %20 so
        // that URL can open it.
        String page = IWriteServer.fetch(url.substring(IWriteServer.base().length()).replace(" ", "%20"));
        Matcher am = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
        assertTrue(page, am.find());
        // Each call uses a new multipart boundary.
        String b = "----grp" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Copies every name/value pair from the page into the form, turning &quot; and &amp; back
        // into plain characters.
        Matcher hm = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (hm.find())
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + hm.group(1) + "\"\r\n\r\n"
                    + hm.group(2).replace("&quot;", "\"").replace("&amp;", "&") + "\r\n").getBytes(StandardCharsets.UTF_8));
        // The picture goes in a part named file, as p.png with type image/png.
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(PNG);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(am.group(1).replace("&amp;", "&")).openConnection();
        // Redirects are not followed, so the 303 and its Location header, the save address, can be
        // read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        c.getOutputStream().write(body.toByteArray());
        assertEquals(303, c.getResponseCode());
        String save = c.getHeaderField("Location");
        // The activity's WebViewClient must claim the save address by returning true; its handling
        // of that address is what finishes the activity with its result.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, save));
        return save;
    }
}
