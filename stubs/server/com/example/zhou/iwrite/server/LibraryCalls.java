// Part of the stand-in for the iwrite app's backend (see IWriteServer): the articles that the
// app's local library (raw/iwrite writelist) lists, from seed.txt [articles], served at
// /<subtype>/<name>.html, and the web-search page that config "searchurl" points at.
package com.example.zhou.iwrite.server;

import static com.example.zhou.iwrite.server.IWriteServer.enc;
import static com.example.zhou.iwrite.server.IWriteServer.esc;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LibraryCalls implements IWriteServer.Calls {

    /** "subtype/name" -> text (paragraphs separated by '\n'). */
    public final Map<String, String> articles = new LinkedHashMap<>();

    @Override
    public void register(IWriteServer s) {
        for (String[] a : Store.seed("articles")) if (a.length >= 3) articles.put(a[0] + "/" + a[1], a[2]);

        // SelfContentActivity (and the reader of local articles) GET ip_address + subtype + "/" +
        // URLEncoder(title) + ".html" and show the body as text, line by line (an optional
        // leading "username=<uid>;" names an author). So the page is plain text, one paragraph a line.
        s.fallback(r -> {
            if (!r.path.endsWith(".html")) return null;
            String text = articles.get(r.path.substring(1, r.path.length() - 5));
            return text == null ? null : IWriteServer.Reply.text(text + "\n");
        });

        // Config "searchurl" (SearchActivity's web mode): searchurl + key [+ "作文"], opened in a
        // WebView; search_baidu_asp is the app's default for it.
        s.get("/search_page", this::searchPage);
        s.get("search_baidu_asp", this::searchPage);
    }

    private String searchPage(Req r) {
        String wd = r.param("wd").trim(), key = wd.replaceAll("(\\d+-\\d+字)?作文$", "").trim();
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>搜索：" + esc(wd) + "</title></head><body>"
                + "<h3>搜索：" + esc(wd) + "</h3><ul>");
        int n = 0;
        for (Map.Entry<String, String> e : articles.entrySet()) {
            String name = e.getKey().substring(e.getKey().indexOf('/') + 1);
            if (key.isEmpty() || name.contains(key) || key.contains(name) || e.getValue().contains(key)) {
                String link = IWriteServer.base() + e.getKey().substring(0, e.getKey().indexOf('/') + 1) + enc(name) + ".html";
                sb.append("<li><a href=\"").append(esc(link)).append("\">").append(esc(name)).append("</a></li>");
                n++;
            }
        }
        return sb.append("</ul><p>").append(n == 0 ? "没有找到相关作文。" : "共找到 " + n + " 篇作文。").append("</p></body></html>").toString();
    }
}
