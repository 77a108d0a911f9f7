// Stand-in for the shop backend (see ShopServer): users, content, catalogue, sellers, cart,
// addresses, favourites, messages, configs and feedback.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

final class ShopApi extends Api {

    ShopApi(JSONObject db) {
        super(db);
        prepare();
    }

    /** Fills the goods' defaults and builds every SKU (goodsspec) from the spec groups. */
    private void prepare() {
        for (JSONObject g : rows("goods")) {
            int gid = g.getIntValue("id");
            double price = g.getDoubleValue("price");
            g.putIfAbsent("onsale", 1);
            g.putIfAbsent("sales_volume", 0);
            g.putIfAbsent("fare", 0.0);
            g.putIfAbsent("video_detail", "");
            g.putIfAbsent("video_banner", "");
            g.putIfAbsent("desc", "<p>" + g.getString("name") + "</p>");
            g.putIfAbsent("intro", g.getString("name"));
            g.putIfAbsent("market_price", price);
            g.putIfAbsent("group_price", price);
            g.putIfAbsent("free_people", 0);
            g.putIfAbsent("subsidy", 0);
            g.putIfAbsent("tags", new JSONArray());
            if (!g.containsKey("slide")) g.put("slide", new JSONArray(java.util.Collections.singletonList(g.getString("src"))));
            JSONObject label = obj("free_people", 0, "group_people", 0, "spec", 0, "subsidy", 0, "vouchers", 0);
            if (g.getJSONObject("label") != null) label.putAll(g.getJSONObject("label"));
            g.put("label", label);
            JSONArray spec = g.getJSONArray("spec");
            if (spec == null || spec.isEmpty()) {
                spec = JSON.parseArray("[{\"id\":" + gid + ",\"name\":\"规格\",\"items\":[{\"id\":" + (gid * 100 + 1)
                        + ",\"item\":\"默认\"}]}]");
                g.put("spec", spec);
            }
            for (int i = 0; i < spec.size(); i++) {
                JSONObject s = spec.getJSONObject(i);
                s.putIfAbsent("type_id", g.getIntValue("typeid"));
                for (Object it : s.getJSONArray("items")) {
                    ((JSONObject) it).put("sid", s.getIntValue("id"));
                    ((JSONObject) it).putIfAbsent("state", 0);
                }
            }
            if (g.getJSONArray("goodsspec") == null) {
                JSONArray skus = new JSONArray();
                combine(g, spec, 0, "", "", 0.0, skus);
                g.put("goodsspec", skus);
            }
            double min = Double.MAX_VALUE;
            for (Object o : g.getJSONArray("goodsspec")) min = Math.min(min, ((JSONObject) o).getDoubleValue("price"));
            g.put("min_price", money(min));
        }
    }

    private void combine(JSONObject g, JSONArray spec, int i, String key, String name, double add, JSONArray out) {
        if (i == spec.size()) {
            JSONArray soldout = g.getJSONArray("soldout");
            int stock = soldout != null && soldout.contains(key) ? 0 : g.getIntValue("stock") > 0 ? g.getIntValue("stock") : 99;
            out.add(obj("id", g.getIntValue("id") * 100 + out.size() + 1, "key", key, "key_name", name,
                    "gid", g.getIntValue("id"), "price", money(g.getDoubleValue("price") + add),
                    "market_price", money(g.getDoubleValue("market_price") + add),
                    "group_price", money(g.getDoubleValue("group_price") + add),
                    "cost_price", money((g.getDoubleValue("price") + add) * 0.6), "num", stock, "type", 0,
                    "pre_image", g.getString("src")));
            return;
        }
        for (Object o : spec.getJSONObject(i).getJSONArray("items")) {
            JSONObject it = (JSONObject) o;
            combine(g, spec, i + 1, key.isEmpty() ? it.getString("id") : key + "_" + it.getString("id"),
                    name.isEmpty() ? it.getString("item") : name + "_" + it.getString("item"),
                    add + it.getDoubleValue("add"), out);
        }
    }

