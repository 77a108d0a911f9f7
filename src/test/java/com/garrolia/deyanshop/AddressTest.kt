/*
 * Drives the address screens against the shared test server: listing, adding with the province,
 * city and district picker, editing, choosing the default, deleting after a confirm, returning a
 * pick to checkout, and refusing an incomplete form. Helpers write address rows straight into the
 * server's db under its lock, open AddrActivity, and wait until its list adapter is set. Rows are
 * found through the adapter by consignee. Every test logs in the one phone first. Server answers
 * arrive on OkHttp threads and post to the main looper, so results are awaited with waitFor rather
 * than read at once.
 */
package com.garrolia.deyanshop

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.model.bean.AddrBean
import com.garrolia.deyanshop.ui.activity.AddrActivity
import com.garrolia.deyanshop.ui.activity.AddrEditActivity
import com.garrolia.deyanshop.ui.activity.R
import com.yiguo.adressselectorlib.AddressSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class AddressTest : AppTest() {
    /**
     * The server lives for the whole JVM, so rows for this phone pile up across tests; tests
     * therefore compare against counts taken beforehand or look rows up by id, never by absolute
     * count.
     */
    private val phone = "13700137000"

    /** Gives the user an address of its own on the server, as if added earlier; returns its id. */
    private fun seedAddr(consignee: String): Int = synchronized(server) {
        // Holding the server's monitor keeps reading the highest id and adding the new row
        // together, so two seeds cannot take the same id.
        val addrs = server.db().getJSONArray("addrs")
        // The new id is one past the largest in the whole table: ids 3 and 7 give 8. maxOf throws
        // on an empty array, so the table must already hold a row.
        val id = addrs.maxOf { (it as JSONObject).getIntValue("id") } + 1
        // uid is the logged-in user's id, so rows("addrs", phone) and addr(id) find the row. flag
        // 0 leaves the seeded address not the default.
        addrs.add(JSONObject(mapOf("id" to id, "uid" to server.user(phone).getIntValue("id"), "api_token" to "",
            "province" to "广东省", "city" to "深圳市", "area" to "南山区", "address" to "科技园1号",
            "phone" to phone, "consignee" to consignee, "flag" to 0)))
        id
    }

    /**
     * Gives null once the row is gone, which deletesAnAddressAfterConfirming waits on.
     */
    private fun addr(id: Int) = server.rows("addrs", phone).firstOrNull { (it as JSONObject).getIntValue("id") == id } as JSONObject?

    private fun openList(intent: Intent? = null): ActivityController<AddrActivity> {
        // An intent is passed only when given, so extras such as "type" reach the activity.
        val c = if (intent == null) Robolectric.buildActivity(AddrActivity::class.java)
        else Robolectric.buildActivity(AddrActivity::class.java, intent)
        c.setup()
        // setup returns before the server has answered, and the tests read the adapter right
        // after, so this waits until it is set.
        waitFor { c.get().findViewById<ListView>(R.id.addr_list).adapter != null }
        return c
    }

    /**
     * first throws NoSuchElementException when no row has that consignee; the delete test turns
     * that failure into its "row is gone" check.
     */
    private fun position(list: ListView, consignee: String): Int =
        (0 until list.adapter.count).first { (list.adapter.getItem(it) as AddrBean).consignee == consignee }

    /** The row of [consignee] as the list draws it, then its view [id]. */
    private fun rowView(list: ListView, consignee: String, id: Int): View =
        list.adapter.getView(position(list, consignee), null, list).findViewById(id)

    private fun pick(selector: AddressSelector, name: String) {
        // The selector's second child is taken as its list of choices; each pick moves it on a
        // level, so calls must go province, city, district in that order.
        val list = selector.getChildAt(1) as ListView
        // Throws if the name is not offered at the current level.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
        list.performItemClick(null, i, i.toLong())
    }

    private fun confirmDialog() {
        // Waits for the dialog to be showing before pressing its positive button; pressing earlier
        // would find no dialog or a stale one.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun addsAnAddressChoosingProvinceCityAndDistrict() {
        loginAs(phone)
        // Counted first because earlier tests may have left rows for this phone.
        val before = server.rows("addrs", phone).size
        val list = openList()
        list.get().findViewById<View>(R.id.addr_add_btn).performClick()
        val edit = launch<AddrEditActivity>(nextStarted(list.get()))
        edit.findViewById<EditText>(R.id.addr_name).setText("李四")
        edit.findViewById<EditText>(R.id.addr_phone).setText("13712345678")
        edit.findViewById<EditText>(R.id.addr_more_addr).setText("天河路1号")
        edit.findViewById<View>(R.id.addr_info).performClick()
        // The region picker opens as a popup window, so it is reached through the application
        // shadow rather than the activity's views.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val selector = popup.contentView.findViewById<AddressSelector>(R.id.address)
        pick(selector, "广东省")
        pick(selector, "广州市")
        pick(selector, "天河区")
        // The third pick closes the popup and writes the three names, joined by spaces, into
        // addr_info.
        assertFalse(popup.isShowing)
        assertEquals("广东省 广州市 天河区", edit.findViewById<TextView>(R.id.addr_info).text.toString())
        edit.findViewById<View>(R.id.addr_save).performClick()
        waitFor { edit.isFinishing }
        // The new row is taken as the last, since the server appends added rows.
        val added = server.rows("addrs", phone).map { it as JSONObject }.last()
        assertEquals(before + 1, server.rows("addrs", phone).size)
        assertEquals(listOf("广东省", "广州市", "天河区", "天河路1号", "李四", "13712345678"),
            listOf("province", "city", "area", "address", "consignee", "phone").map { added.getString(it) })
        // Back on the list, it is reloaded with the new address.
        list.pause().resume()
        // The reload is asynchronous, so the count is polled rather than read once.
        waitFor { list.get().findViewById<ListView>(R.id.addr_list).adapter.count == before + 1 }
    }

    @Test
    fun editsAnAddress() {
        loginAs(phone)
        val id = seedAddr("王五")
        val list = openList()
        rowView(list.get().findViewById(R.id.addr_list), "王五", R.id.addr_edit).performClick()
        val edit = launch<AddrEditActivity>(nextStarted(list.get()))
        // The edit screen is filled from the seeded row: region parts joined by spaces, street in
        // the detail field.
        assertEquals("广东省 深圳市 南山区", edit.findViewById<TextView>(R.id.addr_info).text.toString())
        assertEquals("科技园1号", edit.findViewById<EditText>(R.id.addr_more_addr).text.toString())
        edit.findViewById<EditText>(R.id.addr_more_addr).setText("科技园2号")
        edit.findViewById<View>(R.id.addr_save).performClick()
        waitFor { edit.isFinishing }
        assertEquals("科技园2号", addr(id)!!.getString("address"))
        // The consignee is unchanged, so saving kept the fields that were not edited.
        assertEquals("王五", addr(id)!!.getString("consignee"))
    }

    @Test
    fun makesAnotherAddressTheDefault() {
        loginAs(phone)
        val id = seedAddr("赵六")
        val list = openList()
        rowView(list.get().findViewById(R.id.addr_list), "赵六", R.id.addr_check).performClick()
        waitFor { addr(id)!!.getIntValue("flag") == 1 }
        // Only one row may carry flag 1 afterwards, so choosing this one cleared the earlier
        // default.
        assertEquals(1, server.rows("addrs", phone).count { (it as JSONObject).getIntValue("flag") == 1 })
    }

    @Test
    fun deletesAnAddressAfterConfirming() {
        loginAs(phone)
        // A second address lets the test check that only the chosen row leaves the list.
        seedAddr("吴九")
        val id = seedAddr("孙七")
        val list = openList()
        rowView(list.get().findViewById(R.id.addr_list), "孙七", R.id.addr_delete).performClick()
        // No delete request goes out before the dialog is confirmed. The "&" after the id keeps id
        // 12 from matching a request for 123.
        assertTrue(server.requests().none { it.contains("/addr/deleteById?id=$id&") })
        confirmDialog()
        waitFor { addr(id) == null }
        // position throws once the row has left the adapter, so a failure here means the list has
        // been redrawn without it.
        waitFor { runCatching { position(list.get().findViewById(R.id.addr_list), "孙七") }.isFailure }
        // Throws, and so fails the test, if the other address was removed too.
        position(list.get().findViewById(R.id.addr_list), "吴九")
    }

    @Test
    fun checkoutPicksAnAddressFromTheList() {
        loginAs(phone)
        seedAddr("周八")
        // With "type" set to "order", tapping a row returns it instead of opening it for editing.
        val list = openList(Intent(RuntimeEnvironment.getApplication(), AddrActivity::class.java).putExtra("type", "order"))
        val view = list.get().findViewById<ListView>(R.id.addr_list)
        val pos = position(view, "周八")
        view.performItemClick(null, pos, pos.toLong())
        val shadow = shadowOf(list.get())
        assertTrue(list.get().isFinishing)
        // The pick comes back with result code 2 and the adapter position in "addrselect";
        // CartTest hands OrderPayActivity a result of this shape.
        assertEquals(2, shadow.resultCode)
        assertEquals(pos, shadow.resultIntent.getIntExtra("addrselect", -1))
    }

    @Test
    fun aFormWithAnEmptyFieldIsRefused() {
        loginAs(phone)
        // The request log is shared across tests, so earlier add requests are counted and the
        // check below compares against that count.
        val adds = server.requests().count { it.contains("/addr/add") }
        val edit = Robolectric.buildActivity(AddrEditActivity::class.java).setup().get()
        val save = edit.findViewById<View>(R.id.addr_save)
        save.performClick()
        assertEquals("地址不能为空", lastToast())
        // The region is written straight into the view, skipping the popup; the save still
        // refuses, since the detail address is empty.
        edit.findViewById<TextView>(R.id.addr_info).text = "浙江省 杭州市 西湖区"
        save.performClick()
        assertEquals("地址不能为空", lastToast())
        edit.findViewById<EditText>(R.id.addr_more_addr).setText("文一路2号")
        save.performClick()
        // Checks run address first, then phone, then name; each refusal shows only the first
        // missing field.
        assertEquals("联系电话不能为空", lastToast())
        edit.findViewById<EditText>(R.id.addr_phone).setText("13712345678")
        save.performClick()
        assertEquals("姓名不能为空", lastToast())
        assertFalse(edit.isFinishing)
        // No add request was sent for any of the refused saves.
        assertEquals(adds, server.requests().count { it.contains("/addr/add") })
    }
}
