// Part of the stand-in for the iwrite app's backend (see IWriteServer): SearchActivity's key
// upload and SearchPushActivity's result list, over the articles the server holds (LibraryCalls).
package com.example.zhou.iwrite.server;

import static com.example.zhou.iwrite.server.IWriteServer.enc;
import static com.example.zhou.iwrite.server.IWriteServer.kv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SearchCalls implements IWriteServer.Calls {

    /** Every key SearchActivity sent, in order: keyvalue, tag0, tag1, tag2. */
    public static final String KEYS_TABLE = "searchkeys";

    private LibraryCalls library;
    /** subtype (server folder) -> the type shown in the result list, from seed.txt [searchtypes]. */
    private final Map<String, String> types = new HashMap<>();

    @Override
    public void register(IWriteServer s) {
        library = s.area(LibraryCalls.class);
        for (String[] t : Store.seed("searchtypes")) if (t.length >= 2) types.put(t[0], t[1]);

        // SearchActivity: help_address (or ip_address) + "web-regist/key-search7.asp?keyvalue=K
        // &tag0=&tag1=&tag2=" on every search. The key is recorded; the reply is only the number of
        // server articles that match (a positive number shows the suggestion bar).
        s.get("/web-regist/key-search7.asp", r -> {
            String key = r.param("keyvalue").trim();
            if (key.isEmpty()) return "0";
            Map<String, String> rec = new HashMap<>();
            rec.put("keyvalue", key);
            for (int i = 0; i < 3; i++) rec.put("tag" + i, r.param("tag" + i).trim());
            Store.table(KEYS_TABLE).add(rec);
            return String.valueOf(matches(r).size());
        });

        // SearchPushActivity: get_showsearch_asp (or get_showsearch_w_asp) + K + "&tag0=..&tag1=..
        // &tag2=..&username=U&netname=N": every one of the same matches in one reply (the activity
        // asks once), records "title=;wordnum=;maintype=;subtype=;filelink=;<br>", then endtag=1;.
        // filelink is relative to ip_address, a get_showwrite_asp link ("?id=<subtype>/<name>",
        // URL-encoded), so a tap opens WebContentActivity; filelink goes last, as its value holds "=".
        IWriteServer.Handler list = r -> {
            List<String> recs = new ArrayList<>();
            String showwrite = IWriteServer.pathOf("get_showwrite_asp").substring(1);
            for (String id : matches(r)) {
                String subtype = id.substring(0, id.indexOf('/')), name = id.substring(id.indexOf('/') + 1);
                recs.add(kv("title", name, "wordnum", library.articles.get(id).replaceAll("\\s", "").length(),
                        "maintype", types.getOrDefault(subtype, subtype), "subtype", subtype,
                        "filelink", showwrite + "?id=" + enc(id)));
            }
            return IWriteServer.list(recs, true);
        };
        s.get("get_showsearch_asp", list);
        s.get("get_showsearch_w_asp", list);
    }

    /**
     * The library articles ("subtype/name") whose name or text contains the key; when none does,
     * those containing every tag sent (tag0..tag2, the tags SearchActivity picked from the key).
     */
    private List<String> matches(Req r) {
        String key = r.param("keyvalue").trim();
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < 3; i++) if (!r.param("tag" + i).trim().isEmpty()) tags.add(r.param("tag" + i).trim());
        List<String> byKey = new ArrayList<>(), byTags = new ArrayList<>();
        if (key.isEmpty()) return byKey;
        for (Map.Entry<String, String> e : library.articles.entrySet()) {
            String text = e.getKey().substring(e.getKey().indexOf('/') + 1) + "\n" + e.getValue();
            if (text.contains(key)) byKey.add(e.getKey());
            boolean all = !tags.isEmpty();
            for (String t : tags) all &= text.contains(t);
            if (all) byTags.add(e.getKey());
        }
        return byKey.isEmpty() ? byTags : byKey;
    }
}
