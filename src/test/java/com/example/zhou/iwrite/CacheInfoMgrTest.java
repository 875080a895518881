/*
 * Checks CacheInfoMgr's favourite and like records directly through its singleton and the
 * application context, and its static helpers that read values out of server replies and URLs.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favourites and likes kept by CacheInfoMgr in MyOpenHelper's tables, and its reply parser. */
@RunWith(RobolectricTestRunner.class)
public class CacheInfoMgrTest {
    @Test
    public void favouritesAreStoredFoundAndRemoved() {
        Context ctx = RuntimeEnvironment.getApplication();
        CacheInfoMgr mgr = CacheInfoMgr.Instance();
        // Favourite keys are whole strings made of a title, '+' and a link; a lookup must match
        // the whole key, so the bare title alone is not found.
        mgr.addStoreArticaltoDB(ctx, "春天+http://x/a.html");
        mgr.addStoreArticaltoDB(ctx, "秋天+http://x/b.html");
        assertTrue(mgr.isStoreArticalValidinDB(ctx, "春天+http://x/a.html"));
        assertFalse(mgr.isStoreArticalValidinDB(ctx, "春天"));
        assertEquals(1, mgr.getStoreArticalsfromDB(ctx, new HashSet<String>(), "秋").size());
        // A search with empty text returns null, not an empty set, whereas the two-argument form
        // returns every favourite.
        assertNull(mgr.getStoreArticalsfromDB(ctx, new HashSet<String>(), ""));
        mgr.removeStoreArticalfromDB(ctx, "春天+http://x/a.html");
        Set<String> left = mgr.getStoreArticalsfromDB(ctx, new HashSet<String>());
        assertEquals(1, left.size());
        // The overload that takes only a context removes every favourite.
        mgr.removeStoreArticalfromDB(ctx);
        assertTrue(mgr.getStoreArticalsfromDB(ctx, new HashSet<String>()).isEmpty());

        mgr.addGoodArticaltoDB(ctx, "春天");
        assertTrue(mgr.isGoodArticalValidinDB(ctx, "春天"));
        mgr.removeGoodArticalfromDB(ctx, "春天");
        assertFalse(mgr.isGoodArticalValidinDB(ctx, "春天"));
    }

    @Test
    public void replyValuesAreReadByFirstKey() {
        String body = "answercount=3;score=120;imgurl=img/a.png;";
        assertEquals("120", CacheInfoMgr.getValueByKey(body, "score"));
        // A value that has no terminating ';' comes back as the empty string.
        assertEquals("", CacheInfoMgr.getValueByKey("score=5", "score"));
        // A negative number parses to 0.
        assertEquals(0, CacheInfoMgr.parse2Int("-5"));
        // The parameter name is matched in full: userid gives 5, not the 7 that belongs to
        // askuserid.
        assertEquals("5", CacheInfoMgr.getURLValueByKey("http://h/show_topuser.asp?askuserid=7&userid=5", "userid"));
    }
}
