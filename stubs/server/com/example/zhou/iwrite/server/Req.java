// Part of the stand-in for the iwrite app's backend (see IWriteServer): one request, decoded.
package com.example.zhou.iwrite.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Req {
    public final String method;
    /** URL-decoded path, e.g. "/get_comment.asp" or "/xiaoxue/我的妈妈.html". */
    public final String path;
    /** Raw (still encoded) path. */
    public final String rawPath;
    public final Map<String, String> query = new LinkedHashMap<>();
    /** POSTed fields: x-www-form-urlencoded (UTF-8) or the text parts of multipart/form-data. */
    public final Map<String, String> form = new LinkedHashMap<>();
    /** File parts of multipart/form-data, by field name. */
    public final Map<String, Part> files = new LinkedHashMap<>();
    public final byte[] body;
    public final HttpExchange exchange;

    public static final class Part {
        public final String filename, type;
        public final byte[] data;

        Part(String filename, String type, byte[] data) { this.filename = filename; this.type = type; this.data = data; }
    }

    Req(HttpExchange x) throws java.io.IOException {
        exchange = x;
        method = x.getRequestMethod().toUpperCase();
        rawPath = x.getRequestURI().getRawPath();
        path = IWriteServer.dec(rawPath);           // "+" is a space, as URLEncoder wrote it
        parse(x.getRequestURI().getRawQuery(), query);
        body = x.getRequestBody().readAllBytes();
        String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        if (ct.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8), form);
        else if (ct.startsWith("multipart/form-data") && ct.contains("boundary=")) multipart(ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
    }

    /** The first non-empty value among the names, from the form, then the query; "" if none. */
    public String param(String... names) {
        for (String n : names) {
            String v = form.get(n);
            if (v == null || v.isEmpty()) v = query.get(n);
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    public int intParam(String name, int def) {
        String v = param(name).trim();
        try {
            return v.isEmpty() ? def : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public Part file(String name) {
        return name == null && !files.isEmpty() ? files.values().iterator().next() : files.get(name);
    }

    public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = IWriteServer.dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : IWriteServer.dec(kv.substring(i + 1));
            into.putIfAbsent(k, v);
        }
    }

    private void multipart(String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);        // byte-preserving
        for (String chunk : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = chunk.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = chunk.substring(0, h), data = chunk.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = attr(head, "name"), filename = attr(head, "filename"), type = "";
            for (String line : head.split("\r\n"))
                if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
            if (name == null) continue;
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (filename == null) form.putIfAbsent(name, new String(bytes, StandardCharsets.UTF_8));
            else if (bytes.length > 0) files.put(name, new Part(new String(filename.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), type, bytes));
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }
}
