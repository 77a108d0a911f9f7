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
import com.garrolia.deyanshop.ui.activity.MainActivity
import com.garrolia.deyanshop.ui.activity.OrderDetailActivity
import com.garrolia.deyanshop.ui.activity.PublishCommentActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.fragment.AllOrderFragment
import com.garrolia.deyanshop.ui.fragment.OrderFragment
import com.garrolia.deyanshop.ui.fragment.OrderGroupChildFragment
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

private fun call(path: String, body: Any? = null): JSONObject {
    val b = Request.Builder().url(AppTest.server.baseUrl() + path)
    if (body != null) b.post(RequestBody.create(MediaType.parse("application/json"), JSON.toJSONString(body)))
    return JSON.parseObject(OkHttpClient().newCall(b.build()).execute().body()!!.string())
}

/** Places an unpaid order through the server's own order/add (group buy when userType is 0); returns the row. */
private fun placeOrder(phone: String, gid: Int, spec: String, userType: Int = 1, parent: Int = 0): JSONObject {
    val d = mapOf("user_type" to userType, "parent_id" to parent, "sellerid" to 1, "consignee" to "王五", "addr" to "北京市 东城区 1号",
        "phone" to phone, "pay_money" to 20, "details" to listOf(mapOf("goodsid" to gid, "spec_key" to spec, "num" to 1)))
    val r = call("/api/v3/order/add", mapOf("api_token" to AppTest.server.token(phone), "data" to listOf(d)))
    check(r.getString("code") == "1") { r }
    return AppTest.server.orders(phone).map { it as JSONObject }.maxByOrNull { it.getIntValue("id") }!!
}

/** A new user (SMS login registers an unknown phone). */
private fun register(phone: String) = phone.also { call("/api/v1/user/loginByPhoneIdentity?phone=$it") }

private fun texts(v: View): String = when {
    v.visibility != View.VISIBLE -> ""
    v is TextView -> v.text.toString() + " "
    v is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
    else -> ""
}

/** Runs [act] and waits for the dialog it shows. */
private fun AppTest.dialogAfter(act: () -> Unit): Dialog {
    val before = ShadowDialog.getLatestDialog()
    act()
    waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
    return ShadowDialog.getLatestDialog()
}

