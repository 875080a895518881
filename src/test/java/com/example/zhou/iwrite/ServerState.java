package com.example.zhou.iwrite;

import com.example.zhou.iwrite.server.IWriteServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the account and shop tests ask the replacement server directly: its stored state (the
 * copy of Store the running server uses lives in the system class loader, not in the Robolectric
 * sandbox) and posts a page or another device would make.
 */
final class ServerState {
    private ServerState() {}

    private static Class<?> store() throws Exception {
        return Class.forName("com.example.zhou.iwrite.server.Store", true, ClassLoader.getSystemClassLoader());
    }

    /** The records of a Store table (e.g. "giftbuy", "feedback"), copied. */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> table(String name) throws Exception {
        List<Map<String, String>> t = (List<Map<String, String>>) store().getMethod("table", String.class).invoke(null, name);
        synchronized (t) {
            return new ArrayList<>(t);
        }
    }

    /** A field of the server's user record (netname, grade, imgurl, addname, password, score), or null. */
    static Object user(String uid, String field) throws Exception {
        Object u = ((Map<?, ?>) store().getField("users").get(null)).get(uid);
        return u == null ? null : u.getClass().getField(field).get(u);
    }

    /** The running server's article packages (StartCalls): file name -> its article rows. */
    @SuppressWarnings("unchecked")
    static Map<String, List<String[]>> packages() throws Exception {
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        Class<?> server = Class.forName("com.example.zhou.iwrite.server.IWriteServer", true, sys);
        java.lang.reflect.Field instance = server.getDeclaredField("instance");
        instance.setAccessible(true);
        Object calls = server.getMethod("area", Class.class).invoke(instance.get(null), Class.forName("com.example.zhou.iwrite.server.StartCalls", true, sys));
        java.lang.reflect.Field packages = calls.getClass().getDeclaredField("packages");
        packages.setAccessible(true);
        return (Map<String, List<String[]>>) packages.get(calls);
    }

    /** Sets one of the server's per-user counters (fansnum, connum, asknum, ...). */
    @SuppressWarnings("unchecked")
    static void count(String uid, String key, int n) throws Exception {
        Object u = store().getMethod("user", String.class).invoke(null, uid);
        ((Map<String, Integer>) u.getClass().getField("counts").get(u)).put(key, n);
    }

    /** POSTs a form to base + path; returns the status code. */
    static int post(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2)
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(IWriteServer.base() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    /** The body of a GET. */
    static byte[] get(String url) throws Exception {
        try (java.io.InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** What an upload page does: a multipart POST of field "file" (+ fields) to url; returns the redirect. */
    static String upload(String url, byte[] file, String... fields) throws Exception {
        String b = "----iwrite" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < fields.length; i += 2)
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"head.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        if (c.getResponseCode() != 303) throw new AssertionError("upload: " + c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
