/*
 * Robolectric tests for the order tab, order detail, payment, group buys, evaluation and
 * after-sale flows. Top-level helpers call the test server's HTTP API directly to register users
 * and place orders, so each test starts from a known order state. The app's screens are then
 * driven, and their effects are checked in the server's rows. Assertions often re-read fields of a
 * row fetched before the action and wait for them to change, so these objects are expected to
 * reflect the server's later writes. OrderTest and AfterSaleTest share the helpers; AfterSaleTest
 * builds its own on fetching an order's detail and its after-sale row.
 */
package com.garrolia.deyanshop

import android.Manifest
import android.app.Dialog
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TabHost
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.ApplySaleActivity
import com.garrolia.deyanshop.ui.activity.BalanceActivity
import com.garrolia.deyanshop.ui.activity.GroupBuyStatusActivity
import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.ui.activity.MainActivity
import com.garrolia.deyanshop.ui.activity.OrderDetailActivity
import com.garrolia.deyanshop.ui.activity.OrderPayActivity
import com.garrolia.deyanshop.ui.activity.PaySuccessActivity
import com.garrolia.deyanshop.ui.activity.PublishCommentActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.SalesMoneyBackActivity
import com.garrolia.deyanshop.ui.activity.SalesMoneyBackDetailActivity
import com.garrolia.deyanshop.ui.fragment.AllOrderFragment
import com.garrolia.deyanshop.ui.fragment.OrderFragment
import com.garrolia.deyanshop.ui.fragment.OrderGroupChildFragment
import com.garrolia.deyanshop.utils.DataUtils
import com.handmark.pulltorefresh.library.PullToRefreshListView
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * A body makes this a JSON POST; without one it is a GET. The whole reply is parsed as one JSON
 * object, and a missing body throws.
 */
private fun call(path: String, body: Any? = null): JSONObject {
    val b = Request.Builder().url(AppTest.server.baseUrl() + path)
    if (body != null) b.post(RequestBody.create(MediaType.parse("application/json"), JSON.toJSONString(body)))
    return JSON.parseObject(OkHttpClient().newCall(b.build()).execute().body()!!.string())
}

/** Places an unpaid order through the server's own order/add (group buy when userType is 0); returns the row. */
private fun placeOrder(phone: String, gid: Int, spec: String, userType: Int = 1, parent: Int = 0, pay: Int = 20): JSONObject {
    // One order line: user_type 0 is a group buy, and parent_id is the group to join (0 starts a
    // new one). Seller 1 and a single item of the given goods and spec.
    val d = mapOf("user_type" to userType, "parent_id" to parent, "sellerid" to 1, "consignee" to "王五", "addr" to "北京市 东城区 1号",
        "phone" to phone, "pay_money" to pay, "details" to listOf(mapOf("goodsid" to gid, "spec_key" to spec, "num" to 1)))
    // The server must answer code "1"; otherwise check throws with the reply as its message.
    val r = call("/api/v3/order/add", mapOf("api_token" to AppTest.server.token(phone), "data" to listOf(d)))
    check(r.getString("code") == "1") { r }
    // The highest id is taken as the order just placed, which holds as long as nothing else adds
    // an order for this phone at the same time.
    return AppTest.server.orders(phone).map { it as JSONObject }.maxByOrNull { it.getIntValue("id") }!!
}

/** A new user (SMS login registers an unknown phone). */
private fun register(phone: String) = phone.also { call("/api/v1/user/loginByPhoneIdentity?phone=$it") }

/**
 * Registers, then logs the phone in, and returns the phone so calls can be chained.
 */
private fun AppTest.user(phone: String) = register(phone).also { loginAs(it) }

/**
 * Joins the visible TextView texts depth-first, each followed by a space; a hidden view hides its
 * whole subtree. A row showing "待付款" and "20.00元" gives "待付款 20.00元 ". Buttons count too, as they
 * are TextViews.
 */
