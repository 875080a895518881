// Part of the stand-in for the iwrite app's backend (see IWriteServer): the idiom game of
// ChengyYuActivity (看图猜成语), from seed.txt [idioms], with placeholder pictures.
package com.example.zhou.iwrite.server;

import static com.example.zhou.iwrite.server.IWriteServer.kv;

public final class IdiomCalls implements IWriteServer.Calls {

    static String picture(String id) { return "chengyu/" + id + ".png"; }

    @Override
    public void register(IWriteServer s) {
        // The pictures are served by the file fallback (friend_address + imgurl), drawn on first GET.
        for (String[] i : Store.seed("idioms"))
            Store.images.put(picture(i[0]), new String[]{picture(i[0]), i.length > 3 ? i[3] : "", i.length > 4 ? i[4] : "#9E9E9E", "300", "200"});

        // get_chengyu_asp + the id of the last idiom answered ("0" at first): the next idiom in id
        // order. After the last one, an empty record: the app then stores "0" and starts again.
        s.get("get_chengyu_asp", r -> {
            int last = r.intParam("id", 0);
            for (String[] i : Store.seed("idioms"))
                if (Integer.parseInt(i[0]) > last)
                    return kv("recordid", i[0], "chengyu", i[1], "imgurl", picture(i[0]), "words", i[2]);
            return kv("recordid", "", "chengyu", "", "imgurl", "", "words", "");
        });
    }
}
