package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's video lists on home: getLeaderboardVideoList (ranking tab),
 * getVideo (find-an-ad tab), getTopVideo and getCustomVideo (discovery tab).
 *
 * Seed "videos" records hold the fields the app reads (v_id, v_subject, v_url, video_videoid,
 * video_type, video_photo as a server path, v_views, v_playingtime, v_score, ...), "tags", the
 * t_ids of the video's country, industries and ranking category, "top" for the discovery
 * picks and "age_days", from which v_uploadtime (yyyy-MM-dd HH:mm:ss) is set at start.
 *
 * Filter and sort values are the indexes of the app's arrays; 0, the first entry, is never sent:
 * datetime (upload_time): 0 all, 1 last day, 2 last 7 days, 3 last 30 days, 4 last 365 days;
 * ranking sort (ranking_sort): 0 most viewed, 1 most recommended, 2 most collected;
 * getVideo sort (find_advertisement_sort): 0 most viewed, 1 most recommended, 2 most collected,
 * 3 most commented, 4 longest, 5 newest.
 */
public class VideoApi {

    static final int RANKING_PAGE = 5;
    static final int VIDEO_PAGE = 10;
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final long DAY = 24L * 3600 * 1000;
    static final long[] WITHIN_DAYS = {0, 1, 7, 30, 365};

    static void register() throws Exception {
        long now = System.currentTimeMillis();
        for (JSONObject v : StubServer.store.all("videos")) {
            if (!v.has("v_uploadtime")) {
                v.put("v_uploadtime", TIME.format(new Date(now - v.optLong("age_days") * DAY)));
            }
        }

        StubServer.on("getLeaderboardVideoList", req -> {
            int classify = req.num("classify", 0);
            int datetime = req.num("datetime", 0);
            List<JSONObject> list = videos(v -> (classify == 0 || hasTag(v, classify))
                    && (datetime <= 0 || datetime >= WITHIN_DAYS.length
                        || uploadTime(v) >= System.currentTimeMillis() - WITHIN_DAYS[datetime] * DAY));
            String[] sorts = {"v_views", "v_recommend", "v_collect"};
            sort(list, sorts[Math.max(0, Math.min(req.num("sort", 0), sorts.length - 1))]);
            return StubServer.ok(rows(page(list, req.num("page", 1), RANKING_PAGE), req.memberId()));
        });

        StubServer.on("getVideo", req -> {
            int country = req.num("country", 0);
            List<Integer> industries = new ArrayList<>();
            for (int i = 0; req.params.containsKey("industry[" + i + "]"); i++) {
                industries.add(req.num("industry[" + i + "]", 0));
            }
            List<JSONObject> list = videos(v -> (country == 0 || hasTag(v, country))
                    && (industries.isEmpty() || industries.stream().anyMatch(t -> hasTag(v, t))));
            String[] sorts = {"v_views", "v_recommend", "v_collect", "v_messages", "v_playingtime", "v_uploadtime"};
            sort(list, sorts[Math.max(0, Math.min(req.num("sort", 0), sorts.length - 1))]);
            return StubServer.ok(rows(page(list, req.num("page", 1), VIDEO_PAGE), req.memberId()));
        });

        StubServer.on("getTopVideo", req -> {
            List<JSONObject> list = videos(v -> v.optBoolean("top"));
            sort(list, "v_uploadtime");
            return StubServer.ok(rows(list, req.memberId()));
        });

        StubServer.on("getCustomVideo", req -> {
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入會員，即可看到您的自訂頻道");
            }
            JSONObject member = StubServer.store.find("members", "m_id", req.memberId());
            if (member == null) {
                return StubServer.fail("查無此會員");
            }
            // The member's channel: the videos of the industry the member chose (m_classly, a t_name).
            JSONObject industry = StubServer.store.find("tags", "t_name", member.optString("m_classly"));
            List<JSONObject> list = videos(v -> !v.optBoolean("top")
                    && industry != null && industry.optInt("itemid") == 1 && hasTag(v, industry.optInt("t_id")));
            sort(list, "v_uploadtime");
            return StubServer.ok(rows(list, req.memberId()));
        });
    }

    static List<JSONObject> videos(Predicate<JSONObject> filter) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : StubServer.store.all("videos")) {
            if (filter.test(v)) {
                list.add(v);
            }
        }
        return list;
    }

    static boolean hasTag(JSONObject v, int tagId) {
        JSONArray tags = v.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (tags.optInt(i) == tagId) {
                return true;
            }
        }
        return false;
    }

    static long uploadTime(JSONObject v) {
        try {
            return TIME.parse(v.optString("v_uploadtime")).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Highest first; upload and playing times (fixed-width text) sort as they read. */
    static void sort(List<JSONObject> list, String key) {
        Comparator<JSONObject> c = key.endsWith("time")
                ? Comparator.comparing((JSONObject v) -> v.optString(key))
                : Comparator.comparingDouble((JSONObject v) -> key.equals("v_messages") ? comments(v) : v.optDouble(key, 0));
        list.sort(c.reversed());
    }

    /** The video's comments in the seed/stored "comments" (VideoDetailApi). */
    static int comments(JSONObject v) {
        int n = 0;
        for (JSONObject c : StubServer.store.all("comments")) {
            n += c.optString("mm_type").equals("v") && c.optInt("mm_itemid") == v.optInt("v_id") ? 1 : 0;
        }
        return n;
    }

    /** Page 1 is the first; a page past the end is empty. */
    static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
    }

    /** One list row per video, with what the lists read. */
    static JSONArray rows(List<JSONObject> videos, String memberId) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject v : videos) {
            a.put(row(v, memberId));
        }
        return a;
    }

    static JSONObject row(JSONObject v, String memberId) throws Exception {
        boolean seen = false;
        for (JSONObject log : StubServer.store.all("viewLogs")) {
            seen |= log.optString("memberId").equals(memberId) && log.optString("type").equals("v")
                    && log.optInt("itemId") == v.getInt("v_id");
        }
        return new JSONObject()
                .put("v_id", v.getInt("v_id"))
                .put("v_url", v.optString("v_url"))
                .put("video_videoid", v.optString("video_videoid"))
                .put("v_subject", v.optString("v_subject"))
                .put("v_views", v.optInt("v_views"))
                .put("v_playingtime", v.optString("v_playingtime"))
                .put("video_type", v.optString("video_type"))
                .put("video_photo", StubServer.url(v.optString("video_photo")))
                .put("view_status", seen ? "已觀看" : "");
    }
}