    @Override
    Object handle(String key, Req r) {
        switch (key) {
            // ---- user (v1)
            case "v1/user/login": {
                JSONObject u = userByPhone(r.p("phone"));
                if (u == null || u.getString("password") == null || !u.getString("password").equals(r.p("password")))
                    throw fail("账号或密码错误");
                return userView(u);
            }
            case "v1/user/loginByPhoneIdentity": {
                String phone = r.s("phone", "").trim();
                if (!phone.matches("1\\d{10}")) throw fail("手机号格式不正确");
                return userView(register(phone));
            }
            case "v1/user/loginQq":
            case "v1/user/loginWeixin": {
                String field = key.endsWith("Qq") ? "qqid" : "wxid";
                String id = r.p(field);
                JSONObject u = id == null || id.isEmpty() ? null : first("users", x -> id.equals(x.getString(field)));
                return u == null ? new Msg(null, "账号未绑定") : userView(u);
            }
            case "v1/user/QqWxRegistration": {
                String phone = r.s("phone", "").trim();
                if (!phone.matches("1\\d{10}")) throw fail("手机号格式不正确");
                String field = r.p("qqid") != null && !r.p("qqid").isEmpty() ? "qqid" : "wxid";
                String id = r.p(field);
                if (id == null || id.isEmpty()) throw fail("缺少第三方账号");
                for (JSONObject x : where("users", x -> id.equals(x.getString(field)))) x.put(field, "");
                register(phone).put(field, id);
                return msg("绑定成功");
            }
            case "v1/user/modifypwd": {
                JSONObject u = userByPhone(r.p("phone"));
                if (u == null) throw fail("该手机号未注册");
                String pw = r.s("password", "");
                if (pw.length() < 6) throw fail("密码至少6位");
                u.put("password", pw);
                return msg("修改成功");
            }
            case "v1/user/userInfo":
                return userView(auth(r));
            case "v1/user/edit": {
                JSONObject u = auth(r);
                if (r.p("name") != null && r.p("name").trim().isEmpty()) throw fail("昵称不能为空");
                for (String f : new String[]{"name", "avatar"}) if (r.p(f) != null) u.put(f, r.p(f).trim());
                for (String f : new String[]{"age", "sex"}) if (r.p(f) != null) u.put(f, r.i(f, 0));
                return msg("修改成功");
            }
            case "v1/user/certification": {
                JSONObject u = auth(r);
                for (String f : new String[]{"portalname", "teachername", "principal_phone"})
                    if (r.s(f, "").trim().isEmpty()) throw fail("请填写完整的认证资料");
                if (u.getIntValue("flag") == 2) throw fail("已通过企业认证");
                for (String f : new String[]{"portalname", "teachername", "principal_phone", "city", "area", "payment_method"})
                    u.put(f, r.s(f, "").trim());
                u.put("characters", r.i("characters", 0));
                u.put("flag", 1);
                return msg("提交成功，请等待审核");
            }
            case "v1/token/add":
                insert("tokens", obj("phone_brand", r.s("phone_brand", ""), "mark_token", r.s("mark_token", "")));
                return msg("ok");
            case "v1/versions/query":
                return db.getJSONObject("version");

            // ---- content
            case "v1/adv/queryByPos": {
                int pos = r.i("pos", 0);
                return new JSONArray(new ArrayList<>(where("banners", b -> b.getIntValue("pos") == pos)));
            }
            case "v3/notice/queryAll":
                return t("notices");
            case "v2/searches/query":
                return t("searches");
            case "v2/type/queryAll":
                return typeTree();

            // ---- goods
            case "v3/goods/queryAllTypeId":
            case "v2/goods/queryAllTypeId": {
                int tid = r.i("tid", 0);
                return page(sortGoods(goodsWhere(r, g -> {
                    JSONObject ty = byId("types", g.getIntValue("typeid"));
                    return g.getIntValue("typeid") == tid || ty != null && ty.getIntValue("pid") == tid;
                }), r), r);
            }
            case "v3/goods/queryByTypeId":
            case "v2/goods/queryByTypeId": {
                int tid = r.i("tid", 0);
                JSONObject ty = byId("types", tid);
                // The "all" child (first child of its parent) lists the whole parent.
                JSONObject parentAll = ty == null ? null : firstChild(ty.getIntValue("pid"));
                boolean all = parentAll != null && parentAll.getIntValue("id") == tid;
                return page(sortGoods(goodsWhere(r, g -> g.getIntValue("typeid") == tid
                        || all && byId("types", g.getIntValue("typeid")) != null
                        && byId("types", g.getIntValue("typeid")).getIntValue("pid") == ty.getIntValue("pid")), r), r);
            }
            case "v3/goods/SearchGoods":
            case "v2/goods/queryByKey": {
                String k = r.s("key", "").trim().toLowerCase();
                return page(sortGoods(goodsWhere(r, g -> g.getString("name").toLowerCase().contains(k)
                        || g.getString("intro").toLowerCase().contains(k)), r), r);
            }
            case "v3/goods/queryBySellerId": {
                int sid = r.i("sid", 0);
                return page(sortGoods(goodsWhere(r, g -> g.getIntValue("sellerid") == sid), r), r);
            }
            case "v3/goods/Boutique":
                return page(tagged("boutique"), r);
            case "v3/goods/ThermalPush":
                return new JSONArray(new ArrayList<>(tagged("thermal")));
            case "v3/goods/ThermalPushAll":
                return page(tagged("thermal"), r);
            case "v3/goods/CarRecommend":
                return new JSONArray(new ArrayList<>(tagged("recommend")));
            case "v3/goods/CardsGoods":
            case "v3/goods/Tip": {
                int grade = r.i("type", 0);
                return slice(briefs(where("goods", g -> g.getIntValue("onsale") == 1 && g.getIntValue("grade") == grade)), r);
            }
            case "v3/goods/NoodleList":
                return page(tagged("noodle"), r);
            case "v3/goods/FreeMail":
                return page(tagged("freemail"), r);
            case "v3/goods/welfare":
                return page(tagged("welfare"), r);
            case "v3/goods/HighReturn":
                return page(tagged("highreturn"), r);
            case "v3/goods/queryById": {
                JSONObject g = goods(r.i("gid", 0));
                if (g == null) throw fail("商品不存在");
                return new JSONArray(java.util.Collections.singletonList(goodsDetail(g)));
            }

            // ---- sellers
            case "v1/seller/queryRecommend":
                return sellerList(s -> s.getIntValue("recommend") == 1, false);
            case "v3/seller/queryById": {
                JSONObject s = seller(r.i("sid", 0));
                if (s == null) throw fail("店铺不存在");
                return sellerView(s, false);
            }
            case "v3/seller/StrengthSellersGoods":
                return slice(sellerList(s -> s.getIntValue("strength") == 1, true), r);
            case "v3/seller/SearchSellers": {
                String k = r.s("key", "").trim().toLowerCase();
                return page(sellerList(s -> s.getString("name").toLowerCase().contains(k), true), r);
            }
            case "v3/seller/GoodSellers":
                return page(sellerList(s -> s.getIntValue("good") == 1, true), r);

            // ---- cart (v1)
            case "v1/car/add": return carAdd(r);
            case "v1/car/queryByUserId": {
                JSONObject u = auth(r);
                JSONArray out = new JSONArray();
                for (JSONObject c : where("cars", c -> c.getIntValue("uid") == u.getIntValue("id"))) out.add(carView(c));
                return out;
            }
            case "v1/car/edit": {
                JSONObject c = ownCar(auth(r), r.i("id", 0));
                int num = r.i("num", 0);
                if (num < 1) throw fail("数量至少为1");
                JSONObject g = goods(c.getIntValue("goodsid"));
                JSONObject sku = g == null ? null : sku(g, c.getString("key_id"));
                if (sku != null && num > sku.getIntValue("num")) throw fail("库存不足");
                c.put("num", num);
                c.put("updated_at", now());
                return msg("修改成功");
            }
            case "v1/car/deleteById": {
                t("cars").remove(ownCar(auth(r), r.i("id", 0)));
                return msg("删除成功");
            }
            case "v1/car/deleteByIds": {
                JSONObject u = auth(r);
                Object ids = r.o("ids");
                List<String> list = new ArrayList<>();
                if (ids instanceof JSONArray) for (Object o : (JSONArray) ids) list.add(String.valueOf(o));
                else for (String s : String.valueOf(ids == null ? "" : ids).split(",")) if (!s.trim().isEmpty()) list.add(s.trim());
                if (list.isEmpty()) throw fail("请选择商品");
                List<JSONObject> rows = new ArrayList<>();
                for (String s : list) rows.add(ownCar(u, (int) Double.parseDouble(s)));
                t("cars").removeAll(rows);
                return msg("删除成功");
            }

            // ---- addresses (v1)
            case "v1/addr/queryByUserId": {
                JSONObject u = auth(r);
                return new JSONArray(new ArrayList<>(where("addrs", a -> a.getIntValue("uid") == u.getIntValue("id"))));
            }
            case "v1/addr/add":
            case "v1/addr/edit": {
                JSONObject u = auth(r);
                int uid = u.getIntValue("id");
                for (String f : new String[]{"province", "city", "area", "address", "consignee", "phone"})
                    if (r.s(f, "").trim().isEmpty()) throw fail("请填写完整的收货信息");
                JSONObject a;
                if (key.endsWith("add")) {
                    a = insert("addrs", obj("uid", uid, "api_token", ""));
                } else {
                    a = first("addrs", x -> x.getIntValue("id") == r.i("id", 0) && x.getIntValue("uid") == uid);
                    if (a == null) throw fail("地址不存在");
                    a.put("updated_at", now());
                }
                for (String f : new String[]{"province", "city", "area", "address", "consignee", "phone"}) a.put(f, r.p(f).trim());
                boolean only = where("addrs", x -> x.getIntValue("uid") == uid).size() == 1;
                if (r.i("flag", 0) == 1 || only) setDefault(uid, a.getIntValue("id"));
                else a.put("flag", 0);
                return msg(key.endsWith("add") ? "添加成功" : "修改成功");
            }
            case "v1/addr/modifyFlag": {
                JSONObject u = auth(r);
                int aid = r.i("aid", 0);
                if (first("addrs", x -> x.getIntValue("id") == aid && x.getIntValue("uid") == u.getIntValue("id")) == null)
                    throw fail("地址不存在");
                setDefault(u.getIntValue("id"), aid);
                return msg("设置成功");
            }
            case "v1/addr/deleteById": {
                JSONObject u = auth(r);
                int uid = u.getIntValue("id");
                JSONObject a = first("addrs", x -> x.getIntValue("id") == r.i("id", 0) && x.getIntValue("uid") == uid);
                if (a == null) throw fail("地址不存在");
                t("addrs").remove(a);
                List<JSONObject> left = where("addrs", x -> x.getIntValue("uid") == uid);
                if (a.getIntValue("flag") == 1 && !left.isEmpty()) setDefault(uid, left.get(0).getIntValue("id"));
                return msg("删除成功");
            }

            // ---- favourites
            case "v1/goodscollection/queryByUidGid":
            case "v1/sellercollection/queryByUidGid": {
                JSONObject u = auth(r);
                boolean g = key.contains("goods");
                int id = r.i(g ? "gid" : "sid", 0);
                return fav(g, u, id) != null ? 1 : 0;
            }
            case "v1/goodscollection/editByUid":
            case "v1/sellercollection/editByUid":
            case "v3/goodscollection/editByUid":
            case "v3/sellercollection/editByUid":
                return favEdit(key, r);
            case "v1/goodscollection/queryByUid": {
                JSONObject u = auth(r);
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject c : newestFirst(where("gcolls", c -> c.getIntValue("uid") == u.getIntValue("id")))) {
                    JSONObject g = goods(c.getIntValue("gid"));
                    if (g != null) out.add(brief(g));
                }
                return slice(out, r);
            }
            case "v1/sellercollection/queryByUid": {
                JSONObject u = auth(r);
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject c : newestFirst(where("scolls", c -> c.getIntValue("uid") == u.getIntValue("id")))) {
                    JSONObject s = seller(c.getIntValue("sid"));
                    if (s != null) out.add(sellerView(s, false));
                }
                return slice(out, r);
            }