private fun texts(v: View): String = when {
    v.visibility != View.VISIBLE -> ""
    v is TextView -> v.text.toString() + " "
    v is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
    else -> ""
}

/** Runs [act] and waits for the dialog it shows. */
private fun AppTest.dialogAfter(act: () -> Unit): Dialog {
    // The dialog shown before the action is remembered, so the wait ends only on a different
    // dialog, compared by identity.
    val before = ShadowDialog.getLatestDialog()
    act()
    waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
    return ShadowDialog.getLatestDialog()
}

/**
 * The cast throws if the action shows a dialog that is not an AlertDialog.
 */
private fun AppTest.confirm(act: () -> Unit) =
    (dialogAfter(act) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

private fun View.click(id: Int) = findViewById<View>(id).performClick()

/**
 * Exact text match, searched depth-first; the first hit wins, or null when none matches.
 */
private fun byText(v: View, text: String): View? = if (v is TextView && v.text == text) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { byText(g.getChildAt(it), text) } }

/**
 * The order id goes in as a string extra. putExtra changes the intent it is given, which is why a
 * caller that keeps reusing an intent passes a copy. The wait ends once the order has loaded into
 * orderBean.
 */
private fun AppTest.detail(order: JSONObject, intent: Intent = Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity::class.java)) =
    launch<OrderDetailActivity>(intent.putExtra("OrderDetailid", order.getString("id"))).also { d -> waitFor { d.orderBean != null } }

/**
 * Waits for the state label to show the given text, which happens after the order has reloaded.
 */
private fun AppTest.state(d: OrderDetailActivity, s: String) = waitFor { d.findViewById<TextView>(R.id.order_detail_state).text == s }

class OrderTest : AppTest() {
    /**
     * Depth-first over the fragment tree: this manager's own fragments first, then each fragment's
     * children.
     */
    private fun find(fm: FragmentManager, pick: (Fragment) -> Boolean): Fragment? =
        fm.fragments.firstOrNull(pick) ?: fm.fragments.firstNotNullOfOrNull { find(it.childFragmentManager, pick) }

