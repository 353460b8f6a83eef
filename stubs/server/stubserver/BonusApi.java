package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's bonus points: getProduct (the products to exchange), insertExchange
 * (memberId, productId), getPointList and getPointExchangeList (memberId), getPointRules (GET).
 *
 * Seed "points" is every member's point history: {m_id, mp_text, mp_subtotal (signed int),
 * created_date}; a member's points are the sum of their rows. "products": {pp_id, pp_name,
 * pp_count (left in stock), pp_point (its price)}. "exchanges": {ex_id, m_id, pp_id, pp_name,
 * pp_point, pp_serialno, created_date}. "pointRules": the rule lines. An exchange needs enough
 * points and stock; it keeps an exchange with a new serial number, adds a minus row to the
 * history and takes one from the stock. TaskApi adds the plus rows of finished tasks.
 * getPointList replies mp_subtotal as an integer string ("200", "-80"), which the app shows and
 * parses; getPointExchangeList replies the point total as "point" with the exchangeList.
 */
public class BonusApi {

    static void register() {
        StubServer.on("getProduct", req -> {
            JSONArray a = new JSONArray();
            for (JSONObject p : StubServer.store.all("products")) {
                a.put(new JSONObject().put("pp_id", p.optString("pp_id")).put("pp_name", p.optString("pp_name"))
                        .put("pp_count", p.optString("pp_count")).put("pp_point", p.optInt("pp_point")));
            }
            return StubServer.ok(a);
        });

        StubServer.on("insertExchange", req -> {
            String memberId = req.memberId();
            if (StubServer.store.find("members", "m_id", memberId) == null) {
                return StubServer.fail("請先登入會員");
            }
            JSONObject product = StubServer.store.find("products", "pp_id", req.str("productId", ""));
            if (product == null) {
                return StubServer.fail("查無此商品");
            }
            if (product.optInt("pp_count") <= 0) {
                return StubServer.fail("「" + product.optString("pp_name") + "」已兌換完畢");
            }
            int points = points(memberId);
            int price = product.optInt("pp_point");
            if (points < price) {
                return StubServer.fail("紅利點數不足：兌換「" + product.optString("pp_name") + "」需要 " + price
                        + " 點，您目前有 " + points + " 點");
            }
            String now = VideoApi.TIME.format(new Date());
            int id = StubServer.store.nextId("exchanges", "ex_id");
            StubServer.store.array("exchanges").put(new JSONObject().put("ex_id", id).put("m_id", Integer.parseInt(memberId))
                    .put("pp_id", product.optInt("pp_id")).put("pp_name", product.optString("pp_name"))
                    .put("pp_point", price)
                    .put("pp_serialno", "AW" + now.substring(0, 10).replace("-", "") + String.format("-%04d", id))
                    .put("created_date", now));
            addPoints(memberId, "兌換：" + product.optString("pp_name"), -price);
            product.put("pp_count", product.optInt("pp_count") - 1);
            return StubServer.ok(new JSONObject().put("m_points", String.valueOf(points - price)), "兌換成功");
        });

        StubServer.on("getPointList", req -> {
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入會員");
            }
            JSONArray a = new JSONArray();
            for (JSONObject p : newestFirst(mine("points", req.memberId()))) {
                a.put(new JSONObject().put("mp_text", p.optString("mp_text"))
                        .put("mp_subtotal", p.optString("mp_subtotal")).put("created_date", p.optString("created_date")));
            }
            return StubServer.ok(a);
        });

        StubServer.on("getPointExchangeList", req -> {
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入會員");
            }
            JSONArray a = new JSONArray();
            for (JSONObject e : newestFirst(mine("exchanges", req.memberId()))) {
                a.put(new JSONObject().put("pp_name", e.optString("pp_name")).put("pp_point", e.optInt("pp_point"))
                        .put("pp_serialno", e.optString("pp_serialno")).put("created_date", e.optString("created_date")));
            }
            return StubServer.ok(new JSONObject().put("point", String.valueOf(points(req.memberId()))).put("exchangeList", a));
        });

        StubServer.on("getPointRules", req -> {
            JSONArray lines = StubServer.store.array("pointRules");
            StringBuilder rules = new StringBuilder();
            for (int i = 0; i < lines.length(); i++) {
                rules.append(i > 0 ? "\n" : "").append(lines.optString(i));
            }
            return StubServer.ok(new JSONObject().put("rules", rules.toString()));
        });
    }

    /** The member's point total: the sum of their history. */
    static int points(String memberId) {
        int sum = 0;
        for (JSONObject p : mine("points", memberId)) {
            sum += p.optInt("mp_subtotal");
        }
        return sum;
    }

    static void addPoints(String memberId, String text, int points) throws Exception {
        StubServer.store.array("points").put(new JSONObject().put("m_id", Integer.parseInt(memberId)).put("mp_text", text)
                .put("mp_subtotal", points).put("created_date", VideoApi.TIME.format(new Date())));
    }

    static List<JSONObject> mine(String section, String memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : StubServer.store.all(section)) {
            if (o.optString("m_id").equals(memberId)) {
                list.add(o);
            }
        }
        return list;
    }

    /** Newest created_date first; rows of the same time, the one added last first. */
    static List<JSONObject> newestFirst(List<JSONObject> list) {
        List<JSONObject> sorted = new ArrayList<>(list);
        java.util.Collections.reverse(sorted);
        sorted.sort((a, b) -> b.optString("created_date").compareTo(a.optString("created_date")));
        return sorted;
    }
}
