/*
 * Checks the invitation, profit, balance and withdrawal screens reached from MainActivity's My
 * tab, against the test server's JSON tables. Expected numbers come from the server data through
 * helpers such as invited and income, so the assertions follow whatever the tables hold. Only the
 * balance test adds a row of its own. The WeChat API object is swapped for a
 * java.lang.reflect.Proxy that records sendReq arguments, and the invitation QR code is decoded
 * with ZXing to compare with the copied link.
 */
package com.garrolia.deyanshop

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.application.BaseApplication
import com.garrolia.deyanshop.ui.activity.*
import com.garrolia.deyanshop.ui.fragment.MyFragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.Duration

class MoneyTest : AppTest() {
    /** Waits for [done], letting view frames (layout passes) run as well. */
    private fun until(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    /** Opens the My tab, taps the entry [id] and launches the screen it starts. */
    private fun <T : Activity> fromMyTab(id: Int): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab index 4 is the My tab. The tap on id waits until MyFragment is resumed.
        main.findViewById<TabHost>(R.id.main_tabHost).tabWidget.getChildTabViewAt(4).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is MyFragment && it.isResumed } }
        main.findViewById<View>(id).performClick()
        return launch(nextStarted(main))
    }

    private fun Activity.byText(text: String): View =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    /**
     * Counts users whose parent_uid is 1, the uid that the invitation link carries.
     */
    private fun invited() = server.db().getJSONArray("users").count { (it as JSONObject).getIntValue("parent_uid") == 1 }
    /**
     * Sums the reward of the phone's reward records of type 1.
     */
    private fun income() = server.rows("rewardrecords", "13800138000").map { it as JSONObject }
        .filter { it.getIntValue("type") == 1 }.sumOf { it.getDoubleValue("reward") }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore.insertImage decodes the poster file with ImageDecoder
    fun invitationShowsTheLinkAsQrCodeWithCountsAndSavesCopiesAndSharesThePoster() {
        val user = loginAs()
        val inv = fromMyTab<InvitationActivity>(R.id.to_order_btn21)
        val sent = ArrayList<Any>() // WeChat isn't installed here: record what the app hands its SDK
        // For sendReq the handler returns the result of the list add. Every other method returns
        // null.
        BaseApplication.wx_api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, m, a ->
            if (m.name == "sendReq") sent.add(a[0]) else null } as IWXAPI
        val qr = inv.findViewById<ImageView>(R.id.invitation_outlook_qrcode)
        waitFor { qr.drawable != null && inv.text(R.id.invitation_money) != "" && inv.text(R.id.invitation_number) != "" }
        val bmp = (qr.drawable as BitmapDrawable).bitmap
        // Copies the bitmap into an ARGB int array, the form RGBLuminanceSource takes.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        // The link is the server base URL plus the user's uid and a masked phone that keeps the
        // first three and last four digits: 13800138000 becomes 138****8000.
        assertEquals(server.baseUrl() + "/users/invitation?uid=1&tel=138****8000", link)
        assertEquals("已邀请${invited()}人", inv.text(R.id.invitation_number))
        // The income is shown with two decimals, the same format applied here to the sum from
        // income.
        assertEquals("累计收益%.2f元".format(income()), inv.text(R.id.invitation_money))

        inv.findViewById<View>(R.id.invitation_copy_url).performClick()
        assertEquals(link, (inv.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制到剪切板", lastToast())

        inv.byText("生成邀请海报").performClick()
        // Layout frames must run before the poster view gets a width, hence until instead of
        // waitFor.
        until { inv.findViewById<View>(R.id.invitation_package_cl).width > 0 }
        assertEquals("您的好友${user.name}邀请您领取全场折扣", inv.text(R.id.invitation_package_text))
        inv.findViewById<View>(R.id.save_album).performClick()
        // Saving leaves a non-empty .jpg in the cache directory and broadcasts a media-scan
        // intent.
        assertTrue(inv.cacheDir.listFiles()!!.any { it.name.endsWith(".jpg") && it.length() > 0 })
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
        inv.findViewById<View>(R.id.share_wechat).performClick()
        val req = sent.single() as SendMessageToWX.Req
        // The poster goes to a chat session with both image bytes and a thumbnail.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertTrue((req.message.mediaObject as WXImageObject).imageData.isNotEmpty() && req.message.thumbData.isNotEmpty())
    }

    @Test
    fun invitationAndProfitRecordsList() {
        loginAs()
        val inv = fromMyTab<InvitationActivity>(R.id.to_order_btn21)
        inv.byText("邀请记录").performClick()
        val list = launch<InvitationRecordActivity>(nextStarted(inv)).findViewById<ListView>(R.id.invitation_record_list)
        waitFor { list.adapter != null }
        assertEquals(invited(), list.adapter.count)
        // The last record row shows the invitee's phone masked like the link's.
        assertEquals("139****9000", rows(list).last().text(R.id.invitation_record_phone))

        val profit = fromMyTab<ProfitActivity>(R.id.to_order_btn22)
        val friends = profit.findViewById<ListView>(R.id.profit_list)
        waitFor { friends.adapter != null && profit.text(R.id.profit_money) != "" && profit.text(R.id.profit_number) != "" }
        assertEquals("%.2f".format(income()), profit.text(R.id.profit_money))
        assertEquals(invited().toString(), profit.text(R.id.profit_number))
        assertTrue(rows(friends).any { it.text(R.id.profit_username) == "李四" })
        profit.byText("收益记录").performClick()
        val incomes = launch<ProfitRecordActivity>(nextStarted(profit)).findViewById<ListView>(R.id.profit_record_list)
        waitFor { incomes.adapter != null }
        // The last income row shows the friend's name and the amount as a sign, a space and two
        // decimals.
        assertEquals(listOf("李四", "+ 2.50"), rows(incomes).last().let { listOf(it.text(R.id.profit_record_user), it.text(R.id.profit_record_money)) })
    }

    @Test
    fun balanceListsBothLedgersWithTotalsAndOpensARow() {
        val user = loginAs()
        synchronized(server) { // a withdrawal of this user's, newest of all
            // A type 0, status 1 withdrawal of 12.5 for user 1, dated later than the other rows so
            // it can be listed first.
            server.db().getJSONArray("balancerecords").add(JSONObject(mapOf("id" to 9001, "user_id" to 1, "type" to 0, "amount" to 12.5,
                "status" to 1, "account" to "zs@alipay", "account_name" to "张三", "method" to 1, "bank" to "", "remark" to "测试提现",
                "order_no" to "TX1", "created_at" to "2099-01-01 10:00:00", "updated_at" to "2099-01-01 10:00:00")))
        }
        val ledger = server.rows("balancerecords", user.phone).map { it as JSONObject }
        // Pending equals the sum of amounts over type 0 rows in status 1. It is shown with two
        // decimals, so the added 12.5 alone gives 12.50.
        val pending = ledger.filter { it.getIntValue("type") == 0 && it.getIntValue("status") == 1 }.sumOf { it.getDoubleValue("amount") }
        val balance = fromMyTab<BalanceActivity>(R.id.my_walktocash)
        val list = balance.findViewById<RecyclerView>(R.id.balance_list)
        until { list.findViewHolderForAdapterPosition(0) != null && balance.text(R.id.tv_get_money_ing) != "" }
        // The expected text is "￥" joined to the Double's toString, so a balance of 100.0 reads
        // ￥100.0.
        assertEquals("￥" + server.user(user.phone).getDoubleValue("balance"), balance.text(R.id.tv_balance_over))
        assertEquals("￥%.2f".format(pending), balance.text(R.id.tv_get_money_ing))
        // The ledger's first page holds at most 10 rows.
        assertEquals(minOf(10, ledger.size), list.adapter!!.itemCount)
        val top = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("提现", "- 12.50", "待审核"), listOf(top.text(R.id.balance_type), top.text(R.id.balance_budget), top.text(R.id.balance_status)))
        top.performClick()
        val result = launch<GetMoneyResultActivity>(nextStarted(balance))
        // Opening the row fetches CashDetails with id 9001. The row's method 1 is shown as Alipay
        // (支付宝).
        waitFor { server.requests().any { it.contains("/balancerecords/CashDetails") && it.contains("id=9001") } }
        assertEquals(listOf("zs@alipay", "支付宝", "测试提现"), listOf(R.id.tv_pay_number, R.id.tv_pay_type, R.id.tv_face_book).map { result.text(it) })

        // tv_buy_money_title switches the same list to the reward ledger, whose first page also
        // caps at 10.
        balance.findViewById<View>(R.id.tv_buy_money_title).performClick()
        val rewards = minOf(10, server.rows("rewardrecords", user.phone).size)
        until { list.adapter!!.itemCount == rewards && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals("￥" + server.user(user.phone).getDoubleValue("reward"), balance.text(R.id.tv_buy_money))
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // launch only checks that the tapped reward row starts GroupBuyStatusActivity.
        launch<GroupBuyStatusActivity>(nextStarted(balance))
    }

    private fun fill(form: Activity, vararg values: String) {
        // values fill account, name, amount and bank in that order. Fewer than four values throws
        // IndexOutOfBoundsException.
        listOf(R.id.et_get_money_number, R.id.et_get_money_person, R.id.et_get_money_num, R.id.et_get_money_bank)
            .forEachIndexed { i, id -> form.findViewById<EditText>(id).setText(values[i]) }
        form.findViewById<View>(R.id.btn_get_money_hand).performClick()
    }

    private fun chooseBankCard(form: Activity) {
        form.findViewById<View>(R.id.tv_get_money_type).performClick()
        // The bank-card option is ticked in the dialog that the type row opens.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.checkbox_bank).performClick()
    }

    @Test
    fun withdrawToABankCardEndsOnSuccessWithTheBalanceLowered() {
        val phone = "13900139000"
        val before = server.user(phone).getDoubleValue("balance")
        loginAs(phone)
        val balance = fromMyTab<BalanceActivity>(R.id.my_walktocash)
        balance.findViewById<View>(R.id.btn_enter_money_packet).performClick()
        val form = launch<GetMoneyActivity>(nextStarted(balance))
        // The expected text joins the label with the Double's toString of the balance read before
        // login.
        waitFor { form.text(R.id.tv_get_money_enable) == "可提取金额￥$before" }
        // The form opens as its code starts: 支付宝, with no bank row.
        assertEquals(listOf("支付宝", "收款账号"), listOf(form.text(R.id.tv_get_money_type), form.text(R.id.tv_get_money_number)))
        assertEquals(View.GONE, form.findViewById<View>(R.id.ll_bank).visibility)
        chooseBankCard(form)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.ll_bank).visibility)
        // Withdrawing 30 to a bank card lowers the balance by 30 and records method "2", where the
        // Alipay row above had method 1.
        fill(form, "6222020000000001", "李四", "30", "工商银行")
        assertEquals(GetMoneySuccessActivity::class.java.name, nextStarted(form).component!!.className)
        assertEquals(before - 30, server.user(phone).getDoubleValue("balance"), 0.001)
        val row = server.rows("balancerecords", phone).last() as JSONObject
        assertEquals(listOf("6222020000000001", "工商银行", "2"), listOf("account", "bank", "method").map { row.getString(it) })
    }

    @Test
    fun withdrawalRefusesMissingFieldsAndMoreThanTheBalance() {
        val phone = "13700137000"
        loginAs(phone)
        // The lambda recounts Cash requests on each call, to compare before and after.
        val cash = { server.requests().count { it.endsWith("/balancerecords/Cash") } }
        val cashBefore = cash()
        val form = Robolectric.buildActivity(GetMoneyActivity::class.java).setup().get()
        val have = server.user(phone).getDoubleValue("balance")
        waitFor { form.text(R.id.tv_get_money_enable) == "可提取金额￥$have" }
        // Each fill leaves exactly one field wrong. Account, name and amount are checked in turn,
        // then an amount of balance plus 1, then, after the bank card is chosen, an empty bank.
        fill(form, "", "王五", "1", "")
        assertEquals("请输入收款账号", lastToast())
        fill(form, "ww@alipay", "", "1", "")
        assertEquals("请输入收款人姓名", lastToast())
        fill(form, "ww@alipay", "王五", "", "")
        assertEquals("请输入金额", lastToast())
        fill(form, "ww@alipay", "王五", "${have + 1}", "")
        assertEquals("申请金额不能大于可提取金额！", lastToast())
        chooseBankCard(form)
        fill(form, "6222", "王五", "1", "")
        assertEquals("请输入开户银行", lastToast())
        // Idling runs any posted work first, so the final checks would see a Cash request or a
        // changed balance if any of the refused submits had gone through.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(cashBefore, cash())
        assertEquals(have, server.user(phone).getDoubleValue("balance"), 0.001)
    }
}
