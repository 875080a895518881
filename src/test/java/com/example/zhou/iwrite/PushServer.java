package com.example.zhou.iwrite;

import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.ListView;

import com.example.zhou.iwrite.server.IWriteServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Supplier;

/** What the 推送-tab tests share: articles published as ContributeActivity posts them, whole lists, scrolling a list to its end. */
final class PushServer {
    private PushServer() {}

    /** Publishes as ContributeActivity posts it (save_contribute_article_asp) and returns the reply. */
    static String publish(String uid, String title, String text) throws Exception {
        String form = "username=" + enc(uid) + "&netname=" + enc("测试") + "&grade=" + enc("三年级") + "&school=&pushid="
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "&pushtitle=" + enc(title)
                + "&pushcontent=" + enc(text) + "&maintype=" + enc("写人");
        HttpURLConnection c = (HttpURLConnection) new URL(IWriteServer.base() + "save_contribute_article.asp").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Every page of a list call (path with its query, without page): all the records' text. */
    static String allPages(String pathAndQuery) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int page = 1; ; page++) {
            String body = IWriteServer.fetch(pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "page=" + page);
            sb.append(body);
            if (body.contains("endtag=1;")) return sb.toString();
        }
    }

    /** Scrolls the list to its footer and lets it load more, until the footer says there is no more. */
    static void scrollToEnd(ListView list, Supplier<String> footer) {
        while (!footer.get().equals("》》 没有更多了 《《")) {
            int before = list.getCount();
            list.setSelection(list.getCount() - 1);
            TestSupport.waitUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            TestSupport.waitUntil(() -> list.getCount() > before || footer.get().equals("》》 没有更多了 《《"));
        }
    }

    static int records(String list) {
        return list.split("<br>", -1).length - 1;
    }

    /** The day part of the list files' names, as the app writes it. */
    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
