package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntBiFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's search (PreSearchFragment, SearchListFragment): hotSearch, searchData
 * (by keyword "search") and searchTag (by "tagId").
 *
 * "type" picks the records: 1 seed "videos", 2 "articles" (in the video row form the app reads
 * for both), 3 "members". A keyword matches a video's v_subject or v_description, an article's
 * b_subject, a member's m_name or m_account; subject and name matches come first. A tag matches
 * the t_ids in a video's or article's "tags", and a member whose m_city (country) or m_classly
 * (industry) is the tag's name. "sort" is the index into R.array.search_sort (0 relevance, 1
 * upload time, 2 views, 3 popularity, 4 collected; 0 is never sent); a sort a type lacks keeps
 * relevance. Pages of SEARCH_PAGE rows from page 1, with the whole count as data_length.
 *
 * A member row is getSocialList's (TrackApi): fans from "subscribes" as m_tracks, the videos
 * of the member's "collections" folders as videoNum, the last updated folder ("updated",
 * the member's upload time for the sort) and the asking member's trackStatus.
 *
 * hotSearch lists the most searched keywords: seed "searches" records {ms_text, count}, counted
 * up once per keyword search (the video tab's first page).
 */
public class SearchApi {

    static final int SEARCH_PAGE = 5;
    static final int HOT_COUNT = 10;
    static final String[] SECTIONS = {"videos", "articles", "members"};
    static final String[][] SORTS = {
            {null, "v_uploadtime", "v_views", "v_recommend", "v_collect"},
            {null, "b_datetime", "b_views", "b_recommend", null},
            {null, "updated", null, "m_tracks", "videoNum"}};

    static void register() {
        StubServer.on("searchData", req -> {
            String keyword = req.str("search", "").trim();
            if (keyword.isEmpty()) {
                return StubServer.fail("請輸入關鍵字");
            }
            if (req.num("type", 1) == 1 && req.num("page", 1) == 1) {
                count(keyword);
            }
            String[][] texts = {{"v_subject", "v_description"}, {"b_subject", ""}, {"m_name", "m_account"}};
            return search(req, (r, type) -> r.optString(texts[type - 1][0]).contains(keyword) ? 2
                    : !texts[type - 1][1].isEmpty() && r.optString(texts[type - 1][1]).contains(keyword) ? 1 : 0);
        });

        StubServer.on("searchTag", req -> {
            JSONObject tag = StubServer.store.find("tags", "t_id", req.str("tagId", ""));
            if (tag == null) {
                return StubServer.fail("找不到標籤");
            }
            String name = tag.optString("t_name");
            return search(req, (r, type) -> type == 3
                    ? (name.equals(r.optString("m_city")) || name.equals(r.optString("m_classly")) ? 1 : 0)
                    : (VideoApi.hasTag(r, tag.optInt("t_id")) ? 1 : 0));
        });

        StubServer.on("hotSearch", req -> {
            List<JSONObject> list = StubServer.store.all("searches");
            list.sort(Comparator.comparingInt((JSONObject s) -> s.optInt("count")).reversed());
            JSONArray data = new JSONArray();
            for (JSONObject s : VideoApi.page(list, 1, HOT_COUNT)) {
                data.put(new JSONObject().put("ms_text", s.getString("ms_text")));
            }
            return StubServer.ok(data);
        });
    }

    private static void count(String keyword) throws Exception {
        JSONObject s = StubServer.store.find("searches", "ms_text", keyword);
        if (s == null) {
            StubServer.store.array("searches").put(new JSONObject().put("ms_text", keyword).put("count", 1));
        } else {
            s.put("count", s.optInt("count") + 1);
        }
    }

    /** The matching records of the request's type (score > 0), best first, sorted and paged. */
    private static JSONObject search(StubServer.Req req, ToIntBiFunction<JSONObject, Integer> score) throws Exception {
        int type = req.num("type", 1);
        if (type < 1 || type > 3) {
            return StubServer.fail("type 錯誤");
        }
        List<JSONObject> hits = new ArrayList<>();
        Map<JSONObject, Integer> scores = new IdentityHashMap<>();
        for (JSONObject r : StubServer.store.all(SECTIONS[type - 1])) {
            int s = score.applyAsInt(r, type);
            if (s > 0) {
                JSONObject hit = type == 3 ? TrackApi.memberRow(r, req.memberId()) : r;
                hits.add(hit);
                scores.put(hit, s);
            }
        }
        hits.sort(Comparator.comparingInt((JSONObject h) -> scores.get(h)).reversed());
        String key = SORTS[type - 1][Math.max(0, Math.min(req.num("sort", 0), 4))];
        if (key != null && key.equals("updated")) {
            hits.sort(Comparator.comparing((JSONObject h) -> h.optString(key)).reversed());
        } else if (key != null) {
            VideoApi.sort(hits, key);
        }
        JSONArray data = new JSONArray();
        for (JSONObject h : VideoApi.page(hits, req.num("page", 1), SEARCH_PAGE)) {
            data.put(type == 1 ? VideoApi.row(h, req.memberId()) : type == 2 ? articleRow(h, req.memberId()) : h);
        }
        return StubServer.ok(data).put("data_length", String.valueOf(hits.size()));
    }

    private static JSONObject articleRow(JSONObject a, String memberId) throws Exception {
        boolean seen = false;
        for (JSONObject log : StubServer.store.all("viewLogs")) {
            seen |= log.optString("memberId").equals(memberId) && log.optString("type").equals("b")
                    && log.optInt("itemId") == a.getInt("b_id");
        }
        return new JSONObject()
                .put("v_id", a.getInt("b_id"))
                .put("v_url", StubServer.url(a.optString("b_content")))
                .put("video_videoid", "")
                .put("v_subject", a.optString("b_subject"))
                .put("v_views", a.optInt("b_views"))
                .put("v_playingtime", "")
                .put("video_photo", StubServer.url(a.optString("b_source")))
                .put("video_type", a.optString("video_type"))
                .put("view_status", seen ? "已觀看" : "");
    }
}
