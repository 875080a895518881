// Part of the stand-in for the iwrite app's backend (see IWriteServer): what MainActivity's start
// needs beyond the account calls: the user's state (DnUserStateService) and the article packages
// (DnWriteDbService): their list and each package file, an SQLite database built from [dbpkg].
package com.example.zhou.iwrite.server;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class StartCalls implements IWriteServer.Calls {

    /** package file name -> its [dbpkg] rows {file, name, maintype, subtype, wordnum}. */
    private final Map<String, List<String[]>> packages = new LinkedHashMap<>();

    @Override
    public void register(IWriteServer s) {
        for (String[] r : Store.seed("dbpkg")) packages.computeIfAbsent(r[0], k -> new ArrayList<>()).add(r);

        // DnUserStateService: the figures MainActivity and the chat screens compare with what they
        // last showed, from what the areas store (help, chats, fans, comments on the user's articles);
        // score is the answer score (答题得分), from the answers stored for the user.
        s.get("get_userstate_asp", r -> {
            Store.User u = Store.user(r.param("userid"));
            return s.area(HelpCalls.class).userState(u.uid) + IWriteServer.kv("talkmsgcount", u.count("talkmsgcount"),
                    "talkmainmsgcount", s.area(TalkCalls.class).mainCount(), "fanscount", u.count("fansnum"),
                    "scarecount", u.count("scarecount"), "pushcmtnum", u.count("pushcmtnum"),
                    "imgurl", u.imgurl, "score", s.area(HelpCalls.class).answerScore(u.uid));
        });

        // DnWriteDbService: "pkglink=...;dbname=...;version=...;writenum=...;<br>" per package; the
        // link is relative to ip_address.
        s.get("get_db_list", r -> {
            List<String> recs = new ArrayList<>();
            for (Map.Entry<String, List<String[]>> p : packages.entrySet())
                recs.add(IWriteServer.kv("pkglink", "dbpkg/" + p.getKey(), "dbname", p.getKey(),
                        "version", r.param("version"), "writenum", p.getValue().size()));
            return IWriteServer.list(recs, true);
        });

        s.fallback(r -> {
            if (!r.path.startsWith("/dbpkg/") || !packages.containsKey(r.path.substring(7))) return null;
            return IWriteServer.Reply.bytes(packageFile(packages.get(r.path.substring(7))), "application/octet-stream");
        });
    }

    /** The package as the app's article database: writelist, taglist and simlist. */
    private static byte[] packageFile(List<String[]> rows) throws Exception {
        File f = File.createTempFile("iwrite-pkg", ".db");
        try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + f.getPath(), new Properties())) {
            try (Statement st = c.createStatement()) {
                st.executeUpdate("create table writelist(name text, maintype text, subtype text, wordnum integer)");
                st.executeUpdate("create table taglist(tag0 text, tag1 text, tag2 text)");
                st.executeUpdate("create table simlist(sim0 text, sim1 text, sim2 text)");
            }
            try (PreparedStatement ps = c.prepareStatement("insert into writelist values(?,?,?,?)")) {
                for (String[] r : rows) {
                    ps.setString(1, r[1]);
                    ps.setString(2, r[2]);
                    ps.setString(3, r[3]);
                    ps.setInt(4, Integer.parseInt(r[4]));
                    ps.executeUpdate();
                }
            }
        }
        try {
            return Files.readAllBytes(f.toPath());
        } finally {
            f.delete();
        }
    }
}
