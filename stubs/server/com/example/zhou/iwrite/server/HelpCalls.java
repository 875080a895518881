// Part of the stand-in for the iwrite app's backend (see IWriteServer): the help Q&A.
// PushHelpActivity posts requests; FragAskClass and TopUserInfoActivity list them; the help page
// (help_address + helplink) shows a request with its answers and an answer form that WebViewActivity
// opens; its save ends on the save_ok_asp URL that WebViewActivity watches.
// Requests are the shared table "help" (SearchCalls and PushCalls may list them: helplink is their
// page), answers the table "help_answer". Per user: counts "asknum" (asks posted), "answernum"
// (answers given) and "answercount" (answers received); userState(uid) gives the help keys of the
// user-state reply.
package com.example.zhou.iwrite.server;

import static com.example.zhou.iwrite.server.IWriteServer.enc;
import static com.example.zhou.iwrite.server.IWriteServer.esc;
import static com.example.zhou.iwrite.server.IWriteServer.kv;

import com.example.zhou.iwrite.server.Store.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class HelpCalls implements IWriteServer.Calls {
    static final int PAGE_SIZE = 20;
    final List<Map<String, String>> asks = Store.table("help");
    final List<Map<String, String>> answers = Store.table("help_answer");

    /** The help keys of the user-state reply (MainActivity's ask-tab dot). */
    public String userState(String uid) {
        User u = Store.find(uid);
        return kv("answercount", u == null ? 0 : u.count("answercount"), "askcount", asks.size(),
                "exanswernum", u == null ? 0 : u.count("answernum"));
    }

    @Override
    public void register(IWriteServer s) {
        for (String[] a : Store.seed("help"))
            if (a.length >= 5) ask(a[0], a[1], a[2], a[3], a[4], a.length > 5 ? a[5] : "0");

        // PushHelpActivity: POST username, netname, grade, helpid, helptitle, helpcontent, score.
        s.post("savehelp_ask_asp", r -> {
            String uid = r.param("username"), title = r.param("helptitle").trim();
            if (uid.isEmpty()) return "fail：没有用户ID";
            if (title.isEmpty()) return "fail：标题不能为空";
            ask(uid, r.param("netname"), r.param("grade"), title, r.param("helpcontent"), String.valueOf(Math.max(0, r.intParam("score", 0))));
            return "success";
        });

        // Lists, newest first: ?username=&netname=&page=&searchname=&searchnetname= (searchname is
        // the viewer; FragAskClass sends its own id in both). helplink opens the page as the viewer.
        s.get("help_list_asp", r -> list(r, a -> true));
        // A user's lists (TopUserInfoActivity) start with how many articles that user published.
        s.get("get_search_help_asp", r -> pushCount(r) + list(r, a -> a.get("username").equals(r.param("username"))));
        s.get("get_search_answer_list_asp", r -> {
            String uid = r.param("username");
            List<String> mine = new ArrayList<>();
            synchronized (answers) {
                for (Map<String, String> b : answers) if (b.get("username").equals(uid)) mine.add(b.get("id"));
            }
            return pushCount(r) + list(r, a -> mine.contains(a.get("id")));
        });

        // The help page (?id=[&uid=&netname=] as the viewer) and its answer form.
        s.get("help_answer_asp", this::page);
        s.post("help_answer_asp", r -> {
            Map<String, String> a = find(r.param("id"));
            String uid = r.param("uid"), text = r.param("content").trim();
            if (a == null) return "没有找到该求助！";
            if (text.isEmpty()) return "<p>答复内容不能为空！</p><a href=\"" + esc(IWriteServer.base() + link(a, uid, r.param("netname"))) + "\">返回</a>";
            Map<String, String> b = new ConcurrentHashMap<>();
            b.put("id", a.get("id"));
            b.put("username", uid);
            b.put("netname", r.param("netname").isEmpty() ? "匿名" : r.param("netname"));
            b.put("content", text);
            b.put("date", now());
            answers.add(b);
            synchronized (a) {
                a.put("answernum", String.valueOf(Integer.parseInt(a.get("answernum")) + 1));
            }
            if (!uid.isEmpty()) Store.user(uid).add("answernum", 1);
            Store.user(a.get("username")).add("answercount", 1);
            return IWriteServer.Reply.redirect(IWriteServer.url("save_ok_asp") + "?id=" + enc(a.get("id"))
                    + "&uid=" + enc(uid) + "&netname=" + enc(r.param("netname")));
        });
        // WebViewActivity stops this navigation itself; a plain browser goes back to the page.
        s.get("save_ok_asp", r -> IWriteServer.Reply.redirect(IWriteServer.base() + "help_answer.asp?" + r.exchange.getRequestURI().getRawQuery()));
    }

    /** The user's answer score (the user state's score): WebViewActivity gives 5 points for each saved answer. */
    int answerScore(String uid) {
        int n = 0;
        synchronized (answers) {
            for (Map<String, String> b : answers) if (b.get("username").equals(uid)) n++;
        }
        return 5 * n;
    }

    private void ask(String uid, String netname, String grade, String title, String content, String score) {
        Map<String, String> a = new ConcurrentHashMap<>();
        String id = String.valueOf(Store.nextId());
        a.put("id", id);
        a.put("username", uid);
        a.put("netname", netname.isEmpty() ? "匿名" : netname);
        a.put("grade", grade);
        a.put("helptitle", title);
        a.put("helpcontent", content);
        a.put("score", score);
        a.put("helpdate", now());
        a.put("answernum", "0");
        a.put("helplink", "help_answer.asp?id=" + id);
        asks.add(a);
        Store.user(uid).add("asknum", 1);
    }

    private static String pushCount(Req r) {
        return kv("pushcount", Store.user(r.param("username")).count("pushcount"));
    }

    private String list(Req r, Predicate<Map<String, String>> which) {
        String viewer = r.param("searchname"), viewerName = r.param("searchnetname");
        List<String> recs = new ArrayList<>();
        synchronized (asks) {
            for (int i = asks.size() - 1; i >= 0; i--) {
                Map<String, String> a = asks.get(i);
                if (which.test(a)) recs.add(kv("helptitle", a.get("helptitle"), "helpuser", a.get("netname"), "score", a.get("score"),
                        "helpdate", a.get("helpdate"), "answernum", a.get("answernum"), "helplink", link(a, viewer, viewerName)));
            }
        }
        return IWriteServer.page(recs, r.intParam("page", 1), PAGE_SIZE);
    }

    /** helplink (relative to help_address) opening the page as this viewer. */
    private static String link(Map<String, String> a, String uid, String netname) {
        return a.get("helplink") + (uid.isEmpty() ? "" : "&uid=" + enc(uid) + "&netname=" + enc(netname));
    }

    private Map<String, String> find(String id) {
        synchronized (asks) {
            for (Map<String, String> a : asks) if (a.get("id").equals(id)) return a;
        }
        return null;
    }

    private String page(Req r) {
        Map<String, String> a = find(r.param("id"));
        if (a == null) return head("求助答疑") + "<p>没有找到该求助！</p></body></html>";
        StringBuilder sb = new StringBuilder(head(a.get("helptitle")))
                .append("<h3>").append(esc(a.get("helptitle"))).append("</h3><p>").append(user(a.get("username"), a.get("netname")))
                .append(" ").append(esc(a.get("grade"))).append(" · 悬赏 ").append(esc(a.get("score"))).append(" 积分 · ")
                .append(esc(a.get("helpdate"))).append("</p><p>").append(esc(a.get("helpcontent"))).append("</p><h4>答复（")
                .append(a.get("answernum")).append("）</h4>");
        synchronized (answers) {
            for (Map<String, String> b : answers)
                if (b.get("id").equals(a.get("id")))
                    sb.append("<p>").append(user(b.get("username"), b.get("netname"))).append("：").append(esc(b.get("content")))
                            .append(" <small>").append(esc(b.get("date"))).append("</small></p>");
        }
        return sb.append("<form method=\"post\" action=\"").append(esc(IWriteServer.url("help_answer_asp"))).append("\">")
                .append(hidden("id", a.get("id"))).append(hidden("uid", r.param("uid"))).append(hidden("netname", r.param("netname")))
                .append("<textarea name=\"content\" rows=\"4\" style=\"width:100%\" placeholder=\"写下你的答复\"></textarea>")
                .append("<p><input type=\"submit\" value=\"提交答复\"></p></form></body></html>").toString();
    }

    /** A user link; WebViewActivity reads userid from it undecoded, so the id goes in as it is. */
    private static String user(String uid, String netname) {
        if (uid.isEmpty()) return esc(netname);
        return "<a href=\"" + esc(IWriteServer.url("show_topuser_asp") + "?userid=" + uid) + "\">" + esc(netname) + "</a>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static String head(String title) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body>";
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }
}