            // ---- messages
            case "v1/messages/Tourist":
                return messages(null);
            case "v3/messages/queryByUid":
                return messages(auth(r));
            case "v1/messagepay/queryByUid": {
                JSONArray out = new JSONArray();
                if (r.s("api_token", "").isEmpty()) return out; // a guest has bought nothing; the app then lists the tourist messages
                JSONObject u = auth(r);
                for (JSONObject p : where("messagepays", p -> p.getIntValue("uid") == u.getIntValue("id")))
                    out.add(obj("id", p.get("id"), "mid", p.get("mid")));
                return out;
            }
            case "v1/messagepay/add":
            case "v1/messageread/add": {
                JSONObject u = auth(r);
                int mid = r.i("mid", 0);
                if (byId("messages", mid) == null) throw fail("消息不存在");
                String table = key.contains("pay") ? "messagepays" : "messagereads";
                if (first(table, p -> p.getIntValue("uid") == u.getIntValue("id") && p.getIntValue("mid") == mid) == null)
                    insert(table, obj("uid", u.getIntValue("id"), "mid", mid));
                return msg(key.contains("pay") ? "支付成功" : "ok");
            }

            // ---- configs
            case "v1/configinterests/query":
                return t("configinterests");
            case "v2/configfirstorders/queryFirstOrder":
                return t("configfirstorders");
            case "v2/configdeductions/queryByMoney": {
                double m = Math.max(0, r.d("money", 0));
                double rate = db.getJSONObject("deductions").getDoubleValue(String.valueOf(r.i("object", 1)));
                return obj("deduction", money(m * rate));
            }
            case "v3/configgrades/Grade":
                return slice(t("grades"), r);
            case "v3/cooperations/queryStores":
                return page(rows("stores"), r);
            case "v1/feedbacks/add": {
                JSONObject u = auth(r);
                if (r.s("content", "").trim().isEmpty()) throw fail("请填写反馈内容");
                Object img = r.o("image");
                insert("feedbacks", obj("uid", u.getIntValue("id"), "content", r.p("content"),
                        "image", img instanceof JSONArray ? img : new JSONArray()));
                return msg("感谢您的反馈");
            }
            default:
                return NONE;
        }
    }

    // ---- users ----------------------------------------------------------------------------------

    /** The user with this phone, created when unknown (passwordless login doubles as registration). */
    JSONObject register(String phone) {
        JSONObject u = userByPhone(phone);
        if (u != null) return u;
        return insert("users", obj("name", "", "phone", phone, "password", "",
                "api_token", UUID.randomUUID().toString().replace("-", ""), "avatar", "", "balance", 0.0,
                "reward", 0.0, "flag", 0, "experience", 0, "retail_first", 0, "wholesale_first", 0, "active", 1,
                "qqid", "", "wxid", "", "age", 0, "sex", 0, "parent_uid", 0));
    }

    // ---- catalogue ------------------------------------------------------------------------------

    private JSONObject firstChild(int pid) {
        return first("types", x -> x.getIntValue("pid") == pid);
    }

    private JSONArray typeTree() {
        JSONArray out = new JSONArray();
        for (JSONObject p : where("types", x -> x.getIntValue("pid") == 0)) {
            JSONObject v = copy(p);
            JSONArray ch = new JSONArray();
            for (JSONObject c : where("types", x -> x.getIntValue("pid") == p.getIntValue("id"))) {
                JSONObject cv = copy(c);
                cv.put("children", new JSONArray());
                ch.add(cv);
            }
            v.put("children", ch);
            out.add(v);
        }
        return out;
    }

    /** On-sale goods of the screen's kind: object=2 lists enterprise goods, any other value the rest. */
    private List<JSONObject> goodsWhere(Req r, Predicate<JSONObject> p) {
        String o = r.p("object");
        return where("goods", g -> g.getIntValue("onsale") == 1 && p.test(g) && (o == null || o.isEmpty()
                || ("2".equals(o) == (g.getIntValue("object") == 2))));
    }

    /** type 1 comprehensive (id), 2 sales, 3 price; flag 1 ascending, 0 descending. */
    private List<JSONObject> sortGoods(List<JSONObject> l, Req r) {
        int type = r.i("type", 1);
        String f = type == 2 ? "sales_volume" : type == 3 ? "min_price" : "id";
        Comparator<JSONObject> c = Comparator.comparingDouble(g -> g.getDoubleValue(f));
        if (r.i("flag", 1) == 0) c = c.reversed();
        l.sort(c);
        return briefs(l);
    }

    private List<JSONObject> tagged(String tag) {
        return briefs(where("goods", g -> g.getIntValue("onsale") == 1 && g.getJSONArray("tags").contains(tag)));
    }

    private List<JSONObject> briefs(List<JSONObject> l) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : l) out.add(brief(g));
        return out;
    }

    JSONObject brief(JSONObject g) {
        JSONObject v = copy(g);
        for (String k : new String[]{"spec", "goodsspec", "desc", "tags", "soldout", "stock", "slide", "label"}) v.remove(k);
        v.put("snum", g.getIntValue("sales_volume"));
        v.put("vsc", g.getIntValue("sales_volume"));
        v.put("vxs", g.getIntValue("sales_volume"));
        return v;
    }

    JSONObject goodsDetail(JSONObject g) {
        JSONObject v = copy(g);
        v.remove("tags");
        v.remove("soldout");
        v.put("slide", JSON.toJSONString(g.getJSONArray("slide")));
        v.put("snum", g.getIntValue("sales_volume"));
        JSONObject s = seller(g.getIntValue("sellerid"));
        if (s != null) v.put("goodsseller", sellerView(s, false));
        v.put("evalsnum", evalsNum(g.getIntValue("id")));
        return v;
    }

    JSONObject evalsNum(int gid) {
        List<JSONObject> ev = where("evals", e -> e.getIntValue("gid") == gid);
        int good = 0, middle = 0, bad = 0, img = 0;
        double sum = 0;
        for (JSONObject e : ev) {
            int star = e.getIntValue("star");
            sum += star;
            if (star >= 4) good++;
            else if (star == 3) middle++;
            else bad++;
            if (e.getJSONArray("image") != null && !e.getJSONArray("image").isEmpty()) img++;
        }
        return obj("total", ev.size(), "img_num", img, "good", good, "middle", middle, "bad", bad,
                "avg", ev.isEmpty() ? 5.0 : money(sum / ev.size()));
    }

    JSONObject sellerView(JSONObject s, boolean withGoods) {
        JSONObject v = copy(s);
        int sid = s.getIntValue("id");
        List<JSONObject> gs = where("goods", g -> g.getIntValue("sellerid") == sid && g.getIntValue("onsale") == 1);
        v.put("goods_num", gs.size());
        v.put("sellers_num", s.getIntValue("fans") + where("scolls", c -> c.getIntValue("sid") == sid).size());
        if (withGoods) v.put("goods", new JSONArray(new ArrayList<>(briefs(gs.subList(0, Math.min(3, gs.size()))))));
        return v;
    }

    private JSONArray sellerList(Predicate<JSONObject> p, boolean withGoods) {
        JSONArray out = new JSONArray();
        for (JSONObject s : where("sellers", p)) out.add(sellerView(s, withGoods));
        return out;
    }

    // ---- cart -----------------------------------------------------------------------------------

    private Object carAdd(Req r) {
        JSONObject u = auth(r);
        JSONObject g = goods(r.i("goodsid", 0));
        if (g == null) throw fail("商品不存在");
        if (g.getIntValue("onsale") == 0) throw fail("商品已下架");
        JSONObject sku = sku(g, r.s("key_id", ""));
        if (sku == null) throw fail("请选择商品规格");
        int num = r.i("num", 1);
        if (num < 1) throw fail("数量至少为1");
        int uid = u.getIntValue("id");
        JSONObject c = first("cars", x -> x.getIntValue("uid") == uid && x.getIntValue("goodsid") == g.getIntValue("id")
                && x.getString("key_id").equals(sku.getString("key")));
        int total = num + (c == null ? 0 : c.getIntValue("num"));
        if (total > sku.getIntValue("num")) throw fail("库存不足");
        if (c != null) {
            c.put("num", total);
            c.put("updated_at", now());
            return msg("添加购物车成功");
        }
        JSONObject s = seller(g.getIntValue("sellerid"));
        insert("cars", obj("uid", uid, "goodsid", g.getIntValue("id"),
                "goods_name", r.s("goods_name", g.getString("name")), "sellerid", g.getIntValue("sellerid"),
                "seller_name", s == null ? r.s("seller_name", "") : s.getString("name"), "key_id", sku.getString("key"),
                "key_name", sku.getString("key_name"), "price", r.d("price", sku.getDoubleValue("price")), "num", num,
                "img", r.s("img", g.getString("src")), "object", r.i("object", g.getIntValue("object"))));
        return msg("添加购物车成功");
    }

    private JSONObject ownCar(JSONObject u, int id) {
        JSONObject c = first("cars", x -> x.getIntValue("id") == id && x.getIntValue("uid") == u.getIntValue("id"));
        if (c == null) throw fail("购物车商品不存在");
        return c;
    }

    private JSONObject carView(JSONObject c) {
        JSONObject v = copy(c);
        JSONObject g = goods(c.getIntValue("goodsid"));
        JSONObject sku = g == null ? null : sku(g, c.getString("key_id"));
        v.put("kc_num", sku == null ? 0 : sku.getIntValue("num"));
        v.put("onsale", g == null ? 0 : g.getIntValue("onsale"));
        v.put("deleted_at", g == null ? now() : null);
        v.put("fare", g == null ? 0.0 : g.getDoubleValue("fare"));
        v.put("gid", c.getIntValue("goodsid"));
        v.put("parent_id", 0);
        v.put("state", 1);
        return v;
    }

    private void setDefault(int uid, int aid) {
        for (JSONObject a : where("addrs", x -> x.getIntValue("uid") == uid)) a.put("flag", a.getIntValue("id") == aid ? 1 : 0);
    }

    // ---- favourites -----------------------------------------------------------------------------

    private JSONObject fav(boolean goods, JSONObject u, int id) {
        String f = goods ? "gid" : "sid";
        return first(goods ? "gcolls" : "scolls", c -> c.getIntValue("uid") == u.getIntValue("id") && c.getIntValue(f) == id);
    }

    private Object favEdit(String key, Req r) {
        JSONObject u = auth(r);
        boolean goods = key.contains("goods");
        String f = goods ? "gid" : "sid";
        String table = goods ? "gcolls" : "scolls";
        Object ids = r.o(f);
        if (key.startsWith("v3") || ids instanceof JSONArray) {
            JSONArray arr = ids instanceof JSONArray ? (JSONArray) ids : JSON.parseArray("[" + (ids == null ? "" : ids) + "]");
            if (arr.isEmpty()) throw fail("请选择要删除的收藏");
            for (Object o : arr) {
                JSONObject c = fav(goods, u, (int) Double.parseDouble(String.valueOf(o)));
                if (c != null) t(table).remove(c);
            }
            return msg("删除成功");
        }
        int id = r.i(f, 0);
        if (goods ? goods(id) == null : seller(id) == null) throw fail(goods ? "商品不存在" : "店铺不存在");
        JSONObject c = fav(goods, u, id);
        if (r.i("flag", 1) == 1) {
            if (c == null) insert(table, obj("uid", u.getIntValue("id"), f, id));
            return msg("收藏成功");
        }
        if (c != null) t(table).remove(c);
        return msg("已取消收藏");
    }

    // ---- messages -------------------------------------------------------------------------------

    private JSONArray messages(JSONObject u) {
        JSONArray out = new JSONArray();
        for (JSONObject m : newestFirst(rows("messages"))) {
            JSONObject v = copy(m);
            v.put("is_read", u != null && first("messagereads", x -> x.getIntValue("uid") == u.getIntValue("id")
                    && x.getIntValue("mid") == m.getIntValue("id")) != null ? 1 : 0);
            out.add(v);
        }
        return out;
    }
}
