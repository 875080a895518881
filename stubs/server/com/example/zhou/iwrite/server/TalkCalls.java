// Part of the stand-in for the iwrite app's backend (see IWriteServer): the school group chats
// (TalkMainActivity/TalkMainCenterActivity: groups group_typeid_prim/_midl, channels talk_*_txt), their
// muted users and managers, the share-to-school-group message, the private talk (TalkCenterActivity)
// and the picture pages of PushPhotoActivity for both.
package com.example.zhou.iwrite.server;

import static com.example.zhou.iwrite.server.IWriteServer.enc;
import static com.example.zhou.iwrite.server.IWriteServer.kv;

import com.example.zhou.iwrite.server.Store.User;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class TalkCalls implements IWriteServer.Calls {

    /** One chat message. School chat: recvuid = channel (talktype), recvuserimg = group id. */
    public static final class Msg {
        public final int id;
        public final String senduid, senduserimg, recvuid, recvuserimg, netname, cnttype, msg, talkdate;

        Msg(String senduid, String senduserimg, String recvuid, String recvuserimg, String netname,
            String cnttype, String msg, String talkdate) {
            this.id = Store.nextId();
            this.senduid = senduid; this.senduserimg = senduserimg; this.recvuid = recvuid; this.recvuserimg = recvuserimg;
            this.netname = netname; this.cnttype = cnttype; this.msg = msg; this.talkdate = talkdate;
        }

        /** A reply record; msg last, so that no text of it is read as a later key. */
        String record() {
            return kv("senduid", senduid, "recvuid", recvuid, "senduserimg", senduserimg, "recvuserimg", recvuserimg,
                    "messageid", id, "cnttype", cnttype, "sendnetname", netname, "talkdate", talkdate, "msg", msg);
        }
    }

    static final int PAGE = 30;

    public final List<Msg> mainMsgs = Collections.synchronizedList(new ArrayList<>());
    public final List<Msg> privMsgs = Collections.synchronizedList(new ArrayList<>());
    /** group id -> muted uid -> {name, day}; a mute ends with its day. */
    public final Map<String, Map<String, String[]>> locks = new ConcurrentHashMap<>();
    /** "group/uid" -> 1 manager (mutes), 2 big manager (also deletes any message); seed [talkmgr]. */
    final Map<String, Integer> mgrs = new ConcurrentHashMap<>();
    /** uid -> the name last posted with. */
    final Map<String, String> netnames = new ConcurrentHashMap<>();

    /** Every school-chat message (the talkmsgcount of the chat, the user state's talkmainmsgcount). */
    public int mainCount() { return mainMsgs.size(); }

    @Override
    public void register(IWriteServer s) {
        for (String[] m : Store.seed("talkmgr")) if (m.length >= 3) mgrs.put(m[1] + "/" + m[0], Integer.parseInt(m[2]));
        for (String[] m : Store.seed("talkmsg"))
            if (m.length >= 5) mainMsgs.add(new Msg(m[2], "", m[1], m[0], m[3], "text", m[4], LocalDate.now() + " 08:00:00"));

        // ---- school chat: full load (newest page) and polls (after newid), newest first
        s.get("get_talkmsg_main_asp", r -> mainList(r, false));
        s.get("get_talkmsg_other_asp", r -> mainList(r, true));

        // POST senduid, senduserimg, talktype, msg, talkdate, groupid, netname[, cnttype]; the
        // shares of the readers come without cnttype and are link messages
        // (text【点击打开】<cntend>TITLE=<title><cntend>LINK=<subtype or link><cntend>).
        s.post("save_talkmsg_main1_asp", r -> saveMain(r, r.param("cnttype").isEmpty() ? "text" : r.param("cnttype"), r.param("msg").trim()));
        s.post("save_sharemsg_main1_asp", r -> saveMain(r, "link", r.param("msg").trim()));

        // the adapter: ?messageid=&username=<requester>: the sender, or a big manager of the group
        s.get("del_talkmsg_main_asp", r -> delete(mainMsgs, r, m -> level(m.recvuserimg, r.param("username")) > 1));

        // muted users: the adapter's save_lockuser ?groupid=&username=&netname=&mgrid=<a manager>,
        // the chat's self-unmute and TalkMgrActivity's del_lockuser ?groupid=&username=,
        // DnLockStateService/TalkMgrActivity's list ?groupid=[&userid=<asking user, for talkmgr>]
        s.get("save_lockuser_asp", r -> {
            String grp = r.param("groupid"), uid = r.param("username");
            if (grp.isEmpty() || uid.isEmpty()) return "fail：没有用户";
            if (level(grp, r.param("mgrid")) < 1) return "fail：只有管理员才可以禁言";
            String name = r.param("netname").isEmpty() ? name(uid) : r.param("netname");
            locks.computeIfAbsent(grp, k -> new ConcurrentHashMap<>()).put(uid, new String[]{name, LocalDate.now().toString()});
            return "success";
        });
        s.get("del_lockuser_asp", r -> {
            Map<String, String[]> l = locks.get(r.param("groupid"));
            return l != null && l.remove(r.param("username")) != null ? "success" : "fail：该用户没有被禁言";
        });
        s.get("get_lockuser_asp", r -> {
            String grp = r.param("groupid");
            List<String> recs = new ArrayList<>();
            locks.getOrDefault(grp, Map.of()).forEach((uid, l) -> {
                if (isLocked(grp, uid)) recs.add(kv("userid", uid, "username", l[0]));
            });
            return kv("talkmgr", level(grp, r.param("userid")), "usercount", recs.size()) + IWriteServer.list(recs, false);
        });

        // ---- private talk
        s.get("get_talkmsg_asp", r -> privList(r, false));
        s.get("get_talkmsg_new_asp", r -> privList(r, true));
        // POST senduid, senduserimg, recvuid, recvuserimg, msg, talkdate, cnttype
        s.post("save_talkmsg_asp", r -> savePriv(r, r.param("cnttype").isEmpty() ? "text" : r.param("cnttype"), r.param("msg").trim()));
        s.get("del_talkmsg_asp", r -> delete(privMsgs, r, m -> false));

        // ---- pictures (PushPhotoActivity): the page ?senduid=&senduserimg=&recvuid=&recvuserimg=
        // &talkdate=, its multipart post, then the save URL the activity intercepts and GETs.
        photoPages(s, "upload_mainbigphoto_address", "save_usermainbigphoto_asp", r -> saveMain(r, "img", r.param("imgurl")));
        photoPages(s, "upload_bigphoto_address", "save_userbigphoto_asp", r -> savePriv(r, "img", r.param("imgurl")));

        s.get("get_talkhelp_asp", r -> "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>聊天帮助</title></head><body>"
                + "<h3>学堂聊天帮助</h3><p>闲聊、接龙、写作三个频道各自聊天；点击头像查看对方信息并可私聊，点击名字可@对方。</p>"
                + "<p>不可发敏感或者骂人的信息；被管理员禁言后可用 20 个积分自行解禁，或等待第二天自动解除。</p>"
                + "<p>发言后离开聊天室赠送 10 个积分。</p></body></html>");
    }

    private interface Save { Object save(Req r) throws Exception; }

    private void photoPages(IWriteServer s, String page, String save, Save saver) {
        s.get(page, r -> {
            Map<String, String> hidden = new LinkedHashMap<>();
            for (String k : new String[]{"senduid", "senduserimg", "recvuid", "recvuserimg", "talkdate"}) hidden.put(k, r.param(k));
            return IWriteServer.uploadPage("发送图片", IWriteServer.url(page), hidden);
        });
        s.post(page, r -> {
            Req.Part p = r.file(r.files.containsKey("file") ? "file" : null);
            if (p == null) return "fail：没有收到图片";
            StringBuilder url = new StringBuilder(IWriteServer.url(save)).append("?imgurl=").append(enc(IWriteServer.saveUpload("talkimg", p)));
            for (String k : new String[]{"senduid", "senduserimg", "recvuid", "recvuserimg", "talkdate"})
                url.append('&').append(k).append('=').append(enc(r.param(k)));
            return IWriteServer.Reply.redirect(url.toString());
        });
        s.get(save, r -> Store.files.containsKey(r.param("imgurl")) ? saver.save(r) : "fail：图片没有上传");
    }

    int level(String grp, String uid) { return mgrs.getOrDefault(grp + "/" + uid, 0); }

    boolean isLocked(String grp, String uid) {
        String[] l = locks.getOrDefault(grp, Map.of()).get(uid);
        return l != null && l[1].equals(LocalDate.now().toString());
    }

    private String name(String uid) {
        User u = Store.find(uid);
        return netnames.getOrDefault(uid, u == null || u.netname.isEmpty() ? uid : u.netname);
    }

    private Object saveMain(Req r, String cnttype, String msg) {
        String uid = r.param("senduid"), grp = r.param("groupid", "recvuserimg"), type = r.param("talktype", "recvuid");
        if (uid.isEmpty() || grp.isEmpty() || type.isEmpty() || msg.isEmpty()) return IWriteServer.Reply.error(400, "fail：内容不能为空");
        if (isLocked(grp, uid)) return IWriteServer.Reply.error(403, "fail：您已被禁言");
        if (!r.param("netname").isEmpty()) netnames.put(uid, r.param("netname"));
        mainMsgs.add(new Msg(uid, r.param("senduserimg"), type, grp, name(uid), cnttype, msg, r.param("talkdate")));
        return "success";
    }

    private Object savePriv(Req r, String cnttype, String msg) {
        String uid = r.param("senduid"), to = r.param("recvuid");
        if (uid.isEmpty() || to.isEmpty() || msg.isEmpty()) return IWriteServer.Reply.error(400, "fail：内容不能为空");
        privMsgs.add(new Msg(uid, r.param("senduserimg"), to, r.param("recvuserimg"), name(uid), cnttype, msg, r.param("talkdate")));
        Store.user(to).add("talkmsgcount", 1);
        return "success";
    }

    private Object delete(List<Msg> msgs, Req r, Predicate<Msg> mayDelete) {
        int id = r.intParam("messageid", -1);
        String uid = r.param("username");
        synchronized (msgs) {
            for (Msg m : msgs)
                if (m.id == id) {
                    if (!m.senduid.equals(uid) && !mayDelete.test(m)) return "fail：不能删除别人的消息";
                    msgs.remove(m);
                    return "success";
                }
        }
        return "fail：消息不存在";
    }

    /** ?userid1=&talktype=&page=1&newid=&groupid=: header talkmgr, talkmsgcount, maxmsgid, then records. */
    private String mainList(Req r, boolean newer) {
        String grp = r.param("groupid"), type = r.param("talktype"), uid = r.param("userid1");
        return reply(kv("talkmgr", level(grp, uid), "talkmsgcount", mainCount()), mainMsgs,
                m -> m.recvuserimg.equals(grp) && m.recvuid.equals(type), newer ? r.intParam("newid", 0) : -1, null);
    }

    /**
     * ?userid1=&userid2=&page=1[&newid=]: userid2 empty = every message to userid1 (the all-talk
     * view), else both directions between the two. talkmsgcount: the full load the total to userid1,
     * a poll the new ones to userid1.
     */
    private String privList(Req r, boolean newer) {
        String u1 = r.param("userid1"), u2 = r.param("userid2");
        User me = Store.find(u1);
        Predicate<Msg> talk = u2.isEmpty() ? m -> m.recvuid.equals(u1)
                : m -> m.senduid.equals(u1) && m.recvuid.equals(u2) || m.senduid.equals(u2) && m.recvuid.equals(u1);
        return reply(kv("imgurl", me == null ? "" : me.imgurl) + (newer ? "" : kv("talkmsgcount", me == null ? 0 : me.count("talkmsgcount"))),
                privMsgs, talk, newer ? r.intParam("newid", 0) : -1, newer ? u1 : null);
    }

    /**
     * header + maxmsgid + the records newest first: after newid (a poll: all of them, maxmsgid at
     * least newid), or the newest PAGE (newid < 0). countFor: a poll's talkmsgcount of new messages to it.
     */
    private static String reply(String header, List<Msg> msgs, Predicate<Msg> in, int newid, String countFor) {
        List<Msg> sel = new ArrayList<>();
        int max = Math.max(newid, 0), fresh = 0;
        synchronized (msgs) {
            for (Msg m : msgs)
                if (in.test(m)) {
                    max = Math.max(max, m.id);
                    if (m.id > newid) {
                        sel.add(m);
                        if (m.recvuid.equals(countFor)) fresh++;
                    }
                }
        }
        Collections.reverse(sel);
        if (newid < 0 && sel.size() > PAGE) sel = sel.subList(0, PAGE);
        StringBuilder sb = new StringBuilder(header);
        if (countFor != null) sb.append(kv("talkmsgcount", fresh));
        sb.append(kv("maxmsgid", max));
        for (Msg m : sel) sb.append(m.record()).append("<br>");
        return sb.toString();
    }
}
