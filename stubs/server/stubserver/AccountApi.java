package stubserver;

import org.json.JSONObject;

/**
 * Stand-in for the backend's member accounts: signUp, signUpForFbGoogle, memberLogin,
 * memberLoginForFbGoogle, getMemberInfo, getMemberPhoto, updateMemberPhoto, updateMemberInfo.
 * Seed "members" records keep the fields in the forms getMemberInfo replies: m_id, m_account,
 * m_pwd, m_name, m_email, m_birthday (yyyy/MM/dd), m_mobile, m_city and m_classly (tag names of
 * getTagList lists 0 and 1), m_job (a profession_types name or ""), m_epaper, m_ad, m_adanalysis
 * ("是"/"否"), m_photo ("/media/..." or a full URL), login ("1" account, "2" Facebook, "3" Google)
 * and loginid (the Facebook/Google id). The app sends city/classly as tag ids, job as a name or a
 * code "0".."5", the flags as "0"/"1"; they are stored in the reply forms. An uploaded photo is
 * kept and served at the /media/ URL the reply gives.
 */
public class AccountApi {

    private static final String[] JOBS = {"業務", "企劃", "設計", "公關", "營運", "其他"};
    private static int uploads = 0;

    static void register() {
        StubServer.on("memberLogin", req -> {
            String account = req.str("account", "");
            JSONObject m = account.isEmpty() ? null : StubServer.store.find("members", "m_account", account);
            if (m == null || !m.optString("m_pwd").equals(req.str("pwd", ""))) {
                return StubServer.fail("帳號或密碼錯誤");
            }
            return StubServer.ok(new JSONObject().put("m_id", m.optString("m_id")));
        });

        StubServer.on("memberLoginForFbGoogle", req -> {
            String loginid = req.str("loginid", "");
            JSONObject m = loginid.isEmpty() ? null : StubServer.store.find("members", "loginid", loginid);
            if (m == null) {
                return StubServer.fail("此帳號尚未註冊，請先註冊會員");
            }
            return StubServer.ok(new JSONObject().put("m_id", m.optString("m_id")));
        });

        StubServer.on("signUp", req -> {
            String account = req.str("account", "");
            if (account.isEmpty() || req.str("pwd", "").isEmpty()) {
                return StubServer.fail("請輸入帳號與密碼");
            }
            if (StubServer.store.find("members", "m_account", account) != null) {
                return StubServer.fail("此帳號已被註冊");
            }
            add(req, account, req.str("pwd", ""), "1", "");
            return StubServer.ok(new JSONObject(), "註冊成功");
        });

        StubServer.on("signUpForFbGoogle", req -> {
            String login = req.str("login", "");
            String loginid = req.str("loginid", "");
            if (!(login.equals("2") || login.equals("3")) || loginid.isEmpty()) {
                return StubServer.fail("社群帳號資料錯誤");
            }
            if (StubServer.store.find("members", "loginid", loginid) != null) {
                return StubServer.fail("此社群帳號已註冊，請直接登入");
            }
            add(req, "", "", login, loginid);
            return StubServer.ok(new JSONObject(), "註冊成功");
        });

        StubServer.on("getMemberInfo", req -> {
            JSONObject m = member(req);
            if (m == null) {
                return StubServer.fail("查無此會員");
            }
            JSONObject data = new JSONObject().put("m_id", m.optString("m_id"));
            for (String key : new String[]{"m_account", "m_name", "m_email", "m_birthday", "m_mobile", "m_city",
                    "m_classly", "m_job", "m_epaper", "m_ad", "m_adanalysis"}) {
                data.put(key, m.optString(key));
            }
            return StubServer.ok(data);
        });

        StubServer.on("getMemberPhoto", req -> {
            JSONObject m = member(req);
            if (m == null) {
                return StubServer.fail("查無此會員");
            }
            return StubServer.ok(new JSONObject().put("m_photo", StubServer.url(m.optString("m_photo"))));
        });

        StubServer.on("updateMemberPhoto", req -> {
            JSONObject m = member(req);
            byte[] photo = req.files.get("photo");
            if (m == null || photo == null || photo.length == 0) {
                return StubServer.fail(m == null ? "查無此會員" : "請選擇照片");
            }
            // A new name for each upload, so a picture cache never shows the old one.
            String path = "/media/upload-" + m.optString("m_id") + "-" + (++uploads);
            StubServer.media.put(path.substring("/media/".length()), photo);
            m.put("m_photo", path);
            return StubServer.ok(new JSONObject().put("m_photo", StubServer.url(path)));
        });

        StubServer.on("updateMemberInfo", req -> {
            JSONObject m = member(req);
            if (m == null) {
                return StubServer.fail("查無此會員");
            }
            if (!req.str("pwd", "").isEmpty()) {
                m.put("m_pwd", req.str("pwd", ""));
            }
            fill(m, req);
            return StubServer.ok(new JSONObject(), "會員資料已更新");
        });
    }

    private static JSONObject member(StubServer.Req req) {
        return StubServer.store.find("members", "m_id", req.memberId());
    }

    private static void add(StubServer.Req req, String account, String pwd, String login, String loginid)
            throws Exception {
        JSONObject m = new JSONObject()
                .put("m_id", StubServer.store.nextId("members", "m_id"))
                .put("m_account", account).put("m_pwd", pwd)
                .put("m_photo", "/media/member-new.png")
                .put("login", login).put("loginid", loginid);
        fill(m, req);
        StubServer.store.array("members").put(m);
    }

    /** The profile fields as the app sends them, kept in the forms getMemberInfo replies. */
    private static void fill(JSONObject m, StubServer.Req req) throws Exception {
        boolean ad = req.str("ad", "0").equals("1");
        String job = req.str("job", "");
        if (job.matches("[0-5]")) {
            job = JOBS[Integer.parseInt(job)];
        }
        m.put("m_name", req.str("name", ""))
                .put("m_email", req.str("email", ""))
                .put("m_birthday", req.str("birthday", ""))
                .put("m_mobile", req.str("mobile", ""))
                .put("m_city", tagName(0, req.str("city", "")))
                // Job and company belong to advertising members only, as the forms clear them otherwise.
                .put("m_classly", ad ? tagName(1, req.str("classly", "")) : "")
                .put("m_job", ad ? job : "")
                .put("m_epaper", flag(req.str("epaper", "0")))
                .put("m_ad", flag(ad ? "1" : "0"))
                .put("m_adanalysis", flag(ad ? req.str("adanalysis", "0") : "0"));
    }

    private static String flag(String value) {
        return value.equals("1") ? "是" : "否";
    }

    /** The name of the tag of list itemid with this t_id; "" when there is none. */
    private static String tagName(int itemid, String tagId) {
        for (JSONObject t : StubServer.store.all("tags")) {
            if (t.optInt("itemid") == itemid && t.optString("t_id").equals(tagId)) {
                return t.optString("t_name");
            }
        }
        return "";
    }
}
