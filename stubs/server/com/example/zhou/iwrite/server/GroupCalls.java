// Part of the stand-in for the iwrite app's backend (see IWriteServer): user groups.
// GroupListActivity's list (get_grouplist_asp), TalkGroupActivity's group chat (get_grpmsg_main/other,
// save_talkgrp_msg, and through TalkGroupAdapter del_group_msg and save_rejectuser; each with the
// "..._asp1" twin the app uses when config cansendscore contains "A"), the chat picture page that
// PushPhotoActivity opens (upload_grpbigphoto_address[1] -> save_grpbigphoto_asp[1]) and the group
// picture page of UploadGrpPhotoActivity (upload_grpphoto_address -> save_grpphoto_asp).
// Groups come from seed.txt [groups]; messages are stored per group.
package com.example.zhou.iwrite.server;

import static com.example.zhou.iwrite.server.IWriteServer.enc;
import static com.example.zhou.iwrite.server.IWriteServer.kv;

import com.example.zhou.iwrite.server.IWriteServer.Reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GroupCalls implements IWriteServer.Calls {
    /** Messages a full load returns (the newest ones). */
    static final int PAGE_SIZE = 30;

    public static final class Group {
        public final String id, name, desc, type, owner;
        public volatile String imgurl;
        /** Messages ever stored: the list's msgnum, which the app compares with what it has read. */
        public int posted;
        /** Oldest first; each holds the reply keys in reply order (msg last). */
        public final List<Map<String, String>> msgs = new ArrayList<>();
        public final Set<String> rejected = new LinkedHashSet<>();

        Group(String[] f) {
            id = f[0]; name = f[1]; desc = f[2]; type = f[3]; owner = f[4]; imgurl = f[6];
        }

        int maxId() { return msgs.isEmpty() ? 0 : Integer.parseInt(msgs.get(msgs.size() - 1).get("messageid")); }
    }

    /** By group id, in seed order. */
    public final Map<String, Group> groups = new LinkedHashMap<>();

    @Override
    public void register(IWriteServer s) {
        for (String[] f : Store.seed("groups")) {
            if (f.length < 7) continue;
            Group g = new Group(f);
            groups.put(g.id, g);
            Store.images.put(g.imgurl, new String[]{g.imgurl, "G" + g.id, f.length > 7 ? f[7] : "#9E9E9E"});
            if (f.length > 8 && !f[8].isEmpty()) add(g, g.owner, "", f[5], "text", f[8], "2024-01-01 08:00:00");
        }

        // GroupListActivity: every group, records of the GroupAdapter keys, then endtag.
        s.get("get_grouplist_asp", r -> {
            List<String> recs = new ArrayList<>();
            synchronized (groups) {
                for (Group g : groups.values()) {
                    Set<String> users = new LinkedHashSet<>();
                    users.add(g.owner);
                    for (Map<String, String> m : g.msgs) users.add(m.get("senduid"));
                    recs.add(kv("groupid", g.id, "groupname", g.name, "imgurl", g.imgurl, "groupdesc", g.desc,
                            "msgnum", g.posted, "grouptype", g.type, "usernum", users.size(), "username", g.owner));
                }
            }
            return IWriteServer.list(recs, true);
        });

        // TalkGroupActivity, full load: maxmsgid, then the newest messages, newest first.
        for (String res : new String[]{"get_grpmsg_main_asp", "get_grpmsg_main_asp1"})
            s.get(res, r -> messages(r.param("groupid"), 0, PAGE_SIZE));
        // Poll: the messages after newid, newest first; maxmsgid echoes newid when nothing is new.
        for (String res : new String[]{"get_grpmsg_other_asp", "get_grpmsg_other_asp1"})
            s.get(res, r -> messages(r.param("groupid"), r.intParam("newid", 0), Integer.MAX_VALUE));

        // TalkGroupActivity: POST senduid, senduserimg, talktype, msg, talkdate, groupid, netname,
        // cnttype. The app counts any 2xx as sent, so refusals are 4xx.
        for (String res : new String[]{"save_talkgrp_msg_asp", "save_talkgrp_msg_asp1"})
            s.post(res, r -> {
                Group g = group(r.param("groupid"));
                String uid = r.param("senduid"), msg = r.param("msg").trim();
                if (g == null) return Reply.error(404, "fail：没有这个群");
                if (uid.isEmpty() || msg.isEmpty()) return Reply.error(400, "fail：消息不能为空");
                if (rejected(g, uid)) return Reply.error(403, "fail：您已被群主禁言");
                add(g, uid, r.param("senduserimg"), r.param("netname"), r.param("cnttype").isEmpty() ? "text" : r.param("cnttype"),
                        msg, r.param("talkdate"));
                return "success";
            });

        // TalkGroupAdapter (manager): msgDelLink + "?messageid=<id>".
        for (String res : new String[]{"del_group_msg_asp", "del_group_msg_asp1"})
            s.any(res, r -> {
                String id = r.param("messageid");
                synchronized (groups) {
                    for (Group g : groups.values())
                        if (g.msgs.removeIf(m -> m.get("messageid").equals(id))) return "success";
                }
                return "fail：没有这条消息";
            });

        // TalkGroupAdapter (manager): talkLockLink = save_rejectuser_asp?groupid=<id>&username=<uid>;
        // that user can no longer post in the group.
        s.any("save_rejectuser_asp", r -> {
            Group g = group(r.param("groupid"));
            String uid = r.param("username");
            if (g == null) return "fail：没有这个群";
            if (uid.isEmpty()) return "fail：没有用户ID";
            synchronized (groups) {
                g.rejected.add(uid);
            }
            return "success";
        });

        // PushPhotoActivity: the page (?senduid&senduserimg&recvuid=<groupid>&recvuserimg&talkdate),
        // its multipart post, then the save URL the activity intercepts and GETs: a picture message
        // (cnttype img, msg = the picture's path relative to img_ip_address).
        String[][] big = {{"upload_grpbigphoto_address", "save_grpbigphoto_asp"}, {"upload_grpbigphoto_address1", "save_grpbigphoto_asp1"}};
        for (String[] p : big) {
            s.get(p[0], r -> {
                Map<String, String> hidden = new LinkedHashMap<>();
                for (String k : new String[]{"senduid", "senduserimg", "recvuid", "recvuserimg", "talkdate"}) hidden.put(k, r.param(k));
                return IWriteServer.uploadPage("发送图片", IWriteServer.url(p[0]), hidden);
            });
            s.post(p[0], r -> {
                Req.Part f = r.file(r.files.containsKey("file") ? "file" : null);
                if (f == null) return "fail：没有收到图片";
                String path = IWriteServer.saveUpload("grpbigphoto", f);
                return Reply.redirect(IWriteServer.url(p[1]) + "?senduid=" + enc(r.param("senduid")) + "&senduserimg="
                        + enc(r.param("senduserimg")) + "&groupid=" + enc(r.param("recvuid")) + "&talkdate="
                        + enc(r.param("talkdate")) + "&imgurl=" + enc(path));
            });
            s.get(p[1], r -> {
                Group g = group(r.param("groupid"));
                String uid = r.param("senduid"), path = r.param("imgurl");
                if (g == null) return "fail：没有这个群";
                if (uid.isEmpty() || !Store.files.containsKey(path)) return "fail：图片没有上传";
                if (rejected(g, uid)) return "fail：您已被群主禁言";
                Store.User u = Store.find(uid);
                add(g, uid, r.param("senduserimg"), u == null ? "" : u.netname, "img", path, r.param("talkdate"));
                return "success";
            });
        }

        // UploadGrpPhotoActivity: the page (?groupid=), its post, then save_grpphoto_asp sets the
        // group's picture, which the list shows from then on.
        s.get("upload_grpphoto_address", r -> IWriteServer.uploadPage("上传群头像",
                IWriteServer.url("upload_grpphoto_address"), Map.of("groupid", r.param("groupid"))));
        s.post("upload_grpphoto_address", r -> {
            Req.Part f = r.file(r.files.containsKey("file") ? "file" : null);
            if (f == null) return "fail：没有收到图片";
            String path = IWriteServer.saveUpload("grpphoto", f);
            return Reply.redirect(IWriteServer.url("save_grpphoto_asp") + "?groupid=" + enc(r.param("groupid")) + "&imgurl=" + enc(path));
        });
        s.get("save_grpphoto_asp", r -> {
            Group g = group(r.param("groupid"));
            String path = r.param("imgurl");
            if (g == null) return "fail：没有这个群";
            if (!Store.files.containsKey(path)) return "fail：图片没有上传";
            g.imgurl = path;
            return "success";
        });
    }

    private Group group(String id) {
        synchronized (groups) {
            return groups.get(id.trim());
        }
    }

    private boolean rejected(Group g, String uid) {
        synchronized (groups) {
            return g.rejected.contains(uid);
        }
    }

    private void add(Group g, String uid, String img, String netname, String cnttype, String msg, String date) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("senduid", uid);
        m.put("recvuid", g.id);
        m.put("senduserimg", img);
        m.put("recvuserimg", g.id);
        m.put("messageid", String.valueOf(Store.nextId()));
        m.put("cnttype", cnttype);
        m.put("sendnetname", netname);
        m.put("talkdate", date);
        m.put("msg", msg);
        synchronized (groups) {
            g.msgs.add(m);
            g.posted++;
        }
    }

    /** "maxmsgid=N;" then the group's messages with id > after, newest first, at most max. */
    private String messages(String groupid, int after, int max) {
        Group g = group(groupid);
        StringBuilder sb = new StringBuilder();
        synchronized (groups) {
            sb.append(kv("maxmsgid", g == null ? after : Math.max(after, g.maxId())));
            for (int i = g == null ? -1 : g.msgs.size() - 1, n = 0; i >= 0 && n < max; i--, n++) {
                Map<String, String> m = g.msgs.get(i);
                if (Integer.parseInt(m.get("messageid")) <= after) break;
                for (Map.Entry<String, String> e : m.entrySet()) sb.append(kv(e.getKey(), e.getValue()));
                sb.append("<br>");
            }
        }
        return sb.toString();
    }
}