    private fun orderTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab index 3 is the order tab; the wait covers the fragment commit.
        main.findViewById<TabHost>(R.id.main_tabHost).tabWidget.getChildTabViewAt(3).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is OrderFragment && it.isResumed } }
        return main
    }

    /** The rows the normal (type 1) or purchase (type 2) list of a state tab shows. */
    private fun rows(main: MainActivity, state: Int, type: Int = 1): List<View> {
        // Each state tab has separate normal and purchase lists, told apart by the "state" and
        // "type" arguments.
        val f = find(main.supportFragmentManager) {
            it is AllOrderFragment && it.requireArguments().getInt("state") == state && it.requireArguments().getInt("type") == type
        }!!
        val lv = f.requireView().findViewById<PullToRefreshListView>(R.id.order_list).refreshableView
        // The adapter is set only after the first load; until then the list counts as empty.
        val a = lv.adapter ?: return emptyList()
        // Builds each position's view fresh, with no recycled view, and keeps only order rows, the
        // ones that have a state label.
        return (0 until a.count).map { a.getView(it, null, lv) }.filter { it.findViewById<View>(R.id.item_order_state) != null }
    }

    /**
     * Group lists are chosen by their "type" argument, which matches the group status used in the
     * tests.
     */
    private fun groupList(main: MainActivity, status: Int): RecyclerView = find(main.supportFragmentManager) {
        it is OrderGroupChildFragment && it.requireArguments().getInt("type") == status
    }!!.requireView().findViewById(R.id.order_list)

    @Test
    fun orderTabListsNormalPurchaseAndGroupOrdersInTheirStateTabs() {
        // A guest who opens the order tab is sent to login first.
        val guest = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        guest.findViewById<TabHost>(R.id.main_tabHost).tabWidget.getChildTabViewAt(3).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(guest).component!!.className)
        val phone = user("13600136001")
        // The three orders are a normal one, a purchase one (userType 2) and a group buy (userType
        // 0); each should show in its own list under the unpaid tab.
        placeOrder(phone, 3, "301")
        placeOrder(phone, 9, "901", 2)
        val group = placeOrder(phone, 2, "201", 0)
        val main = orderTab()
        waitFor { rows(main, 1).isNotEmpty() && rows(main, 1, 2).isNotEmpty() && groupList(main, 1).childCount > 0 }
        // Exact text of the one unpaid normal row, buttons included.
        assertEquals(listOf("德元自营旗舰店 待付款 共1件商品 20.00元 取消订单 去支付 "), rows(main, 1).map { texts(it) })
        assertTrue(texts(rows(main, 1, 2).single()).contains("企业采购 待付款"))
        assertTrue(texts(groupList(main, 1)).contains("待付款 修身休闲裤"))
        // Nothing is paid yet, so state tab 2 is empty.
        assertEquals(0, rows(main, 2).size)
        // Closing a group order from its list.
        confirm { groupList(main, 1).getChildAt(0).click(R.id.btn_one) }
        // Closing sets both group_status and state to 0.
        waitFor { group.getIntValue("group_status") == 0 }
        assertEquals(0, group.getIntValue("state"))
    }

    @Test
    fun payAnswersUnpaidOrSucceedsAtZeroAndCancelMovesTheOrderToClosed() {
        val phone = user("13600136002")
        val o = placeOrder(phone, 3, "301")
        // A second order with pay 0. The first row clicked below is expected to be this one, so
        // the zero total goes straight to the success screen.
        val free = placeOrder(phone, 3, "301", pay = 0)
        val main = orderTab()
        waitFor { rows(main, 1).size == 2 }
        rows(main, 1)[0].click(R.id.item_order_ok)
        // The success screen shows a total of 0.00, and the server marks the order as state 2.
        val done = launch<PaySuccessActivity>(nextStarted(main))
        assertEquals("0.00", done.findViewById<TextView>(R.id.total).text)
        assertEquals(2, free.getIntValue("state"))
        waitFor { rows(main, 1).size == 1 }
        // The remaining order opens a pay-method dialog instead.
        val pay = dialogAfter { rows(main, 1)[0].click(R.id.item_order_ok) }
        pay.findViewById<View>(R.id.ali_pay).performClick()
        // The pay request is sent, but the payment comes back cancelled here, so the order stays
        // unpaid (state 1).
        waitFor { lastToast() == "支付已取消" }
        assertTrue(server.requests().any { it.contains("/api/v3/alipay/pay") })
        assertEquals(1, o.getIntValue("state"))
        // After confirmation, cancelling removes the order from the unpaid list and sets state 0.
        confirm { rows(main, 1)[0].click(R.id.item_order_cancel) }
        waitFor { lastToast() == "订单取消成功" && rows(main, 1).isEmpty() }
        assertEquals(0, o.getIntValue("state"))
    }

    @Test
    fun anOrderOfATwoShopCheckoutIsPaidAgainThroughEditOrderAndStaysUnpaid() {
        val phone = user("13600136008")
        val token = server.token(phone)
        // The pay screen reads DataUtils.userBean, so it is set from the user-info reply first.
        DataUtils.userBean = JSON.parseObject(call("/api/v1/user/userInfo?api_token=$token").getString("data"), UserBean::class.java)
        // With a saved address, the pay screen hides its address tip; the wait below relies on
        // that.
        call("/api/v1/addr/add", mapOf("api_token" to token, "province" to "北京市", "city" to "北京市", "area" to "东城区",
            "address" to "1号", "consignee" to "王五", "phone" to phone))
        val line = { s: Int, g: Int, k: String -> mapOf("user_type" to 1, "sellerid" to s, "consignee" to "王五", "addr" to "北京市 东城区 1号",
            "phone" to phone, "pay_money" to 20, "details" to listOf(mapOf("goodsid" to g, "spec_key" to k, "num" to 1))) }
        // One checkout with two seller lines makes two orders.
        call("/api/v3/order/add", mapOf("api_token" to token, "data" to listOf(line(2, 3, "301"), line(1, 2, "201"))))
        // The order of seller 2, the one paid again below.
        val o = server.orders(phone).map { it as JSONObject }.first { it.getIntValue("sellerid") == 2 }
        val main = orderTab()
        waitFor { rows(main, 1).size == 2 }
        rows(main, 1).first { texts(it).contains("鲜果园") }.click(R.id.item_order_ok)
        val pay = launch<OrderPayActivity>(nextStarted(main))
        // The screen is ready once the max-spend label is filled and the address tip is gone.
        waitFor { pay.findViewById<TextView>(R.id.tv_xiao_fei_max).text.isNotEmpty() && pay.findViewById<View>(R.id.order_address_tips).visibility == View.GONE }
        val lines = pay.findViewById<ListView>(R.id.order_to_list).let { texts(it.adapter.getView(0, null, it)) }
        // Only the chosen order's goods show; the other seller's item must be absent.
        assertTrue(lines, lines.contains("鲜果园") && lines.contains("烟台红富士苹果5斤") && !lines.contains("修身休闲裤"))
        // post is the pay screen's submit; it returns to MainActivity.
        pay.post(pay.findViewById(R.id.tv_pay_last_money))
        assertEquals(MainActivity::class.java.name, nextStarted(pay).component!!.className)
        // A pay request must follow the editOrder request.
        assertTrue(server.requests().dropWhile { !it.contains("/api/v3/order/editOrder") }.any { it.contains("/api/v3/alipay/pay") })
        assertEquals(pay.findViewById<TextView>(R.id.tv_pay_last_money).text, "￥%.2f".format(o.getDoubleValue("pay_money")))
        // The amount matches the order's pay_money, while modify stays 0 and state stays 1, so the
        // order is still unpaid.
        assertEquals(listOf(0, 1), listOf(o.getIntValue("modify"), o.getIntValue("state")))
    }

    @Test
    fun aFailedGroupsRefundOpensTheGroupStatusScreen() {
        // A paid group leader order whose group then fails; the failure puts a refund row into the
        // balance list.
        val lead = placeOrder(user("13600136007"), 5, "501", 0).also { server.pay(it.getString("payno")) }
        server.failGroup(lead.getIntValue("id"))
        val b = Robolectric.buildActivity(BalanceActivity::class.java).setup().get()
        val rv = b.findViewById<RecyclerView>(R.id.balance_list)
        waitFor { rv.childCount > 0 }
        // The refund row opens the group status screen, which shows the failure, the +20.00 refund
        // and the order number.
        rv.getChildAt(0).performClick()
        val shown = texts(launch<GroupBuyStatusActivity>(nextStarted(b)).window.decorView)
        assertTrue(shown, shown.contains("拼团失败") && shown.contains("+ 20.00") && shown.contains(lead.getString("no")))
    }

    @Test
    fun remindTellsTheUserAndReceiptMovesTheOrderToEvaluate() {
        val phone = user("13600136003")
        // A paid order waits for shipping (tab 2); a paid and shipped one waits for receipt (tab
        // 3).
        server.pay(placeOrder(phone, 3, "301").getString("payno"))
        val sent = placeOrder(phone, 6, "601")
        server.pay(sent.getString("payno"))
        server.ship(sent.getIntValue("id"))
        val main = orderTab()
        waitFor { rows(main, 2).size == 1 && rows(main, 3).size == 1 }
        // On a waiting-to-ship row, the main button sends a reminder.
        rows(main, 2)[0].click(R.id.item_order_ok)
        waitFor { lastToast() == "提醒成功！请耐心等待" }
        // On a shipped row, the main button confirms receipt after a dialog; the order leaves tab
        // 3 with state 4.
        confirm { rows(main, 3)[0].click(R.id.item_order_ok) }
        waitFor { lastToast() == "收货成功" && rows(main, 3).isEmpty() }
        assertEquals(4, sent.getIntValue("state"))
    }

    @Test
    fun orderDetailShowsTheOrderAndEachButtonActs() {
        val phone = user("13600136004")
        val toPay = placeOrder(phone, 3, "301")
        val paid = placeOrder(phone, 6, "601").also { server.pay(it.getString("payno")) }
        val sent = placeOrder(phone, 8, "801").also { server.pay(it.getString("payno")); server.ship(it.getIntValue("id")) }
        val main = orderTab()
        waitFor { rows(main, 3).size == 1 }
        // Tapping the goods list inside the row opens the detail screen.
        rows(main, 3)[0].findViewById<ListView>(R.id.item_order_list).performItemClick(null, 0, 0)
        val d = detail(sent, shadowOf(main).nextStartedActivity)
        state(d, "待收货")
        val all = texts(d.window.decorView)
        assertTrue(all, all.contains("家用电热水壶") && all.contains("共1件商品") && all.contains(sent.getString("waybill_number")))
        assertEquals("￥ 20.00", d.findViewById<TextView>(R.id.order_detail_actual).text)
        // The copy button puts the waybill number on the clipboard.
        d.findViewById<View>(R.id.tv_express_order_no_copy).performClick()
        val clip = d.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(sent.getString("waybill_number"), clip.primaryClip!!.getItemAt(0).text)
        // Confirming receipt in detail moves the order to the evaluate state; the same button then
        // opens PublishCommentActivity.
        confirm { d.findViewById<View>(R.id.order_detail_ok).performClick() }
        state(d, "待评价")
        assertEquals(4, sent.getIntValue("state"))
        d.findViewById<View>(R.id.order_detail_ok).performClick()
        assertEquals(PublishCommentActivity::class.java.name, nextStarted(d).component!!.className)

        val p = detail(paid)
        state(p, "待发货")
        // For a paid order, the detail button sends a reminder.
        p.findViewById<View>(R.id.order_detail_ok).performClick()
        assertEquals("已提醒商家，请耐心等待", lastToast())

        val u = detail(toPay)
        state(u, "待付款")
        // For an unpaid order, the button opens the pay-method dialog, and cancelling moves it to
        // 已取消.
        assertNotNull(dialogAfter { u.findViewById<View>(R.id.order_detail_ok).performClick() }.findViewById(R.id.ali_pay))
        confirm { u.findViewById<View>(R.id.order_detail_cancel).performClick() }
        state(u, "已取消")
        assertEquals(0, toPay.getIntValue("state"))
    }

    @Test
    fun groupOrderDetailButtonsActThroughTheGroupStates() {
        val phone = user("13600136005")
        val closing = placeOrder(phone, 5, "502", 0)
        val lead = placeOrder(phone, 5, "501", 0)
        val main = orderTab()
        waitFor { groupList(main, 0).adapter!!.itemCount == 2 }
        // The group row's root opens the detail with the group's gid as an extra.
        groupList(main, 0).getChildAt(0).click(R.id.root_view)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(lead.getIntValue("gid"), intent.getIntExtra("gid", 0))
        val d = detail(lead, intent)
        state(d, "待付款")
        assertNotNull(dialogAfter { d.findViewById<View>(R.id.order_detail_ok).performClick() }.findViewById(R.id.ali_pay))
        // A copy of the intent is used, so setting the other order's id leaves the original intent
        // pointing at the leader.
        val c = detail(closing, Intent(intent))
        state(c, "待付款")
        confirm { c.findViewById<View>(R.id.order_detail_cancel).performClick() }
        state(c, "已取消")

        // Once paid, the leader's group is still open (拼单中), and the button shows a share list.
        server.pay(lead.getString("payno"))
        val g = detail(lead, intent)
        state(g, "拼单中")
        val share = dialogAfter { g.findViewById<View>(R.id.order_detail_ok).performClick() } as AlertDialog
        assertEquals("微信", share.listView.adapter.getItem(0))
        // A second buyer fills the group, the seller ships, the leader receives.
        val other = register("13600136015")
        // A second buyer joins with parent_id set to the leader's id; paying fills the group,
        // which then waits for shipping.
        server.pay(placeOrder(other, 5, "501", 0, lead.getIntValue("id")).getString("payno"))
        val full = detail(lead, intent)
        state(full, "待发货")
        full.findViewById<View>(R.id.order_detail_ok).performClick()
        assertEquals("已提醒商家，请耐心等待", lastToast())
        server.ship(lead.getIntValue("id"))
        val sent = detail(lead, intent)
        state(sent, "待收货")
        // Receipt after shipping moves the order to 待评价 and sets group_status 7.
        confirm { sent.findViewById<View>(R.id.order_detail_ok).performClick() }
        state(sent, "待评价")
        assertEquals(7, lead.getIntValue("group_status"))
        sent.findViewById<View>(R.id.order_detail_ok).performClick()
        assertEquals(PublishCommentActivity::class.java.name, nextStarted(sent).component!!.className)
    }

    @Test
    fun evaluateWithStarsTextAnonymityAndAPickedImage() {
        val phone = user("13600136006")
        val o = placeOrder(phone, 7, "701")
        server.pay(o.getString("payno")); server.ship(o.getIntValue("id"))
        // The server is pushed straight to state 4 (to evaluate) through modifyById.
        call("/api/v3/order/modifyById", mapOf("api_token" to server.token(phone), "id" to o.getString("id"), "state" to "4"))
        // The picker will return one .jpg picture for the comment.
        galleryWithOnePicture(".jpg", byteArrayOf(1, 2, 3))
        // Robolectric does not create content providers by itself; this registers Picasso's
        // provider, which is needed before the images can load.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val main = orderTab()
        waitFor { rows(main, 4).size == 1 }
        rows(main, 4)[0].click(R.id.item_order_ok)
        val c = launch<PublishCommentActivity>(shadowOf(main).nextStartedActivity)
        val list = c.findViewById<RecyclerView>(R.id.recycler)
        waitFor { list.childCount == 1 }
        val row = list.getChildAt(0)
        row.findViewById<RatingBar>(R.id.publish_comment_rat).rating = 4f
        row.findViewById<EditText>(R.id.publish_comment_edt).setText("很好用")
        // The anonymous switch is turned on and then stored as anonymous 1.
        row.click(R.id.publish_comment_anonymous)
        row.click(R.id.select_img_big)
        waitFor { list.getChildAt(0).findViewById<RecyclerView>(R.id.publish_comment_img_list).adapter?.itemCount == 1 }
        byText(c.window.decorView, "提交评价")!!.performClick()
        // The first line's eval_status turns 1 once the comment is saved; the eval row is then
        // read for star, text, anonymity and image key.
        waitFor { o.getJSONArray("details").getJSONObject(0).getIntValue("eval_status") == 1 }
        val eval = server.db().getJSONArray("evals").map { it as JSONObject }.last { it.getIntValue("oid") == o.getIntValue("id") }
        assertEquals(4, eval.getIntValue("star"))
        assertEquals("很好用", eval.getString("content"))
        assertEquals(1, eval.getIntValue("anonymous"))
        val key = eval.getJSONArray("image").getString(0)
        assertTrue(key, key.startsWith("evaluation_image/") && key.endsWith(".jpg"))
        waitFor { server.`object`(key) != null }
        // A saved evaluation moves the order to state 5.
        assertEquals(5, o.getIntValue("state"))
    }
}

