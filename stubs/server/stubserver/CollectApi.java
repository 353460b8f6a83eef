package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend of the members' collection folders (CollectFragment, CollectUtils,
 * CollectVideoListFragment, TrackingCollectFragment): getMyCollectList, insertMyCollectList,
 * editMyCollectList, removeMyCollectList, getMyCollectVideo, tooglePublicCollect,
 * addVideoToCollect, removeMyCollectVideo. Folders live in "collections" {mf_id, mf_memberid,
 * mf_name, mf_status (0 private, 1 public), videos: [v_id, ... newest last], updated (when a
 * video was last added or removed)} over the seed
 * "videos". getMyCollectList is asked with the member whose folders are wanted (the app's own
 * member, or a tracked one) and nothing about who asks, so it lists all of that member's folders.
 */
public class CollectApi {

    static void register() {
        StubServer.on("getMyCollectList", req -> {
            JSONArray list = new JSONArray();
            for (JSONObject f : StubServer.store.all("collections")) {
                if (f.getString("mf_memberid").equals(req.memberId())) {
                    list.put(folderRow(f));
                }
            }
            return StubServer.ok(list);
        });

        StubServer.on("insertMyCollectList", req -> {
            String name = req.str("folderName", "").trim();
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入");
            } else if (name.isEmpty()) {
                return StubServer.fail("請輸入清單名稱");
            }
            StubServer.store.array("collections").put(new JSONObject()
                    .put("mf_id", StubServer.store.nextId("collections", "mf_id"))
                    .put("mf_memberid", req.memberId())
                    .put("mf_name", name)
                    .put("mf_status", 0)
                    .put("videos", new JSONArray())
                    .put("updated", TrackApi.now()));
            return StubServer.ok("");
        });

        StubServer.on("editMyCollectList", req -> {
            JSONObject f = folder(req);
            String name = req.str("folderName", "").trim();
            if (f == null) {
                return StubServer.fail("找不到清單");
            } else if (name.isEmpty()) {
                return StubServer.fail("請輸入清單名稱");
            }
            f.put("mf_name", name);
            return StubServer.ok("");
        });

        StubServer.on("removeMyCollectList", req -> {
            JSONObject f = folder(req);
            if (f == null) {
                return StubServer.fail("找不到清單");
            }
            TrackApi.remove("collections", f);
            return StubServer.ok("");
        });

        // Newest added first.
        StubServer.on("getMyCollectVideo", req -> {
            JSONObject f = folder(req);
            if (f == null) {
                return StubServer.fail("找不到清單");
            }
            JSONArray ids = f.getJSONArray("videos");
            JSONArray list = new JSONArray();
            for (int i = ids.length() - 1; i >= 0; i--) {
                JSONObject v = VideoDetailApi.video(ids.getString(i));
                list.put(new JSONObject()
                        .put("v_id", v.getInt("v_id"))
                        .put("v_url", v.getString("v_url"))
                        .put("video_videoid", v.getString("video_videoid"))
                        .put("v_subject", v.getString("v_subject"))
                        .put("v_playingtime", v.getString("v_playingtime"))
                        .put("video_photo", StubServer.url(v.getString("video_photo")))
                        .put("video_type", v.getString("video_type")));
            }
            return StubServer.ok(list);
        });

        StubServer.on("tooglePublicCollect", req -> {
            JSONObject f = folder(req);
            String status = req.str("status", "");
            if (f == null) {
                return StubServer.fail("找不到清單");
            } else if (!status.equals("0") && !status.equals("1")) {
                return StubServer.fail("狀態錯誤");
            }
            f.put("mf_status", Integer.parseInt(status));
            return StubServer.ok("");
        });

        StubServer.on("addVideoToCollect", req -> {
            JSONObject f = folder(req);
            String videoId = req.str("videoId", "");
            if (f == null || !f.getString("mf_memberid").equals(req.memberId())) {
                return StubServer.fail("找不到清單");
            } else if (VideoDetailApi.video(videoId) == null) {
                return StubServer.fail("找不到影片");
            } else if (index(f, videoId) >= 0) {
                return StubServer.fail("影片已在清單中");
            }
            f.getJSONArray("videos").put(Integer.parseInt(videoId));
            f.put("updated", TrackApi.now());
            JSONObject v = VideoDetailApi.video(videoId);
            v.put("v_collect", v.optInt("v_collect") + 1);
            return StubServer.ok("");
        });

        StubServer.on("removeMyCollectVideo", req -> {
            JSONObject f = folder(req);
            int i = f == null ? -1 : index(f, req.str("videoId", ""));
            if (i < 0) {
                return StubServer.fail("影片不在清單中");
            }
            f.getJSONArray("videos").remove(i);
            f.put("updated", TrackApi.now());
            return StubServer.ok("");
        });
    }

    /** A folder as getMyCollectList lists it; the cover is its newest video's picture. */
    static JSONObject folderRow(JSONObject f) throws Exception {
        JSONArray ids = f.getJSONArray("videos");
        JSONObject newest = ids.length() == 0 ? null : VideoDetailApi.video(ids.getString(ids.length() - 1));
        return new JSONObject()
                .put("mf_id", f.getInt("mf_id"))
                .put("mf_name", f.getString("mf_name"))
                .put("mf_status", f.getInt("mf_status"))
                .put("videoNum", ids.length())
                .put("videoPicture", newest == null ? "" : StubServer.url(newest.getString("video_photo")))
                .put("shareURL", StubServer.url("/collect/" + f.getInt("mf_id")));
    }

    private static JSONObject folder(StubServer.Req req) {
        return StubServer.store.find("collections", "mf_id", req.str("folderId", ""));
    }

    private static int index(JSONObject f, String videoId) throws Exception {
        JSONArray ids = f.getJSONArray("videos");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(videoId)) {
                return i;
            }
        }
        return -1;
    }
}
