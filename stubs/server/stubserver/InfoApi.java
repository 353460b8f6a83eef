package stubserver;

import org.json.JSONObject;

/**
 * Stand-in for the backend's about page and password reset: getAboutAdwiki replies data.content,
 * the about text (seed "pages" "about"); forgetPassword takes email and succeeds, with the
 * message the app shows, only when a member record (seed or registered "members") has that
 * m_email, and fails with a message otherwise. No mail is sent.
 */
public class InfoApi {

    static void register() {
        StubServer.on("getAboutAdwiki", req ->
                StubServer.ok(new JSONObject().put("content", StubServer.store.pages().optString("about"))));

        StubServer.on("forgetPassword", req -> {
            String email = req.str("email", "").trim();
            if (email.isEmpty()) {
                return StubServer.fail("請輸入電子信箱");
            }
            if (StubServer.store.find("members", "m_email", email) == null) {
                return StubServer.fail("查無使用此電子信箱的會員");
            }
            return StubServer.ok(new JSONObject(), "重設密碼的信件已寄至 " + email);
        });
    }
}
