package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend of the video screen (VideoDetailActivity, BaseVideoDetailFragment,
 * MessageBoardFragment, ContactUsFragment's report): getVideoInfo, getVideoTag, getRelatedVideo,
 * commentVideoList, insertComment, insertCommentReply, setRecommandPoint, setViews, insertReport.
 * Works over the seed "videos" and "tags"; keeps what members add in "comments" {mm_id,
 * mm_memberid, mm_itemid, mm_type, mm_feel, mm_text, created_date}, "replies" {mmi_id, mm_id,
 * mmi_memberid, mmi_text, created_date}, "recommends" {memberId, itemId, type, score} and
 * "reports"; setViews also keeps the member's view log (TrackApi). Items are videos for type "v"
 * and articles (b_id) for "b"; their counters are "<type>_views", "<type>_recommend",
 * "<type>_score" and "<type>_messages".
 */
public class VideoDetailApi {

    static void register() {
        StubServer.on("getVideoInfo", req -> {
            JSONObject v = video(req.str("videoId", ""));
            if (v == null) {
                return StubServer.fail("找不到影片");
            }
            JSONObject mine = recommend(req.memberId(), "v", v.getInt("v_id"));
            JSONObject info = new JSONObject()
                    .put("v_id", v.getInt("v_id"))
                    .put("v_url", v.getString("v_url"))
                    .put("video_videoid", v.getString("video_videoid"))
                    .put("video_type", v.getString("video_type"))
                    .put("video_photo", StubServer.url(v.getString("video_photo")))
                    .put("v_subject", v.getString("v_subject"))
                    .put("v_description", v.getString("v_description"))
                    .put("v_classify", String.join("、", tagNames(v, 2)))
                    .put("v_uploadauthor", v.getString("v_uploadauthor"))
                    .put("v_uploadtime", v.getString("v_uploadtime"))
                    .put("v_playingtime", v.getString("v_playingtime"))
                    .put("v_score", String.valueOf(v.getDouble("v_score")))
                    .put("v_views", String.valueOf(v.getInt("v_views")))
                    .put("v_messages", String.valueOf(VideoApi.comments(v)))
                    .put("v_interesting", String.valueOf(v.getInt("v_interesting")))
                    .put("v_boring", String.valueOf(v.getInt("v_boring")))
                    .put("v_touching", String.valueOf(v.getInt("v_touching")))
                    .put("v_recommend", String.valueOf(v.getInt("v_recommend")))
                    .put("v_collect", String.valueOf(v.getInt("v_collect")))
                    .put("mr_score", mine == null ? "" : String.valueOf(mine.getInt("score")));
            // Topic: the video's tags by list; team: the uploader.
            JSONArray topic = new JSONArray();
            String[] lists = {"國家", "產業", "類別"};
            for (int itemid = 0; itemid < lists.length; itemid++) {
                List<String> names = tagNames(v, itemid);
                if (!names.isEmpty()) {
                    topic.put(new JSONObject().put("title", lists[itemid]).put("content", String.join("、", names)));
                }
            }
            JSONArray team = new JSONArray();
            team.put(new JSONObject().put("title", "上傳者").put("content", v.getString("v_uploadauthor")));
            return StubServer.ok(new JSONObject().put("info", info).put("topic", topic).put("team", team));
        });

        StubServer.on("getVideoTag", req -> {
            JSONObject v = video(req.str("videoId", ""));
            if (v == null) {
                return StubServer.fail("找不到影片");
            }
            JSONArray list = new JSONArray();
            JSONArray ids = v.getJSONArray("tags");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject t = StubServer.store.find("tags", "t_id", ids.getInt(i));
                list.put(new JSONObject().put("t_id", t.getInt("t_id")).put("t_name", t.getString("t_name")));
            }
            return StubServer.ok(list);
        });

        // Videos sharing a tag with this one, most shared tags first, then most viewed; five at most.
        StubServer.on("getRelatedVideo", req -> {
            JSONObject v = video(req.str("videoId", ""));
            if (v == null) {
                return StubServer.fail("找不到影片");
            }
            JSONArray list = new JSONArray();
            for (JSONObject o : StubServer.store.related("videos", "v_id", "v_views", v)) {
                list.put(new JSONObject()
                        .put("v_id", o.getInt("v_id"))
                        .put("v_url", o.getString("v_url"))
                        .put("video_videoid", o.getString("video_videoid"))
                        .put("v_subject", o.getString("v_subject"))
                        .put("v_views", o.getInt("v_views"))
                        .put("v_playingtime", o.getString("v_playingtime"))
                        .put("video_photo", StubServer.url(o.getString("video_photo")))
                        .put("video_type", o.getString("video_type"))
                        .put("view_status", ""));
            }
            return StubServer.ok(list);
        });

        StubServer.on("commentVideoList", req -> StubServer.ok(comments("v", req.str("videoId", ""))));

        StubServer.on("insertComment", req -> {
            String type = req.str("type", "");
            JSONObject item = item(type, req.str("itemId", ""));
            String text = req.str("text", "").trim();
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入");
            } else if (item == null) {
                return StubServer.fail("找不到項目");
            } else if (text.isEmpty()) {
                return StubServer.fail("請輸入留言");
            }
            StubServer.store.array("comments").put(new JSONObject()
                    .put("mm_id", String.valueOf(StubServer.store.nextId("comments", "mm_id")))
                    .put("mm_memberid", req.memberId())
                    .put("mm_itemid", req.str("itemId", ""))
                    .put("mm_type", type)
                    .put("mm_feel", "0")
                    .put("mm_text", text)
                    .put("created_date", now()));
            add(item, type + "_messages", 1);
            return StubServer.ok("");
        });

        StubServer.on("insertCommentReply", req -> {
            String text = req.str("text", "").trim();
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入");
            } else if (StubServer.store.find("comments", "mm_id", req.str("mmId", "")) == null) {
                return StubServer.fail("找不到留言");
            } else if (text.isEmpty()) {
                return StubServer.fail("請輸入回覆");
            }
            StubServer.store.array("replies").put(new JSONObject()
                    .put("mmi_id", String.valueOf(StubServer.store.nextId("replies", "mmi_id")))
                    .put("mm_id", req.str("mmId", ""))
                    .put("mmi_memberid", req.memberId())
                    .put("mmi_text", text)
                    .put("created_date", now()));
            return StubServer.ok("");
        });

        // One score (1-5) per member and item; a second one replaces the first in the average.
        StubServer.on("setRecommandPoint", req -> {
            String type = req.str("type", "");
            JSONObject item = item(type, req.str("itemId", ""));
            int score = req.num("score", 0);
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入");
            } else if (item == null) {
                return StubServer.fail("找不到項目");
            } else if (score < 1 || score > 5) {
                return StubServer.fail("評分須為 1 到 5");
            }
            int itemId = req.num("itemId", 0);
            JSONObject mine = recommend(req.memberId(), type, itemId);
            int count = item.optInt(type + "_recommend");
            double total = item.optDouble(type + "_score", 0) * count;
            if (mine == null) {
                mine = new JSONObject().put("memberId", req.memberId()).put("itemId", itemId).put("type", type);
                StubServer.store.array("recommends").put(mine);
                count++;
            } else {
                total -= mine.getInt("score");
            }
            mine.put("score", score);
            item.put(type + "_recommend", count);
            item.put(type + "_score", Math.round((total + score) / count * 10) / 10.0);
            return StubServer.ok("");
        });

        StubServer.on("setViews", req -> {
            String type = req.str("type", "");
            JSONObject item = item(type, req.str("itemId", ""));
            if (item == null) {
                return StubServer.fail("找不到項目");
            }
            add(item, type + "_views", 1);
            TrackApi.logView(req.memberId(), type, req.num("itemId", 0));
            return StubServer.ok("");
        });

        // A report on a video (videoId) or, with videoId -1, a message to the service.
        StubServer.on("insertReport", req -> {
            String videoId = req.str("videoId", "-1");
            if (req.str("content", "").trim().isEmpty()) {
                return StubServer.fail("請輸入內容");
            } else if (!videoId.equals("-1") && video(videoId) == null) {
                return StubServer.fail("找不到影片");
            }
            StubServer.store.array("reports").put(new JSONObject()
                    .put("r_id", StubServer.store.nextId("reports", "r_id"))
                    .put("memberId", req.memberId())
                    .put("videoId", videoId)
                    .put("email", req.str("email", ""))
                    .put("content", req.str("content", ""))
                    .put("type", req.str("type", ""))
                    .put("created_date", now()));
            return StubServer.ok("");
        });
    }

    /** The comments on an item of this type, newest first, each with its replies oldest first. */
    static JSONArray comments(String type, String itemId) throws Exception {
        JSONArray list = new JSONArray();
        List<JSONObject> comments = StubServer.store.all("comments");
        for (int i = comments.size() - 1; i >= 0; i--) {
            JSONObject c = comments.get(i);
            if (!c.getString("mm_type").equals(type) || !c.getString("mm_itemid").equals(itemId)) {
                continue;
            }
            JSONArray replies = new JSONArray();
            for (JSONObject r : StubServer.store.all("replies")) {
                if (r.getString("mm_id").equals(c.getString("mm_id"))) {
                    replies.put(withMember(new JSONObject(r.toString()), r.getString("mmi_memberid")));
                }
            }
            JSONObject item = withMember(new JSONObject(c.toString()), c.getString("mm_memberid"));
            list.put(item.put("mm_replys", String.valueOf(replies.length())).put("mm_replydata", replies));
        }
        return list;
    }

    static JSONObject video(String id) {
        return StubServer.store.find("videos", "v_id", id);
    }

    static JSONObject item(String type, String id) {
        if (type.equals("v")) {
            return video(id);
        } else if (type.equals("b")) {
            return StubServer.store.find("articles", "b_id", id);
        }
        return null;
    }

    private static void add(JSONObject item, String key, int n) throws Exception {
        item.put(key, item.optInt(key) + n);
    }

    private static JSONObject recommend(String memberId, String type, int itemId) throws Exception {
        for (JSONObject r : StubServer.store.all("recommends")) {
            if (r.getString("memberId").equals(memberId) && r.getString("type").equals(type) && r.getInt("itemId") == itemId) {
                return r;
            }
        }
        return null;
    }

    /** The names of the video's tags in one tag list (itemid), in the video's order. */
    private static List<String> tagNames(JSONObject v, int itemid) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray ids = v.getJSONArray("tags");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject t = StubServer.store.find("tags", "t_id", ids.getInt(i));
            if (t != null && t.getInt("itemid") == itemid) {
                names.add(t.getString("t_name"));
            }
        }
        return names;
    }


    /** The poster's m_name and m_account from the seed members. */
    private static JSONObject withMember(JSONObject o, String memberId) throws Exception {
        JSONObject m = StubServer.store.find("members", "m_id", memberId);
        return o.put("m_name", m == null ? "" : m.optString("m_name"))
                .put("m_account", m == null ? "" : m.optString("m_account"));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
