/*
 * Tests the 榜单 tab: two users with large scores are saved through save_reguser.asp, the tab is
 * opened in MainActivity, and its first two ranked entries are checked. Tapping the top row starts
 * TopUserInfoActivity with a Bundle of the user's details. The test then builds that screen and
 * checks the name and score it shows. rankList finds the tab's list through the fragment manager.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragTalkClass;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's fourth tab (榜单): the users ranked by their score on the server. */
@RunWith(RobolectricTestRunner.class)
public class FragTalkClassTest {

    @Test
    public void theRankingListsUsersByScoreAndOpensTheirPage() throws Exception {
        TestSupport.startServer();
        // nanoTime suffixes keep the usernames distinct on a server that holds users from other
        // tests.
        String top = "ZWBtop" + System.nanoTime(), second = "ZWBsecond" + System.nanoTime();
        // The lower score is saved first, so the order checked below comes from the scores, not
        // from the order the users were saved.
        TopUserInfoActivityTest.post("save_reguser.asp", "username", second, "netname", "第二名", "grade", "五年级", "score", "8000000");
        TopUserInfoActivityTest.post("save_reguser.asp", "username", top, "netname", "第一名", "grade", "六年级", "score", "9000000");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_nav_talk).performClick();
        // rankList is null until the tab has a view, so it is checked before its adapter is read.
        waitUntil(() -> rankList(main) != null && rankList(main).getAdapter().getCount() >= 2);
        ListView lv = rankList(main);
        Map<?, ?> first = (Map<?, ?>) lv.getAdapter().getItem(0);
        // Each entry is a map with rankno, username (the net name) and scoreinfo, which puts 积分：
        // before the score.
        assertEquals("No.1", first.get("rankno"));
        assertEquals("第一名", first.get("username"));
        assertEquals("积分：9000000", first.get("scoreinfo"));
        assertEquals("第二名", ((Map<?, ?>) lv.getAdapter().getItem(1)).get("username"));

        // The click is made with a null view; only the position decides which user's page opens.
        lv.performItemClick(null, 0, 0);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(TopUserInfoActivity.class.getName(), page.getComponent().getClassName());
        // The Bundle extra named userid holds the user's id, score and grade.
        Bundle user = page.getBundleExtra("userid");
        assertEquals(top, user.getString("userid"));
        assertEquals("9000000", user.getString("score"));
        assertEquals("六年级", user.getString("grade"));

        TopUserInfoActivity a = Robolectric.buildActivity(TopUserInfoActivity.class, page).setup().get();
        assertEquals("第一名", ((TextView) a.findViewById(R.id.tv_top_username)).getText().toString());
        assertEquals("9000000", ((TextView) a.findViewById(R.id.tv_top_userscore)).getText().toString());
    }

    private static ListView rankList(MainActivity main) {
        // Returns the rank list of the first FragTalkClass that has a view, or null if none has
        // one yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragTalkClass && f.getView() != null) return f.getView().findViewById(R.id.lv_rank_user);
        return null;
    }
}
