// Part of the stand-in for the iwrite app's backend (see IWriteServer): the shared in-memory data.
// Users, stored files, the seed sections of seed.txt, and simple named tables any area may use.
// An area's private data lives in its own Calls instance; what several areas share lives here.
package com.example.zhou.iwrite.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Store {
    private Store() { }

    public static final class User {
        public final String uid;
        public volatile String netname = "", grade = "", imgurl = "", addname = "", password = "";
        public volatile int score;
        /** Counters by reply key: asknum, answernum, fansnum, connum, gooduser, ... (other areas add theirs). */
        public final Map<String, Integer> counts = new ConcurrentHashMap<>();
        /** Free per-user fields other areas need. */
        public final Map<String, String> props = new ConcurrentHashMap<>();

        User(String uid) { this.uid = uid; }

        public int count(String key) { return counts.getOrDefault(key, 0); }

        public int add(String key, int n) { return counts.merge(key, n, Integer::sum); }

        public boolean registered() { return !netname.isEmpty(); }
    }

    public static final class Blob {
        public final byte[] data;
        public final String type;

        public Blob(byte[] data, String type) { this.data = data; this.type = type; }
    }

    /** Users by uid (the app's user_key, e.g. "ZWB1700000000000422024-01-01_12:00:00"). */
    public static final Map<String, User> users = new ConcurrentHashMap<>();
    /** Stored files by path relative to img_ip_address (no leading '/'), served by GET. */
    public static final Map<String, Blob> files = new ConcurrentHashMap<>();
    /** [images] seed: path -> {path, label, #rrggbb[, w, h]}, drawn as PNG on first GET. */
    public static final Map<String, String[]> images = new ConcurrentHashMap<>();
    private static final Map<String, List<String[]>> SEED = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, String>>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger(1000);

    /** The user with this uid, created on first use. */
    public static User user(String uid) { return users.computeIfAbsent(uid.trim(), User::new); }

    /** The user with this uid, or null. */
    public static User find(String uid) { return uid == null ? null : users.get(uid.trim()); }

    public static User byAddName(String addname) {
        for (User u : users.values()) if (!u.addname.isEmpty() && u.addname.equals(addname)) return u;
        return null;
    }

    public static int nextId() { return IDS.incrementAndGet(); }

    /** A named table of records (field -> value), created on first use; synchronize on it to iterate. */
    public static List<Map<String, String>> table(String name) {
        return TABLES.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** The records of a seed.txt section, fields split at '|', trimmed; empty if absent. */
    public static List<String[]> seed(String section) { return SEED.getOrDefault(section, List.of()); }

    /** [config] as an ordered key -> value map. */
    public static Map<String, String> config() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] r : seed("config")) m.put(r[0], r.length > 1 ? r[1] : "");
        return m;
    }

    /**
     * seed.txt: "[section]" lines open a section; one record a line, fields separated by '|';
     * blank lines and lines starting with '#' are skipped. In a field, "\n" is a line break,
     * {base} is ip_address and {img} is img_ip_address (both end with '/').
     */
    static synchronized void loadSeed(String text) {
        SEED.clear();
        String img = IWriteServer.str("img_ip_address") != null ? IWriteServer.str("img_ip_address") : IWriteServer.base();
        List<String[]> cur = null;
        for (String line : text.split("\r?\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            if (t.startsWith("[") && t.endsWith("]")) {
                cur = SEED.computeIfAbsent(t.substring(1, t.length() - 1).trim(), k -> new ArrayList<>());
                continue;
            }
            if (cur == null) continue;
            String[] f = t.split("\\|", -1);
            for (int i = 0; i < f.length; i++)
                f[i] = f[i].trim().replace("\\n", "\n").replace("{base}", IWriteServer.base()).replace("{img}", img);
            cur.add(f);
        }
        for (String[] r : seed("images")) images.put(r[0], r);
    }
}