/**
 * Drives after-sale applications from a paid order's detail line. Some start through the app's
 * form, others through the server's aftersales/add. server.afterSale sets the merchant's side, and
 * the screens must then show the matching status and buttons.
 */
class AfterSaleTest : AppTest() {
    /**
     * A fresh user with one paid order for goods 3, spec 301.
     */
    private fun paidOrder(phone: String) = placeOrder(user(phone), 3, "301").also { server.pay(it.getString("payno")) }

    /** The first goods line of the order as its detail screen shows it. */
    private fun line(d: OrderDetailActivity): View =
        d.findViewById<ListView>(R.id.order_detail_list).let { it.adapter.getView(0, null, it) }

    /** Taps the line's after-sale button on the order's detail screen and opens what it starts. */
    private fun <T : android.app.Activity> fromLine(o: JSONObject): T {
        // The after-sale button of the first detail line starts either the apply flow or the sale
        // detail, depending on the line's state.
        val d = detail(o)
        line(d).click(R.id.btn_sale)
        return launch(nextStarted(d))
    }

    /**
     * Waits until the status label shows the expected state, which means the sale has loaded.
     */
    private fun saleDetail(o: JSONObject, status: String) = fromLine<SalesMoneyBackDetailActivity>(o).also {
        waitFor { it.findViewById<TextView>(R.id.tv_status).text == status }
    }

