/*
 * Wraps one server reply as either a JSON array or a JSON object, tagged with a list type so each
 * subscriber can pick out its own replies and ignore the rest. Only the field that the chosen
 * constructor fills is set; the other stays null. The three-argument form also carries the sort
 * that the array belongs to.
 */
package norvavo.adwiki.sync;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server reply handed to subscribers. The list type tells subscribers whether the reply is
 * theirs; the EVENT_ values differ from each other and from "WH", "WAT", "TRL" and "VRL".
 */
public class DataEvent {
    /**
     * Subscribers compare list types as plain strings, so a new constant must not equal any value
     * here or any other list type in use.
     */
    public static final String EVENT_GET_ARTICLE_INFO = "GET_ARTICLE_INFO";
    public static final String EVENT_GET_BLOG_TAG = "GET_BLOG_TAG";
    public static final String EVENT_GET_RELATED_BLOG = "GET_RELATED_BLOG";
    public static final String EVENT_GET_COMMENT_BLOG = "GET_COMMENT_BLOG";
    public static final String EVENT_GET_PRODUCT = "GET_PRODUCT";
    public static final String EVENT_BONUS_INSERT_EXCHANGE = "BONUS_INSERT_EXCHANGE";
    public static final String EVENT_GET_BONUS_EXCHANGED = "GET_BONUS_EXCHANGED";
    public static final String EVENT_GET_BONUS_RECORD = "GET_BONUS_RECORD";
    public static final String EVENT_GET_POINT_RULES = "GET_POINT_RULES";

    private String listType;
    private JSONArray jsonArray;
    private JSONObject jsonObject;
    /**
     * Set only by the three-argument constructor, so it is null for the other two forms.
     */
    private String sort;

    public DataEvent(String listType, JSONArray jsonArray) {
        this.listType = listType;
        this.jsonArray = jsonArray;
    }

    public DataEvent(String listType, JSONObject jsonObject) {
        this.listType = listType;
        this.jsonObject = jsonObject;
    }

    public DataEvent(String listType, JSONArray jsonArray, String sort) {
        this.listType = listType;
        this.jsonArray = jsonArray;
        this.sort = sort;
    }

    public String getListType() {
        return listType;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getSort() {
        return sort;
    }
}
