package stubserver;

import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend of the articles (WatchArticleTabFragment, WatchArticleDetailActivity,
 * BaseArticleDetailFragment, ArticleMessageBoardFragment): getarticle, getArticleInfo, getBlogTag,
 * getRelatedBlog and commentBlogList. Comments, replies, recommend points, views and reports on
 * articles (type "b") are VideoDetailApi's.
 *
 * Seed "articles" records: b_id, b_subject, b_author, b_status, b_datetime (yyyy-MM-dd HH:mm:ss),
 * b_views, b_recommend (how many members recommended it), b_score, b_messages, b_source (picture,
 * a server path), b_content (the article's page, a server path such as /page/article1, served from
 * seed "pages") and tags (t_ids of seed "tags").
 *
 * getarticle pages of ARTICLE_PAGE rows; sort (the tabs 最新/熱門/推薦 文章): none or 0 newest,
 * 1 most viewed, 2 most recommended.
 */
public class ArticleApi {

    static final int ARTICLE_PAGE = 5;

    static void register() {
        StubServer.on("getarticle", req -> {
            String[] sorts = {"b_datetime", "b_views", "b_recommend"};
            String key = sorts[Math.max(0, Math.min(req.num("sort", 0), sorts.length - 1))];
            List<JSONObject> list = StubServer.store.all("articles");
            list.sort(Comparator.comparing((JSONObject a) -> key.equals("b_datetime") ? 0 : a.optInt(key))
                    .thenComparing(a -> a.optString("b_datetime")).reversed());
            int from = (Math.max(1, req.num("page", 1)) - 1) * ARTICLE_PAGE;
            JSONArray rows = new JSONArray();
            for (JSONObject a : list.subList(Math.min(from, list.size()), Math.min(list.size(), from + ARTICLE_PAGE))) {
                rows.put(new JSONObject()
                        .put("b_id", a.getInt("b_id"))
                        .put("b_subject", a.getString("b_subject"))
                        .put("b_datetime", a.getString("b_datetime"))
                        .put("b_status", a.getString("b_status"))
                        .put("b_views", String.valueOf(a.getInt("b_views")))
                        .put("b_recommend", String.valueOf(a.getInt("b_recommend")))
                        .put("b_source", StubServer.url(a.getString("b_source")))
                        .put("view_status", seen(req.memberId(), a) ? "已觀看" : ""));
            }
            return StubServer.ok(rows);
        });

        StubServer.on("getArticleInfo", req -> {
            JSONObject a = article(req);
            if (a == null) {
                return StubServer.fail("找不到文章");
            }
            return StubServer.ok(new JSONObject()
                    .put("b_id", a.getInt("b_id"))
                    .put("b_author", a.getString("b_author"))
                    .put("b_recommend", String.valueOf(a.getInt("b_recommend")))
                    .put("video_type", "")
                    .put("b_content", StubServer.url(a.getString("b_content")))
                    .put("b_views", String.valueOf(a.getInt("b_views")))
                    .put("b_datetime", a.getString("b_datetime"))
                    .put("b_subject", a.getString("b_subject"))
                    .put("b_source", StubServer.url(a.getString("b_source")))
                    .put("b_messages", String.valueOf(a.getInt("b_messages"))));
        });

        StubServer.on("getBlogTag", req -> {
            JSONObject a = article(req);
            if (a == null) {
                return StubServer.fail("找不到文章");
            }
            JSONArray list = new JSONArray();
            JSONArray ids = a.getJSONArray("tags");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject t = StubServer.store.find("tags", "t_id", ids.getInt(i));
                list.put(new JSONObject().put("t_id", t.getInt("t_id")).put("t_name", t.getString("t_name")));
            }
            return StubServer.ok(list);
        });

        // Articles sharing a tag with this one, most shared tags first, then most viewed; five at most.
        StubServer.on("getRelatedBlog", req -> {
            JSONObject a = article(req);
            if (a == null) {
                return StubServer.fail("找不到文章");
            }
            JSONArray list = new JSONArray();
            for (JSONObject o : StubServer.store.related("articles", "b_id", "b_views", a)) {
                list.put(new JSONObject()
                        .put("b_id", o.getInt("b_id"))
                        .put("b_subject", o.getString("b_subject"))
                        .put("b_datetime", o.getString("b_datetime"))
                        .put("b_views", String.valueOf(o.getInt("b_views")))
                        .put("b_recommend", String.valueOf(o.getInt("b_recommend")))
                        .put("b_picture", StubServer.url(o.getString("b_source"))));
            }
            return StubServer.ok(list);
        });

        StubServer.on("commentBlogList", req -> article(req) == null ? StubServer.fail("找不到文章")
                : StubServer.ok(VideoDetailApi.comments("b", req.str("blogId", ""))));
    }

    private static JSONObject article(StubServer.Req req) {
        return StubServer.store.find("articles", "b_id", req.str("blogId", ""));
    }

    /** Whether the member's view log holds this article. */
    private static boolean seen(String memberId, JSONObject a) {
        for (JSONObject log : StubServer.store.all("viewLogs")) {
            if (log.optString("memberId").equals(memberId) && log.optString("type").equals("b")
                    && log.optInt("itemId") == a.optInt("b_id")) {
                return true;
            }
        }
        return false;
    }
}
