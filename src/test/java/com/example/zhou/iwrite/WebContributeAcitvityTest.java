/*
 * Checks WebContributeAcitvity, the reader of published articles, against a freshly started local
 * server. Each test publishes an article through PushServer, finds its filelink in the first page
 * of get_contribute_list and opens the reader the way a list row would. The tests then cover the
 * author link, comments and likes, and sharing to a school group, comparing the screen with the
 * server's replies.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.zhou.iwrite.server.IWriteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader of published articles. Comments and likes are served by ArticleCalls and the share to a
 * school group by TalkCalls.
 */
@RunWith(RobolectricTestRunner.class)
public class WebContributeAcitvityTest {
    /**
     * Set by publishAndOpen; every test calls that first.
     */
    private WebContributeAcitvity a;

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /** Publishes an article and opens it as FragPushClass does for its row (ip_address + filelink). */
    private void publishAndOpen(String author, String title) throws Exception {
        // The publish reply must contain "success", or the list lookup below would find nothing.
        assertTrue(PushServer.publish(author, title, "第一段。\n第二段。").contains("success"));
        // The first list page must hold a record with this title; its filelink, added to
        // ip_address, becomes the reader's LINK.
        String row = IWriteServer.fetch("get_contribute_list.asp?page=1");
        assertTrue(row.contains("title=" + title + ";<br>"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebContributeAcitvity.class);
        i.putExtra("LINK", TestSupport.str(R.string.ip_address) + CacheInfoMgr.getValueByKey(row, "filelink"));
        i.putExtra("TITLE", title);
        a = Robolectric.buildActivity(WebContributeAcitvity.class, i).setup().get();
        // The "\n" in the posted text comes back as "\r\n", and the wait ends only when the whole
        // body is shown.
        TestSupport.waitUntil(() -> text(R.id.tv_htmlview).equals("第一段。\r\n第二段。"));
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private String dialogMessage() {
        // The message of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsThePublishedTextAndLeadsToItsAuthor() throws Exception {
        // The reader is registered under an id other than the author's, so the author button opens
        // the author's page.
        TestSupport.registeredUser("ZWBreader1", "读者一", 0);
        publishAndOpen("ZWBauthor1", "（原创）作者测试");
        assertEquals("原创作品，版权归作者所有！未经允许不可转载！", text(R.id.tv_tipyc));
        // The body is not selected for someone else's original work.
        assertFalse(a.findViewById(R.id.tv_htmlview).isSelected());       // someone else's 原创 work

        a.findViewById(R.id.btn_author).performClick();
        Intent author = shadowOf(a).getNextStartedActivity();
        assertEquals(TopUserInfoActivity.class.getName(), author.getComponent().getClassName());
        Bundle user = author.getBundleExtra("userid");
        assertEquals("ZWBauthor1", user.getString("userid"));

        // Re-registering as the author turns the same button into a toast instead of a page.
        TestSupport.registeredUser("ZWBauthor1", "作者一", 0);                    // the author reads his own
        a.findViewById(R.id.btn_author).performClick();
        assertEquals("本人信息建议到 我的 用户中心去查看", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsAndLikesAreStoredAndCounted() throws Exception {
        TestSupport.registeredUser("ZWBreader3", "读者三", 0);
        publishAndOpen("ZWBauthor3", "评论测试");
        // The like bar appears only after the comment fetch returns.
        TestSupport.waitUntil(() -> a.findViewById(R.id.lay_zan).getVisibility() == View.VISIBLE);
        assertEquals("0", text(R.id.btn_zan));
        EditText box = a.findViewById(R.id.edt_discuss_content);

        // 151 characters is one over the 150 limit, so a dialog refuses it.
        box.setText(new String(new char[151]).replace('\0', '好'));
        a.findViewById(R.id.btn_discuss_push).performClick();
        assertEquals("评论不能超出150字！", dialogMessage());

        box.setText("写得真好");
        a.findViewById(R.id.btn_discuss_push).performClick();
        // After a successful post the comment appears and the input box is emptied.
        TestSupport.waitUntil(() -> text(R.id.tv_comment).contains("写得真好"));
        assertEquals("", box.getText().toString());
        // Comments and likes on the server are keyed by the article title.
        String pushid = "get_comment.asp?pushid=" + PushServer.enc("评论测试");
        assertTrue(IWriteServer.fetch(pushid).contains("读者三：写得真好"));

        // The count changes on screen at once; the server's zannum is polled, and the image button
        // undoes the like back to 0.
        a.findViewById(R.id.btn_zan).performClick();
        assertEquals("1", text(R.id.btn_zan));
        TestSupport.waitUntil(() -> fetch(pushid).startsWith("zannum=1;"));
        a.findViewById(R.id.ibtn_zan).performClick();
        assertEquals("0", text(R.id.btn_zan));
        TestSupport.waitUntil(() -> fetch(pushid).startsWith("zannum=0;"));

        // Without a net_name the reader counts as unregistered and may not comment.
        TestSupport.prefs().edit().remove(TestSupport.str(R.string.net_name)).commit();
        box.setText("没注册");
        a.findViewById(R.id.btn_discuss_push).performClick();
        assertEquals("需要注册用户才可以发表作文评论！", dialogMessage());
    }

    @Test
    public void sharesToTheSchoolGroupAsALinkMessage() throws Exception {
        TestSupport.registeredUser("ZWBreader4", "读者四", 0);
        TestSupport.prefs().edit().putString(TestSupport.str(R.string.can_send_score), "134").commit();
        publishAndOpen("ZWBauthor4", "分享测试");
        a.findViewById(R.id.btn_share).performClick();
        // Item 2 of the share list shares to the school group, and idling runs its listener.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);                 // 分享小学堂
        shadowOf(Looper.getMainLooper()).idle();
        Intent talk = shadowOf(a).getNextStartedActivity();
        assertEquals(TalkMainActivity.class.getName(), talk.getComponent().getClassName());
        String grp = TestSupport.str(R.string.group_typeid_prim);
        // The group chat opens on the primary school group id.
        assertEquals(grp, talk.getStringExtra(TestSupport.str(R.string.group_typeid_key)));
        TestSupport.waitUntil(() -> "  分享成功！  ".equals(ShadowToast.getTextOfLatestToast()));
        String msgs = IWriteServer.fetch("get_talkmsg_main.asp?groupid=" + grp + "&talktype="
                + TestSupport.str(R.string.talk_sky_txt) + "&userid1=ZWBreader4");
        // The group's messages must include a link message whose TITLE is the article title
        // followed by share_cntend.
        assertTrue(msgs, msgs.contains("cnttype=link;") && msgs.contains("TITLE=分享测试" + TestSupport.str(R.string.share_cntend)));
    }

    private static String fetch(String pathAndQuery) {
        // Turns checked exceptions into AssertionError so the fetch can be used inside waitUntil
        // lambdas.
        try {
            return IWriteServer.fetch(pathAndQuery);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
