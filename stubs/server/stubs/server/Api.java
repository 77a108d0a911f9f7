// Stand-in for the shop backend (see ShopServer): the shared state, request model and helpers the
// endpoint classes ShopApi and OrderApi build on.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

abstract class Api {
    /** Returned by a handler that does not know the endpoint. */
    static final Object NONE = new Object();

    final JSONObject db;

    Api(JSONObject db) {
        this.db = db;
    }

    /** Answers "ver/resource/action" (e.g. "v1/user/login"), or NONE when unknown. */
    abstract Object handle(String key, Req r);

    // ---- request, failures, replies -------------------------------------------------------------

    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final JSONObject body;

        Req(String method, String path, Map<String, String> query, JSONObject body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body == null ? new JSONObject() : body;
        }

        boolean get() {
            return "GET".equals(method);
        }

        /** A raw parameter: the JSON body first, then the query string. */
        Object o(String k) {
            Object v = body.get(k);
            return v != null ? v : query.get(k);
        }

        String p(String k) {
            Object v = o(k);
            if (v == null) return null;
            if (v instanceof String) return (String) v;
            if (v instanceof Number || v instanceof Boolean) return v.toString();
            return JSON.toJSONString(v);
        }

        String s(String k, String def) {
            String v = p(k);
            return v == null ? def : v;
        }

        int i(String k, int def) {
            String v = p(k);
            if (v == null || v.trim().isEmpty() || v.equals("null")) return def;
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "0", "参数错误: " + k);
            }
        }

        double d(String k, double def) {
            String v = p(k);
            if (v == null || v.trim().isEmpty() || v.equals("null")) return def;
            try {
                return Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "0", "参数错误: " + k);
            }
        }
    }

    /** A failure envelope: {"code":code,"message":message,"data":null} with HTTP status. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A success with a message other than the default. */
    static final class Msg {
        final Object data;
        final String message;

        Msg(Object data, String message) {
            this.data = data;
            this.message = message;
        }
    }

    static Fail fail(String message) {
        return new Fail(200, "0", message);
    }

    static Msg msg(String message) {
        return new Msg(null, message);
    }

    // ---- tables ---------------------------------------------------------------------------------

    JSONArray t(String name) {
        JSONArray a = db.getJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            db.put(name, a);
        }
        return a;
    }

    List<JSONObject> rows(String table) {
        JSONArray a = t(table);
        List<JSONObject> out = new ArrayList<>(a.size());
        for (int i = 0; i < a.size(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    List<JSONObject> where(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : rows(table)) if (p.test(o)) out.add(o);
        return out;
    }

    JSONObject first(String table, Predicate<JSONObject> p) {
        for (JSONObject o : rows(table)) if (p.test(o)) return o;
        return null;
    }

    JSONObject byId(String table, int id) {
        return first(table, o -> o.getIntValue("id") == id);
    }

    int nextId(String table) {
        int max = 0;
        for (JSONObject o : rows(table)) max = Math.max(max, o.getIntValue("id"));
        return max + 1;
    }

    /** Adds a row with a fresh id and timestamps. */
    JSONObject insert(String table, JSONObject row) {
        row.put("id", nextId(table));
        String now = now();
        if (!row.containsKey("created_at")) row.put("created_at", now);
        row.put("updated_at", now);
        t(table).add(row);
        return row;
    }

    static List<JSONObject> newestFirst(List<JSONObject> l) {
        l.sort(Comparator.comparingInt((JSONObject o) -> o.getIntValue("id")).reversed());
        return l;
    }

    static String now() {
        return fmt(new Date());
    }

    static String fmt(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    static String stamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject copy(JSONObject o) {
        return new JSONObject(new java.util.LinkedHashMap<>(o));
    }

    /** Laravel-style page of a list: {current_page,last_page,per_page,total,data}. */
    static JSONObject page(List<?> all, Req r) {
        int size = r.i("pagesize", 10);
        if (size <= 0) size = 10;
        int page = Math.max(1, r.i("page", 1));
        int last = Math.max(1, (all.size() + size - 1) / size);
        return obj("current_page", page, "last_page", last, "per_page", size, "total", all.size(),
                "data", slice(all, r));
    }

    /** The requested page of a list, as a bare array. */
    static JSONArray slice(List<?> all, Req r) {
        int size = r.i("pagesize", 10);
        if (size <= 0) size = 10;
        int page = Math.max(1, r.i("page", 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) out.add(all.get(i));
        return out;
    }

    // ---- users ----------------------------------------------------------------------------------

    JSONObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        return first("users", u -> token.equals(u.getString("api_token")));
    }

    JSONObject userByPhone(String phone) {
        if (phone == null || phone.isEmpty()) return null;
        return first("users", u -> phone.equals(u.getString("phone")));
    }

    /** The token's owner; unknown or empty → 401 (the envelope carries a message). */
    JSONObject auth(Req r) {
        JSONObject u = userByToken(r.p("api_token"));
        if (u == null) throw new Fail(401, "401", "请先登录");
        return u;
    }

    /** The member level for an experience value: the highest configinterests row reached. */
    JSONObject interest(int experience) {
        JSONObject best = null;
        for (JSONObject c : rows("configinterests"))
            if (c.getIntValue("experience") <= experience
                    && (best == null || c.getIntValue("experience") > best.getIntValue("experience"))) best = c;
        if (best == null) return obj("id", 0, "lv", "V0", "experience", 0, "discount", 100);
        return obj("id", best.get("id"), "lv", best.get("lv"), "experience", best.get("experience"),
                "discount", best.get("discount"));
    }

    JSONObject userView(JSONObject u) {
        JSONObject v = copy(u);
        v.remove("password");
        v.put("uid", u.getIntValue("id"));
        v.put("userIntrests", interest(u.getIntValue("experience")));
        return v;
    }

    JSONObject people(JSONObject u, String info) {
        String name = u.getString("name");
        return obj("name", name == null || name.isEmpty() ? u.getString("phone") : name, "mobile", u.getString("phone"),
                "phone", u.getString("phone"), "avatar", u.getString("avatar") == null ? "" : u.getString("avatar"),
                "info", info);
    }

    /** Adds a ledger row: balancerecords (amount) or rewardrecords (reward). */
    JSONObject ledger(String table, JSONObject u, int type, double amount, String orderNo, int status) {
        JSONObject row = obj("user_id", u.getIntValue("id"), "type", type, "status", status,
                "order_no", orderNo == null ? "" : orderNo, "account", "", "account_name", "", "method", 0,
                "bank", "", "remark", "");
        row.put("balancerecords".equals(table) ? "amount" : "reward", money(amount));
        return insert(table, row);
    }

    void addBalance(JSONObject u, double v) {
        u.put("balance", money(u.getDoubleValue("balance") + v));
    }

    void addReward(JSONObject u, double v) {
        u.put("reward", money(u.getDoubleValue("reward") + v));
    }

    // ---- goods ----------------------------------------------------------------------------------

    JSONObject goods(int id) {
        return byId("goods", id);
    }

    /** The SKU of a goods by key; an empty key picks the only SKU of a one-SKU goods. */
    static JSONObject sku(JSONObject g, String key) {
        JSONArray skus = g.getJSONArray("goodsspec");
        if (skus == null) return null;
        if ((key == null || key.isEmpty()) && skus.size() == 1) return skus.getJSONObject(0);
        for (int i = 0; i < skus.size(); i++)
            if (skus.getJSONObject(i).getString("key").equals(key)) return skus.getJSONObject(i);
        return null;
    }

    JSONObject seller(int id) {
        return byId("sellers", id);
    }
}