    /**
     * Takes the type chooser the caller opened, picks the refund or return type, fills the
     * description, submits, and waits for the form to close.
     */
    private fun fill(from: android.app.Activity, type: Int, text: String): SalesMoneyBackActivity {
        val apply = launch<ApplySaleActivity>(nextStarted(from))
        apply.findViewById<View>(type).performClick()
        return launch<SalesMoneyBackActivity>(nextStarted(apply)).also {
            it.findViewById<EditText>(R.id.et_sales_description).setText(text)
            it.findViewById<View>(R.id.btn_hand_in).performClick()
            waitFor { it.isFinishing }
        }
    }

    /** An application made through the server's aftersales/add; returns its row. */
    private fun applied(phone: String, o: JSONObject, type: Int = 1): JSONObject {
        // The application is made on the order's first detail line, whose id is sent as oid.
        val line = o.getJSONArray("details").getJSONObject(0)
        val token = server.token(phone)
        // The type defaults to 1; reason 2 and a fixed explanation.
        call("/api/v3/aftersales/add?api_token=$token&oid=${line.getString("id")}", mapOf("api_token" to token, "type" to type, "reason" to 2, "explanation" to "坏了"))
        return sale(o)
    }

    /**
     * The latest after-sale row for the order.
     */
    private fun sale(o: JSONObject) = server.db().getJSONArray("aftersales").map { it as JSONObject }.last { it.getIntValue("order_id") == o.getIntValue("id") }

