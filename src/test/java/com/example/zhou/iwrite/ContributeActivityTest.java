/*
 * Tests the compose screen against the test server, which is started before each case. One case
 * saves a draft, reopens that draft from the 我的初稿 list and publishes it, then checks the server's
 * lists and the app's draft list. The other case checks that an empty title and overlong content
 * are refused, and that the 原创 checkbox adds and removes a title prefix. setUp clears the cached
 * modify title, content and push id, so each screen opens empty. The helpers open, field, text and
 * submit all act on the field a, which holds whichever ContributeActivity the test is currently
 * driving.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.zhou.iwrite.server.IWriteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 我要发表: drafts, publishing, the erase of the draft a publication came from, and the checks before sending. */
@RunWith(RobolectricTestRunner.class)
public class ContributeActivityTest {
    /**
     * Set by open(), and set again when the draft is reopened, so that field, text and submit act
     * on the second screen after that.
     */
    private ContributeActivity a;

    @Before
    public void setUp() {
        // The server has to be up before any activity is built, because the screens and the drafts
        // helper talk to it.
        TestSupport.startServer();
        CacheInfoMgr.Instance().setModifyTitle("");          // no draft handed over by an earlier test
        CacheInfoMgr.Instance().setModifyContent("");
        CacheInfoMgr.Instance().setModifyPushId("");
    }

