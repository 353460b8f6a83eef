package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's tag lists (TagListApi): getTagList. Seed "tags" records carry
 * t_id, t_name and itemid, the list they belong to: 0 countries, 1 industries, 2 ranking
 * categories (3 and 4 are accepted and hold what the seed gives them). t_id is unique over all
 * lists, since videos name their tags by t_id.
 */
public class TagApi {

    static void register() {
        StubServer.on("getTagList", req -> {
            int itemid = req.num("itemid", -1);
            if (itemid < 0 || itemid > 4) {
                return StubServer.fail("itemid 錯誤");
            }
            JSONArray list = new JSONArray();
            for (JSONObject t : StubServer.store.all("tags")) {
                if (t.getInt("itemid") == itemid) {
                    list.put(new JSONObject().put("t_id", t.getInt("t_id")).put("t_name", t.getString("t_name")));
                }
            }
            return StubServer.ok(list);
        });
    }
}
