/*
 * Each endpoint works on the Store's sections in place: records reached through all() or find()
 * are the section arrays' own objects, so remove() can drop one by reference and logView can
 * refresh a log's created_date without writing it back. memberRow combines a member's collections
 * folders (video count and the picture of the most recently updated folder) with a fan count taken
 * from subscribes, and the two-argument form adds trackStatus. getSocialList sorts on the
 * temporary updated field and then strips it from each row before replying.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend of tracking members and of the watch history (TrackListFragment,
 * TrackWallDisplayFragment, TrackingCollectFragment, ViewLogApi): getMySubscribeList,
 * getSocialList, toogleSubscribe, getViewLog, deleteViewLog, clearViewLog. Who tracks whom lives
 * in "subscribes" {memberId, trackmemberId}; a member's fan count (m_tracks) is the number of
 * members tracking them. The watch history is "viewLogs" {mv_id, memberId, type, itemId,
 * created_date}, one record per member and item, which setViews (VideoDetailApi) writes.
 */
public class TrackApi {

    static void register() {
        StubServer.on("getMySubscribeList", req -> {
            JSONArray list = new JSONArray();
            for (JSONObject s : StubServer.store.all("subscribes")) {
                JSONObject m = StubServer.store.find("members", "m_id", s.getString("trackmemberId"));
                if (s.getString("memberId").equals(req.memberId()) && m != null) {
                    JSONObject row = memberRow(m);
                    list.put(row.put("mt_trackmemberid", row.remove("mc_memberid")));
                }
            }
            return StubServer.ok(list);
        });

        // The other members who have folders: sort absent = latest updated folder first, "1" = most
        // fans, "2" = most collected videos.
        StubServer.on("getSocialList", req -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : StubServer.store.all("members")) {
                if (!m.getString("m_id").equals(req.memberId()) && !folders(m.getString("m_id")).isEmpty()) {
                    rows.add(memberRow(m, req.memberId()));
                }
            }
            String sort = req.str("sort", "0");
            Comparator<JSONObject> order = sort.equals("1") ? Comparator.comparingInt((JSONObject o) -> -o.optInt("m_tracks"))
                    : sort.equals("2") ? Comparator.comparingInt((JSONObject o) -> -o.optInt("videoNum"))
                    : Comparator.comparing((JSONObject o) -> o.optString("updated")).reversed();
            rows.sort(order.thenComparingInt(o -> o.optInt("mc_memberid")));
            JSONArray list = new JSONArray();
            for (JSONObject o : rows) {
                o.remove("updated");
                list.put(o);
            }
            return StubServer.ok(list);
        });

        StubServer.on("toogleSubscribe", req -> {
            String track = req.str("trackmemberId", "");
            JSONObject s = tracking(req.memberId(), track);
            String status = req.str("status", "");
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入");
            } else if (StubServer.store.find("members", "m_id", track) == null || track.equals(req.memberId())) {
                return StubServer.fail("找不到會員");
            } else if (status.equals("1")) {
                if (s != null) {
                    return StubServer.fail("已追蹤此會員");
                }
                StubServer.store.array("subscribes").put(new JSONObject().put("memberId", req.memberId()).put("trackmemberId", track));
            } else if (status.equals("0")) {
                if (s == null) {
                    return StubServer.fail("尚未追蹤此會員");
                }
                remove("subscribes", s);
            } else {
                return StubServer.fail("狀態錯誤");
            }
            return StubServer.ok("");
        });

        // Latest viewed first.
        StubServer.on("getViewLog", req -> {
            List<JSONObject> logs = logs(req.memberId(), req.str("type", "v"));
            logs.sort(Comparator.comparing((JSONObject o) -> o.optString("created_date")).thenComparingInt(o -> o.optInt("mv_id")).reversed());
            JSONArray list = new JSONArray();
            for (JSONObject log : logs) {
                JSONObject v = VideoDetailApi.video(log.getString("itemId"));
                if (v != null) {
                    list.put(new JSONObject()
                            .put("mv_id", log.getString("mv_id"))
                            .put("v_id", v.getInt("v_id"))
                            .put("v_subject", v.getString("v_subject"))
                            .put("v_url", v.getString("v_url"))
                            .put("video_videoid", v.getString("video_videoid"))
                            .put("v_playingtime", v.getString("v_playingtime"))
                            .put("video_photo", StubServer.url(v.getString("video_photo")))
                            .put("video_type", v.getString("video_type")));
                }
            }
            return StubServer.ok(list);
        });

        StubServer.on("deleteViewLog", req -> {
            for (JSONObject log : logs(req.memberId(), req.str("type", "v"))) {
                if (log.getString("itemId").equals(req.str("itemId", ""))) {
                    remove("viewLogs", log);
                    return StubServer.ok("");
                }
            }
            return StubServer.fail("找不到觀看紀錄");
        });

        StubServer.on("clearViewLog", req -> {
            for (JSONObject log : logs(req.memberId(), req.str("type", "v"))) {
                remove("viewLogs", log);
            }
            return StubServer.ok("");
        });
    }

    /** Called by setViews: the member viewed the item now (a logged-out view is not kept). */
    static void logView(String memberId, String type, int itemId) throws Exception {
        if (memberId.equals("0")) {
            return;
        }
        for (JSONObject log : logs(memberId, type)) {
            if (log.getInt("itemId") == itemId) {
                log.put("created_date", now());
                return;
            }
        }
        StubServer.store.array("viewLogs").put(new JSONObject()
                .put("mv_id", StubServer.store.nextId("viewLogs", "mv_id"))
                .put("memberId", memberId)
                .put("type", type)
                .put("itemId", itemId)
                .put("created_date", now()));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A member as the tracking lists read it, from their folders and fans. */
    static JSONObject memberRow(JSONObject m) throws Exception {
        String id = m.getString("m_id");
        int videoNum = 0;
        String updated = "";
        String picture = "";
        for (JSONObject f : folders(id)) {
            JSONObject row = CollectApi.folderRow(f);
            videoNum += row.getInt("videoNum");
            if (f.optString("updated").compareTo(updated) >= 0) {
                updated = f.optString("updated");
                picture = row.getString("videoPicture").isEmpty() ? picture : row.getString("videoPicture");
            }
        }
        int fans = 0;
        for (JSONObject s : StubServer.store.all("subscribes")) {
            fans += s.getString("trackmemberId").equals(id) ? 1 : 0;
        }
        return new JSONObject()
                .put("mc_memberid", m.getInt("m_id"))
                .put("m_account", m.optString("m_account"))
                .put("m_name", m.optString("m_name"))
                .put("m_tracks", fans)
                .put("m_photo", StubServer.url(m.optString("m_photo")))
                .put("videoNum", videoNum)
                .put("videoPicture", picture)
                .put("updated", updated);
    }

    /** memberRow with trackStatus: 1 if the asking member tracks m, else 0. */
    static JSONObject memberRow(JSONObject m, String memberId) throws Exception {
        return memberRow(m).put("trackStatus", tracking(memberId, m.getString("m_id")) == null ? 0 : 1);
    }

    private static List<JSONObject> folders(String memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : StubServer.store.all("collections")) {
            if (f.optString("mf_memberid").equals(memberId)) {
                list.add(f);
            }
        }
        return list;
    }

    private static JSONObject tracking(String memberId, String trackMemberId) {
        for (JSONObject s : StubServer.store.all("subscribes")) {
            if (s.optString("memberId").equals(memberId) && s.optString("trackmemberId").equals(trackMemberId)) {
                return s;
            }
        }
        return null;
    }

    private static List<JSONObject> logs(String memberId, String type) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject log : StubServer.store.all("viewLogs")) {
            if (log.optString("memberId").equals(memberId) && log.optString("type").equals(type)) {
                list.add(log);
            }
        }
        return list;
    }

    static void remove(String section, JSONObject record) {
        JSONArray all = StubServer.store.array(section);
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i) == record) {
                all.remove(i);
                return;
            }
        }
    }
}
