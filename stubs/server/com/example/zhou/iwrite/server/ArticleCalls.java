// Part of the stand-in for the iwrite app's backend (see IWriteServer): the 文库 tab's banners
// (FragArticleClass) and the comments and likes of the article readers, keyed by pushid = the
// article title (SelfContentActivity, WebContentActivity / WebContributeAcitvity).
package com.example.zhou.iwrite.server;

import static com.example.zhou.iwrite.server.IWriteServer.kv;
import static com.example.zhou.iwrite.server.IWriteServer.val;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ArticleCalls implements IWriteServer.Calls {

    /** [banners] seed records: picture path | label | colour | link | valid. */
    private final List<String[]> banners = new ArrayList<>();
    /** Banner clicks by link. */
    private final Map<String, Integer> clicks = new ConcurrentHashMap<>();
    /** Comments by pushid, newest first, each "netname：text". */
    private final Map<String, List<String>> comments = new ConcurrentHashMap<>();
    /** Likes by pushid. */
    private final Map<String, Integer> likes = new ConcurrentHashMap<>();

    @Override
    public void register(IWriteServer s) {
        for (String[] b : Store.seed("banners")) {
            if (b.length < 5) continue;
            banners.add(b);
            Store.images.putIfAbsent(b[0], new String[]{b[0], b[1], b[2], "640", "250"});
        }

        // FragArticleClass: records "imgurl=<path under friend_address>;shoplink=<url>;valid=<2|3>;"
        // each ended by "<br>"; clicknum (the clicks counted so far) is not read by the app.
        s.get("get_bannerlist_asp", r -> {
            List<String> recs = new ArrayList<>();
            for (String[] b : banners)
                recs.add(kv("imgurl", b[0], "shoplink", b[3], "valid", b[4], "clicknum", clicks.getOrDefault(b[3], 0)));
            return IWriteServer.list(recs, false);
        });

        // FragArticleClass: POST linkclick = the clicked banner's link; the reply is only logged.
        s.post("click_banneritem_asp", r -> {
            String link = r.param("linkclick").trim();
            if (link.isEmpty()) return "fail：没有链接";
            clicks.merge(link, 1, Integer::sum);
            return "success";
        });

        // The readers: GET ?pushid=<title>; "zannum=N;comment=<c1><br><c2>...;" (zannum first, so a
        // comment cannot hide it; comments carry no ';').
        s.get("get_comment_asp", r -> {
            String id = r.param("pushid").trim();
            StringBuilder sb = new StringBuilder();
            for (String c : comments.getOrDefault(id, List.of())) {
                if (sb.length() > 0) sb.append("<br>");
                sb.append(c);
            }
            return kv("zannum", likes.getOrDefault(id, 0)) + "comment=" + sb + ";";
        });

        // The readers: POST netname, pushid (raw title), discontent [, username]; judged by "success".
        s.post("save_comment_asp", r -> {
            String id = r.param("pushid").trim(), text = r.param("discontent").trim(), name = r.param("netname").trim();
            if (id.isEmpty() || text.isEmpty()) return "fail：评论内容为空";
            comments.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>())
                    .add(0, val(name.isEmpty() ? "匿名" : name) + "：" + val(text));
            return "success";
        });

        // WebContentActivity: GET ?pushid=<title>&zantype=1 (liked) / 0 (unliked); the reply is only logged.
        s.get("save_zanwrite_asp", r -> {
            String id = r.param("pushid").trim();
            if (id.isEmpty()) return "fail：没有作文";
            int d = "1".equals(r.param("zantype").trim()) ? 1 : -1;
            likes.compute(id, (k, n) -> Math.max(0, (n == null ? 0 : n) + d));
            return "success";
        });
    }
}
