/*
 * Plays the picture-idiom game screen against the test server, reading each expected idiom from
 * get_chengyu.asp so the assertions follow whatever idioms the server holds. idiomAfter returns
 * the record id, idiom, scrambled words and image url of the record after a given id; the screen's
 * grid must show those words, and tapping letters moves them into the four answer buttons. The
 * score, the last solved id, the count of right answers and the level all live in shared
 * preferences, which registeredUser and the screen both write. Because idioms load asynchronously,
 * each test waits until the grid shows the expected words before tapping.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TestSupport.prefs;
import static com.example.zhou.iwrite.TestSupport.str;
import static com.example.zhou.iwrite.TestSupport.waitUntil;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.example.zhou.iwrite.server.IWriteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 看图猜成语: the idioms come from the server's [idioms] in id order. */
@RunWith(RobolectricTestRunner.class)
public class ChengyYuActivityTest {
    /**
     * The answer buttons in fill order; answer concatenates their texts in this order.
     */
    private static final int[] ANSWER = {R.id.btn_word1, R.id.btn_word2, R.id.btn_word3, R.id.btn_word4};

    @Before
    public void server() {
        TestSupport.startServer();
    }

    /** FragArticleClass's 成语谜 tool starts the game with a plain intent. */
    private static ChengyYuActivity open() {
        return Robolectric.buildActivity(ChengyYuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChengyYuActivity.class)).setup().get();
    }

    /** The idiom and its words as the server serves them after the given id. */
    private static String[] idiomAfter(String id) throws Exception {
        // The id passed is that of the previous record, and "0" fetches the first one; an empty
        // recordid marks the end of the list.
        String r = IWriteServer.fetch("get_chengyu.asp?id=" + id);
        return new String[]{CacheInfoMgr.getValueByKey(r, "recordid"), CacheInfoMgr.getValueByKey(r, "chengyu"),
                CacheInfoMgr.getValueByKey(r, "words"), CacheInfoMgr.getValueByKey(r, "imgurl")};
    }

    private static String grid(ChengyYuActivity a) {
        GridView g = a.findViewById(R.id.gv_wordlist);
        StringBuilder sb = new StringBuilder();
        // Concatenates the grid cells in adapter order, so a letter moved into an answer button
        // disappears from the string.
        for (int i = 0; i < g.getAdapter().getCount(); i++) sb.append(g.getAdapter().getItem(i));
        return sb.toString();
    }

    private static String answer(ChengyYuActivity a) {
        StringBuilder sb = new StringBuilder();
        for (int id : ANSWER) sb.append(((Button) a.findViewById(id)).getText());
        return sb.toString();
    }

    private static void tapWord(ChengyYuActivity a, char c) {
        GridView g = a.findViewById(R.id.gv_wordlist);
        for (int i = 0; i < g.getAdapter().getCount(); i++)
            if (g.getAdapter().getItem(i).equals(String.valueOf(c))) {
                // Passes a real item view for the cell, built with getView, rather than null.
                g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
                return;
            }
        // Also fails when the letter has already moved to an answer button.
        fail("no " + c + " in the grid");
    }

    private static void tapWords(ChengyYuActivity a, String s) {
        for (char c : s.toCharArray()) tapWord(a, c);
    }

    private static int score() {
        return prefs().getInt(str(R.string.user_score_key), 0);
    }

    @Test
    public void lettersFillTheAnswerAndTheRightIdiomGivesPointsAndTheNext() throws Exception {
        // Starting at 10 points makes the 5-point reward visible as 15.
        TestSupport.registeredUser("ZWBcy1", "成语迷", 10);
        String[] first = idiomAfter("0"), second = idiomAfter(first[0]);
        // On the test server, the image url resolves to a PNG picture.
        assertTrue(IWriteServer.fetch(first[3]).contains("PNG"));          // the picture under friend_address
        ChengyYuActivity a = open();
        waitUntil(() -> grid(a).equals(first[2]));

        tapWords(a, first[1].substring(0, 2));
        assertEquals(first[1].substring(0, 2), answer(a));
        assertEquals(-1, grid(a).indexOf(first[1].charAt(0)));           // the letter left its cell
        a.findViewById(R.id.btn_word1).performClick();                    // and comes back
        // Emptying button 1 leaves only button 2's letter in the answer, and the first letter
        // returns to the grid.
        assertEquals(first[1].substring(1, 2), answer(a));
        assertEquals(first[2].replace(first[1].substring(1, 2), ""), grid(a));

        tapWord(a, first[1].charAt(0));                                    // fills the first empty button
        tapWords(a, first[1].substring(2));
        assertEquals("回答正确！奖励 5 个积分", ShadowToast.getTextOfLatestToast().trim());
        // A right answer adds 5 points, taking 10 to 15, saves the solved id and a count of 1, and
        // then the next idiom replaces the grid and clears the answer buttons.
        assertEquals(15, score());
        assertEquals(first[0], prefs().getString(str(R.string.chengyu_id_key), ""));
        assertEquals(1, prefs().getInt(str(R.string.chengyu_card), 0));
        waitUntil(() -> grid(a).equals(second[2]));
        assertEquals("", answer(a));
    }

    @Test
    public void theTenthRightIdiomRaisesTheLevel() throws Exception {
        TestSupport.registeredUser("ZWBcy2", "成语迷", 0);
        // A count of 9 at level 2 means one more right answer reaches 10, which raises the level
        // to 3, resets the count to 0 and shows a dialog that btn_ok closes.
        prefs().edit().putInt(str(R.string.chengyu_card), 9).putInt(str(R.string.chengyu_level), 2).commit();
        String[] first = idiomAfter("0");
        ChengyYuActivity a = open();
        assertEquals("LEVEL2", ((TextView) a.findViewById(R.id.tv_level)).getText().toString());
        waitUntil(() -> grid(a).equals(first[2]));

        tapWords(a, first[1]);
        assertEquals("LEVEL3", ((TextView) a.findViewById(R.id.tv_level)).getText().toString());
        assertEquals(0, prefs().getInt(str(R.string.chengyu_card), -1));
        Dialog up = ShadowDialog.getLatestDialog();
        assertTrue(up.isShowing());
        up.findViewById(R.id.btn_ok).performClick();
        assertFalse(up.isShowing());
    }

    @Test
    public void afterTheLastIdiomRefreshStartsAgainWithoutPointsForUnregistered() throws Exception {
        // idiomAfter("4") gives the idiom the screen shows when the saved id is "4"; the next
        // check confirms that nothing comes after it.
        String[] last = idiomAfter("4"), first = idiomAfter("0");
        assertEquals("", idiomAfter(last[0])[0]);                         // nothing after the last one
        // Saving "4" as the last solved id makes the screen open on that same last idiom.
        prefs().edit().putString(str(R.string.chengyu_id_key), "4").commit();
        ChengyYuActivity a = open();
        waitUntil(() -> grid(a).equals(last[2]));

        tapWords(a, last[1]);                                              // not registered: no points
        // Without registration, neither the score nor the count changes, yet the game still moves
        // on: the empty record leaves an empty grid, and the saved id wraps back to "0".
        assertEquals(0, score());
        assertEquals(0, prefs().getInt(str(R.string.chengyu_card), 0));
        waitUntil(() -> grid(a).isEmpty());                                // the empty record
        assertEquals("0", prefs().getString(str(R.string.chengyu_id_key), ""));

        a.findViewById(R.id.iv_refresh).performClick();                    // 换一批
        waitUntil(() -> grid(a).equals(first[2]));
    }

    @Test
    public void theTipShowsTheAnswerForFivePointsAndNeedsThem() throws Exception {
        // 7 points are enough for one tip (7 - 5 = 2) but not for a second one.
        TestSupport.registeredUser("ZWBcy3", "成语迷", 7);
        String[] first = idiomAfter("0");
        ChengyYuActivity a = open();
        waitUntil(() -> grid(a).equals(first[2]));

        a.findViewById(R.id.btn_tip).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("参考答案：" + first[1] + "\n消耗积分：5",
                ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
        // The 5 points are taken as soon as the tip is shown.
        assertEquals(2, score());
        tip.dismiss();
        tapWords(a, first[1]);                                             // right, but after a tip
        // A right answer after a tip earns no points, but the idiom is still saved as solved.
        assertEquals(2, score());
        assertEquals(first[0], prefs().getString(str(R.string.chengyu_id_key), ""));

        // Fewer than 5 points: the code's notice (its text on the button), nothing taken.
        a.findViewById(R.id.btn_tip).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // This time a different dialog appears: its notice is on the negative button, and the
        // score stays at 2.
        assertNotSame(tip, notice);
        assertEquals("亲，提示需 5 积分，您的积分已不足！",
                notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(2, score());
    }
}
