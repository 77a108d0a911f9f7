/*
 * Covers MessageActivity for a logged-in user and for a guest, reading a message and buying the
 * paid one through the Alipay and WeChat flows, against the test server. Each logged-in test first
 * calls forget, so read and payment rows left by other tests don't mark messages as read or
 * bought. Afterwards has checks the "messagereads" and "messagepays" tables. Rows are built
 * through the adapter's getView, and taps go through performItemClick at the position whose
 * MessageBean title matches.
 */
package com.garrolia.deyanshop

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.application.BaseApplication
import com.garrolia.deyanshop.model.bean.MessageBean
import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.ui.activity.MessageActivity
import com.garrolia.deyanshop.ui.activity.MessageDetailedActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class MessageTest : AppTest() {
    /**
     * Title of the paid message. It locates the row that needs buying and starts payVia.
     */
    private val paid = "会员专享课程"

    /** Forgets what [phone] has read and bought, so each test starts from unread, unpaid messages. */
    private fun forget(phone: String) = synchronized(server) {
        val uid = server.user(phone).getIntValue("id")
        for (t in listOf("messagereads", "messagepays"))
            // Both tables are purged of this uid under the server's monitor.
            server.db().getJSONArray(t).removeIf { (it as JSONObject).getIntValue("uid") == uid }
    }

    private fun has(table: String, phone: String, mid: Int) =
        server.rows(table, phone).any { (it as JSONObject).getIntValue("mid") == mid }

    private fun open(): MessageActivity {
        val screen = Robolectric.buildActivity(MessageActivity::class.java).setup().get()
        // open returns only once the list has an adapter, so the helpers below can read it.
        waitFor { list(screen).adapter != null }
        return screen
    }

    private fun list(screen: MessageActivity) = screen.findViewById<ListView>(R.id.home_message_list)

    private fun position(screen: MessageActivity, title: String) =
        (0 until list(screen).adapter.count).first { (list(screen).adapter.getItem(it) as MessageBean).title == title }

    /**
     * getView with a null convertView builds a fresh row off-screen, so visibility can be read
     * without laying out the list.
     */
    private fun row(screen: MessageActivity, title: String) = list(screen).adapter.getView(position(screen, title), null, list(screen))

    private fun tap(screen: MessageActivity, title: String) {
        val pos = position(screen, title)
        // The position doubles as the item id passed to the click.
        list(screen).performItemClick(null, pos, pos.toLong())
    }

    /**
     * The order is fixed: tap the paid row, then the AlertDialog stating the price, then its
     * positive button, then screen.payDialog, then the button for way.
     */
    private fun payVia(screen: MessageActivity, way: Int) {
        tap(screen, paid)
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("购买此消息需要9.9", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { screen.payDialog?.isShowing == true }
        screen.payDialog!!.findViewById<View>(way).performClick()
    }

    @Test
    fun aUserSeesMessagesAndOpeningOneMarksItRead() {
        loginAs("13800138000")
        forget("13800138000")
        val screen = open()
        assertEquals(3, list(screen).adapter.count)
        // The cover shows on the paid, unbought row and is gone on a free one.
        assertEquals(View.VISIBLE, row(screen, paid).findViewById<View>(R.id.home_message_cover).visibility)
        assertEquals(View.GONE, row(screen, "物流升级通知").findViewById<View>(R.id.home_message_cover).visibility)
        tap(screen, "物流升级通知")
        val detail = launch<MessageDetailedActivity>(nextStarted(screen))
        assertEquals("物流升级通知", detail.findViewById<TextView>(R.id.message_title).text.toString())
        // The read row arrives with mid 3, the id of the message just opened.
        waitFor { has("messagereads", "13800138000", 3) }
        // Listed again, it is shown as read.
        assertEquals(View.GONE, row(open(), "物流升级通知").findViewById<View>(R.id.home_message_red).visibility)
    }

    @Test
    fun aGuestSeesTheTouristMessagesAndIsSentToLoginForAPaidOne() {
        val screen = open()
        assertEquals(3, list(screen).adapter.count)
        // For a guest the list is fetched from the Tourist messages endpoint.
        assertTrue(server.requests().any { it.contains("/api/v1/messages/Tourist") })
        tap(screen, paid)
        // A guest tapping the paid row is sent to LoginActivity, while a free message still opens
        // its detail.
        assertEquals(LoginActivity::class.java.name, nextStarted(screen).component!!.className)
        tap(screen, "欢迎加入德元商城")
        assertEquals(MessageDetailedActivity::class.java.name, nextStarted(screen).component!!.className)
    }

    @Test
    fun aPaidMessageAsksToPayAndStaysLockedWhileUnpaid() {
        loginAs("13700137000")
        forget("13700137000")
        val screen = open()
        payVia(screen, R.id.ali_pay)
        // Alipay is asked for, but the payment ends in the cancelled toast. So no messagepays row
        // appears for mid 2, and the message is still covered when listed again.
        waitFor { lastToast() == "支付已取消" }
        assertTrue(server.requests().any { it.contains("/api/v3/alipay/pay") })
        assertTrue(!has("messagepays", "13700137000", 2))
        assertEquals(View.VISIBLE, row(open(), paid).findViewById<View>(R.id.home_message_cover).visibility)
    }

    @Test
    fun aBoughtMessageIsRecordedThenOpensAndIsMarkedRead() {
        loginAs("13900139000")
        forget("13900139000")
        val screen = open()
        payVia(screen, R.id.wx_pay)
        // Both the WeChat pay request and BaseApplication.bindPayView must be in place before the
        // WeChat answer is delivered.
        waitFor { server.requests().any { it.contains("/api/v3/wxpay/pay") } && BaseApplication.bindPayView != null }
        // WeChat answers that the payment went through.
        Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().onResp(PayResp().apply { errCode = 0 })
        waitFor { has("messagepays", "13900139000", 2) }
        // After the payment, the screen starts a new MessageActivity, which is launched to see the
        // paid row uncovered.
        val again = launch<MessageActivity>(nextStarted(screen))
        waitFor { list(again).adapter != null }
        assertEquals(View.GONE, row(again, paid).findViewById<View>(R.id.home_message_cover).visibility)
        tap(again, paid)
        val detail = launch<MessageDetailedActivity>(nextStarted(again))
        assertEquals(paid, detail.findViewById<TextView>(R.id.message_title).text.toString())
        waitFor { has("messagereads", "13900139000", 2) }
    }
}
