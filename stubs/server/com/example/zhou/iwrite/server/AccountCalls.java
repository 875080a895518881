// Part of the stand-in for the iwrite app's backend (see IWriteServer): user accounts.
// Start-up calls of MainActivity, RegUserActivity, UserAddInfoActivity and UploadPhotoActivity.
package com.example.zhou.iwrite.server;

import static com.example.zhou.iwrite.server.IWriteServer.kv;

import com.example.zhou.iwrite.server.Store.User;

import java.util.Map;

public final class AccountCalls implements IWriteServer.Calls {

    static String config() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : Store.config().entrySet()) {
            String v = "writecount".equals(e.getKey()) ? String.valueOf(Store.seed("articles").size()) : e.getValue();
            sb.append(kv(e.getKey(), v));
        }
        return sb.toString();
    }

    @Override
    public void register(IWriteServer s) {
        // MainActivity: reg_user_asp + uid (GET), records the uid; the reply is only logged.
        s.get("reg_user_asp", r -> {
            String uid = r.param("username", "userid");
            if (uid.isEmpty()) return "fail：没有用户ID";
            Store.user(uid).add("logins", 1);
            return "success";
        });

        // MainActivity: POST username, score.
        s.post("save_userscore_asp", r -> {
            String uid = r.param("username");
            if (uid.isEmpty()) return "fail：没有用户ID";
            Store.user(uid).score = r.intParam("score", 0);
            return "success";
        });

        // MainActivity: k=v; config, every key it reads, in seed order ([config]).
        s.get("new_config_asp", r -> config());
        String c = config();
        for (String k : Store.config().keySet())
            if (c.indexOf(k + "=") > 0 && c.charAt(c.indexOf(k + "=") - 1) != ';')
                System.err.println("iwrite server: [config] key " + k + " also occurs earlier in the reply");

        // RegUserActivity: POST username, netname, grade (text), score ("500" on every save).
        // The posted score is credited once, when the user first gets a nickname: the app's
        // own 500-point gift is given on its first reply containing "success".
        s.post("save_reguser_asp", r -> {
            String uid = r.param("username"), netname = r.param("netname").trim();
            if (uid.isEmpty()) return "没有用户ID";
            if (netname.isEmpty()) return "用户名不能为空";
            User u = Store.user(uid);
            synchronized (u) {
                if (!u.registered()) u.score += r.intParam("score", 0);
                u.netname = netname;
                u.grade = r.param("grade");
            }
            return "success";
        });

        // RegUserActivity: get_top_userinfox_asp + uid.
        s.get("get_top_userinfox_asp", r -> {
            String uid = r.param("userid", "username");
            User u = Store.find(uid);
            return kv("fansnum", u == null ? 0 : u.count("fansnum"), "connum", u == null ? 0 : u.count("connum"),
                    "asknum", u == null ? 0 : u.count("asknum"), "answernum", u == null ? 0 : u.count("answernum"),
                    "userid", uid, "gooduser", u == null ? 0 : u.count("gooduser"));
        });

        // UserAddInfoActivity: POST username, addname, password; the reply is shown as is.
        s.post("save_adduser_asp", r -> {
            String uid = r.param("username"), name = r.param("addname").trim(), pwd = r.param("password").trim();
            if (uid.isEmpty() || name.isEmpty() || pwd.isEmpty()) return "保存失败：账户和密码不能为空！";
            synchronized (Store.users) {
                User other = Store.byAddName(name);
                if (other != null && !other.uid.equals(uid)) return "保存失败：账户“" + name + "”已被占用，请换一个！";
                User u = Store.user(uid);
                u.addname = name;
                u.password = pwd;
            }
            return "success：账户信息保存成功！";
        });

        // UserAddInfoActivity: POST addname, password (untrimmed); success carries the record.
        s.post("save_findadduser_asp", r -> {
            User u = Store.byAddName(r.param("addname").trim());
            if (u == null) return "没有找到该账户！";
            if (!u.password.equals(r.param("password").trim())) return "密码错误，请重新输入！";
            return "success;" + kv("username", u.uid, "netname", u.netname, "grade", u.grade);
        });

        // UploadPhotoActivity: the page (?userid=), its multipart post, then the save URL the
        // activity intercepts (it contains the save_userphoto_asp string) and GETs itself.
        s.uploadFlow("upload_photo_address", "上传头像", "userphoto", "save_userphoto_asp");
        s.get("save_userphoto_asp", r -> {
            String uid = r.param("userid"), path = r.param("imgurl");
            if (uid.isEmpty() || !Store.files.containsKey(path)) return "fail：图片没有上传";
            Store.user(uid).imgurl = path;
            return "success";
        });
    }
}
