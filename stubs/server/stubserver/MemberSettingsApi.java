package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend of a member's own recommendations and push settings.
 * getVideoRecommendList / getTagRecommendList reply the memberId's recommendations, oldest first,
 * from the seed "videoRecommends" {memberId, v_id, v_status ("1" audited, "0" not yet)} and
 * "tagRecommends" {memberId, t_id, v_id, t_votes, t_status (1 audited, 0 not yet)}, with the
 * video's and tag's fields from "videos" and "tags". getPushStatus / setDeviceToken keep one
 * record per member and device in "devices" {memberId, deviceId, projectId, type, login_status,
 * task_status, track_status}: setDeviceToken writes the flags it is sent (loginStatus,
 * taskStatus, trackStatus, "1" or "0"); a device the server has not seen has every push on.
 */
public class MemberSettingsApi {

    private static final String[][] FLAGS = {
            {"loginStatus", "login_status"}, {"taskStatus", "task_status"}, {"trackStatus", "track_status"}};

    static void register() {
        StubServer.on("getVideoRecommendList", req -> {
            JSONArray list = new JSONArray();
            for (JSONObject r : StubServer.store.all("videoRecommends")) {
                JSONObject v = VideoDetailApi.video(r.getString("v_id"));
                if (r.getString("memberId").equals(req.memberId()) && v != null) {
                    list.put(new JSONObject()
                            .put("v_id", v.getInt("v_id"))
                            .put("v_url", v.getString("v_url"))
                            .put("video_videoid", v.getString("video_videoid"))
                            .put("v_subject", v.getString("v_subject"))
                            .put("v_status", r.getString("v_status"))
                            .put("video_type", v.getString("video_type")));
                }
            }
            return StubServer.ok(list);
        });

        StubServer.on("getTagRecommendList", req -> {
            JSONArray list = new JSONArray();
            for (JSONObject r : StubServer.store.all("tagRecommends")) {
                JSONObject t = StubServer.store.find("tags", "t_id", r.getString("t_id"));
                JSONObject v = VideoDetailApi.video(r.getString("v_id"));
                if (r.getString("memberId").equals(req.memberId()) && t != null && v != null) {
                    list.put(new JSONObject()
                            .put("t_id", t.getInt("t_id"))
                            .put("t_name", t.getString("t_name"))
                            .put("t_votes", r.getString("t_votes"))
                            .put("v_id", v.getInt("v_id"))
                            .put("v_subject", v.getString("v_subject"))
                            .put("t_status", r.getInt("t_status")));
                }
            }
            return StubServer.ok(list);
        });

        StubServer.on("getPushStatus", req -> {
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入");
            }
            JSONObject d = device(req);
            JSONObject data = new JSONObject();
            for (String[] flag : FLAGS) {
                data.put(flag[1], d == null ? 1 : d.getInt(flag[1]));
            }
            return StubServer.ok(data);
        });

        StubServer.on("setDeviceToken", req -> {
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入");
            } else if (req.str("deviceId", "").isEmpty()) {
                return StubServer.fail("缺少裝置代碼");
            }
            JSONObject d = device(req);
            if (d == null) {
                d = new JSONObject().put("memberId", req.memberId()).put("deviceId", req.str("deviceId", ""))
                        .put("login_status", 1).put("task_status", 1).put("track_status", 1);
                StubServer.store.array("devices").put(d);
            }
            d.put("projectId", req.str("projectId", "")).put("type", req.str("type", ""));
            for (String[] flag : FLAGS) {
                if (req.params.containsKey(flag[0])) {
                    d.put(flag[1], req.num(flag[0], 0) == 1 ? 1 : 0);
                }
            }
            return StubServer.ok("");
        });
    }

    private static JSONObject device(StubServer.Req req) throws Exception {
        for (JSONObject d : StubServer.store.all("devices")) {
            if (d.getString("memberId").equals(req.memberId()) && d.getString("deviceId").equals(req.str("deviceId", ""))) {
                return d;
            }
        }
        return null;
    }
}
