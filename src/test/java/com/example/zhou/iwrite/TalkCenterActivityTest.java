/*
 * Tests the private-message screen against the replacement server. Messages posted straight to
 * save_talkmsg.asp stand for the other user's device, while TalkCenterActivity is opened with the
 * same Bundle that TopUserInfoActivity builds. The second half switches the registered user to the
 * receiver, who reaches the inbox through the tip on TalkMainActivity, and checks that the inbox
 * is read-only. Row lookup, chat launching and the background check come from
 * TalkMainActivityTest.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TalkMainActivityTest.*;
import static com.example.zhou.iwrite.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.example.zhou.iwrite.server.IWriteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Private messages (TalkCenterActivity): a talk between two users, and the read-only inbox. */
@RunWith(RobolectricTestRunner.class)
public class TalkCenterActivityTest {
    /**
     * Runs before each test, not once per class as in ShopTest.
     */
    @Before
    public void start() {
        startServer();
    }

    static void tell(String from, String to, String msg) throws Exception {
        // Sends every message with a fixed date, empty head images and the text type, so only
        // sender, receiver and text vary.
        post("save_talkmsg.asp", "senduid", from, "senduserimg", "", "recvuid", to, "recvuserimg", "", "msg", msg,
                "talkdate", "2024-05-01 10:00:00", "cnttype", "text");
    }

    /** The intent TopUserInfoActivity builds for a talk with the user b. */
    static Intent talkWith(String b) {
        // Every peer field but userid is an empty string; the screen finds the peer only through
        // the userid inside the Bundle passed as the "userid" extra.
        Bundle peer = new Bundle();
        for (String k : new String[]{"username", "score", "asknum", "grade", "answernum", "connum", "fansnum", "imgurl"}) peer.putString(k, "");
        peer.putString("userid", b);
        return new Intent(RuntimeEnvironment.getApplication(), TalkCenterActivity.class).putExtra("userid", peer);
    }

    @Test
    public void backgroundFromTheGalleryIsKeptWhenAPickCannotBeRead() throws Exception {
        registeredUser(uid(), "甲", 0);
        TalkCenterActivity a = Robolectric.buildActivity(TalkCenterActivity.class, talkWith(uid())).setup().get();
        // Reuses the check shared with TalkMainActivityTest, given this screen's focus view.
        backgroundKeptOnUnreadablePicks(a, a.findViewById(R.id.talkfocus));
    }

    @Test
    public void twoUsersTalkAndTheInboxIsReadOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String a = uid(), b = uid(), tag = uid();
        // b's message is stored before a is registered, so it can come only from the first load of
        // the talk.
        tell(b, a, "你好" + tag);
        registeredUser(a, "甲", 0);
        ActivityController<TalkCenterActivity> c = Robolectric.buildActivity(TalkCenterActivity.class, talkWith(b)).setup();
        RecyclerView rv = c.get().findViewById(R.id.lv_talk_content);
        waitUntil(() -> row(rv, "你好" + tag) != null);
        ((EditText) c.get().findViewById(R.id.et_talk_input)).setText("你也好" + tag);
        c.get().findViewById(R.id.btn_talk_send).performClick();
        waitUntil(() -> row(rv, "你也好" + tag) != null);
        // A message sent by the user shows in the right-hand layout, and the server stores it with
        // senduid a and recvuid b.
        assertEquals(View.VISIBLE, row(rv, "你也好" + tag).findViewById(R.id.layout_msg_right).getVisibility());
        assertTrue(IWriteServer.fetch("get_talkmsg.asp?userid1=" + b + "&userid2=" + a + "&page=1")
                .contains("senduid=" + a + ";recvuid=" + b + ";"));
        tell(b, a, "再见" + tag);
        // Moves the clock 4.6 s ahead so that the screen's poll for new messages runs and picks up
        // 再见.
        idleFor(4600);                                                                 // the poll (get_talkmsg_new)
        waitUntil(() -> row(rv, "再见" + tag) != null);
        c.pause().stop().destroy();
        // After the talk, user a's stored score is 10, starting from 0.
        assertEquals(10, prefs().getInt(str(R.string.user_score_key), 0));

        // b: the user state tells of a new message; the tip opens the inbox
        registeredUser(b, "乙", 0);
        // The talk count is reset to 0 so that the broadcast's talkmsgcount=1 is new and lights
        // the tip.
        prefs().edit().putInt(str(R.string.talk_msg_count), 0).commit();
        TalkMainActivity t = chat(TalkMainActivity.class, R.string.group_typeid_prim).get();
        app.sendBroadcast(new Intent("com.example.zhou.iwrite.DNLOADRECIVER").putExtra("USER_STATE", "talkmsgcount=1;"));
        waitUntil(() -> t.findViewById(R.id.btn_talk_tip).getVisibility() == View.VISIBLE);
        t.findViewById(R.id.btn_talk_tip).performClick();
        Intent inbox = shadowOf(t).getNextStartedActivity();
        assertEquals(str(R.string.talk_type_all), inbox.getStringExtra(str(R.string.talk_cennter_type)));
        TalkCenterActivity all = Robolectric.buildActivity(TalkCenterActivity.class, inbox).setup().get();
        RecyclerView arv = all.findViewById(R.id.lv_talk_content);
        waitUntil(() -> row(arv, "你也好" + tag) != null);
        assertFalse(all.findViewById(R.id.et_talk_input).isEnabled());
        assertEquals(View.GONE, all.findViewById(R.id.btn_talk_send).getVisibility());
        // 再见 went from b to a, so b's inbox does not list it; the saved count of 1 is the server's
        // total, not the number of rows shown.
        assertNull(row(arv, "再见" + tag));                                            // not to b
        assertEquals(1, prefs().getInt(str(R.string.talk_msg_count), 0));             // the tips' count is the server's total
        // Tapping the sender's head opens a profile whose Bundle carries a's userid.
        row(arv, "你也好" + tag).findViewById(R.id.iv_left_head).performClick();
        assertEquals(a, shadowOf(all).getNextStartedActivity().getBundleExtra("userid").getString("userid"));
    }
}
