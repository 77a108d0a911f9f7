// Stand-in for the shop backend (see ShopServer): orders, payment, group buys, after-sales,
// reviews, money ledgers, vouchers and invitations.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class OrderApi extends Api {
    /** Settle orders on alipay/pay and wxpay/pay as if the wallet had paid (tests only). */
    boolean payOnRequest = Boolean.getBoolean("shop.payOnRequest");
    private int paySeq;

    OrderApi(JSONObject db) {
        super(db);
    }

    @Override
    Object handle(String key, Req r) {
        switch (key) {
            case "v3/order/add": return orderAdd(r);
            case "v3/order/payNo":
            case "v1/order/payNo": {
                JSONObject o = ownOrder(auth(r), r.i("oid", r.i("id", 0)));
                if (!unpaid(o)) throw fail("该订单无需支付");
                String payno = newPay(java.util.Collections.singletonList(o));
                if (r.get()) return payno;
                return obj("pay_no", payno, "pay_money", o.getDoubleValue("pay_money"));
            }
            case "v3/order/editOrder": {
                JSONObject u = auth(r);
                JSONObject o = ownOrder(u, r.i("oid", 0));
                if (!unpaid(o)) throw fail("该订单无需支付");
                double tb = money(r.d("balance", 0)), td = money(r.d("deduction", 0));
                double db = money(tb - o.getDoubleValue("balance")), dd = money(td - o.getDoubleValue("deduction"));
                if (tb < 0 || td < 0) throw fail("金额错误");
                if (db > u.getDoubleValue("balance") + 1e-9) throw fail("余额不足");
                if (dd > u.getDoubleValue("reward") + 1e-9) throw fail("消费金不足");
                // The order's balance and reward are settled to the new amounts, as cancelling refunds them.
                settle(u, db, dd, o.getString("no"));
                o.put("pay_money", money(Math.max(0, r.d("pay_money", 0))));
                o.put("balance", tb);
                o.put("deduction", td);
                o.put("updated_at", now());
                return obj("payno", newPay(java.util.Collections.singletonList(o)));
            }
            case "v3/order/ZeroOrders": {
                JSONObject u = auth(r);
                JSONObject p = pays().get(r.s("payno", ""));
                if (p == null || p.getIntValue("uid") != u.getIntValue("id")) throw fail("支付单号不存在");
                pay(p.getString("payno"));
                return msg("支付成功");
            }
            case "v3/alipay/pay":
            case "v3/wxpay/pay": {
                String payno = r.s("payno", "");
                if (payno.isEmpty()) throw fail("缺少支付单号");
                if (r.d("totalcast", 0) < 0.01) throw fail("支付金额不能小于0.01");
                // With the shop.payOnRequest property set, the orders are settled as soon as the
                // app asks for payment parameters. With Alipay and WeChat Pay, a merchant server
                // learns that a payment succeeded from the provider's asynchronous notification.
                // Without the flag, this call leaves the orders unpaid.
                if (payOnRequest && pays().containsKey(payno)) pay(payno);
                if (key.contains("alipay"))
                    return "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=" + payno
                            + "&total_amount=" + r.s("totalcast", "") + "&sign_type=RSA2&sign=stub";
                return obj("appid", "wx0000000000000000", "partnerid", "1900000000", "prepayid", "wx" + payno,
                        "package", "Sign=WXPay", "noncestr", Integer.toHexString(payno.hashCode()),
                        "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", "stub");
            }
            case "v3/order/queryByState": {
                JSONObject u = auth(r);
                int state = r.i("state", 1);
                int fam = r.i("flag", 0);
                return page(views(orders(u, false, o -> (fam == 0 || family(o) == fam)
                        && (state == 6 ? inAfterSale(o) : o.getIntValue("state") == state))), r);
            }
            case "v3/order/queryAllOrders": {
                int fam = r.i("type", 0);
                return page(views(orders(auth(r), false, o -> fam == 0 || family(o) == fam)), r);
            }
            case "v3/order/queryByUserId":
                return page(views(orders(auth(r), true, o -> true)), r);
            case "v3/order/queryByStatus": {
                int st = r.i("status", 1);
                return page(views(orders(auth(r), true, o -> st == 9 ? inAfterSale(o) : o.getIntValue("group_status") == st)), r);
            }
            case "v3/order/queryById":
                return view(ownOrder(auth(r), r.i("oid", r.i("id", 0))));
            case "v3/order/queryOrderId": {
                JSONObject o = ownOrder(auth(r), r.i("oid", 0));
                return obj("user", members(o));
            }
            case "v3/order/CollageSheet": {
                int gid = r.i("gid", 0);
                JSONArray out = new JSONArray();
                for (JSONObject o : where("orders", o -> o.getIntValue("user_type") == 0 && o.getIntValue("parent_id") == 0
                        && o.getIntValue("group_status") == 2 && o.getIntValue("still_numbers") > 0
                        && o.getJSONArray("details").getJSONObject(0).getIntValue("goodsid") == gid)) {
                    JSONObject v = view(o);
                    JSONObject lead = byId("users", o.getIntValue("uid"));
                    JSONObject p = people(lead, "团长");
                    v.put("avatar", p.get("avatar"));
                    v.put("name", p.get("name"));
                    v.put("mobile", p.get("mobile"));
                    out.add(v);
                }
                return out;
            }
            case "v3/order/modifyById": return modify(r);

            // ---- after-sales
            case "v3/aftersales/add": return afterAdd(r);
            case "v3/aftersales/AfterSaleDetail": {
                JSONObject u = auth(r);
                int id = r.i("id", 0);
                JSONObject s = id > 0 ? byId("aftersales", id) : newestFirst(where("aftersales",
                        x -> x.getIntValue("order_id") == r.i("oid", -1) && x.getIntValue("product_id") == r.i("gid", -1))).stream().findFirst().orElse(null);
                if (s == null || s.getIntValue("uid") != u.getIntValue("id")) throw fail("售后单不存在");
                return afterView(s);
            }
            case "v3/aftersales/cancel":
            case "v3/aftersales/receipt":
            case "v3/aftersales/returnGoods": {
                JSONObject u = auth(r);
                JSONObject s = byId("aftersales", r.i("id", 0));
                if (s == null || s.getIntValue("uid") != u.getIntValue("id")) throw fail("售后单不存在");
                int cur = afterStatus(s);
                if (key.endsWith("cancel")) {
                    if (cur == 0 || cur == 7) throw fail("该售后已结束");
                    setAfter(s, 0);
                    return msg("已撤销申请");
                }
                if (key.endsWith("receipt")) {
                    if (cur != 5) throw fail("商家尚未发货");
                    setAfter(s, 7);
                    return msg("已确认收货");
                }
                if (cur != 3) throw fail("当前状态不能填写退货信息");
                if (r.s("waybill_number", "").trim().isEmpty()) throw fail("请填写快递单号");
                s.put("user_courier_company", r.i("courier_company", 1));
                s.put("user_waybill_number", r.p("waybill_number").trim());
                setAfter(s, 4);
                return msg("提交成功");
            }

            // ---- reviews
            case "v3/goodsevals/AllEvals":
                return page(evals(r, e -> true), r);
            case "v3/goodsevals/ImgEvals":
                return page(evals(r, e -> e.getJSONArray("image") != null && !e.getJSONArray("image").isEmpty()), r);
            case "v3/goodsevals/filterGoodsEvals": {
                int num = r.i("num", 5);
                return page(evals(r, e -> {
                    int s = e.getIntValue("star");
                    return num >= 4 ? s >= 4 : num >= 2 ? s == 3 || s == num : s <= 2;
                }), r);
            }
            case "v3/goodsevals/add": return evalAdd(r);

            // ---- money
            case "v3/balancerecords/ExtractAmount":
            case "v3/balancerecords/ExtractedAmount": {
                JSONObject u = auth(r);
                int st = key.endsWith("ExtractAmount") ? 1 : 2;
                double sum = 0;
                for (JSONObject b : mine("balancerecords", u)) if (b.getIntValue("type") == 0 && b.getIntValue("status") == st) sum += b.getDoubleValue("amount");
                return cents(sum);
            }
            case "v3/balancerecords/BalanceDetails":
                return page(newestFirst(mine("balancerecords", auth(r))), r);
            case "v3/rewardrecords/queryByUid":
                return page(newestFirst(mine("rewardrecords", auth(r))), r);
            case "v3/interestrecords/queryByUserId":
                return page(newestFirst(mine("interestrecords", auth(r))), r);
            case "v3/balancerecords/Cash": {
                JSONObject u = auth(r);
                double amount = money(r.d("amount", 0));
                int method = r.i("method", 1);
                if (amount <= 0) throw fail("请输入提现金额");
                if (amount > u.getDoubleValue("balance") + 1e-9) throw fail("余额不足");
                if (r.s("account", "").trim().isEmpty() || r.s("account_name", "").trim().isEmpty()) throw fail("请填写收款账户");
                if (method == 2 && r.s("bank", "").trim().isEmpty()) throw fail("请填写开户银行");
                addBalance(u, -amount);
                JSONObject b = ledger("balancerecords", u, 0, amount, "TX" + stamp(), 1);
                b.put("account", r.p("account").trim());
                b.put("account_name", r.p("account_name").trim());
                b.put("method", method);
                b.put("bank", r.s("bank", ""));
                b.put("remark", r.s("remark", ""));
                return new Msg(b.getIntValue("id"), "提现申请已提交");
            }
            case "v3/balancerecords/CashDetails": {
                JSONObject u = auth(r);
                JSONObject b = byId("balancerecords", r.i("id", 0));
                if (b == null || b.getIntValue("user_id") != u.getIntValue("id")) throw fail("记录不存在");
                return b;
            }
            case "v1/rewardrecords/queryAllIncomeByUid": {
                double sum = 0;
                for (JSONObject x : mine("rewardrecords", auth(r))) if (x.getIntValue("type") == 1) sum += x.getDoubleValue("reward");
                return cents(sum);
            }
            case "v1/rewardrecords/queryIncomeByUid": return income(auth(r), r.i("type", 1));
            case "v1/invitationrecords/queryByUserId": {
                JSONObject u = auth(r);
                JSONArray out = new JSONArray();
                for (JSONObject x : newestFirst(where("users", x -> x.getIntValue("parent_uid") == u.getIntValue("id"))))
                    out.add(obj("id", x.get("id"), "created_at", x.getString("created_at"),
                            "user", obj("phone", x.getString("phone"), "name", x.getString("name"))));
                return out;
            }

            // ---- vouchers
            case "v3/vouchers/CardCoupon": {
                JSONObject u = auth(r);
                int type = r.i("type", 0);
                return page(newestFirst(where("vouchers", v -> v.getIntValue("user_id") == u.getIntValue("id")
                        && (type == 1 ? v.getIntValue("is_used") == 1 : v.getIntValue("is_used") == 0 && expired(v) == (type == 2)))), r);
            }
            case "v3/vouchers/queryCardCoupon": {
                JSONObject u = auth(r);
                int gid = r.i("gid", 0);
                boolean usable = r.i("type", 0) == 0;
                return page(newestFirst(where("vouchers", v -> v.getIntValue("user_id") == u.getIntValue("id")
                        && usableFor(v, gid) == usable)), r);
            }
            default:
                return NONE;
        }
    }

    // ---- placing orders -------------------------------------------------------------------------

    private Object orderAdd(Req r) {
        JSONObject u = auth(r);
        int uid = u.getIntValue("id");
        JSONArray data = r.body.getJSONArray("data");
        if (data == null || data.isEmpty()) throw fail("订单为空");
        JSONObject total = r.body.getJSONObject("total");
        double tb = 0, td = 0;
        for (Object x : data) {
            tb += ((JSONObject) x).getDoubleValue("balance");
            td += ((JSONObject) x).getDoubleValue("deduction");
        }
        if (total != null) {
            tb = total.getDoubleValue("total_balance");
            td = total.getDoubleValue("total_deduction");
        }
        tb = money(tb);
        td = money(td);
        if (tb < 0 || td < 0) throw fail("金额错误");
        if (tb > u.getDoubleValue("balance") + 1e-9) throw fail("余额不足");
        if (td > u.getDoubleValue("reward") + 1e-9) throw fail("消费金不足");
        // Validate everything before changing anything.
        Map<JSONObject, Integer> need = new HashMap<>();
        JSONObject voucher = null;
        for (Object x : data) {
            JSONObject o = (JSONObject) x;
            JSONArray ds = o.getJSONArray("details");
            if (ds == null || ds.isEmpty()) throw fail("订单商品为空");
            if (o.getString("consignee") == null || o.getString("consignee").isEmpty()) throw fail("请选择收货地址");
            for (Object y : ds) {
                JSONObject d = (JSONObject) y;
                JSONObject g = goods(d.getIntValue("goodsid"));
                if (g == null) throw fail("商品不存在");
                if (g.getIntValue("onsale") == 0) throw fail(g.getString("name") + " 已下架");
                JSONObject sku = sku(g, d.getString("spec_key"));
                if (sku == null) throw fail(g.getString("name") + " 规格不存在");
                if (d.getIntValue("num") < 1) throw fail("购买数量错误");
                need.merge(sku, d.getIntValue("num"), Integer::sum);
                if (need.get(sku) > sku.getIntValue("num")) throw fail(g.getString("name") + " 库存不足");
                if (g.getIntValue("object") == 4 && (o.getString("card") == null || o.getString("card").isEmpty()))
                    throw fail("请输入提货码");
            }
            if (o.getIntValue("coupon_id") > 0 && voucher == null) {
                int cid = o.getIntValue("coupon_id");
                voucher = first("vouchers", v -> v.getIntValue("id") == cid && v.getIntValue("user_id") == uid);
                if (voucher == null || voucher.getIntValue("is_used") == 1 || expired(voucher)) throw fail("优惠券不可用");
            }
            if (o.getIntValue("user_type") == 0 && o.getIntValue("parent_id") > 0) {
                JSONObject lead = byId("orders", o.getIntValue("parent_id"));
                if (lead == null || lead.getIntValue("user_type") != 0 || lead.getIntValue("group_status") != 2
                        || lead.getIntValue("still_numbers") <= 0) throw fail("该团已满或已结束");
                if (lead.getIntValue("uid") == uid) throw fail("不能参加自己发起的拼团");
            }
        }
        String no = "D" + stamp();
        // Orders of one checkout spanning several shops are marked for combined payment (modify 0).
        long shops = data.stream().map(x -> ((JSONObject) x).getIntValue("sellerid")).distinct().count();
        List<JSONObject> made = new ArrayList<>();
        for (Object x : data) {
            JSONObject in = (JSONObject) x;
            JSONObject o = new JSONObject(true);
            JSONArray details = new JSONArray();
            double cast = 0;
            int kind = -1;
            for (Object y : in.getJSONArray("details")) {
                JSONObject d = (JSONObject) y;
                JSONObject g = goods(d.getIntValue("goodsid"));
                JSONObject sku = sku(g, d.getString("spec_key"));
                int num = d.getIntValue("num");
                sku.put("num", sku.getIntValue("num") - num);
                g.put("sales_volume", g.getIntValue("sales_volume") + num);
                double price = d.containsKey("price") ? d.getDoubleValue("price") : sku.getDoubleValue("price");
                cast += price * num;
                if (kind < 0) kind = g.getIntValue("object");
                details.add(obj("goodsid", g.getIntValue("id"), "goods_name", g.getString("name"), "num", num,
                        "price", price, "spec_key", sku.getString("key"), "spec_key_name", sku.getString("key_name"),
                        "img", d.getString("img") == null || d.getString("img").isEmpty() ? g.getString("src") : d.getString("img"),
                        "eval_status", 0, "after", ""));
                JSONObject rm = first("cars", c -> c.getIntValue("uid") == uid && c.getIntValue("goodsid") == g.getIntValue("id")
                        && c.getString("key_id").equals(sku.getString("key")));
                if (rm != null) t("cars").remove(rm);
            }
            JSONObject s = seller(in.getIntValue("sellerid"));
            boolean group = in.getIntValue("user_type") == 0;
            o.put("uid", uid);
            o.put("user_type", in.getIntValue("user_type"));
            o.put("goods_object", kind);
            o.put("sellerid", in.getIntValue("sellerid"));
            o.put("seller_name", s == null ? in.getString("seller_name") : s.getString("name"));
            o.put("totalcast", money(cast));
            o.put("pay_money", money(Math.max(0, in.getDoubleValue("pay_money"))));
            for (String f : new String[]{"fare", "freight", "balance", "deduction", "discount", "first_discount"})
                o.put(f, money(in.getDoubleValue(f)));
            o.put("logistics", in.getString("logistics") == null ? "商家发货" : in.getString("logistics"));
            for (String f : new String[]{"consignee", "addr", "phone", "usernote", "card"}) o.put(f, in.getString(f) == null ? "" : in.getString(f));
            o.put("courier_company", 1);
            o.put("waybill_number", "");
            o.put("paytime", null);
            o.put("senttime", null);
            o.put("confirmtime", null);
            o.put("state", 1);
            o.put("group_status", group ? 1 : null);
            o.put("modify", shops > 1 ? 0 : 1);
            o.put("gid", in.getIntValue("gid") > 0 ? in.getIntValue("gid") : details.getJSONObject(0).getIntValue("goodsid"));
            o.put("parent_id", group ? in.getIntValue("parent_id") : 0);
            o.put("coupon_id", in.getIntValue("coupon_id"));
            o.put("free_numbers", 0);
            o.put("still_numbers", 0);
            o.put("goods_numbers", 0);
            o.put("ended_at", null);
            o.put("name", details.getJSONObject(0).getString("goods_name"));
            o.put("details", details);
            insert("orders", o);
            o.put("no", no + o.getIntValue("id"));
            for (int i = 0; i < details.size(); i++) {
                details.getJSONObject(i).put("id", o.getIntValue("id") * 100 + i + 1);
                details.getJSONObject(i).put("orderid", o.getIntValue("id"));
            }
            if (kind == 2) u.put("wholesale_first", 1);
            else u.put("retail_first", 1);
            made.add(o);
        }
        if (voucher != null) {
            voucher.put("is_used", 1);
            voucher.put("updated_at", now());
            made.get(0).put("discount", voucher.getDoubleValue("amount"));
        }
        String payno = newPay(made);
        settle(u, tb, td, payno);
        return obj("payno", payno);
    }

    /** Charges the user's balance and reward (a negative amount refunds it), each change with its ledger line. */
    private void settle(JSONObject u, double balance, double deduction, String no) {
        if (balance != 0) {
            addBalance(u, -balance);
            ledger("balancerecords", u, balance > 0 ? 1 : 8, Math.abs(balance), no, 2);
        }
        if (deduction != 0) {
            addReward(u, -deduction);
            ledger("rewardrecords", u, deduction > 0 ? 0 : 2, Math.abs(deduction), no, 2);
        }
    }

    private Map<String, JSONObject> pays() {
        @SuppressWarnings("unchecked")
        Map<String, JSONObject> m = (Map<String, JSONObject>) (Map<?, ?>) db.getJSONObject("pays");
        if (m == null) {
            db.put("pays", new JSONObject(true));
            return pays();
        }
        return m;
    }

    private String newPay(List<JSONObject> orders) {
        String payno = "P" + stamp() + String.format("%04d", ++paySeq % 10000);
        JSONArray ids = new JSONArray();
        double sum = 0;
        for (JSONObject o : orders) {
            ids.add(o.getIntValue("id"));
            sum += o.getDoubleValue("pay_money");
            o.put("payno", payno);
        }
        pays().put(payno, obj("payno", payno, "uid", orders.get(0).getIntValue("uid"), "orders", ids, "money", money(sum)));
        return payno;
    }

    static boolean unpaid(JSONObject o) {
        return o.getIntValue("state") == 1 && (o.getIntValue("user_type") != 0 || o.getIntValue("group_status") == 1);
    }

    /** Settles the unpaid orders of a pay number (the stand-in for the payment notification). */
    boolean pay(String payno) {
        JSONObject p = pays().get(payno);
        if (p == null) return false;
        for (Object id : p.getJSONArray("orders")) {
            JSONObject o = byId("orders", (Integer) id);
            if (o == null || !unpaid(o)) continue;
            JSONObject u = byId("users", o.getIntValue("uid"));
            o.put("state", 2);
            o.put("paytime", now());
            o.put("updated_at", now());
            if (o.getIntValue("user_type") == 0) joinGroup(o);
            int exp = (int) Math.floor(o.getDoubleValue("pay_money") + o.getDoubleValue("balance"));
            if (exp > 0) {
                u.put("experience", u.getIntValue("experience") + exp);
                insert("interestrecords", obj("user_id", u.getIntValue("id"), "type", 1, "experience", exp, "order_no", o.getString("no")));
            }
            JSONObject inviter = byId("users", u.getIntValue("parent_uid"));
            double bonus = money(o.getDoubleValue("totalcast") * 0.02);
            if (inviter != null && bonus > 0) {
                addReward(inviter, bonus);
                ledger("rewardrecords", inviter, 1, bonus, o.getString("no"), 2).put("from_uid", u.getIntValue("id"));
            }
        }
        return true;
    }

    private void joinGroup(JSONObject o) {
        JSONObject g = goods(o.getJSONArray("details").getJSONObject(0).getIntValue("goodsid"));
        int size = Math.max(2, g == null ? 2 : g.getJSONObject("label").getIntValue("group_people"));
        if (o.getIntValue("parent_id") == 0) {
            o.put("goods_numbers", size);
            o.put("still_numbers", size - 1);
            o.put("group_status", 2);
            o.put("ended_at", fmt(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L)));
            return;
        }
        JSONObject lead = byId("orders", o.getIntValue("parent_id"));
        int still = lead.getIntValue("still_numbers") - 1;
        for (JSONObject m : group(lead)) {
            m.put("still_numbers", Math.max(0, still));
            m.put("goods_numbers", lead.getIntValue("goods_numbers"));
            m.put("ended_at", lead.get("ended_at"));
            if (m.getIntValue("group_status") == 2 || m == o) m.put("group_status", still <= 0 ? 5 : 2);
        }
    }

    /** The leader and every paid member of a group. */
    private List<JSONObject> group(JSONObject any) {
        int lead = any.getIntValue("parent_id") > 0 ? any.getIntValue("parent_id") : any.getIntValue("id");
        return where("orders", x -> x.getIntValue("user_type") == 0 && (x.getIntValue("id") == lead
                || x.getIntValue("parent_id") == lead && x.getIntValue("state") != 1 && x.getIntValue("group_status") != 0));
    }

    private JSONArray members(JSONObject o) {
        JSONArray out = new JSONArray();
        if (o.getIntValue("user_type") != 0) return out;
        for (JSONObject m : group(o)) {
            JSONObject u = byId("users", m.getIntValue("uid"));
            if (u != null) out.add(people(u, m.getIntValue("parent_id") == 0 ? "团长" : "团员"));
        }
        return out;
    }

    /** Marks a paid group as failed (status 4) and refunds each paid member's payment to its balance. */
    void failGroup(int orderId) {
        JSONObject any = byId("orders", orderId);
        if (any == null || any.getIntValue("user_type") != 0) return;
        for (JSONObject m : group(any)) {
            if (m.getIntValue("group_status") != 2) continue;
            m.put("group_status", 4);
            JSONObject u = byId("users", m.getIntValue("uid"));
            double back = m.getDoubleValue("pay_money") + m.getDoubleValue("balance");
            addBalance(u, back);
            ledger("balancerecords", u, 2, back, m.getString("no"), 2);
        }
    }

    /** The merchant ships: state 2 → 3 (group 5 → 6). */
    boolean ship(int orderId) {
        JSONObject o = byId("orders", orderId);
        if (o == null) return false;
        boolean group = o.getIntValue("user_type") == 0;
        if (group ? o.getIntValue("group_status") != 5 : o.getIntValue("state") != 2) return false;
        o.put("state", 3);
        if (group) o.put("group_status", 6);
        o.put("senttime", now());
        o.put("waybill_number", "SF" + (1000000000L + orderId));
        o.put("updated_at", now());
        return true;
    }

    // ---- reading and changing orders ------------------------------------------------------------

    private List<JSONObject> orders(JSONObject u, boolean group, Predicate<JSONObject> p) {
        return newestFirst(where("orders", o -> o.getIntValue("uid") == u.getIntValue("id")
                && (o.getIntValue("user_type") == 0) == group && p.test(o)));
    }

    private static int family(JSONObject o) {
        return o.getIntValue("goods_object") == 2 ? 2 : 1;
    }

    private static boolean inAfterSale(JSONObject o) {
        for (Object d : o.getJSONArray("details")) {
            String a = ((JSONObject) d).getString("after");
            if (a != null && !a.isEmpty()) {
                int st = JSONObject.parseObject(a).getIntValue("status");
                if (st != 0 && st != 7) return true;
            }
        }
        return false;
    }

    private JSONObject ownOrder(JSONObject u, int id) {
        JSONObject o = byId("orders", id);
        if (o == null || o.getIntValue("uid") != u.getIntValue("id")) throw fail("订单不存在");
        return o;
    }

    JSONObject view(JSONObject o) {
        JSONObject v = copy(o);
        JSONArray ds = new JSONArray();
        for (Object d : o.getJSONArray("details")) ds.add(copy((JSONObject) d));
        v.put("details", ds);
        JSONObject s = seller(o.getIntValue("sellerid"));
        v.put("seller", obj("name", o.getString("seller_name"), "avatar", s == null ? "" : s.getString("logo")));
        v.put("tuan_users", members(o));
        v.put("mian_users", new JSONArray());
        return v;
    }

    private List<JSONObject> views(List<JSONObject> l) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : l) out.add(view(o));
        return out;
    }

    private Object modify(Req r) {
        JSONObject u = auth(r);
        JSONObject o = ownOrder(u, r.i("id", r.i("oid", 0)));
        boolean group = o.getIntValue("user_type") == 0;
        int state = r.i("state", -1);
        if (state == 0) {
            if (!unpaid(o)) throw fail("当前订单不能取消");
            o.put("state", 0);
            if (group) o.put("group_status", 0);
            o.put("updated_at", now());
            for (Object y : o.getJSONArray("details")) {
                JSONObject d = (JSONObject) y;
                JSONObject g = goods(d.getIntValue("goodsid"));
                JSONObject sku = g == null ? null : sku(g, d.getString("spec_key"));
                if (sku != null) sku.put("num", sku.getIntValue("num") + d.getIntValue("num"));
                if (g != null) g.put("sales_volume", Math.max(0, g.getIntValue("sales_volume") - d.getIntValue("num")));
            }
            settle(u, -o.getDoubleValue("balance"), -o.getDoubleValue("deduction"), o.getString("no"));
            int cid = o.getIntValue("coupon_id");
            if (cid > 0 && where("orders", x -> x.getIntValue("coupon_id") == cid && x.getIntValue("state") != 0).isEmpty()) {
                JSONObject v = byId("vouchers", cid);
                if (v != null) v.put("is_used", 0);
            }
            return msg("订单已取消");
        }
        if (state == 4) {
            boolean ok = group ? o.getIntValue("group_status") == 5 || o.getIntValue("group_status") == 6
                    : o.getIntValue("state") == 2 || o.getIntValue("state") == 3;
            if (!ok) throw fail("当前订单不能确认收货");
            o.put("state", 4);
            if (group) o.put("group_status", 7);
            o.put("confirmtime", now());
            o.put("updated_at", now());
            return msg("已确认收货");
        }
        throw fail("不支持的订单状态");
    }

    // ---- after-sales ----------------------------------------------------------------------------

    private Object afterAdd(Req r) {
        JSONObject u = auth(r);
        int did = r.i("oid", 0);
        JSONObject order = null, detail = null;
        for (JSONObject o : where("orders", x -> x.getIntValue("uid") == u.getIntValue("id")))
            for (Object y : o.getJSONArray("details")) {
                JSONObject d = (JSONObject) y;
                if (did > 0 ? d.getIntValue("id") == did : d.getIntValue("orderid") == r.i("order_id", -1)
                        && d.getIntValue("goodsid") == r.i("product_id", -1)) {
                    order = o;
                    detail = d;
                }
            }
        if (detail == null) throw fail("订单商品不存在");
        int st = order.getIntValue("state");
        if (st == 0 || st == 1) throw fail("该订单不能申请售后");
        int type = r.i("type", 0);
        if (type < 1 || type > 3) throw fail("请选择售后类型");
        double amount = type == 3 ? 0 : money(r.d("amount", detail.getDoubleValue("price") * detail.getIntValue("num")));
        if (amount < 0 || amount > detail.getDoubleValue("price") * detail.getIntValue("num") + 0.001) throw fail("退款金额不能超过商品金额");
        JSONObject d = detail;
        JSONObject s = first("aftersales", x -> x.getIntValue("detail_id") == d.getIntValue("id") && afterStatus(x) != 0 && afterStatus(x) != 7);
        if (s != null && afterStatus(s) != 1 && afterStatus(s) != 2) throw fail("售后正在处理中");
        if (s == null) s = insert("aftersales", obj("uid", u.getIntValue("id"), "order_id", order.getIntValue("id"),
                "detail_id", d.getIntValue("id"), "product_id", d.getIntValue("goodsid"), "after_records", new JSONArray(),
                "user_courier_company", 0, "user_waybill_number", "", "seller_courier_company", 0, "seller_waybill_number", ""));
        s.put("order_type", r.i("order_type", order.getIntValue("user_type")));
        s.put("type", type);
        s.put("product_status", r.i("product_status", 0));
        s.put("reason", Math.max(0, Math.min(6, r.i("reason", 0))));
        s.put("amount", amount);
        s.put("explanation", r.s("explanation", ""));
        Object img = r.o("image");
        s.put("image", img instanceof JSONArray ? img : new JSONArray());
        setAfter(s, 1);
        return msg("提交成功，请等待审核");
    }

    static int afterStatus(JSONObject s) {
        JSONArray rec = s.getJSONArray("after_records");
        return rec == null || rec.isEmpty() ? 1 : rec.getJSONObject(rec.size() - 1).getIntValue("status");
    }

    /** Appends a status record, mirrors it into the order line's `after`, refunds when done. */
    void setAfter(JSONObject s, int status) {
        JSONArray rec = s.getJSONArray("after_records");
        String now = now();
        rec.add(obj("id", s.getIntValue("id") * 100 + rec.size() + 1, "after_sales_id", s.getIntValue("id"),
                "status", status, "created_at", now, "updated_at", now));
        s.put("updated_at", now);
        JSONObject o = byId("orders", s.getIntValue("order_id"));
        if (o != null) for (Object y : o.getJSONArray("details")) {
            JSONObject d = (JSONObject) y;
            if (d.getIntValue("id") == s.getIntValue("detail_id"))
                d.put("after", obj("after_id", s.getIntValue("id"), "status", status).toJSONString());
        }
        if (status == 7 && s.getIntValue("type") != 3 && s.getDoubleValue("amount") > 0) {
            JSONObject u = byId("users", s.getIntValue("uid"));
            addBalance(u, s.getDoubleValue("amount"));
            ledger("balancerecords", u, 7, s.getDoubleValue("amount"), o == null ? "" : o.getString("no"), 2);
        }
    }

    private JSONObject afterView(JSONObject s) {
        JSONObject v = copy(s);
        List<Object> rec = new ArrayList<>(s.getJSONArray("after_records"));
        java.util.Collections.reverse(rec); // newest first: the client reverses it and reads the last
        v.put("after_records", new JSONArray(rec));
        v.put("amount", String.format("%.2f", s.getDoubleValue("amount")));
        v.put("order_id", s.getString("order_id"));
        v.put("product_id", s.getString("product_id"));
        v.put("order_type", s.getString("order_type"));
        JSONObject o = byId("orders", s.getIntValue("order_id"));
        if (o != null) for (Object y : o.getJSONArray("details"))
            if (((JSONObject) y).getIntValue("id") == s.getIntValue("detail_id")) v.put("detail", copy((JSONObject) y));
        return v;
    }

    // ---- reviews --------------------------------------------------------------------------------

    private List<JSONObject> evals(Req r, Predicate<JSONObject> p) {
        int gid = r.i("gid", 0);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : newestFirst(where("evals", e -> e.getIntValue("gid") == gid && p.test(e)))) {
            JSONObject v = copy(e);
            JSONObject u = byId("users", e.getIntValue("uid"));
            if (u != null) {
                v.put("name", u.getString("name"));
                v.put("phone", u.getString("phone"));
                v.put("avatar", u.getString("avatar"));
            }
            out.add(v);
        }
        return out;
    }

    private Object evalAdd(Req r) {
        JSONObject u = auth(r);
        JSONObject o = ownOrder(u, r.i("oid", 0));
        boolean group = o.getIntValue("user_type") == 0;
        int st = group ? o.getIntValue("group_status") : o.getIntValue("state");
        if (group ? st != 7 && st != 8 : st != 4 && st != 5) throw fail("该订单暂不能评价");
        JSONArray list = r.body.getJSONArray("goodsevals");
        if (list == null || list.isEmpty()) throw fail("请填写评价");
        for (Object x : list) {
            JSONObject e = (JSONObject) x;
            String text = e.getString("contents");
            if (text == null || text.isEmpty()) text = e.getString("content");
            if (text == null || text.trim().isEmpty()) throw fail("请填写评价内容");
            int gid = e.getIntValue("gid");
            JSONObject hit = null;
            for (Object y : o.getJSONArray("details")) {
                JSONObject d = (JSONObject) y;
                if (d.getIntValue("goodsid") != gid || d.getIntValue("eval_status") == 1) continue;
                if (hit == null || d.getString("spec_key_name").equals(e.getString("spec"))) hit = d;
            }
            if (hit == null) throw fail("该商品已评价或不在订单中");
            hit.put("eval_status", 1);
            insert("evals", obj("gid", gid, "uid", u.getIntValue("id"), "oid", o.getIntValue("id"),
                    "star", Math.max(1, Math.min(5, e.getIntValue("star") == 0 ? 5 : e.getIntValue("star"))),
                    "spec", e.getString("spec") == null ? hit.getString("spec_key_name") : e.getString("spec"),
                    "content", text.trim(), "anonymous", e.getIntValue("anonymous"),
                    "image", e.getJSONArray("image") == null ? new JSONArray() : e.getJSONArray("image")));
        }
        boolean all = true;
        for (Object y : o.getJSONArray("details")) all &= ((JSONObject) y).getIntValue("eval_status") == 1;
        if (all) {
            o.put("state", 5);
            if (group) o.put("group_status", 8);
        }
        o.put("updated_at", now());
        return msg("评价成功");
    }

    // ---- money, vouchers ------------------------------------------------------------------------

    private List<JSONObject> mine(String table, JSONObject u) {
        return where(table, x -> x.getIntValue("user_id") == u.getIntValue("id"));
    }

    private JSONArray income(JSONObject u, int type) {
        JSONArray out = new JSONArray();
        List<JSONObject> rows = newestFirst(where("rewardrecords", x -> x.getIntValue("user_id") == u.getIntValue("id") && x.getIntValue("type") == 1));
        if (type == 2) {
            for (JSONObject x : rows) {
                JSONObject f = byId("users", x.getIntValue("from_uid"));
                out.add(obj("id", x.get("id"), "created_at", x.get("created_at"), "type", 1,
                        "reward", String.format("%.2f", x.getDoubleValue("reward")),
                        "name", f == null ? "" : f.getString("name"), "phone", f == null ? "" : f.getString("phone")));
            }
            return out;
        }
        for (JSONObject f : where("users", x -> x.getIntValue("parent_uid") == u.getIntValue("id"))) {
            double sum = 0;
            for (JSONObject x : rows) if (x.getIntValue("from_uid") == f.getIntValue("id")) sum += x.getDoubleValue("reward");
            out.add(obj("id", f.get("id"), "name", f.getString("name"), "phone", f.getString("phone"), "sum", money(sum), "reward", money(sum)));
        }
        return out;
    }

    /** A money sum written with two decimals (e.g. 100.00). */
    private static java.math.BigDecimal cents(double v) {
        return java.math.BigDecimal.valueOf(money(v)).setScale(2, java.math.RoundingMode.HALF_UP);
    }

    private static boolean expired(JSONObject v) {
        return v.getString("invalid_at").compareTo(now()) < 0;
    }

    private static boolean usableFor(JSONObject v, int gid) {
        JSONArray gids = v.getJSONArray("gids");
        return v.getIntValue("is_used") == 0 && !expired(v) && (gids == null || gids.isEmpty() || gids.contains(gid));
    }
}
