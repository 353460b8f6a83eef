package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's privacy consent, asked by home for a logged-in member: getPrivacy
 * replies success with data.privacy_content, the URL of the terms page this server serves
 * (seed "pages" "privacy"), while the member has not agreed, and fail once the member has;
 * setPrivacyAgree records the agreement (seed "privacyAgreed": member ids).
 */
public class PrivacyApi {

    static void register() {
        StubServer.on("getPrivacy", req -> {
            if (agreed(req.memberId())) {
                return StubServer.fail("已同意隱私權政策");
            }
            return StubServer.ok(new JSONObject().put("privacy_content", StubServer.url("/page/privacy")));
        });

        StubServer.on("setPrivacyAgree", req -> {
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入會員");
            }
            if (!agreed(req.memberId())) {
                StubServer.store.array("privacyAgreed").put(req.memberId());
            }
            return StubServer.ok(new JSONObject(), "已同意隱私權政策");
        });
    }

    static boolean agreed(String memberId) {
        JSONArray a = StubServer.store.array("privacyAgreed");
        for (int i = 0; i < a.length(); i++) {
            if (a.optString(i).equals(memberId)) {
                return true;
            }
        }
        return false;
    }
}
