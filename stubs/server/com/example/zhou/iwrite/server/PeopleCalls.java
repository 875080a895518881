// Part of the stand-in for the iwrite app's backend (see IWriteServer): other users' pages.
// TopUserInfoActivity (a user's figures, following, giving points) and FragTalkClass (the 榜单 tab).
// The figures are the users' counters in Store (fansnum and connum are kept here).
package com.example.zhou.iwrite.server;

import static com.example.zhou.iwrite.server.IWriteServer.kv;

import com.example.zhou.iwrite.server.Store.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PeopleCalls implements IWriteServer.Calls {

    /** Who follows whom: "fansuser conuser". */
    public final Set<String> fans = ConcurrentHashMap.newKeySet();

    @Override
    public void register(IWriteServer s) {
        // TopUserInfoActivity: get_top_userinfo_asp + uid; an unknown user gets an empty body
        // (the screen keeps what it has). Key order: no key occurs inside an earlier one.
        s.get("get_top_userinfo_asp", r -> {
            User u = Store.find(r.param("userid"));
            if (u == null) return "";
            return kv("score", u.score, "asknum", u.count("asknum"), "answernum", u.count("answernum"),
                    "fansnum", u.count("fansnum"), "connum", u.count("connum"), "username", u.netname,
                    "grade", u.grade, "imgurl", u.imgurl);
        });

        // TopUserInfoActivity: GET ?fansuser=<me>&conuser=<TA>; the reply is only logged.
        // conuser's fansnum and fansuser's connum (关注) count the relations.
        s.get("save_user_fans", r -> {
            String fan = r.param("fansuser").trim(), con = r.param("conuser").trim();
            if (fan.isEmpty() || con.isEmpty()) return "fail：没有用户ID";
            if (fan.equals(con)) return "fail：不能关注自己";
            if (fans.add(fan + " " + con)) {
                Store.user(con).add("fansnum", 1);
                Store.user(fan).add("connum", 1);
            }
            return "success";
        });
        s.get("del_user_fans", r -> {
            String fan = r.param("fansuser").trim(), con = r.param("conuser").trim();
            if (fans.remove(fan + " " + con)) {
                Store.user(con).add("fansnum", -1);
                Store.user(fan).add("connum", -1);
            }
            return "success";
        });

        // TopUserInfoActivity: POST recvuid, senduid, score. Moves the points from the sender's
        // score (as the app last saved it) to the receiver's. The app judges it by the HTTP status only.
        s.post("giveta_score_asp", r -> {
            String from = r.param("senduid").trim(), to = r.param("recvuid").trim();
            int n = r.intParam("score", 0);
            if (from.isEmpty() || to.isEmpty() || n <= 0) return IWriteServer.Reply.error(400, "fail：参数错误");
            if (from.equals(to)) return IWriteServer.Reply.error(400, "fail：不可给自己赠送积分");
            User a = Store.find(from), b = Store.find(to);
            if (a == null || b == null) return IWriteServer.Reply.error(400, "fail：没有该用户");
            synchronized (PeopleCalls.class) {
                if (a.score < n) return IWriteServer.Reply.error(400, "fail：积分不足");
                a.score -= n;
                b.score += n;
            }
            return "success";
        });

        // FragTalkClass (榜单): the registered users by score (then fans), the first 50, one page.
        s.get("get_top_userlist_asp", r -> {
            List<User> l = new ArrayList<>();
            for (User u : Store.users.values()) if (u.registered()) l.add(u);
            l.sort(Comparator.comparingInt((User u) -> -u.score).thenComparingInt(u -> -u.count("fansnum")).thenComparing(u -> u.uid));
            List<String> recs = new ArrayList<>();
            for (User u : l.subList(0, Math.min(50, l.size())))
                recs.add(kv("userid", u.uid, "username", u.netname, "grade", u.grade, "score", u.score,
                        "asknum", u.count("asknum"), "answernum", u.count("answernum"), "fansnum", u.count("fansnum"),
                        "connum", u.count("connum"), "imgurl", u.imgurl));
            return IWriteServer.list(recs, true);
        });
    }
}