private fun AppTest.confirm(act: () -> Unit) =
    (dialogAfter(act) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

class OrderTest : AppTest() {
    private fun find(fm: FragmentManager, pick: (Fragment) -> Boolean): Fragment? =
        fm.fragments.firstOrNull(pick) ?: fm.fragments.firstNotNullOfOrNull { find(it.childFragmentManager, pick) }

    private fun orderTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabHost>(R.id.main_tabHost).tabWidget.getChildTabViewAt(3).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is OrderFragment && it.isResumed } }
        return main
    }

    /** The rows the normal (type 1) or purchase (type 2) list of a state tab shows. */
    private fun rows(main: MainActivity, state: Int, type: Int = 1): List<View> {
        val f = find(main.supportFragmentManager) {
            it is AllOrderFragment && it.requireArguments().getInt("state") == state && it.requireArguments().getInt("type") == type
        }!!
        val lv = f.requireView().findViewById<PullToRefreshListView>(R.id.order_list).refreshableView
        val a = lv.adapter ?: return emptyList()
        return (0 until a.count).map { a.getView(it, null, lv) }.filter { it.findViewById<View>(R.id.item_order_state) != null }
    }

    private fun groupList(main: MainActivity, status: Int): RecyclerView = find(main.supportFragmentManager) {
        it is OrderGroupChildFragment && it.requireArguments().getInt("type") == status
    }!!.requireView().findViewById(R.id.order_list)

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun detail(intent: Intent): OrderDetailActivity =
        launch<OrderDetailActivity>(intent).also { d -> waitFor { d.orderBean != null } }

    private fun OrderDetailActivity.state(s: String) = waitFor { findViewById<TextView>(R.id.order_detail_state).text == s }

    @Test
    fun orderTabListsNormalPurchaseAndGroupOrdersInTheirStateTabs() {
        val phone = register("13600136001")
        loginAs(phone)
        placeOrder(phone, 3, "301")
        placeOrder(phone, 9, "901", 2)
        val group = placeOrder(phone, 2, "201", 0)
        val main = orderTab()
        waitFor { rows(main, 1).isNotEmpty() && rows(main, 1, 2).isNotEmpty() && groupList(main, 1).childCount > 0 }
        assertEquals(listOf("德元自营旗舰店 待付款 共1件商品 20.00元 取消订单 去支付 "), rows(main, 1).map { texts(it) })
        assertTrue(texts(rows(main, 1, 2).single()).contains("企业采购 待付款"))
        assertTrue(texts(groupList(main, 1)).contains("待付款 修身休闲裤"))
        assertEquals(0, rows(main, 2).size)
        // Closing a group order from its list.
        confirm { groupList(main, 1).getChildAt(0).click(R.id.btn_one) }
        waitFor { group.getIntValue("group_status") == 0 }
        assertEquals(0, group.getIntValue("state"))
    }

    @Test
    fun payAnswersUnpaidAndCancelMovesTheOrderToClosed() {
        val phone = register("13600136002")
        loginAs(phone)
        val o = placeOrder(phone, 3, "301")
        val main = orderTab()
        waitFor { rows(main, 1).size == 1 }
        val pay = dialogAfter { rows(main, 1)[0].click(R.id.item_order_ok) }
        pay.findViewById<View>(R.id.ali_pay).performClick()
        waitFor { lastToast() == "支付已取消" }
        assertTrue(server.requests().any { it.contains("/api/v3/alipay/pay") })
        assertEquals(1, o.getIntValue("state"))
        confirm { rows(main, 1)[0].click(R.id.item_order_cancel) }
        waitFor { lastToast() == "订单取消成功" && rows(main, 1).isEmpty() }
        assertEquals(0, o.getIntValue("state"))
    }

    @Test
    fun remindTellsTheUserAndReceiptMovesTheOrderToEvaluate() {
        val phone = register("13600136003")
        loginAs(phone)
        server.pay(placeOrder(phone, 3, "301").getString("payno"))
        val sent = placeOrder(phone, 6, "601")
        server.pay(sent.getString("payno"))
        server.ship(sent.getIntValue("id"))
        val main = orderTab()
        waitFor { rows(main, 2).size == 1 && rows(main, 3).size == 1 }
        rows(main, 2)[0].click(R.id.item_order_ok)
        waitFor { lastToast() == "提醒成功！请耐心等待" }
        confirm { rows(main, 3)[0].click(R.id.item_order_ok) }
        waitFor { lastToast() == "收货成功" && rows(main, 3).isEmpty() }
        assertEquals(4, sent.getIntValue("state"))
    }

    @Test
    fun orderDetailShowsTheOrderAndEachButtonActs() {
        val phone = register("13600136004")
        loginAs(phone)
        val toPay = placeOrder(phone, 3, "301")
        val paid = placeOrder(phone, 6, "601").also { server.pay(it.getString("payno")) }
        val sent = placeOrder(phone, 8, "801").also { server.pay(it.getString("payno")); server.ship(it.getIntValue("id")) }
        val main = orderTab()
        waitFor { rows(main, 3).size == 1 }
        rows(main, 3)[0].findViewById<ListView>(R.id.item_order_list).performItemClick(null, 0, 0)
        val d = detail(shadowOf(main).nextStartedActivity)
        d.state("待收货")
        val all = texts(d.window.decorView)
        assertTrue(all, all.contains("家用电热水壶") && all.contains("共1件商品") && all.contains(sent.getString("waybill_number")))
        assertEquals("￥ 20.00", d.findViewById<TextView>(R.id.order_detail_actual).text)
        d.findViewById<View>(R.id.tv_express_order_no_copy).performClick()
        val clip = d.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(sent.getString("waybill_number"), clip.primaryClip!!.getItemAt(0).text)
        confirm { d.findViewById<View>(R.id.order_detail_ok).performClick() }
        d.state("待评价")
        assertEquals(4, sent.getIntValue("state"))
        d.findViewById<View>(R.id.order_detail_ok).performClick()
        assertEquals(PublishCommentActivity::class.java.name, nextStarted(d).component!!.className)

        val p = detail(Intent(d, OrderDetailActivity::class.java).putExtra("OrderDetailid", paid.getString("id")))
        p.state("待发货")
        p.findViewById<View>(R.id.order_detail_ok).performClick()
        assertEquals("已提醒商家，请耐心等待", lastToast())

        val u = detail(Intent(d, OrderDetailActivity::class.java).putExtra("OrderDetailid", toPay.getString("id")))
        u.state("待付款")
        assertNotNull(dialogAfter { u.findViewById<View>(R.id.order_detail_ok).performClick() }.findViewById(R.id.ali_pay))
        confirm { u.findViewById<View>(R.id.order_detail_cancel).performClick() }
        u.state("已取消")
        assertEquals(0, toPay.getIntValue("state"))
    }

    @Test
    fun groupOrderDetailButtonsActThroughTheGroupStates() {
        val phone = register("13600136005")
        loginAs(phone)
        val closing = placeOrder(phone, 5, "502", 0)
        val lead = placeOrder(phone, 5, "501", 0)
        val main = orderTab()
        waitFor { groupList(main, 0).adapter!!.itemCount == 2 }
        groupList(main, 0).getChildAt(0).click(R.id.root_view)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(lead.getIntValue("gid"), intent.getIntExtra("gid", 0))
        val d = detail(intent)
        d.state("待付款")
        assertNotNull(dialogAfter { d.findViewById<View>(R.id.order_detail_ok).performClick() }.findViewById(R.id.ali_pay))
        val c = detail(Intent(intent).putExtra("OrderDetailid", closing.getString("id")))
        c.state("待付款")
        confirm { c.findViewById<View>(R.id.order_detail_cancel).performClick() }
        c.state("已取消")

        server.pay(lead.getString("payno"))
        val g = detail(intent)
        g.state("拼单中")
        val share = dialogAfter { g.findViewById<View>(R.id.order_detail_ok).performClick() } as AlertDialog
        assertEquals("微信", share.listView.adapter.getItem(0))
        // A second buyer fills the group, the seller ships, the leader receives.
        val other = register("13600136015")
        server.pay(placeOrder(other, 5, "501", 0, lead.getIntValue("id")).getString("payno"))
        val full = detail(intent)
        full.state("待发货")
        full.findViewById<View>(R.id.order_detail_ok).performClick()
        assertEquals("已提醒商家，请耐心等待", lastToast())
        server.ship(lead.getIntValue("id"))
        val sent = detail(intent)
        sent.state("待收货")
        confirm { sent.findViewById<View>(R.id.order_detail_ok).performClick() }
        sent.state("待评价")
        assertEquals(7, lead.getIntValue("group_status"))
        sent.findViewById<View>(R.id.order_detail_ok).performClick()
        assertEquals(PublishCommentActivity::class.java.name, nextStarted(sent).component!!.className)
    }

    @Test
    fun evaluateWithStarsTextAnonymityAndAPickedImage() {
        val phone = register("13600136006")
        loginAs(phone)
        val o = placeOrder(phone, 7, "701")
        server.pay(o.getString("payno")); server.ship(o.getIntValue("id"))
        call("/api/v3/order/modifyById", mapOf("api_token" to server.token(phone), "id" to o.getString("id"), "state" to "4"))
        val photo = File.createTempFile("shot", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(photo.path)) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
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
        row.click(R.id.publish_comment_anonymous)
        row.click(R.id.select_img_big)
        waitFor { list.getChildAt(0).findViewById<RecyclerView>(R.id.publish_comment_img_list).adapter?.itemCount == 1 }
        texts(c.window.decorView).let { assertTrue(it, it.contains("提交评价")) }
        c.findViewById<ViewGroup>(android.R.id.content).let { root ->
            fun btn(v: View): View? = if (v is TextView && v.text == "提交评价") v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { btn(g.getChildAt(it)) } }
            btn(root)!!.performClick()
        }
        waitFor { o.getJSONArray("details").getJSONObject(0).getIntValue("eval_status") == 1 }
        val eval = server.db().getJSONArray("evals").map { it as JSONObject }.last { it.getIntValue("oid") == o.getIntValue("id") }
        assertEquals(4, eval.getIntValue("star"))
        assertEquals("很好用", eval.getString("content"))
        assertEquals(1, eval.getIntValue("anonymous"))
        val key = eval.getJSONArray("image").getString(0)
        assertTrue(key, key.startsWith("evaluation_image/") && key.endsWith(".jpg"))
        waitFor { server.`object`(key) != null }
        assertEquals(5, o.getIntValue("state"))
    }
}
