// Part of the stand-in for the iwrite app's backend (see IWriteServer): the score shop and feedback.
// ScoreShopActivity (gift types from seed.txt [gifts]), ShowGiftInfoActivity (exchanges, kept in
// Store.table("giftbuy")) and FeedBackActivity (kept in Store.table("feedback")).
package com.example.zhou.iwrite.server;

import static com.example.zhou.iwrite.server.IWriteServer.kv;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ShopCalls implements IWriteServer.Calls {
    static final int GIFT_PAGE = 8, BUY_PAGE = 10;

    /** Gift name -> {cptype, score, script}, in seed order. */
    private final Map<String, String[]> gifts = new LinkedHashMap<>();

    /** The app takes any 2xx reply to charge_gift / del_gift as done, so a refusal is a 4xx. */
    static IWriteServer.Reply refuse(int status, String msg) {
        return new IWriteServer.Reply(status, "text/plain; charset=utf-8", msg.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void register(IWriteServer s) {
        for (String[] g : Store.seed("gifts")) if (g.length >= 3) gifts.put(g[0], g);
        List<Map<String, String>> buys = Store.table("giftbuy"), feedback = Store.table("feedback");

        // ScoreShopActivity: ?page=N (from 1); records cptype=;score=;script=;<br>
        s.get("get_gifttype_list_asp", r -> {
            List<String> recs = new ArrayList<>();
            for (String[] g : gifts.values()) recs.add(kv("cptype", g[0], "score", g[1], "script", g[2]));
            return IWriteServer.page(recs, r.intParam("page", 1), GIFT_PAGE);
        });

        // ShowGiftInfoActivity: POST userid, cptype (the gift's name), cpscore (its score), buyid.
        s.post("charge_gift_asp", r -> {
            String uid = r.param("userid"), buyid = r.param("buyid");
            String[] g = gifts.get(r.param("cptype").trim());
            if (uid.isEmpty() || buyid.isEmpty()) return refuse(400, "fail：没有用户ID或兑换码");
            if (g == null) return refuse(404, "fail：没有这种礼品");
            if (!g[1].equals(r.param("cpscore").trim())) return refuse(400, "fail：礼品积分不符");
            synchronized (buys) {
                for (Map<String, String> b : buys)
                    if (b.get("userid").equals(uid) && b.get("buyid").equals(buyid)) return refuse(409, "fail：兑换码重复");
                Map<String, String> b = new LinkedHashMap<>();
                b.put("userid", uid);
                b.put("cptype", g[0]);
                b.put("score", g[1]);
                b.put("script", g[2]);
                b.put("buyid", buyid);
                b.put("valid", "1");
                buys.add(0, b);                                     // newest first
            }
            return "success";
        });

        // ShowGiftInfoActivity: ?page=N&userid=; records cptype=;score=;script=;buyid=;valid=;<br>
        s.get("get_giftbuy_list_asp", r -> {
            String uid = r.param("userid");
            List<String> recs = new ArrayList<>();
            synchronized (buys) {
                for (Map<String, String> b : buys)
                    if (b.get("userid").equals(uid))
                        recs.add(kv("cptype", b.get("cptype"), "score", b.get("score"), "script", b.get("script"),
                                "buyid", b.get("buyid"), "valid", b.get("valid")));
            }
            return IWriteServer.page(recs, r.intParam("page", 1), BUY_PAGE);
        });

        // ShowGiftInfoActivity: POST userid, buyid; the gift goes back for its points, once.
        s.post("del_gift_asp", r -> {
            String uid = r.param("userid"), buyid = r.param("buyid");
            synchronized (buys) {
                if (buys.removeIf(b -> b.get("userid").equals(uid) && b.get("buyid").equals(buyid))) return "success";
            }
            return refuse(404, "fail：没有这个兑换记录");
        });

        // FeedBackActivity: POST username, title, content (typed text + "(version)").
        s.post("savefeed_back_asp", r -> {
            String uid = r.param("username"), title = r.param("title").trim();
            if (uid.isEmpty()) return "fail：没有用户ID";
            if (title.isEmpty()) return "fail：标题不能为空";
            Map<String, String> f = new LinkedHashMap<>();
            f.put("username", uid);
            f.put("title", title);
            f.put("content", r.param("content"));
            f.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            feedback.add(f);
            return "success";
        });
    }
}
