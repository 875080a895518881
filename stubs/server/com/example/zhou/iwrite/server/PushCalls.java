// Part of the stand-in for the iwrite app's backend (see IWriteServer): the 推送 tab's articles.
// ContributeActivity publishes (save_contribute_article) and saves drafts (save_chugao_article,
// del_chugao); FragPushClass lists them (get_contribute_list), with the newest list
// (get_new_writelist) and the day's hot-list file hotwrite/HOT<date>.html (create_writelist);
// NativeWriteActivity lists the 原创 ones (get_ycwritelist, ycwrite/YC<date>.html via
// create_ycwritelist); PushListActivity lists an author's own (get_contribute_selflist).
// The readers get an article's text: WebContributeAcitvity by get_contribute_write ?id=<n>
// ("username=<uid>;<text>"), WebContentActivity by get_showwrite ?id=<subtype>/<name> (the
// server-held library articles of LibraryCalls, text only). Published articles are the shared
// table "contribute"; every publication counts up the author's "pushcount".
package com.example.zhou.iwrite.server;

import static com.example.zhou.iwrite.server.IWriteServer.enc;
import static com.example.zhou.iwrite.server.IWriteServer.kv;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class PushCalls implements IWriteServer.Calls {
    static final int PAGE_SIZE = 10;
    /** Published articles, oldest first: id, username, netname, grade, school, pushid, title, content, maintype, date. */
    public final List<Map<String, String>> articles = Store.table("contribute");
    /** Drafts, the same fields, one per username + pushid. */
    final List<Map<String, String>> drafts = Store.table("chugao");
    /** Reads of each article by its filelink, for the hot list. */
    final Map<String, Integer> reads = new ConcurrentHashMap<>();
    private LibraryCalls library;
    private String writePath, showPath;

    @Override
    public void register(IWriteServer s) {
        library = s.area(LibraryCalls.class);
        writePath = IWriteServer.pathOf("get_contribute_write_asp").substring(1);
        showPath = IWriteServer.pathOf("get_showwrite_asp").substring(1);
        // [contributions] uid | netname | grade | school | maintype | title | text, oldest first
        for (String[] c : Store.seed("contributions"))
            if (c.length >= 7) {
                store(articles, null, c[0], c[1], c[2], c[3], "", c[5], c[6], c[4]);
                Store.user(c[0]).add("pushcount", 1);
            }

        // ContributeActivity: POST username, netname, grade, school, pushid, pushtitle, pushcontent,
        // maintype; judged by "success". A new article drops the day's list files (rebuilt on the next visit).
        s.post("save_contribute_article_asp", r -> {
            String err = check(r);
            if (err != null) return err;
            store(articles, null, r.param("username"), r.param("netname"), r.param("grade"), r.param("school"),
                    r.param("pushid"), r.param("pushtitle"), r.param("pushcontent"), r.param("maintype"));
            Store.user(r.param("username")).add("pushcount", 1);
            Store.files.keySet().removeIf(k -> k.startsWith("hotwrite/") || k.startsWith("ycwrite/"));
            return "success";
        });

        // The same fields; a later save of the same username + pushid replaces the draft.
        s.post("save_chugao_article_asp", r -> {
            String err = check(r);
            if (err != null) return err;
            store(drafts, find(drafts, r.param("username"), r.param("pushid")), r.param("username"), r.param("netname"),
                    r.param("grade"), r.param("school"), r.param("pushid"), r.param("pushtitle"), r.param("pushcontent"), r.param("maintype"));
            return "success";
        });

        // After a publication: ?username=&pushid=; the reply is only logged.
        s.get("del_chugao_asp", r -> drafts.remove(find(drafts, r.param("username"), r.param("pushid"))) ? "success" : "fail：没有该初稿");

        // Lists ?page=n: records "filelink=;maintype=;wordnum=;subtype=;title=;<br>" (the typed title
        // last), newest first, PAGE_SIZE a page, endtag=1; after the last page.
        s.get("get_contribute_list_asp", r -> IWriteServer.page(records(a -> true), r.intParam("page", 1), PAGE_SIZE));
        // ?username=<author>&page=n; with &chugao=1 the author's drafts (for a draft editor: filelink
        // gives the text, pushid the id to save under).
        s.get("get_contribute_selflist_asp", r -> {
            String uid = r.param("username").trim();
            if (!"1".equals(r.param("chugao"))) return IWriteServer.page(records(a -> a.get("username").equals(uid)), r.intParam("page", 1), PAGE_SIZE);
            List<String> recs = new ArrayList<>();
            for (Map<String, String> d : newest(drafts)) if (d.get("username").equals(uid)) recs.add(kv("pushid", d.get("pushid")) + record(d));
            return IWriteServer.page(recs, r.intParam("page", 1), PAGE_SIZE);
        });
        s.get("get_ycwritelist_asp", r -> IWriteServer.page(records(a -> a.get("title").contains("原创")), r.intParam("page", 1), PAGE_SIZE));
        // The newest list: the published articles, then the library's.
        s.get("get_new_writelist_asp", r -> IWriteServer.page(newList(), r.intParam("page", 1), PAGE_SIZE));

        // ?filename=HOT<yyyy-MM-dd>.html: writes hotwrite/<filename>, the most read of the newest
        // list (one page, endtag=1;); ?filename=YC<date>.html: ycwrite/<filename>, the first page of the 原创 list.
        s.get("create_writelist_asp", r -> {
            String f = r.param("filename");
            if (!f.matches("HOT\\d{4}-\\d{2}-\\d{2}\\.html")) return "fail：文件名不对";
            List<String> hot = newList();
            hot.sort(Comparator.comparingInt(rec -> -reads.getOrDefault(value(rec, "filelink"), 0)));
            return save("hotwrite/" + f, IWriteServer.list(hot.subList(0, Math.min(PAGE_SIZE, hot.size())), true));
        });
        s.get("create_ycwritelist_asp", r -> {
            String f = r.param("filename");
            if (!f.matches("YC\\d{4}-\\d{2}-\\d{2}\\.html")) return "fail：文件名不对";
            return save("ycwrite/" + f, IWriteServer.page(records(a -> a.get("title").contains("原创")), 1, PAGE_SIZE));
        });

        // The readers: a published article (or a draft) by ?id=, "username=<author uid>;<text, <br> a line>".
        s.get("get_contribute_write_asp", r -> {
            String id = r.param("id");
            Map<String, String> a = byId(articles, id);
            if (a == null) a = byId(drafts, id);
            if (a == null) return null;
            reads.merge(writePath + "?id=" + id, 1, Integer::sum);
            return "username=" + a.get("username") + ";" + a.get("content").replace("\r", "").replace("\n", "<br>");
        });
        // A library article by ?id=<subtype>/<name>: its text, <br> a line (no author).
        s.get("get_showwrite_asp", r -> {
            String id = r.param("id"), text = library.articles.get(id);
            if (text == null) return null;
            reads.merge(showPath + "?id=" + enc(id), 1, Integer::sum);
            return text.replace("\n", "<br>");
        });
    }

    private static String check(Req r) {
        if (r.param("username").trim().isEmpty()) return "fail：没有用户ID";
        if (r.param("pushtitle").trim().isEmpty()) return "fail：作文标题不能为空";
        if (r.param("pushcontent").trim().isEmpty()) return "fail：作文内容不能为空";
        return r.param("pushcontent").trim().length() > 2000 ? "fail：作文内容超过2000字" : null;
    }

    private static void store(List<Map<String, String>> table, Map<String, String> old, String uid, String netname, String grade,
                              String school, String pushid, String title, String content, String maintype) {
        Map<String, String> a = old != null ? old : new ConcurrentHashMap<>();
        a.put("id", old != null ? old.get("id") : String.valueOf(Store.nextId()));
        a.put("username", uid.trim());
        a.put("netname", netname.trim());
        a.put("grade", grade);
        a.put("school", school);
        a.put("pushid", pushid);
        a.put("title", title.trim().replace("=", "＝"));
        a.put("content", content.trim());
        a.put("maintype", maintype);
        a.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        if (old == null) table.add(a);
    }

    private static Map<String, String> find(List<Map<String, String>> table, String uid, String pushid) {
        synchronized (table) {
            for (Map<String, String> a : table) if (a.get("username").equals(uid.trim()) && a.get("pushid").equals(pushid)) return a;
        }
        return null;
    }

    private static Map<String, String> byId(List<Map<String, String>> table, String id) {
        synchronized (table) {
            for (Map<String, String> a : table) if (a.get("id").equals(id)) return a;
        }
        return null;
    }

    private static List<Map<String, String>> newest(List<Map<String, String>> table) {
        List<Map<String, String>> l;
        synchronized (table) {
            l = new ArrayList<>(table);
        }
        Collections.reverse(l);
        return l;
    }

    private String record(Map<String, String> a) {
        return kv("filelink", writePath + "?id=" + a.get("id"), "maintype", a.get("maintype"),
                "wordnum", a.get("content").replaceAll("\\s", "").length(), "subtype", "", "title", a.get("title"));
    }

    private List<String> records(Predicate<Map<String, String>> which) {
        List<String> recs = new ArrayList<>();
        for (Map<String, String> a : newest(articles)) if (which.test(a)) recs.add(record(a));
        return recs;
    }

    private List<String> newList() {
        List<String> recs = records(a -> true);
        library.articles.forEach((id, text) -> recs.add(kv("filelink", showPath + "?id=" + enc(id), "maintype", "精选",
                "wordnum", text.replaceAll("\\s", "").length(), "subtype", id.substring(0, id.indexOf('/')),
                "title", id.substring(id.indexOf('/') + 1))));
        return recs;
    }

    /** A record's value of key (the record's own keys only: the typed title comes last). */
    private static String value(String rec, String key) {
        int i = rec.indexOf(key + "=");
        return i < 0 ? "" : rec.substring(i + key.length() + 1, rec.indexOf(';', i));
    }

    private static String save(String path, String list) {
        Store.files.put(path, new Store.Blob(list.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));
        return "success";
    }
}
