package com.garrolia.deyanshop

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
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
import com.garrolia.deyanshop.ui.activity.BalanceActivity
import com.garrolia.deyanshop.ui.activity.GetMoneyActivity
import com.garrolia.deyanshop.ui.activity.GetMoneyResultActivity
import com.garrolia.deyanshop.ui.activity.GetMoneySuccessActivity
import com.garrolia.deyanshop.ui.activity.GroupBuyStatusActivity
import com.garrolia.deyanshop.ui.activity.InvitationActivity
import com.garrolia.deyanshop.ui.activity.InvitationRecordActivity
import com.garrolia.deyanshop.ui.activity.MainActivity
import com.garrolia.deyanshop.ui.activity.ProfitActivity
import com.garrolia.deyanshop.ui.activity.ProfitRecordActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.fragment.MyFragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.Duration

class MoneyTest : AppTest() {
    /** Waits for [done], letting view frames (layout passes) run as well. */
    private fun until(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    /** Opens the My tab and taps the entry [id]; the screen it starts, launched. */
    private fun <T : Activity> fromMyTab(id: Int): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabHost>(R.id.main_tabHost).tabWidget.getChildTabViewAt(4).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is MyFragment && it.isResumed } }
        main.findViewById<View>(id).performClick()
        return launch(nextStarted(main))
    }

    private fun Activity.byText(text: String): View =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }

    private fun invited(uid: Int) = server.db().getJSONArray("users").count { (it as JSONObject).getIntValue("parent_uid") == uid }

    private fun income(phone: String) = server.rows("rewardrecords", phone).filter { (it as JSONObject).getIntValue("type") == 1 }
        .sumOf { (it as JSONObject).getDoubleValue("reward") }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore.insertImage decodes the poster file with ImageDecoder
    fun invitationShowsTheLinkAsQrCodeWithCountsAndSavesCopiesAndSharesThePoster() {
        val user = loginAs()
        val sent = ArrayList<BaseReq>()
        val inv = fromMyTab<InvitationActivity>(R.id.to_order_btn21)
        BaseApplication.wx_api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, m, a ->
            if (m.name == "sendReq") sent.add(a[0] as BaseReq) else null
        } as IWXAPI
        val qr = inv.findViewById<ImageView>(R.id.invitation_outlook_qrcode)
        waitFor { qr.drawable != null && inv.text(R.id.invitation_money).isNotEmpty() && inv.text(R.id.invitation_number).isNotEmpty() }
        val bmp = (qr.drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        val url = HttpUrl.parse(link)!!
        assertEquals(server.baseUrl() + "/users/invitation", link.substringBefore("?"))
        assertEquals("1", url.queryParameter("uid"))
        assertEquals("138****8000", url.queryParameter("tel"))
        assertEquals("已邀请${invited(1)}人", inv.text(R.id.invitation_number))
        assertEquals("累计收益%.2f元".format(income(user.phone)), inv.text(R.id.invitation_money))

        inv.findViewById<View>(R.id.invitation_copy_url).performClick()
        val clip = inv.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制到剪切板", lastToast())

        inv.byText("生成邀请海报").performClick()
        until { inv.findViewById<View>(R.id.invitation_package_cl).width > 0 }
        assertTrue(inv.text(R.id.invitation_package_text).contains(user.name))
        inv.findViewById<View>(R.id.save_album).performClick()
        assertTrue(inv.cacheDir.listFiles()!!.any { it.name.endsWith(".jpg") && it.length() > 0 })
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
        inv.findViewById<View>(R.id.share_wechat).performClick()
        val req = sent.single() as SendMessageToWX.Req
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertTrue((req.message.mediaObject as WXImageObject).imageData.isNotEmpty() && req.message.thumbData.isNotEmpty())
    }

    @Test
    fun invitationAndProfitRecordsList() {
        loginAs()
        val inv = fromMyTab<InvitationActivity>(R.id.to_order_btn21)
        inv.byText("邀请记录").performClick()
        val records = launch<InvitationRecordActivity>(nextStarted(inv))
        val list = records.findViewById<ListView>(R.id.invitation_record_list)
        waitFor { list.adapter != null }
        assertEquals(invited(1), list.adapter.count)
        assertEquals("139****9000", rows(list).last().findViewById<TextView>(R.id.invitation_record_phone).text.toString())

        val profit = fromMyTab<ProfitActivity>(R.id.to_order_btn22)
        val friends = profit.findViewById<ListView>(R.id.profit_list)
        waitFor { friends.adapter != null && profit.text(R.id.profit_money).isNotEmpty() }
        assertEquals("%.2f".format(income("13800138000")), profit.text(R.id.profit_money))
        assertEquals(invited(1).toString(), profit.text(R.id.profit_number))
        assertTrue(rows(friends).any { it.findViewById<TextView>(R.id.profit_username).text == "李四" })
        profit.byText("收益记录").performClick()
        val detail = launch<ProfitRecordActivity>(nextStarted(profit))
        val incomes = detail.findViewById<ListView>(R.id.profit_record_list)
        waitFor { incomes.adapter != null }
        val seeded = rows(incomes).last()
        assertEquals("李四", seeded.findViewById<TextView>(R.id.profit_record_user).text.toString())
        assertEquals("+ 2.50", seeded.findViewById<TextView>(R.id.profit_record_money).text.toString())
    }

    @Test
    fun balanceListsBothLedgersWithTotalsAndOpensARow() {
        val user = loginAs()
        synchronized(server) {
            server.db().getJSONArray("balancerecords").add(JSONObject(mapOf("id" to 9001, "user_id" to 1, "type" to 0,
                    "amount" to 12.5, "status" to 1, "account" to "zs@alipay", "account_name" to "张三", "method" to 1, "bank" to "",
                    "remark" to "测试提现", "order_no" to "TX1", "created_at" to "2099-01-01 10:00:00", "updated_at" to "2099-01-01 10:00:00")))
        }
        val pending = server.rows("balancerecords", user.phone).map { it as JSONObject }
                .filter { it.getIntValue("type") == 0 && it.getIntValue("status") == 1 }.sumOf { it.getDoubleValue("amount") }
        val balance = fromMyTab<BalanceActivity>(R.id.my_walktocash)
        val list = balance.findViewById<RecyclerView>(R.id.balance_list)
        until { list.findViewHolderForAdapterPosition(0) != null && balance.text(R.id.tv_get_money_ing) != "" }
        assertEquals("￥" + server.user(user.phone).getDoubleValue("balance"), balance.text(R.id.tv_balance_over))
        assertEquals("￥%.2f".format(pending), balance.text(R.id.tv_get_money_ing))
        assertEquals(server.rows("balancerecords", user.phone).size, list.adapter!!.itemCount)
        val top = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("提现", top.findViewById<TextView>(R.id.balance_type).text.toString())
        assertEquals("- 12.50", top.findViewById<TextView>(R.id.balance_budget).text.toString())
        assertEquals("待审核", top.findViewById<TextView>(R.id.balance_status).text.toString())
        top.performClick()
        val result = launch<GetMoneyResultActivity>(nextStarted(balance))
        waitFor { server.requests().any { it.contains("/balancerecords/CashDetails") && it.contains("id=9001") } }
        assertEquals("zs@alipay", result.text(R.id.tv_pay_number))
        assertEquals("支付宝", result.text(R.id.tv_pay_type))
        assertEquals("测试提现", result.text(R.id.tv_face_book))

        balance.findViewById<View>(R.id.tv_buy_money_title).performClick()
        until { list.adapter!!.itemCount == server.rows("rewardrecords", user.phone).size && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals("￥" + server.user(user.phone).getDoubleValue("reward"), balance.text(R.id.tv_buy_money))
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val reward = nextStarted(balance)
        assertEquals(GroupBuyStatusActivity::class.java.name, reward.component!!.className)
        launch<GroupBuyStatusActivity>(reward)
    }

    private fun fill(form: GetMoneyActivity, account: String, name: String, amount: String, bank: String) {
        form.findViewById<EditText>(R.id.et_get_money_number).setText(account)
        form.findViewById<EditText>(R.id.et_get_money_person).setText(name)
        form.findViewById<EditText>(R.id.et_get_money_num).setText(amount)
        form.findViewById<EditText>(R.id.et_get_money_bank).setText(bank)
        form.findViewById<View>(R.id.btn_get_money_hand).performClick()
    }

    @Test
    fun withdrawToABankCardEndsOnSuccessWithTheBalanceLowered() {
        val phone = "13900139000"
        val before = server.user(phone).getDoubleValue("balance")
        loginAs(phone)
        val balance = fromMyTab<BalanceActivity>(R.id.my_walktocash)
        balance.findViewById<View>(R.id.btn_enter_money_packet).performClick()
        val form = launch<GetMoneyActivity>(nextStarted(balance))
        waitFor { form.text(R.id.tv_get_money_enable) == "可提取金额￥$before" }
        form.findViewById<View>(R.id.tv_get_money_type).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.checkbox_bank).performClick()
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.ll_bank).visibility)
        fill(form, "6222020000000001", "李四", "30", "工商银行")
        assertEquals(GetMoneySuccessActivity::class.java.name, nextStarted(form).component!!.className)
        assertEquals(before - 30, server.user(phone).getDoubleValue("balance"), 0.001)
        val row = server.rows("balancerecords", phone).last() as JSONObject
        assertEquals("6222020000000001", row.getString("account"))
        assertEquals("工商银行", row.getString("bank"))
        assertEquals(2, row.getIntValue("method"))
    }

    @Test
    fun withdrawalRefusesMissingFieldsAndMoreThanTheBalance() {
        val phone = "13700137000"
        loginAs(phone)
        val cash = { server.requests().count { it.endsWith("/balancerecords/Cash") } }
        val cashBefore = cash()
        val form = Robolectric.buildActivity(GetMoneyActivity::class.java).setup().get()
        val have = server.user(phone).getDoubleValue("balance")
        waitFor { form.text(R.id.tv_get_money_enable) == "可提取金额￥$have" }
        fill(form, "", "王五", "1", "")
        assertEquals("请输入收款账号", lastToast())
        fill(form, "ww@alipay", "", "1", "")
        assertEquals("请输入收款人姓名", lastToast())
        fill(form, "ww@alipay", "王五", "", "")
        assertEquals("请输入金额", lastToast())
        fill(form, "ww@alipay", "王五", "${have + 1}", "")
        assertEquals("申请金额不能大于可提取金额！", lastToast())
        form.findViewById<View>(R.id.tv_get_money_type).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.checkbox_bank).performClick()
        fill(form, "6222", "王五", "1", "")
        assertEquals("请输入开户银行", lastToast())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(cashBefore, cash())
        assertEquals(have, server.user(phone).getDoubleValue("balance"), 0.001)
    }
}