    /**
     * The status is the one in the last after_records entry.
     */
    private fun status(sale: JSONObject) = sale.getJSONArray("after_records").let { it.getJSONObject(it.size - 1).getIntValue("status") }

    @Test
    fun applyForARefundFromAPaidOrderLineSeeItAndEditIt() {
        val o = paidOrder("13600136021")
        val d = detail(o)
        assertEquals("申请售后", line(d).findViewById<TextView>(R.id.btn_sale).text)
        line(d).click(R.id.btn_sale)
        // The money-only refund path; the amount field comes prefilled with the full 20.00.
        val form = fill(d, R.id.ll_money_return, "不想要了")
        assertEquals("20.00", form.findViewById<EditText>(R.id.et_return_money).text.toString())
        assertEquals("提交成功，请等待审核", lastToast())
        val sale = sale(o)
        // A money-only refund is stored as type 2 with status 1 (pending).
        assertEquals(listOf(2, 1), listOf(sale.getIntValue("type"), status(sale)))
        assertEquals(20.0, sale.getDoubleValue("amount"), 0.001)
        // Once applied, the detail line's button reads 售后中.
        assertEquals("售后中", line(detail(o)).findViewById<TextView>(R.id.btn_sale).text)
        val s = saleDetail(o, "售后中")
        val shown = texts(s.window.decorView)
        assertTrue(shown, shown.contains("拍错/多拍") && shown.contains("￥ 20.00") && shown.contains("不想要了") && shown.contains("修改申请"))
        // 修改申请 reopens the form with what was sent.
        s.findViewById<View>(R.id.btn_right).performClick()
        val edit = launch<SalesMoneyBackActivity>(nextStarted(s))
        assertEquals("不想要了", edit.findViewById<EditText>(R.id.et_sales_description).text.toString())
        // 20.01 is more than the order total of 20.00, so it is refused with a toast and nothing
        // is sent.
        edit.findViewById<EditText>(R.id.et_return_money).setText("20.01")
        edit.findViewById<View>(R.id.btn_hand_in).performClick()
        assertEquals("退款金额不能超过￥20.00", lastToast())
        edit.findViewById<EditText>(R.id.et_return_money).setText("15")
        edit.findViewById<EditText>(R.id.et_sales_description).setText("发错颜色")
        edit.findViewById<View>(R.id.btn_hand_in).performClick()
        // The edit updates the same row, so the explanation and amount change in place.
        waitFor { sale.getString("explanation") == "发错颜色" }
        assertEquals(15.0, sale.getDoubleValue("amount"), 0.001)
    }

