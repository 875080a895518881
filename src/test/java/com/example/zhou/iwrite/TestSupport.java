package com.example.zhou.iwrite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.example.zhou.iwrite.server.IWriteServer;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the screen tests share: the replacement server, waiting for a reply, the app's preferences. */
public final class TestSupport {
    private TestSupport() {}

    /** Starts the replacement server once per JVM (a later sandbox finds the port served). */
    public static void startServer() {
        IWriteServer.ensureStarted();
    }

    /** Idles the main looper until the condition holds (a server reply has landed), or fails. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The app's preference file (R.string.config_file). */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(str(R.string.config_file), Context.MODE_PRIVATE);
    }

    /** A registered user as RegUserActivity leaves it: user id, net name and score in the preferences. */
    public static void registeredUser(String uid, String netName, int score) {
        prefs().edit().putString(str(R.string.user_key), uid).putString(str(R.string.net_name), netName)
                .putInt(str(R.string.user_score_key), score).commit();
    }
}
