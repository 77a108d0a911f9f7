/*
 * Robolectric tests for the product detail screen and its comment list, run against the shared
 * test server: they click through the spec dialog, then check toasts, started intents, DataUtils
 * state and the server's stored rows. open launches ProductDetailActivity with goodid and
 * goodobject extras and waits until its shopShareBillShowFragment has a view, after which v looks
 * views up inside that fragment. byText finds labels in dialogs, and sku drives the most recent
 * dialog: tap items, set quantity, confirm. Tests that edit the server's db lock on server while
 * doing so and undo their edits in finally.
 */
package com.garrolia.deyanshop

import android.app.Dialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.bgabanner.BGABanner
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.ui.activity.BusinessActivity
import com.garrolia.deyanshop.ui.activity.CommentMainActivity
import com.garrolia.deyanshop.ui.activity.ImageActivity
import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.ui.activity.OrderPayActivity
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.DataUtils
import com.handmark.pulltorefresh.library.PullToRefreshListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ProductTest : AppTest() {
    /**
     * The fragment's view appears only after launch, so waiting here lets v's non-null assertions
     * hold.
     */
    private fun open(gid: Int, obj: Int): ProductDetailActivity {
        val a = launch<ProductDetailActivity>(Intent().setClassName("x", ProductDetailActivity::class.java.name)
                .putExtra("goodid", gid).putExtra("goodobject", obj))
        waitFor { a.shopShareBillShowFragment?.view != null }
        return a
    }

    private fun ProductDetailActivity.v(id: Int): View = shopShareBillShowFragment!!.view!!.findViewById(id)

    /**
     * Depth-first, pre-order search for a TextView whose text equals t exactly; it returns the
     * first match in child order, or null if there is none.
     */
    private fun View.byText(t: String): View? {
        if (this is TextView && text.toString() == t) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).byText(t)?.let { return it }
        return null
    }

    /** The spec dialog: tap the chosen items, set the quantity, confirm. */
    private fun sku(vararg items: String, amount: String? = null): Dialog {
        val d = ShadowDialog.getLatestDialog()
        waitFor { true }
        // The !! fails the test at once if a label isn't in the dialog.
        for (it in items) d.window!!.decorView.byText(it)!!.performClick()
        // A null amount leaves the field as it is; an empty string clears it, which the buy-now
        // test uses to get the missing-quantity toast.
        if (amount != null) d.findViewById<EditText>(R.id.tvAmount).setText(amount)
        d.findViewById<View>(R.id.rlConfirm).performClick()
        return d
    }

    @Test
    fun detailShowsGoodsSpecsShopShareAndJoinsHistory() {
        // Opening goods 2 and then goods 1 means history must list 1 ahead of 2, and hold 1 only
        // once.
        open(2, 1)
        val a = open(1, 1)
        assertEquals("纯棉圆领T恤", (a.v(R.id.good_show_name) as TextView).text.toString())
        assertTrue((a.v(R.id.good_show_price) as TextView).text.startsWith("￥59.00"))
        assertEquals(2, (a.v(R.id.good_show_img) as BGABanner).itemCount)
        assertEquals(listOf(1, 2), DataUtils.history!!.take(2).map { it.id })
        assertEquals(1, DataUtils.history!!.count { it.id == 1 })
        // A goods with a video shows its first frame ahead of the slides.
        assertEquals(2, (open(7, 1).v(R.id.good_show_img) as BGABanner).itemCount)
        a.v(R.id.sku_btn).performClick()
        val d = ShadowDialog.getLatestDialog()
        // The spec items fill in after the dialog shows, so the test waits for the last size
        // before checking every group and item.
        waitFor { d.window!!.decorView.byText("XL") != null }
        for (t in listOf("颜色", "白色", "黑色", "尺码", "M", "L")) assertTrue(t, d.window!!.decorView.byText(t) != null)
        d.dismiss()
        a.findViewById<View>(R.id.tv_right).performClick()
        // The right-hand toolbar button must show a new dialog, not re-show the spec dialog.
        assertTrue(ShadowDialog.getLatestDialog() !== d && ShadowDialog.getLatestDialog().isShowing)
        a.v(R.id.goods_customer).performClick()
        waitFor { ShadowDialog.getLatestDialog().window!!.decorView.byText("400-000-0000") != null }
        a.v(R.id.shop_show_into).performClick()
        // The shop entry must start BusinessActivity with seller id 1.
        val shop = nextStarted(a)
        assertEquals(BusinessActivity::class.java.name, shop.component!!.className)
        assertEquals(1, shop.getIntExtra("sellerid", 0))
    }

    @Test
    fun addToCartPutsTheChosenSpecOnTheServer() {
        val phone = "13800138000"
        loginAs(phone)
        // Counting existing goods-9 rows first keeps the check valid when other tests have already
        // added some.
        val before = server.cart(phone).count { (it as JSONObject).getIntValue("goodsid") == 9 }
        val a = open(9, 2)
        a.v(R.id.ll_add_car).performClick()
        // Confirming with nothing chosen must give the no-spec toast and add nothing.
        sku()
        assertEquals("未选择规格！", lastToast())
        val d = sku("10包/箱", amount = "3")
        waitFor { lastToast() == "添加购物车成功！" }
        val row = server.cart(phone).map { it as JSONObject }.first { it.getIntValue("goodsid") == 9 && it.getString("key_id") == "902" }
        assertTrue(row.getIntValue("num") >= 3)
        assertEquals(before + 1, server.cart(phone).count { (it as JSONObject).getIntValue("goodsid") == 9 })
        assertTrue(!d.isShowing)
    }

    @Test
    fun quantityStaysWithin1To999AndGuestsAreSentToLogin() {
        val a = open(9, 2)
        a.v(R.id.ll_add_car).performClick()
        val d = ShadowDialog.getLatestDialog()
        val amount = d.findViewById<EditText>(R.id.tvAmount)
        // Minus at 1 leaves the quantity at 1.
        d.findViewById<View>(R.id.ivMinus).performClick()
        assertEquals("1", amount.text.toString())
        // Enter clamps what was typed: 5000 becomes 999, 0 becomes 1, and 998 is kept.
        for ((typed, held) in listOf("5000" to "999", "0" to "1", "998" to "998")) {
            amount.setText(typed)
            amount.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            assertEquals(held, amount.text.toString())
        }
        // Plus from 998 reaches 999, and at the cap the plus button stops being clickable.
        d.findViewById<View>(R.id.ivPlus).performClick()
        assertEquals("999", amount.text.toString())
        assertTrue(!d.findViewById<View>(R.id.ivPlus).isClickable)
        // A guest (flag -10) confirming is sent to login.
        DataUtils.userBean!!.flag = -10
        sku("5包/箱")
        assertEquals(LoginActivity::class.java.name, nextStarted(a).component!!.className)
    }

    @Test
    fun buyNowOpensCheckoutWithThatSpec() {
        loginAs("13800138000")
        val a = open(9, 2)
        a.v(R.id.ll_now_buy).performClick()
        // An empty quantity is refused with a toast; the dialog stays, so the next sku call reuses
        // it.
        sku(amount = "")
        assertEquals("请输入购买数量", lastToast())
        sku("10包/箱", amount = "2")
        val pay = nextStarted(a)
        assertEquals(OrderPayActivity::class.java.name, pay.component!!.className)
        assertEquals("shop", pay.getStringExtra("buytype"))
        // The chosen spec is handed to checkout as entry 0 of the postCar map.
        val car = (DataUtils.datas["postCar"] as Map<*, *>)[0] as CarBean
        assertEquals(listOf("902", "10包/箱", "2", "290.0"), listOf(car.key_id, car.key_name, car.num.toString(), car.price.toString()))
    }

    @Test
    fun buyAndCartWantAChoiceInEverySpecGroup() {
        loginAs("13800138000")
        // Counts /car/add requests in the server's log, so the test can show that refused confirms
        // send none.
        val adds = { server.requests().count { it.contains("/car/add") } }
        val sent = adds()
        val a = open(1, 1)
        a.v(R.id.ll_now_buy).performClick()
        val d = sku()
        assertEquals("未选择规格！", lastToast())
        // Choosing in only one of the two groups (colour, size) is refused: the dialog stays open
        // and nothing starts.
        sku("白色")
        assertEquals("规格选择错误，或者规格未选择完全！", lastToast())
        assertTrue(d.isShowing)
        assertNull(shadowOf(a).nextStartedActivity)
        d.dismiss()
        a.v(R.id.ll_add_car).performClick()
        // Cleared so that lastToast reflects only the confirm that follows.
        ShadowToast.reset()
        sku("黑色")
        assertEquals("规格选择错误，或者规格未选择完全！", lastToast())
        // Completing the choice adds it, the only add sent.
        sku("L")
        waitFor { lastToast() == "添加购物车成功！" }
        assertEquals(sent + 1, adds())
    }

    @Test
    fun anOpenGroupIsListedAndJoiningItNeedsTheMinimumThenOpensGroupCheckout() {
        loginAs("13800138000")
        // Goods at index 7 gets label spec 3, which the later comment names as the group minimum;
        // finally sets it back to 1.
        val label = server.db().getJSONArray("goods").getJSONObject(7).getJSONObject("label")
        label["spec"] = 3
        val lead = server.user("13700137000").getIntValue("id")
        val oid = 9001
        synchronized(server) {
            // Copies the first stored order as a template and turns it into an open group order
            // for goods 8, led by another user, still needing 1 person, with detail spec 801.
            val o = JSON.parseObject(server.db().getJSONArray("orders").getJSONObject(0).toJSONString())
            o.putAll(mapOf("id" to oid, "uid" to lead, "gid" to 8, "still_numbers" to 1, "group_status" to 2, "user_type" to 0, "parent_id" to 0))
            o.getJSONArray("details").getJSONObject(0).putAll(mapOf("goodsid" to 8, "spec_key" to "801", "orderid" to oid))
            server.db().getJSONArray("orders").add(o)
        }
        try {
            val a = open(8, 1)
            val tv = a.v(R.id.tv_num_people_share_bill) as TextView
            // That one open order yields the "1 person grouping" line on the detail.
            waitFor { tv.text.toString() == "1人正在拼团，可直接参与" }
            val list = a.v(R.id.recycler_share_bill_ing) as RecyclerView
            waitFor { list.findViewHolderForAdapterPosition(0) != null }
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_spelling_now).performClick()
            // The goods' group minimum (3) is where the quantity starts and stops.
            val amount = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.tvAmount)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivMinus).performClick()
            assertEquals("3", amount.text.toString())
            // A quantity of 2 is below the minimum of 3, so it is refused with a toast; 3 is
            // accepted and opens group checkout.
            sku("1.8L", amount = "2")
            assertEquals("3件起拼", lastToast())
            sku(amount = "3")
            val pay = nextStarted(a)
            assertEquals("shopGroup", pay.getStringExtra("buytype"))
            val car = (DataUtils.datas["postCar"] as Map<*, *>)[0] as CarBean
            // The checkout row points at the joined order through parent_id and carries spec 802
            // at 79.0 with quantity 3.
            assertEquals(listOf(oid, 79.0, "802", 3), listOf(car.parent_id, car.price, car.key_id, car.num))
        } finally {
            label["spec"] = 1
            synchronized(server) { server.db().getJSONArray("orders").removeIf { (it as JSONObject).getIntValue("id") == oid } }
        }
    }

    @Test
    fun favouriteGoesOnAndOff() {
        val phone = "13800138000"
        loginAs(phone)
        val uid = server.user(phone).getIntValue("id")
        // Reads the stored favourite for this user and goods 3 straight from the server's gcolls.
        fun faved() = synchronized(server) { server.db().getJSONArray("gcolls").any { (it as JSONObject).getIntValue("uid") == uid && it.getIntValue("gid") == 3 } }
        val a = open(3, 1)
        val icon = a.v(R.id.good_show_cimg) as ImageView
        // Taking the starting state makes the test hold either way; after three toggles it ends
        // opposite to was.
        val was = faved()
        icon.performClick()
        waitFor { faved() != was }
        icon.performClick()
        waitFor { faved() == was }
        icon.performClick()
        waitFor { faved() != was }
        // Reopened, the detail shows the stored state.
        val b = open(3, 1)
        // The resource id the icon's drawable was made from, or null when the icon has no drawable
        // yet.
        val drawn = { (b.v(R.id.good_show_cimg) as ImageView).drawable?.let { shadowOf(it).createdFromResId } }
        waitFor { drawn() == if (faved()) R.mipmap.ic_like_fill else R.mipmap.ic_like }
    }

    @Test
    fun commentsAreListedFilteredPagedAndImagesOpenFullScreen() {
        val evals = server.db().getJSONArray("evals")
        synchronized(server) {
            // Adds twelve reviews for goods 5: eleven 5-star with no images, and #12 at 1 star
            // with one image. So the list shows 10 rows, then 12 after paging, 1 under the bad
            // filter and 1 under the picture filter.
            for (i in 1..12) evals.add(JSONObject(mapOf("id" to 9000 + i, "gid" to 5, "uid" to 1, "oid" to 0, "star" to if (i == 12) 1 else 5,
                    "spec" to "麻辣", "content" to "评价$i", "anonymous" to 0, "created_at" to "2024-05-01 10:00:00",
                    "image" to if (i == 12) listOf("evaluation_image/bad.png") else listOf<String>())))
        }
        try {
            val a = open(5, 1)
            a.v(R.id.shop_show_content_main).performClick()
            val c = launch<CommentMainActivity>(nextStarted(a))
            val list = c.findViewById<PullToRefreshListView>(R.id.comment_list).refreshableView
            // Counts review rows only, leaving out the list's header and footer views.
            val rows = { list.adapter.count - list.headerViewsCount - list.footerViewsCount }
            waitFor { rows() == 10 }
            pullUp(c.findViewById(R.id.comment_list))
            waitFor { rows() == 12 }
            c.findViewById<View>(R.id.shop_show_comment_bad).performClick()
            waitFor { rows() == 1 }
            c.findViewById<View>(R.id.shop_show_comment_pic).performClick()
            waitFor { rows() == 1 && list.adapter.getItem(list.headerViewsCount).toString().contains("bad.png") }
            waitFor { list.childCount > list.headerViewsCount }
            val grid = list.getChildAt(list.headerViewsCount).findViewById<android.widget.GridView>(R.id.shop_show_comment_img_list)
            // Builds a cell from the grid's adapter and clicks its image, since the cell may not
            // be laid out yet.
            grid.adapter.getView(0, null, grid).findViewById<View>(R.id.item_comment_imgview).performClick()
            val img = nextStarted(c)
            assertEquals(ImageActivity::class.java.name, img.component!!.className)
            assertEquals("evaluation_image/bad.png", img.getStringExtra("imgPath"))
            launch<ImageActivity>(img)
        } finally {
            // Drops every review this test added, by their ids above 9000.
            synchronized(server) { evals.removeIf { (it as JSONObject).getIntValue("id") > 9000 } }
        }
    }

    /**
     * Scrolls the inner list to its end, then feeds the pull-to-refresh view a drag upward to
     * trigger loading the next page.
     */
    private fun pullUp(ptr: PullToRefreshListView) {
        val list: ListView = ptr.refreshableView
        // Twenty scrolls, each of one list height, reach the end of a list of up to 20 screens.
        repeat(20) { list.scrollListBy(list.height) }
        val x = ptr.width / 2f
        val h = ptr.height.toFloat()
        var t = 0L
        // Each event gets a time 1 ms after the last, so the view sees them in order.
        fun ev(action: Int, y: Float) = android.view.MotionEvent.obtain(0, t++, action, x, y, 0).also { ptr.dispatchTouchEvent(it) }
        ev(android.view.MotionEvent.ACTION_DOWN, h - 10)
        // Twenty moves, each h/20 higher than the last, carry the finger from 10 px above the
        // bottom to 10 px above the top.
        for (y in 1..20) ev(android.view.MotionEvent.ACTION_MOVE, h - 10 - y * h / 20)
        ev(android.view.MotionEvent.ACTION_UP, 0f)
    }
}
