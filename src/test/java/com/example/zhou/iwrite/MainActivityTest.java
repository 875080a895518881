/*
 * Launches MainActivity through its launcher intent under Robolectric against the local server,
 * which is started once for the class. It covers first start, the user-state dots, the daily
 * sign-in, navigation and back, and offering and downloading article packages, with and without
 * the server. Robolectric only records the services MainActivity starts, so runStartedService
 * pulls the matching intent off the queue and runs it as the system would. CacheInfoMgr is a
 * shared singleton and the server's package list is shared state, so tests that start downloads
 * reset the download flag and remove any packages they add.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity launched as the manifest declares it: start-up, tabs, sign-in, article packages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass
    public static void server() {
        startServer();
    }

    private static String get(String url) throws Exception {
        // "\A" matches only at the start of input, so next() returns the whole body; an empty body
        // gives "".
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    private static MainActivity launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // Returns only after MainActivity has started a service, which shows its start-up work has
        // reached that point.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return c.get();
    }

    /** Runs the user-state service MainActivity started, as the system would. */
    static <T extends android.app.Service> org.robolectric.android.controller.ServiceController<T> runStartedService(Class<T> cls) {
        // Each call removes an intent from the queue; intents for other services are discarded on
        // the way.
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (it != null && !it.getComponent().getClassName().equals(cls.getName()))
            it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(cls.getSimpleName() + " started", it);
        return Robolectric.buildService(cls, it).create().startCommand(0, 1);
    }

    private static void closeDialogs() {
        // Dismisses the sign-in and package-offer dialogs so later clicks reach the activity
        // itself.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
    }

    @Test
    public void firstStartInstallsTheLibraryMakesAUserAndSavesTheConfig() {
        MainActivity a = launch();
        // A first start installs the 33 articles bundled in raw/iwrite.
        assertEquals(33, CacheInfoMgr.Instance().getArticalCount());   // raw/iwrite's rows
        String uid = prefs().getString(str(R.string.user_key), "");
        assertTrue(uid, uid.startsWith("ZWB"));
        // These values come from the server's config, so seeing them shows the config was fetched
        // and saved.
        assertEquals("134", prefs().getString(str(R.string.can_send_score), ""));
        assertTrue(prefs().getString(str(R.string.search_url), "").endsWith("search_page?wd="));
        assertEquals(MainActivity.PAGE_ITEM_WENKU, ((ViewPager) a.findViewById(R.id.mainviewpager)).getCurrentItem());
    }

    @Test
    public void registeredUserReachesTheServerAndTheUserStateLightsTheDot() throws Exception {
        String uid = "ZWB" + System.nanoTime();
        registeredUser(uid, "小明", 300);
        MainActivity a = launch();
        // Polls the server until it reports the registered user's 300 points.
        waitUntil(() -> { try { return get(str(R.string.get_top_userinfo_asp) + uid).startsWith("score=300;"); } catch (Exception e) { return false; } });
        assertTrue(get(str(R.string.get_top_userinfox_asp) + uid).length() > 0);
        // The user-state service queries the server and broadcasts the state; both dots react to
        // that broadcast.
        runStartedService(DnUserStateService.class);
        waitUntil(() -> a.findViewById(R.id.btn_nav_user_tip).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_nav_ask_tip).getVisibility());   // asks and chat messages not seen yet
    }

    @Test
    public void dailySignInGivesOneHundredPointsOncePerDay() {
        registeredUser("ZWB" + System.nanoTime(), "小红", 20);
        launch();
        Dialog sign = null;
        // The sign-in dialog is the one that contains btn_sign_day.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.btn_sign_day) != null) sign = d;
        assertNotNull("sign-in dialog", sign);
        assertEquals("（20）", ((TextView) sign.findViewById(R.id.tv_userscore)).getText().toString());
        sign.findViewById(R.id.btn_sign_day).performClick();
        // 20 + 100 = 120.
        assertEquals(120, prefs().getInt(str(R.string.user_score_key), 0));
        assertEquals("  赠送 100 个积分  ", ShadowToast.getTextOfLatestToast());
        // Clears the record of shown dialogs, so the second launch on the same day is checked only
        // for its own dialogs.
        ShadowDialog.reset();
        launch();
        for (Dialog d : ShadowDialog.getShownDialogs()) assertNull(d.findViewById(R.id.btn_sign_day));
    }

    @Test
    public void navButtonsSwipeSearchAndBack() {
        MainActivity a = launch();
        closeDialogs();
        ViewPager pager = a.findViewById(R.id.mainviewpager);
        int[] nav = {R.id.btn_nav_wenku, R.id.btn_nav_push, R.id.btn_nav_ask, R.id.btn_nav_talk, R.id.btn_nav_user};
        // Goes from the last tab to the first, so every click changes the page and the expected
        // index is i.
        for (int i = nav.length - 1; i >= 0; i--) {
            a.findViewById(nav[i]).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
        }
        pager.setCurrentItem(MainActivity.PAGE_ITEM_TALK);   // a swipe ends in setCurrentItem; the nav follows
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The nav labels follow the pager; the active tab's text turns red.
        assertEquals(0xFFFF0000, ((TextView) a.findViewById(R.id.tv_nav_talk)).getCurrentTextColor());
        a.findViewById(R.id.btn_main_search).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("SEARCH_LOCAL", search.getStringExtra("SEARCH_TYPE"));
        // Back asks for confirmation instead of finishing at once.
        a.onBackPressed();
        android.support.v7.app.AlertDialog quit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出吗？", ((TextView) quit.findViewById(android.R.id.message)).getText().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void newArticlePackageIsOfferedDownloadedAndMerged() {
        MainActivity a = launch();
        android.support.v7.app.AlertDialog offer = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) offer = (android.support.v7.app.AlertDialog) d;
        assertNotNull("package offer", offer);
        // The offer's negative button starts the download and opens the DnLoadActivity progress
        // screen.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent load = shadowOf(a).getNextStartedActivity();
        assertEquals(DnLoadActivity.class.getName(), load.getComponent().getClassName());
        DnLoadActivity progress = Robolectric.buildActivity(DnLoadActivity.class, load).setup().get();
        runStartedService(DnWriteDbService.class);
        waitUntil(() -> ((TextView) progress.findViewById(R.id.tv_dnload_state)).getText().toString().contains("完成"));
        // The 33 bundled rows plus the package's rows give 35.
        assertEquals(35, CacheInfoMgr.Instance().getDatabase()
                .compileStatement("select count(*) from writelist").simpleQueryForLong());
        // CacheInfoMgr is shared, so the download flag is reset for the next test.
        CacheInfoMgr.Instance().setDnLoadWriteDbState(false);
    }

    @Test
    public void anEmptyPackageIsFetchedOnceAndTheDownloadEnds() throws Exception {
        // An empty package the server lists after iwrite_pkg1.db; the download must get through it
        // and stop itself.
        ServerState.packages().put("iwrite_pkg0.db", new java.util.ArrayList<>());   // listed after iwrite_pkg1.db
        try {
            launch();
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof android.support.v7.app.AlertDialog && d.isShowing())
                    ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // 下载
            shadowOf(android.os.Looper.getMainLooper()).idle();
            org.robolectric.android.controller.ServiceController<DnWriteDbService> dn = runStartedService(DnWriteDbService.class);
            waitUntil(() -> shadowOf(dn.get()).isStoppedBySelf());
            // The empty package adds no rows, so the count stays at 35.
            assertEquals(35, CacheInfoMgr.Instance().getDatabase()
                    .compileStatement("select count(*) from writelist").simpleQueryForLong());
            dn.destroy();
        } finally {
            // Removes the package again so other tests see the usual list.
            ServerState.packages().remove("iwrite_pkg0.db");
            CacheInfoMgr.Instance().setDnLoadWriteDbState(false);
        }
    }

    @Test
    public void aClosedPackageOfferIsDownloadedFromTheUserTabAndItsDotClears() {
        MainActivity a = launch();
        android.support.v7.app.AlertDialog offer = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) offer = (android.support.v7.app.AlertDialog) d;
        // Closing the offer leaves the new package to the user tab, whose dot lights up.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();                    // 关闭
        org.robolectric.android.controller.ServiceController<DnUserStateService> state = runStartedService(DnUserStateService.class);
        View dot = a.findViewById(R.id.btn_nav_user_tip);
        waitUntil(() -> dot.getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btn_nav_user).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View newdb = a.findViewById(R.id.btn_user_newdb);
        assertEquals(View.VISIBLE, newdb.getVisibility());
        newdb.performClick();
        Intent load = shadowOf(a).getNextStartedActivity();
        assertEquals(DnLoadActivity.class.getName(), load.getComponent().getClassName());
        DnLoadActivity progress = Robolectric.buildActivity(DnLoadActivity.class, load).setup().get();
        org.robolectric.android.controller.ServiceController<DnWriteDbService> dn = runStartedService(DnWriteDbService.class);
        waitUntil(() -> shadowOf(dn.get()).isStoppedBySelf());
        assertTrue(((TextView) progress.findViewById(R.id.tv_dnload_state)).getText().toString().contains("完成"));
        dn.destroy();                                                                        // the system ends the stopped service
        CacheInfoMgr.Instance().setDnLoadWriteDbState(false);
        a.findViewById(R.id.btn_nav_wenku).performClick();
        // -1 is never set by a check, so reading 0 below shows the next check has run.
        CacheInfoMgr.Instance().setFansCount(-1);                                            // set again by the next check
        // Start id 2: the same service running its next check.
        state.startCommand(0, 2);                                                            // the next user-state check
        waitUntil(() -> CacheInfoMgr.Instance().getFansCount() == 0);
        assertNotEquals(View.VISIBLE, dot.getVisibility());
        a.findViewById(R.id.btn_nav_user).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once the package is installed, the user tab no longer offers it.
        assertEquals(View.GONE, a.findViewById(R.id.btn_user_newdb).getVisibility());
    }

    @Test
    public void withoutTheServerTheAppOpensOnItsLocalLibrary() throws Exception {
        // Stops the server so every network call fails; finally starts it again for the other
        // tests.
        com.example.zhou.iwrite.server.IWriteServer.stop();
        try {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
            // Gives the failing background calls time to finish before the looper runs their
            // results.
            Thread.sleep(500);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(33, CacheInfoMgr.Instance().getArticalCount());
            assertEquals(MainActivity.PAGE_ITEM_WENKU, ((ViewPager) c.get().findViewById(R.id.mainviewpager)).getCurrentItem());
            assertFalse(c.get().isFinishing());
            // The config was never fetched, so no search URL is saved.
            assertEquals("", prefs().getString(str(R.string.search_url), ""));
        } finally {
            startServer();
        }
    }
}
