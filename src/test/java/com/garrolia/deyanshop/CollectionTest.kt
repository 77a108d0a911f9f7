/*
 * Exercises the favourite-goods, favourite-shop and browsing-history screens under Robolectric
 * against the test server's JSON tables. seedFavs rewrites one phone's rows in "gcolls" or
 * "scolls" while holding the server's monitor, the activity is built, and results are read back
 * two ways: from the laid-out RecyclerView through row and names, and from the server through
 * favs. Removal goes through removeRow, which taps tv_right, then a row's tick view, then
 * btn_cancel_collection, in that order. The history test needs no login and sets DataUtils.history
 * before the screen is built.
 */
package com.garrolia.deyanshop

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.BrowsingHistoryActivity
import com.garrolia.deyanshop.ui.activity.ProductCollectionActivity
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.ShopNameCollectionActivity
import com.garrolia.deyanshop.utils.DataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CollectionTest : AppTest() {
    /**
     * The single account whose favourites every test seeds and whose server rows favs filters by.
     */
    private val phone = "13900139000"

    /** Makes the user's favourites in [table] ("gcolls"/"scolls") exactly [ids] of key [key]. */
    private fun seedFavs(table: String, key: String, vararg ids: Int) = synchronized(server) {
        // The whole delete-then-insert runs inside synchronized(server), so the table is edited
        // under the server object's monitor.
        val rows = server.db().getJSONArray(table)
        val uid = server.user(phone).getIntValue("id")
        // Dropping every existing row of this uid first makes the final set exactly ids, whatever
        // earlier seeding left behind.
        rows.removeIf { (it as JSONObject).getIntValue("uid") == uid }
        for (id in ids) {
            // Each new id is one more than the table's current maximum, or 1 on an empty table,
            // recomputed after every add. On an empty table, seeding 2 then 3 gives row ids 1 and
            // 2.
            val next = (rows.maxOfOrNull { (it as JSONObject).getIntValue("id") } ?: 0) + 1
            rows.add(JSONObject(mapOf("id" to next, "uid" to uid, key to id)))
        }
    }

    /**
     * Sorting makes the comparison independent of the order the server stores rows in.
     */
    private fun favs(table: String, key: String) =
        server.rows(table, phone).map { (it as JSONObject).getIntValue(key) }.sorted()

    private fun recycler(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler)

    /** Row [pos] as laid out on screen. */
    private fun row(a: Activity, pos: Int): View {
        val rv = recycler(a)
        // The explicit measure and layout to 480 by 2000 inside the condition give the
        // RecyclerView a size so it can bind holders. The pass repeats until position pos has one.
        waitFor { rv.measure(0, 0); rv.layout(0, 0, 480, 2000); rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun names(a: Activity): List<String> {
        val rv = recycler(a)
        // Each position goes through row, so it is laid out before its tv_name is read.
        return (0 until rv.adapter!!.itemCount).map { row(a, it).findViewById<TextView>(R.id.tv_name).text.toString() }
    }

    private fun count(a: Activity) = recycler(a).adapter!!.itemCount

    private fun confirmDialog() {
        // The positive button is clicked only once the latest dialog shows. Idling the main looper
        // afterwards runs any work it posted before the caller asserts.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens edit mode, ticks row [pos] and removes it. */
    private fun removeRow(a: Activity, pos: Int, check: Int) {
        a.findViewById<View>(R.id.tv_right).performClick()
        row(a, pos).findViewById<View>(check).performClick()
        a.findViewById<View>(R.id.btn_cancel_collection).performClick()
    }

    @Test
    fun favouriteGoodsAreListedAndRemovedInEditMode() {
        loginAs(phone)
        seedFavs("gcolls", "gid", 2, 3)
        val screen = Robolectric.buildActivity(ProductCollectionActivity::class.java).setup().get()
        waitFor { count(screen) == 2 }
        assertEquals(listOf("烟台红富士苹果5斤", "修身休闲裤"), names(screen))
        // After row 0 goes, gcolls keeps gid 2, so row 0 held gid 3. The list is not in seeded
        // order.
        removeRow(screen, 0, R.id.img_item_select)
        waitFor { lastToast() == "删除成功" && count(screen) == 1 }
        assertEquals(listOf(2), favs("gcolls", "gid"))
        assertEquals(listOf("修身休闲裤"), names(screen))
    }

    @Test
    fun favouriteShopsAreListedAndRemovedInEditMode() {
        loginAs(phone)
        seedFavs("scolls", "sid", 2, 3)
        val screen = Robolectric.buildActivity(ShopNameCollectionActivity::class.java).setup().get()
        waitFor { count(screen) == 2 }
        assertEquals(listOf("数码港", "鲜果园"), names(screen))
        // Here removing row 1 leaves sid 3, so row 1 held sid 2, the reverse of the goods case.
        removeRow(screen, 1, R.id.chb_item_select)
        waitFor { lastToast() == "删除成功" && count(screen) == 1 }
        assertEquals(listOf(3), favs("scolls", "sid"))
        assertEquals(listOf("数码港"), names(screen))
    }

    @Test
    fun selectAllThenRemoveEmptiesBothLists() {
        loginAs(phone)
        seedFavs("gcolls", "gid", 2, 3)
        seedFavs("scolls", "sid", 2, 3)
        // After tv_right, the click on img_select stands in for ticking every row, so one remove
        // click should bring the count to 0.
        fun removeAll(a: Activity) {
            waitFor { count(a) == 2 }
            a.findViewById<View>(R.id.tv_right).performClick()
            a.findViewById<View>(R.id.img_select).performClick()
            a.findViewById<View>(R.id.btn_cancel_collection).performClick()
            waitFor { lastToast() == "删除成功" && count(a) == 0 }
        }
        removeAll(Robolectric.buildActivity(ProductCollectionActivity::class.java).setup().get())
        assertEquals(listOf<Int>(), favs("gcolls", "gid"))
        removeAll(Robolectric.buildActivity(ShopNameCollectionActivity::class.java).setup().get())
        assertEquals(listOf<Int>(), favs("scolls", "sid"))
    }

    @Test
    fun removingWithNothingChosenIsRefused() {
        loginAs(phone)
        seedFavs("gcolls", "gid", 2)
        seedFavs("scolls", "sid", 2)
        val goods = Robolectric.buildActivity(ProductCollectionActivity::class.java).setup().get()
        val shops = Robolectric.buildActivity(ShopNameCollectionActivity::class.java).setup().get()
        waitFor { count(goods) == 1 && count(shops) == 1 }
        // Counting editByUid requests before and after proves the refused removals never reached
        // the server, not just that the rows survived.
        val before = server.requests().count { it.contains("collection/editByUid") }
        // No row is ticked before the remove button, and each screen answers with its own toast
        // text.
        goods.findViewById<View>(R.id.tv_right).performClick()
        goods.findViewById<View>(R.id.btn_cancel_collection).performClick()
        assertEquals("请选择一个商品!", lastToast())
        shops.findViewById<View>(R.id.tv_right).performClick()
        shops.findViewById<View>(R.id.btn_cancel_collection).performClick()
        assertEquals("请选中一个!", lastToast())
        assertEquals(before, server.requests().count { it.contains("collection/editByUid") })
        assertEquals(listOf(2), favs("gcolls", "gid"))
        assertEquals(listOf(2), favs("scolls", "sid"))
    }

    @Test
    fun browsingHistoryListsViewedGoodsAndClearsAfterConfirming() {
        // What ProductDetailActivity leaves after two goods were viewed, newest first.
        DataUtils.history = mutableListOf(GoodsBean(id = 6, name = "快充数据线", `object` = 1), GoodsBean(id = 5, name = "9块9包邮零食", `object` = 1))
        // The history is set before the activity is built so the screen has it when it is created.
        val screen = Robolectric.buildActivity(BrowsingHistoryActivity::class.java).setup().get()
        assertEquals(listOf("快充数据线", "9块9包邮零食"), names(screen))
        // Row 1 is the second listed item, id 5, so the detail intent must carry goodid 5.
        row(screen, 1).performClick()
        val detail = nextStarted(screen)
        assertEquals(ProductDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(5, detail.getIntExtra("goodid", 0))
        // On this screen tv_right asks to clear, and the clear takes effect only once the dialog's
        // positive button is pressed.
        screen.findViewById<View>(R.id.tv_right).performClick()
        confirmDialog()
        assertEquals(0, count(screen))
        assertTrue(DataUtils.history!!.isEmpty())
        // A null default lets the check tell a stored empty string apart from a missing
        // "historyProduct" key.
        assertEquals("", screen.getSharedPreferences("historyProduct", 0).getString("historyProduct", null))
    }
}
