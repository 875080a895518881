// Stand-in for the iwrite app's own backend web server, which cannot be had: it answers the URLs
// the app calls (string resources in src/main/res/values/strings.xml), in the formats the app's
// parsers read, with data kept in memory and a small seed (seed.txt beside this file).
// Plain JDK (com.sun.net.httpserver), no other libraries. Areas register their calls through Calls.
package com.example.zhou.iwrite.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class IWriteServer {

    /** The areas of the server, one line each. */
    static final List<Supplier<Calls>> CALLS = List.of(
            AccountCalls::new,
            LibraryCalls::new,
            SearchCalls::new,
            HelpCalls::new,
            TalkCalls::new,
            GroupCalls::new,
            StartCalls::new,
            ArticleCalls::new,
            PeopleCalls::new,
            IdiomCalls::new,
            PushCalls::new,
            ShopCalls::new
    );

    /** One area's calls; the instance lives as long as the server, so its fields are its state. */
    public interface Calls { void register(IWriteServer s); }

    /** Returns a String (text/html; charset=utf-8), a byte[] (image/png), a Reply, or null (not mine / 404). */
    public interface Handler { Object handle(Req r) throws Exception; }

    public static final int DEFAULT_PORT = 18080;
    private static IWriteServer instance;

    private static File root;                       // the dir holding src/main/res, or null
    private static final Map<String, String> STRINGS = new HashMap<>();
    private static String base = "http://127.0.0.1:" + DEFAULT_PORT + "/";

    private final Map<String, Map<String, Handler>> routes = new ConcurrentHashMap<>();
    private final List<Handler> fallbacks = new ArrayList<>();
    private final Map<Class<?>, Calls> areas = new LinkedHashMap<>();
    private HttpServer http;

    // ---------------------------------------------------------------- start

    /** Starts the server once per JVM and returns its port. Safe to call from every test. */
    public static synchronized int ensureStarted() {
        if (instance != null) return port();
        if (STRINGS.isEmpty()) loadStrings();
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        if (IWriteServer.class.getClassLoader() != sys) {
            // Robolectric sandboxes load their own copy of this class: let the system class
            // loader's copy serve, so that every sandbox of the JVM shares one server and one Store.
            try {
                Class<?> c = Class.forName(IWriteServer.class.getName(), true, sys);
                if (c != IWriteServer.class) return (Integer) c.getMethod("ensureStarted").invoke(null);
            } catch (Throwable notOnSystemPath) {
                // fall through: serve from this class loader
            }
        }
        IWriteServer s = new IWriteServer();
        Store.loadSeed(readSeed());
        for (Supplier<Calls> f : CALLS) {
            Calls c = f.get();
            s.areas.put(c.getClass(), c);
            c.register(s);
        }
        s.fallback(s::serveFile);
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 16);
        } catch (BindException inUse) {
            return port();                          // our own server (another sandbox) serves it
        } catch (Exception e) {
            throw new IllegalStateException("iwrite server: cannot listen on " + port(), e);
        }
        s.http.createContext("/", s::dispatch);
        s.http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "iwrite-server");
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(s.http::start);     // a daemon starter makes the dispatcher a daemon:
        starter.setDaemon(true);                         // the server never keeps a test JVM alive
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        instance = s;
        return port();
    }

    /** Stops the server (to try the app without it); ensureStarted() starts it again. */
    public static synchronized void stop() {
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        if (IWriteServer.class.getClassLoader() != sys) {
            try {
                Class<?> c = Class.forName(IWriteServer.class.getName(), true, sys);
                if (c != IWriteServer.class) { c.getMethod("stop").invoke(null); return; }
            } catch (Throwable notOnSystemPath) {
                // fall through: this class loader's server
            }
        }
        if (instance != null) instance.http.stop(0);
        instance = null;
    }

    public static void main(String[] args) {
        int p = ensureStarted();
        System.out.println("iwrite replacement server on http://127.0.0.1:" + p + "/  (strings: "
                + (root == null ? "not found, defaults" : root) + ")");
        try {
            Thread.currentThread().join();               // serve until killed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- routing API

    /** path is "/x.asp", or a string resource name ("get_comment_asp") whose value gives the path. */
    public void get(String path, Handler h) { route("GET", path, h); }
    public void post(String path, Handler h) { route("POST", path, h); }
    public void any(String path, Handler h) { route("*", path, h); }
    /** Tried in order for paths no route matches; return null to pass. */
    public void fallback(Handler h) { fallbacks.add(h); }

    /**
     * An upload page for the app's WebView screens: GET pageRes serves a form carrying the page's
     * query params; its POST stores the file under dir/ and redirects (303) to
     * url(saveRes)?imgurl=<stored path>&<the same params>, the URL the activity intercepts.
     * Register the saveRes handler yourself (it reads imgurl and the params).
     */
    public void uploadFlow(String pageRes, String title, String dir, String saveRes) {
        get(pageRes, r -> uploadPage(title, url(pageRes), r.query));
        post(pageRes, r -> {
            Req.Part p = r.file(r.files.containsKey("file") ? "file" : null);
            if (p == null) return "fail：没有收到图片";
            String save = url(saveRes);
            StringBuilder to = new StringBuilder(save).append(save.contains("?") ? "&" : "?").append("imgurl=").append(enc(saveUpload(dir, p)));
            r.form.forEach((k, v) -> to.append('&').append(enc(k)).append('=').append(enc(v)));
            return Reply.redirect(to.toString());
        });
    }

    /** Another area's instance, e.g. s.area(AccountCalls.class). */
    @SuppressWarnings("unchecked")
    public <T extends Calls> T area(Class<T> c) { return (T) areas.get(c); }

    private void route(String method, String path, Handler h) {
        String p = path.startsWith("/") ? path : pathOf(path);
        if (routes.computeIfAbsent(p, k -> new ConcurrentHashMap<>()).put(method, h) != null)
            System.err.println("iwrite server: route registered twice: " + method + " " + p);
    }

    // ---------------------------------------------------------------- settings (strings.xml)

    public static int port() {
        try {
            int p = URI.create(base).getPort();
            return p > 0 ? p : DEFAULT_PORT;
        } catch (Exception e) {
            return DEFAULT_PORT;
        }
    }

    /** ip_address: "http://127.0.0.1:18080/" (ends with '/'). */
    public static String base() { return base; }

    /** The value of a string resource, or null. */
    public static String str(String name) { return STRINGS.get(name); }

    /** Full URL of a server string resource: its value, or base + the conventional path. */
    public static String url(String res) {
        String v = STRINGS.get(res);
        return v != null ? v : base + pathOf(res).substring(1);
    }

    /** Path of a server string resource: from its value, else name with _asp -> .asp. */
    public static String pathOf(String res) {
        String conv = "/" + res.replaceFirst("_asp$", ".asp");
        String v = STRINGS.get(res);
        if (v == null) return conv;
        String p = URI.create(v.replace(" ", "%20")).getPath();
        if (!p.equals(conv)) System.err.println("iwrite server: " + res + " = " + v + " (path " + p + ", convention " + conv + ")");
        return p;
    }

    /** The project dir (holding src/main/res), or null. */
    public static File root() { return root; }

    private static void loadStrings() {
        String prop = System.getProperty("iwrite.strings");
        File f = prop != null ? new File(prop) : null;
        if (f == null) {
            for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
                File c = new File(d, "src/main/res/values/strings.xml");
                if (c.isFile()) { f = c; break; }
            }
        }
        if (f == null || !f.isFile()) return;
        root = f.getAbsoluteFile().getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
        try {
            NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("string");
            for (int i = 0; i < l.getLength(); i++) {
                Element e = (Element) l.item(i);
                STRINGS.put(e.getAttribute("name"), e.getTextContent().trim().replace("\\'", "'").replace("\\\"", "\""));
            }
        } catch (Exception e) {
            System.err.println("iwrite server: cannot read " + f + ": " + e);
        }
        String ip = STRINGS.get("ip_address");
        if (ip != null && ip.startsWith("http")) base = ip.endsWith("/") ? ip : ip + "/";
    }

    private static String readSeed() {
        String prop = System.getProperty("iwrite.seed");
        List<File> tries = new ArrayList<>();
        if (prop != null) tries.add(new File(prop));
        if (root != null) tries.add(new File(root, "stubs/server/com/example/zhou/iwrite/server/seed.txt"));
        tries.add(new File("stubs/server/com/example/zhou/iwrite/server/seed.txt"));
        try {
            for (File f : tries) if (f.isFile()) return Files.readString(f.toPath(), StandardCharsets.UTF_8);
            try (InputStream in = IWriteServer.class.getResourceAsStream("seed.txt")) {
                if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            System.err.println("iwrite server: cannot read seed.txt: " + e);
        }
        System.err.println("iwrite server: seed.txt not found, starting empty");
        return "";
    }

    // ---------------------------------------------------------------- dispatch

    private void dispatch(HttpExchange x) {
        Object out;
        try {
            Req r = new Req(x);
            Map<String, Handler> m = routes.get(r.path);
            if (m != null) {
                Handler h = m.getOrDefault(r.method, m.get("*"));
                out = h == null ? new Reply(405, "text/plain; charset=utf-8", "method not allowed".getBytes()) : h.handle(r);
            } else {
                out = null;
                for (Handler h : fallbacks) if ((out = h.handle(r)) != null) break;
            }
            if (out == null) out = new Reply(404, "text/plain; charset=utf-8", ("not found: " + r.path).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            e.printStackTrace();
            out = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        Reply rep = out instanceof Reply ? (Reply) out
                : out instanceof byte[] ? new Reply(200, "image/png", (byte[]) out)
                : Reply.html(String.valueOf(out));
        if (Boolean.getBoolean("iwrite.server.log"))
            System.err.println("iwrite server: " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + rep.status);
        try {
            x.getResponseHeaders().set("Content-Type", rep.type);
            rep.headers.forEach((k, v) -> x.getResponseHeaders().set(k, v));
            x.sendResponseHeaders(rep.status, rep.body.length == 0 ? -1 : rep.body.length);
            if (rep.body.length > 0) x.getResponseBody().write(rep.body);
        } catch (Exception ignored) {
            // client went away
        } finally {
            x.close();
        }
    }

    // ---------------------------------------------------------------- files and uploads

    /** Stores an uploaded file under dir/ and returns its path relative to img_ip_address. */
    public static String saveUpload(String dir, Req.Part p) {
        String ext = p.filename.matches(".*\\.[A-Za-z0-9]{1,5}") ? p.filename.substring(p.filename.lastIndexOf('.')).toLowerCase()
                : p.type.contains("png") ? ".png" : ".jpg";
        String rel = dir + "/" + System.currentTimeMillis() + "_" + Store.nextId() + ext;
        Store.files.put(rel, new Store.Blob(p.data, p.type.isEmpty() ? "image/jpeg" : p.type));
        return rel;
    }

    private Object serveFile(Req r) {
        String rel = r.path.substring(1);
        Store.Blob b = Store.files.get(rel);
        if (b == null) {
            String[] spec = Store.images.get(rel);            // [images] seed: generated on first use
            if (spec == null) return null;
            b = new Store.Blob(png(spec.length > 1 ? spec[1] : "", spec.length > 2 ? Color.decode(spec[2]) : Color.GRAY,
                    spec.length > 3 ? Integer.parseInt(spec[3]) : 200, spec.length > 4 ? Integer.parseInt(spec[4]) : 200), "image/png");
            Store.files.put(rel, b);
        }
        return new Reply(200, b.type, b.data);
    }

    /** A placeholder picture: solid colour, a lighter disc, and an ASCII label. */
    public static byte[] png(String label, Color c, int w, int h) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        int d = Math.min(w, h) * 2 / 3;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        try {
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(w, h) / 6)));
            g.drawString(label, (w - g.getFontMetrics().stringWidth(label)) / 2, h / 2 + g.getFontMetrics().getAscent() / 3);
        } catch (Throwable noFonts) {
            // the picture stays without its label
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** An upload page: a multipart form posting field "file" (plus hidden fields) to action. */
    public static String uploadPage(String title, String action, Map<String, String> hidden) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body>"
                + "<h3>" + esc(title) + "</h3><form id=\"up\" method=\"post\" enctype=\"multipart/form-data\" action=\"" + esc(action) + "\">");
        hidden.forEach((k, v) -> sb.append("<input type=\"hidden\" name=\"").append(esc(k)).append("\" value=\"").append(esc(v)).append("\">"));
        return sb.append("<p><input type=\"file\" name=\"file\" accept=\"image/*\" onchange=\"if(this.value)document.getElementById('up').submit()\"></p>"
                + "<p><input type=\"submit\" value=\"上传\"></p></form></body></html>").toString();
    }

    // ---------------------------------------------------------------- reply formats

    /** A value for a key=value; reply: no ';' and no "<br>" inside. */
    public static String val(Object v) {
        return v == null ? "" : String.valueOf(v).replace(";", "；").replace("<br>", " ").replace("\r", "").replace("\n", " ");
    }

    /** "k1=v1;k2=v2;" from k1, v1, k2, v2, ... (every value ends with ';'). */
    public static String kv(Object... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) sb.append(kv[i]).append('=').append(val(kv[i + 1])).append(';');
        return sb.toString();
    }

    /** List reply: each record followed by "<br>", then "endtag=1;" when last. */
    public static String list(Collection<String> records, boolean last) {
        StringBuilder sb = new StringBuilder();
        for (String rec : records) sb.append(rec).append("<br>");
        return last ? sb.append("endtag=1;").toString() : sb.toString();
    }

    /** One page (1-based) of records as a list reply; the last page carries "endtag=1;". */
    public static String page(List<String> records, int page, int size) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * size), to = Math.min(records.size(), from + size);
        return list(from < to ? records.subList(from, to) : List.of(), to >= records.size());
    }

    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8); }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException badEscape) {
            return s;
        }
    }

    /** Test helper: GET base + pathAndQuery (e.g. "get_top_userinfox.asp?userid=X") and return the body. */
    public static String fetch(String pathAndQuery) throws Exception {
        ensureStarted();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(base + pathAndQuery.replaceFirst("^/", "")).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- reply

    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        public static Reply html(String s) { return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        public static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        public static Reply bytes(byte[] b, String type) { return new Reply(200, type, b); }
        /** A refusal with an error status: the app's callers count any 2xx as done. */
        public static Reply error(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

        /** 303 See Other: the browser GETs url. */
        public static Reply redirect(String url) {
            Reply r = new Reply(303, "text/html; charset=utf-8", ("<a href=\"" + esc(url) + "\">" + esc(url) + "</a>").getBytes(StandardCharsets.UTF_8));
            r.headers.put("Location", url);
            return r;
        }
    }
}
