/*
 * Exercises the cart and checkout end to end: seller groups, quantity changes, deletions,
 * selection totals, checkout refusals, discounts, coupon and balance, the WeChat and Alipay
 * outcomes, and fare paid on delivery. Each test makes its own customer with a distinct phone
 * through direct API calls, seeds addresses and a voucher into the server's db, and puts the
 * session into DataUtils as a login would. Goods go into the cart through the API; the UI is then
 * driven from a product detail to the cart and on to OrderPayActivity, or straight into
 * OrderPayActivity through DataUtils.datas["postCar"]. Outcomes are checked in the server's carts
 * and orders and in the screens' text.
 */
package com.garrolia.deyanshop

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TabHost
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.application.BaseApplication
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.AddrActivity
import com.garrolia.deyanshop.ui.activity.MainActivity
import com.garrolia.deyanshop.ui.activity.OrderPayActivity
import com.garrolia.deyanshop.ui.activity.PaySuccessActivity
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.ShopCarActivity
import com.garrolia.deyanshop.ui.activity.wxapi.WXPayEntryActivity
import com.garrolia.deyanshop.utils.DataUtils
import com.tencent.mm.opensdk.modelpay.PayResp
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CartTest : AppTest() {
    /**
     * Sends a GET, or a POST with a JSON body when body is given, synchronously on the test
     * thread, and parses the reply as JSON; a reply without a body throws.
     */
    private fun call(path: String, body: String? = null): JSONObject {
        val b = Request.Builder().url(server.baseUrl() + "/api/" + path)
        if (body != null) b.post(RequestBody.create(MediaType.parse("application/json"), body))
        return JSON.parseObject(OkHttpClient().newCall(b.build()).execute().body()!!.string())
    }

    /** Seed row [i] of [table], copied for this test with [values]. */
    private fun seed(table: String, i: Int, vararg values: Pair<String, Any>) = synchronized(server) {
        val rows = server.db().getJSONArray(table)
        // The round trip through a JSON string gives a separate copy, so putAll changes only the
        // new row and not row i; given keys such as id overwrite the copied ones.
        rows.add(JSON.parseObject(rows.getJSONObject(i).toJSONString()).apply { putAll(values) })
    }

    private fun addAddr(phone: String, name: String, i: Int) = synchronized(server) {
        // The id comes from the phone's last three digits: phone 13600136103's second address (i =
        // 1) gets 8000 + 1030 + 1 = 9031. Index 0 gets flag 1, so the first name given becomes the
        // default address.
        server.db().getJSONArray("addrs").add(JSONObject(mapOf("id" to 8000 + phone.takeLast(3).toInt() * 10 + i,
                "uid" to server.user(phone).getIntValue("id"), "province" to "浙江省", "city" to "杭州市", "area" to "西湖区",
                "address" to "文三路1号", "phone" to phone, "consignee" to name, "flag" to if (i == 0) 1 else 0)))
    }

    /** A new customer signed in by SMS code (the server registers the phone); returns its token. */
    private fun customer(phone: String, balance: Double = 0.0, addrs: List<String> = listOf("赵六"), coupon: Boolean = false): String {
        // Logging in by phone registers the number on the server; the token is then read back from
        // the server.
        call("v1/user/loginByPhoneIdentity?phone=$phone")
        val token = server.token(phone)
        // Balance is set on the server's record before userInfo is fetched below, so the UserBean
        // in DataUtils carries it.
        server.user(phone)["balance"] = balance
        for ((i, name) in addrs.withIndex()) addAddr(phone, name, i)
        // The voucher copies voucher row 0 with id 8000 plus the last three digits, e.g. 8103 for
        // ...103, and is marked unused for this user.
        if (coupon) seed("vouchers", 0, "id" to 8000 + phone.takeLast(3).toInt(), "user_id" to server.user(phone).getIntValue("id"), "is_used" to 0)
        DataUtils.userBean = JSON.parseObject(call("v1/user/userInfo?api_token=$token").getString("data"), UserBean::class.java)
        DataUtils.api_token = token
        return token
    }

    /**
     * Each add must answer code "1", so a refused add fails the test here rather than later in the
     * UI.
     */
    private fun addToCart(token: String, gid: Int, key: String, num: Int) =
            assertEquals("1", call("v1/car/add", """{"api_token":"$token","goodsid":$gid,"key_id":"$key","num":$num}""").getString("code"))

    /** The cart, opened from an enterprise goods' detail as a user reaches it. */
    private fun openCart(): ShopCarActivity {
        // Only the component's class name is used by launch, so the package given is never
        // resolved.
        val detail = launch<ProductDetailActivity>(Intent().setClassName("x", ProductDetailActivity::class.java.name)
                .putExtra("goodid", 9).putExtra("goodobject", 2))
        // The detail page creates its fragment's view later, so the cart button is looked up only
        // once that view exists.
        waitFor { detail.shopShareBillShowFragment?.view != null }
        detail.shopShareBillShowFragment!!.view!!.findViewById<View>(R.id.ll_shop_car).performClick()
        return launch(nextStarted(detail))
    }

    /**
     * Walks the seller groups in car_list and collects every bound row view from each group's
     * RecyclerView; a row with no bound holder throws.
     */
    private fun ShopCarActivity.rows(): List<View> {
        val groups = findViewById<LinearLayout>(R.id.car_list)
        return (0 until groups.childCount).flatMap { g ->
            val list = groups.getChildAt(g).findViewById<RecyclerView>(R.id.car_list_item_list)
            (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        }
    }

    /**
     * Throws if no row shows that title.
     */
    private fun ShopCarActivity.row(name: String) = rows().first { it.findViewById<TextView>(R.id.car_list_list_item_title).text == name }
    /**
     * Tapping the select button toggles the row, so a second pick deselects it.
     */
    private fun ShopCarActivity.pick(name: String) = row(name).findViewById<View>(R.id.car_list_item_title_img_btn).performClick()
    private fun ShopCarActivity.total() = findViewById<TextView>(R.id.car_total).text.toString()
    /**
     * Does not wait; callers first wait for the dialog to exist.
     */
    private fun confirmDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    private fun cart(phone: String) = server.cart(phone).map { it as JSONObject }
    private fun orders(phone: String) = server.orders(phone).map { it as JSONObject }
    /**
     * Calls the activity's post directly, with the final amount view as its argument.
     */
    private fun submit(pay: OrderPayActivity) = pay.post(pay.findViewById(R.id.tv_pay_last_money))
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun cartListsBySellerChangesQuantityDeletesAndTotalsTheSelection() {
        val phone = "13600136101"
        val token = customer(phone)
        // Four goods from three sellers, so three groups and four rows are expected below.
        addToCart(token, 9, "901", 1)
        addToCart(token, 10, "1001", 2)
        addToCart(token, 2, "201", 1)
        addToCart(token, 5, "501", 1)
        val c = openCart()
        waitFor { c.findViewById<LinearLayout>(R.id.car_list).childCount == 3 }
        waitFor { (c.findViewById<GridView>(R.id.car_recommend_list).adapter?.count ?: 0) > 0 }
        assertEquals(4, c.rows().size)
        // Selected rows are totalled; a quantity change goes to the server and into the total.
        c.pick("办公A4打印纸(整箱)")
        c.pick("企业定制T恤(50件起)")
        // 150.00 for one case of paper plus 2 × 35.00 for the T-shirts gives 220.00.
        assertEquals("合计:￥220.00", c.total())
        c.row("企业定制T恤(50件起)").findViewById<View>(R.id.car_list_item_add_btn).performClick()
        // The quantity goes to 3, adding 35.00: 220.00 + 35.00 = 255.00.
        waitFor { c.total() == "合计:￥255.00" }
        assertEquals(3, cart(phone).first { it.getIntValue("goodsid") == 10 }.getIntValue("num"))
        c.pick("办公A4打印纸(整箱)")
        // Deselecting the paper leaves 3 × 35.00 = 105.00.
        assertEquals("合计:￥105.00", c.total())
        // A long press deletes one row.
        c.row("修身休闲裤").performLongClick()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        confirmDialog()
        // Goods 2 is the long-pressed trousers row; the test waits for both the server cart and
        // the list to drop it.
        waitFor { cart(phone).none { it.getIntValue("goodsid") == 2 } && c.rows().size == 3 }
        // Edit mode deletes the chosen rows together.
        c.findViewById<View>(R.id.cart_edit).performClick()
        // In edit mode the calc label reads 删除, and toBuy deletes the selected rows instead of
        // checking out.
        waitFor { c.text(R.id.car_calc) == "删除" }
        c.pick("办公A4打印纸(整箱)")
        c.pick("9块9包邮零食")
        c.findViewById<View>(R.id.toBuy).performClick()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing }
        confirmDialog()
        // Only the T-shirts (goods 10) are left.
        waitFor { cart(phone).map { it.getIntValue("goodsid") } == listOf(10) }
    }

    /** The cart's one row, picked and sent to checkout. */
    private fun checkoutOnlyRow(name: String): OrderPayActivity {
        val c = openCart()
        // The cart loads after the server answers, so the single row is awaited before picking it.
        waitFor { c.rows().size == 1 }
        c.pick(name)
        c.findViewById<View>(R.id.toBuy).performClick()
        return launch(nextStarted(c))
    }

    /** Buy now of one goods, handed over as the detail's spec dialog does. */
    private fun buyNow(gid: Int, key: String, price: Double, obj: Int = 1): OrderPayActivity {
        // Puts one CarBean into the shared map under "postCar", which OrderPayActivity reads when
        // launched with buytype "shop"; obj becomes the goods' object type.
        DataUtils.datas["postCar"] = mutableMapOf(0 to CarBean(goodsid = gid, gid = gid, goods_name = "g$gid", sellerid = 1,
                seller_name = "德元自营旗舰店", key_id = key, key_name = key, num = 1, price = price, `object` = obj))
        val pay = launch<OrderPayActivity>(Intent().setClassName("x", OrderPayActivity::class.java.name).putExtra("buytype", "shop"))
        // Waits for the deduction limit and for the address tip to hide, so the customer must
        // already have an address.
        waitFor { pay.text(R.id.tv_xiao_fei_max).isNotEmpty() && pay.findViewById<View>(R.id.order_address_tips).visibility == View.GONE }
        return pay
    }

    @Test
    fun checkoutRefusesNoSelectionNoAddressAndOverLimits() {
        val phone = "13600136102"
        // Balance 5 and no addresses, so both refusals below can be reached.
        val token = customer(phone, balance = 5.0, addrs = listOf())
        addToCart(token, 9, "901", 1)
        val c = openCart()
        waitFor { c.rows().size == 1 }
        c.findViewById<View>(R.id.toBuy).performClick()
        assertEquals("请选择要结算的商品！", lastToast())
        c.pick("办公A4打印纸(整箱)")
        c.findViewById<View>(R.id.toBuy).performClick()
        val pay = launch<OrderPayActivity>(nextStarted(c))
        // The tip shows from the layout on; noAddress gives it its tap.
        waitFor { pay.findViewById<View>(R.id.order_address_tips).run { visibility == View.VISIBLE && hasOnClickListeners() } && pay.text(R.id.tv_pay_last_money).isNotEmpty() }
        submit(pay)
        assertEquals("请先添加收货地址", lastToast())
        // The user adds an address from the tip; back on checkout it shows, and balance over the user's is refused.
        pay.findViewById<View>(R.id.order_address_tips).performClick()
        // The address is added on the server before the result comes back, so the screen's reload
        // finds it.
        addAddr(phone, "周九", 0)
        shadowOf(pay).receiveResult(nextStarted(pay), Activity.RESULT_OK, null)
        waitFor { pay.text(R.id.order_name) == "收货人：周九" }
        // 6 is above the balance of 5.
        pay.findViewById<EditText>(R.id.confirmation_edit).setText("6")
        submit(pay)
        assertEquals("余额抵扣不能大于总余额", lastToast())
        // Free pickup goods need their pickup code, and the total can't go below 0.
        val free = buyNow(11, "1101", 0.0, obj = 4)
        submit(free)
        assertEquals("请输入提货码", lastToast())
        free.findViewById<EditText>(R.id.et_get_sale_card_code).setText("A1")
        // Any balance on a 0 total would take it below 0.
        free.findViewById<EditText>(R.id.confirmation_edit).setText("1")
        submit(free)
        assertEquals("总价不能小于0", lastToast())
        // Reward typed beyond what the user has (0) is held at the limit.
        val reward = buyNow(4, "401", 88.0, obj = 3)
        assertEquals("当前消费金￥0.00", reward.text(R.id.tv_xiao_fei_all))
        reward.findViewById<EditText>(R.id.et_xiao_fei).setText("5")
        // 5 is cut back to the customer's reward of 0, shown as 0.00.
        assertEquals("0.00", reward.text(R.id.et_xiao_fei))
        // None of the refusals created an order.
        assertTrue(orders(phone).isEmpty())
    }

    @Test
    fun checkoutShowsDiscountsCouponAndBalanceAndWeChatLeavesTheOrderUnpaid() {
        val phone = "13600136103"
        val token = customer(phone, balance = 100.0, addrs = listOf("钱七", "孙八"), coupon = true)
        addToCart(token, 9, "901", 1)
        val pay = checkoutOnlyRow("办公A4打印纸(整箱)")
        // 钱七 is shown first because it is the address with flag 1.
        waitFor { pay.text(R.id.order_name) == "收货人：钱七" }
        // Pick the other address.
        (pay.findViewById<View>(R.id.order_address_layout).parent as View).performClick()
        val pick = nextStarted(pay)
        assertEquals(AddrActivity::class.java.name, pick.component!!.className)
        // The result takes AddrActivity's order-mode shape: code 2 with position 1, here 孙八.
        shadowOf(pay).receiveResult(pick, 2, Intent().putExtra("addrselect", 1))
        assertEquals("收货人：孙八", pay.text(R.id.order_name))
        // 150.00 less 5% off a first wholesale order = 142.50, of which 5% may be deducted.
        waitFor { pay.text(R.id.tv_xiao_fei_max) == "该单最多抵扣 ￥7.13" }
        // The 5% discount of 150.00 is 7.50.
        assertEquals("- ￥7.50", pay.text(R.id.order_to_price_item5))
        assertEquals("当前余额￥100.00", pay.text(R.id.order_to_user_item1))
        assertEquals("￥142.50", pay.text(R.id.tv_pay_last_money))
        // A coupon from the dialog, then 20 of balance.
        pay.findViewById<View>(R.id.tv_card_money).performClick()
        val cards = { pay.supportFragmentManager.findFragmentByTag("dialog")?.view?.findViewById<RecyclerView>(R.id.lv_card_list) }
        waitFor { cards()?.findViewHolderForAdapterPosition(0) != null }
        cards()!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The first voucher in the list takes 10.00 off.
        waitFor { pay.text(R.id.tv_card_money) == "-￥ 10.00" }
        pay.findViewById<EditText>(R.id.confirmation_edit).setText("20")
        // 142.50 − 10.00 coupon − 20.00 balance = 112.50.
        assertEquals("￥112.50", pay.text(R.id.tv_pay_last_money))
        pay.findViewById<View>(R.id.confirmation_radio2).performClick()
        // Tapping the chosen option again keeps it chosen.
        pay.findViewById<View>(R.id.confirmation_radio2).performClick()
        submit(pay)
        // Submitting with the second option reaches the point where the app stores the pay screen
        // in bindPayView.
        waitFor { BaseApplication.bindPayView === pay }
        val order = orders(phone).single()
        // The order records the chosen address, state 1, the 112.50 still to pay, the 20 of
        // balance and voucher 8103 (8000 + 103).
        assertEquals(listOf("孙八", 1, 112.5, 20.0, 8103), listOf(order.getString("consignee"), order.getIntValue("state"),
                order.getDoubleValue("pay_money"), order.getDoubleValue("balance"), order.getIntValue("coupon_id")))
        // Placing the order emptied the cart.
        assertTrue(cart(phone).isEmpty())
        // WeChat hands WXPayEntryActivity a "cancelled" answer; the waiting screen goes to the orders tab.
        val resp = Bundle().also { PayResp().apply { errCode = -2 }.toBundle(it) }
        val content = "weixin://sendresp?appid=x"
        launch<WXPayEntryActivity>(Intent().setClassName("x", WXPayEntryActivity::class.java.name).putExtras(resp)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm")))
        assertEquals("支付已取消，请前往待付款中查看", lastToast())
        // The pay screen starts MainActivity next, on tab 3.
        val main = launch<MainActivity>(nextStarted(pay))
        assertEquals(3, main.findViewById<TabHost>(R.id.main_tabHost).currentTab)
        // The cancelled payment leaves the order in state 1.
        assertEquals(1, orders(phone).single().getIntValue("state"))
    }

    @Test
    fun wholesaleFareIsPaidOnDeliveryNotWithTheOrder() {
        val phone = "13600136105"
        val token = customer(phone)
        // Copies goods row 8 as goods 90 with a fare of 10.0.
        seed("goods", 8, "id" to 90, "fare" to 10.0)
        addToCart(token, 90, "901", 1)
        val pay = checkoutOnlyRow("办公A4打印纸(整箱)")
        waitFor { pay.text(R.id.tv_xiao_fei_max).isNotEmpty() }
        // The fare is shown as 到付 and left out of the total: 142.50 is the same as without it.
        assertEquals("到付", pay.text(R.id.order_to_price_item2))
        assertEquals("￥142.50", pay.text(R.id.tv_pay_last_money))
        submit(pay)
        waitFor { orders(phone).size == 1 }
        // The order's amount does not include the fare either.
        assertEquals(142.5, orders(phone).single().getDoubleValue("pay_money"), 0.0)
    }

    @Test
    fun alipayEndsUnpaidAndAZeroAmountOrderCompletes() {
        val phone = "13600136104"
        customer(phone, balance = 500.0)
        // Goods 1 at 59.0 under key "101_103", with the default payment option.
        val pay = buyNow(1, "101_103", 59.0)
        submit(pay)
        // The Alipay branch goes to MainActivity after the pay request is sent, leaving the order
        // in state 1.
        assertEquals(MainActivity::class.java.name, nextStarted(pay).component!!.className)
        assertTrue(server.requests().any { it.contains("/api/v3/alipay/pay") })
        assertEquals(1, orders(phone).single().getIntValue("state"))
        // Balance covering the whole amount needs no payment.
        val zero = buyNow(1, "101_104", 59.0)
        // Balance is set to the shown total, bringing the amount to pay to 0.00.
        zero.findViewById<EditText>(R.id.confirmation_edit).setText(zero.text(R.id.tv_pay_last_money).removePrefix("￥"))
        assertEquals("￥0.00", zero.text(R.id.tv_pay_last_money))
        submit(zero)
        val done = nextStarted(zero)
        // A zero amount skips payment and goes to PaySuccessActivity.
        assertEquals(PaySuccessActivity::class.java.name, done.component!!.className)
        launch<PaySuccessActivity>(done)
        // Sorted because row order is not the point: the first order stays unpaid (1), the
        // zero-amount one is complete (2).
        assertEquals(listOf(1, 2), orders(phone).map { it.getIntValue("state") }.sorted())
    }
}