    /** As FragPushClass starts it (no extras). */
    private ActivityController<ContributeActivity> open() {
        // setup() runs create, start and resume, so the views exist when the helpers read them.
        ActivityController<ContributeActivity> c = Robolectric.buildActivity(ContributeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContributeActivity.class)).setup();
        a = c.get();
        return c;
    }

    private EditText field(int id) { return a.findViewById(id); }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Presses 发表 and answers the dialog that follows with the given button; returns that dialog's message. */
    private String submit(int button) {
        a.findViewById(R.id.btn_sure_contribute).performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the button is clicked, because an AlertDialog button click
        // dismisses the dialog.
        String msg = ((TextView) dlg.findViewById(android.R.id.message)).getText().toString();
        dlg.getButton(button).performClick();
        // Idling the main looper runs whatever the button click posted, before the caller starts
        // checking results.
        shadowOf(Looper.getMainLooper()).idle();
        return msg;
    }

    @Test
    public void draftIsSavedThenPublishedFromItWhichErasesIt() throws Exception {
        TestSupport.registeredUser("ZWBcontrib1", "小作家", 0);
        // A stored grade of 2 is shown as 三年级 on the next line, so the stored value counts from
        // zero.
        TestSupport.prefs().edit().putInt(TestSupport.str(R.string.user_grade), 2).commit();
        ActivityController<ContributeActivity> first = open();
        assertEquals("作者：小作家  年级：三年级", text(R.id.tv_show_userinfo));
        field(R.id.et_contribute_title).setText("秋天的树叶");
        field(R.id.et_contribute_content).setText("树叶黄了，\n一片片落下来。");
        // 13 is the length of the content, newline included: 树叶黄了， is 5, the newline is 1 and
        // 一片片落下来。 is 7. The server later records wordnum=12, which is the same count without the
        // newline.
        assertEquals(" 13 字", text(R.id.tv_result1));
        ((CheckBox) a.findViewById(R.id.cb_yuanchuang)).performClick();
        // Ticking 原创 puts （原创） in front of the title text itself, and this prefixed title is what
        // gets saved and published.
        assertEquals("（原创）秋天的树叶", text(R.id.et_contribute_title));

        assertEquals("是否先保存初稿？发表后不能再修改", submit(AlertDialog.BUTTON_POSITIVE));   // 保存初稿
        TestSupport.waitUntil(() -> text(R.id.tv_result1).equals("初稿保存成功！"));
        // After a successful save, the send button's label changes to 关闭.
        assertEquals("关闭", text(R.id.btn_sure_contribute));
        String drafts = IWriteServer.fetch("get_contribute_selflist.asp?username=ZWBcontrib1&chugao=1&page=1");
        // The user's draft list on the server holds the prefixed title, followed by the endtag=1;
        // marker.
        assertTrue(drafts, drafts.contains("title=（原创）秋天的树叶;<br>endtag=1;"));
        // The first screen is torn down, so the only ContributeActivity still in use is the one
        // reopened from the list.
        first.pause().stop().destroy();

        // the draft, reopened from the 我的 tab's 我的初稿, is published
        MainActivity main = ShopTest.launchMain();
        ListView drafts1 = drafts(main);
        TestSupport.waitUntil(() -> drafts1.getCount() == 2);                                 // the draft and the footer
        shadowOf(drafts1).performItemClick(0);
        Activity list = (Activity) drafts1.getContext();
        TestSupport.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        // The intent that the draft list started carries the draft, so the screen built from it
        // opens with the title and content already filled in.
        a = Robolectric.buildActivity(ContributeActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("（原创）秋天的树叶", text(R.id.et_contribute_title));
        assertEquals("树叶黄了，\n一片片落下来。", text(R.id.et_contribute_content));
        submit(AlertDialog.BUTTON_NEGATIVE);                                                 // 直接发表
        TestSupport.waitUntil(() -> text(R.id.tv_result1).equals("发布保存成功！"));
        assertEquals("   后台审核通过后赠送积分   ", ShadowToast.getTextOfLatestToast());
        // have_push_write counts the user's publications; after this one it is 1.
        assertEquals(1, TestSupport.prefs().getInt(TestSupport.str(R.string.have_push_write), 0));
        assertTrue(IWriteServer.fetch("get_contribute_list.asp?page=1").contains("title=（原创）秋天的树叶;"));
        // The user's own published list records maintype 写人 and wordnum 12 for the piece.
        assertTrue(IWriteServer.fetch("get_contribute_selflist.asp?username=ZWBcontrib1&page=1")
                .contains("maintype=写人;wordnum=12;subtype=;title=（原创）秋天的树叶;<br>endtag=1;"));
        // Publishing from a draft erases that draft on the server; this waits until the draft list
        // is only the end marker. Checked exceptions are wrapped because the condition lambda
        // cannot throw them.
        TestSupport.waitUntil(() -> {
            try {
                return IWriteServer.fetch("get_contribute_selflist.asp?username=ZWBcontrib1&chugao=1&page=1").equals("endtag=1;");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A new list screen is opened so that it loads fresh data instead of showing the earlier
        // rows.
        ListView drafts2 = drafts(main);
        TestSupport.waitUntil(() -> ((TextView) drafts2.getAdapter().getView(drafts2.getCount() - 1, null, drafts2)
                .findViewById(R.id.tv_footer)).getText().toString().contains("没有更多了"));
        // Only the footer row is left, and it reads 没有更多了.
        assertEquals(1, drafts2.getCount());
    }

    /** The 我的 tab's 我的初稿 list. */
    private static ListView drafts(MainActivity main) {
        // Clicks 我的初稿 on the 我的 tab, checks the title the started intent carries, and builds the
        // PushListActivity that intent names.
        ShopTest.userTab(main).findViewById(R.id.btn_user_chugao).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals("我的初稿", it.getStringExtra("TITLE"));
        return Robolectric.buildActivity(PushListActivity.class, it).setup().get().findViewById(R.id.lv_search_push);
    }

    @Test
    public void emptyTitleAndOverlongTextAreRefused() throws Exception {
        TestSupport.registeredUser("ZWBcontrib2", "小作家二", 0);
        open();
        field(R.id.et_contribute_content).setText("有内容。");
        // With a title of nothing, the refusal names the characters that titles may not contain.
        assertEquals("作文标题不可为空及特殊字符(\\/:?*<>/\")！", submit(AlertDialog.BUTTON_NEGATIVE));
        field(R.id.et_contribute_title).setText("太长了");
        // 2001 copies of 字 is one character over the 2000 limit that the message names.
        field(R.id.et_contribute_content).setText(new String(new char[2001]).replace('\0', '字'));
        assertEquals("亲，作文内容超过2000字啦，麻烦您缩减一下内容吧！", submit(AlertDialog.BUTTON_NEGATIVE));
        // Neither refused submission reached the server: the user's published list is only the end
        // marker.
        assertEquals("endtag=1;", IWriteServer.fetch("get_contribute_selflist.asp?username=ZWBcontrib2&page=1"));

        CheckBox yc = a.findViewById(R.id.cb_yuanchuang);
        // The checkbox toggles: ticking it adds （原创） to the title and unticking it takes the
        // prefix off again.
        yc.performClick();
        assertEquals("（原创）太长了", text(R.id.et_contribute_title));
        yc.performClick();
        assertEquals("太长了", text(R.id.et_contribute_title));
    }
}
