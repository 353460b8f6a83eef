package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server's data, in memory, loaded from seed.json (on the test class path). The seed
 * has one section per kind of record: "tags", "videos", "members", "articles", "collections",
 * "points", "tasks", ..., each an array of objects keyed as the app reads them; "pages" is an
 * object of html pages by name; "privacyAgreed" lists the member ids that agreed to the privacy
 * terms. A section the seed lacks starts empty. Endpoints run one at a time (StubServer holds
 * the Store lock), so areas read and change the records directly.
 */
public class Store {

    private final JSONObject data;

    private Store(JSONObject data) {
        this.data = data;
    }

    static Store load() {
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            return new Store(new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new RuntimeException("cannot read seed.json", e);
        }
    }

    /** The records of a section, in seed order; changes to the objects are kept. */
    public List<JSONObject> all(String section) {
        JSONArray a = array(section);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            list.add(a.optJSONObject(i));
        }
        return list;
    }

    /** The section's array itself, created empty if missing; put() into it to add a record. */
    public JSONArray array(String section) {
        JSONArray a = data.optJSONArray(section);
        if (a == null) {
            a = new JSONArray();
            try {
                data.put(section, a);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return a;
    }

    /** The first record whose key has this value (compared as text), or null. */
    public JSONObject find(String section, String key, Object value) {
        for (JSONObject o : all(section)) {
            if (String.valueOf(value).equals(o.optString(key, null))) {
                return o;
            }
        }
        return null;
    }

    /** One more than the highest int under key in the section. */
    public int nextId(String section, String key) {
        int max = 0;
        for (JSONObject o : all(section)) {
            max = Math.max(max, o.optInt(key));
        }
        return max + 1;
    }

    /**
     * The other records of the section that share a tag ("tags": tag ids) with this one, most
     * shared tags first, then most viewed (viewsKey); five at most.
     */
    public List<JSONObject> related(String section, String idKey, String viewsKey, JSONObject of) {
        List<JSONObject> related = new ArrayList<>();
        for (JSONObject o : all(section)) {
            if (o.optInt(idKey) != of.optInt(idKey) && shared(of, o) > 0) {
                related.add(o);
            }
        }
        related.sort((x, y) -> shared(of, y) != shared(of, x) ? shared(of, y) - shared(of, x)
                : y.optInt(viewsKey) - x.optInt(viewsKey));
        return related.subList(0, Math.min(5, related.size()));
    }

    private static int shared(JSONObject a, JSONObject b) {
        int n = 0;
        JSONArray x = a.optJSONArray("tags");
        JSONArray y = b.optJSONArray("tags");
        for (int i = 0; i < x.length(); i++) {
            for (int j = 0; j < y.length(); j++) {
                n += x.optInt(i) == y.optInt(j) ? 1 : 0;
            }
        }
        return n;
    }

    public JSONObject pages() {
        JSONObject p = data.optJSONObject("pages");
        return p == null ? new JSONObject() : p;
    }
}