    @Test
    fun returnGoodsNeedsAWaybillThenReceiptCompletes() {
        val o = paidOrder("13600136022")
        val sale = applied("13600136022", o, 3)
        // Status 3 means the goods must go back, which shows as 待退货.
        server.afterSale(sale.getIntValue("id"), 3)
        val s = saleDetail(o, "待退货")
        val form = dialogAfter { s.findViewById<View>(R.id.btn_right).performClick() }
        // Submitting without a waybill number is refused, and no returnGoods request is sent.
        form.findViewById<View>(R.id.hand).performClick()
        assertEquals("请输入订单号", lastToast())
        assertTrue(server.requests().none { it.contains("/aftersales/returnGoods") })
        s.findViewById<View>(R.id.btn_right).performClick()
        // Spinner position 2 is stored as courier company 3.
        form.findViewById<android.widget.Spinner>(R.id.spinner).setSelection(2)
        form.findViewById<EditText>(R.id.et_no).setText("YT20240001")
        form.findViewById<View>(R.id.hand).performClick()
        waitFor { s.findViewById<TextView>(R.id.tv_status).text == "待商家收货" }
        // After the waybill is sent, the status becomes 4 and the screen shows 待商家收货.
        assertEquals(listOf(4, 3), listOf(status(sale), sale.getIntValue("user_courier_company")))
        assertEquals("YT20240001", sale.getString("user_waybill_number"))
        // The exchanged goods come back; the buyer confirms receipt.
        server.afterSale(sale.getIntValue("id"), 5)
        val r = saleDetail(o, "商家已发货")
        assertTrue(texts(r.window.decorView).contains("顺丰  订单号：SF"))
        // Confirming receipt completes the after-sale with status 7.
        r.findViewById<View>(R.id.btn_right).performClick()
        waitFor { r.findViewById<TextView>(R.id.tv_status).text == "完成售后" }
        assertEquals(7, status(sale))
    }

    @Test
    fun aRefusedApplicationIsReappliedThenCancelled() {
        val o = paidOrder("13600136023")
        val sale = applied("13600136023", o)
        // Status 2 means refused; the right button then offers to apply again.
        server.afterSale(sale.getIntValue("id"), 2)
        val s = saleDetail(o, "拒绝售后")
        s.findViewById<View>(R.id.btn_right).performClick()
        fill(s, R.id.ll_sales_return, "换个尺码")
        // Applying again through the return-goods path resets the status to 1 and changes the type
        // to 3.
        assertEquals(listOf(1, 3), listOf(status(sale), sale.getIntValue("type")))
        val again = saleDetail(o, "售后中")
        assertEquals("撤销申请", again.findViewById<TextView>(R.id.btn_left).text)
        // 撤销申请 withdraws the application, closes the screen and sets status 0.
        again.findViewById<View>(R.id.btn_left).performClick()
        waitFor { again.isFinishing }
        assertEquals(0, status(sale))
    }
}
