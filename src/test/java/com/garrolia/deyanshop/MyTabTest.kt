package com.garrolia.deyanshop

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.JZMediaManager
import cn.jzvd.JZVideoPlayer
import cn.jzvd.JZVideoPlayerStandard
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.utils.DataUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import com.garrolia.deyanshop.ui.activity.AboutActivity
import com.garrolia.deyanshop.ui.activity.AddrActivity
import com.garrolia.deyanshop.ui.activity.BalanceActivity
import com.garrolia.deyanshop.ui.activity.BrowsingHistoryActivity
import com.garrolia.deyanshop.ui.activity.CardActivity
import com.garrolia.deyanshop.ui.activity.DivisionActivity
import com.garrolia.deyanshop.ui.activity.FreePickGoodsActivity
import com.garrolia.deyanshop.ui.activity.FreePickStoreActivity
import com.garrolia.deyanshop.ui.activity.InvitationActivity
import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.ui.activity.MainActivity
import com.garrolia.deyanshop.ui.activity.MemberActivity
import com.garrolia.deyanshop.ui.activity.MemberDetailedActivity
import com.garrolia.deyanshop.ui.activity.MessageActivity
import com.garrolia.deyanshop.ui.activity.OpinionActivity
import com.garrolia.deyanshop.ui.activity.PeopleSettingActivity
import com.garrolia.deyanshop.ui.activity.ProductCollectionActivity
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.ProfitActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.ShopNameCollectionActivity
import com.garrolia.deyanshop.ui.activity.TitleActivity
import com.garrolia.deyanshop.ui.fragment.CardListFragment
import com.garrolia.deyanshop.ui.fragment.HomeFragment
import com.garrolia.deyanshop.ui.fragment.MyFragment
import lecho.lib.hellocharts.view.LineChartView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

class MyTabTest : AppTest() {
    private fun until(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun myTab(): MainActivity = main().also { m ->
        m.findViewById<TabHost>(R.id.main_tabHost).tabWidget.getChildTabViewAt(4).performClick()
        waitFor { m.supportFragmentManager.fragments.any { it is MyFragment && it.isResumed } }
    }

    private fun Activity.click(id: Int): Intent { findViewById<View>(id).performClick(); return nextStarted(this) }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun row(list: RecyclerView, i: Int): View { until { list.findViewHolderForAdapterPosition(i) != null }; return list.findViewHolderForAdapterPosition(i)!!.itemView }

    private fun dialog(): AlertDialog {
        waitFor { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        return ShadowDialog.getShownDialogs().last { it is AlertDialog && it.isShowing } as AlertDialog
    }

    /** Logs in as LoginPresenter leaves it: the user as the login reply (user/userInfo) gives it, level included. */
    private fun login(phone: String = "13800138000"): UserBean = loginAs(phone).let {
        val reply = OkHttpClient().newCall(Request.Builder().url("${server.baseUrl()}/api/v1/user/userInfo?api_token=${it.api_token}").build()).execute()
        JSON.parseObject(JSON.parseObject(reply.body()!!.string()).getString("data"), UserBean::class.java).also { u -> DataUtils.userBean = u }
    }

    @Test
    fun myTabShowsTheUserAndOpensEachEntry() {
        val user = login()
        val main = myTab()
        val u = server.user(user.phone)
        waitFor { main.text(R.id.my_balance_over) == "￥%.2f".format(u.getDoubleValue("balance")) }
        assertEquals("张三", main.text(R.id.my_name))
        assertEquals("V2会员", main.text(R.id.my_member_txt))
        assertEquals("￥%.2f".format(u.getDoubleValue("reward")), main.text(R.id.tv_consume_money))
        mapOf(R.id.my_header to PeopleSettingActivity::class, R.id.ll_mem_class to MemberActivity::class,
                R.id.img_msg to MessageActivity::class, R.id.my_walktocash to BalanceActivity::class,
                R.id.to_order_btn21 to InvitationActivity::class, R.id.to_order_btn22 to ProfitActivity::class,
                R.id.to_order_btn23 to MemberActivity::class, R.id.to_order_card to CardActivity::class,
                R.id.cl_product_collection to ProductCollectionActivity::class, R.id.cl_shop_collection to ShopNameCollectionActivity::class,
                R.id.cl_address to AddrActivity::class, R.id.cs_history to BrowsingHistoryActivity::class,
                R.id.cl_face_book to OpinionActivity::class, R.id.cl_about_us to AboutActivity::class
        ).forEach { (id, cls) -> assertEquals(cls.java.name, main.click(id).component!!.className) }
        main.findViewById<View>(R.id.cl_call).performClick()
        val call = dialog()
        assertEquals("400-000-0000", call.findViewById<TextView>(android.R.id.message)!!.text.toString())
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val dial = nextStarted(main)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:4000000000", dial.dataString)
    }

    @Test
    fun aGuestIsSentToLoginFromTheMyTab() {
        val main = main()
        main.findViewById<TabHost>(R.id.main_tabHost).tabWidget.getChildTabViewAt(4).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component!!.className)
        assertEquals(0, main.findViewById<TabHost>(R.id.main_tabHost).currentTab)
    }

    @Test
    fun memberScreenDrawsTheLevelChartAndItsDetailListsInterestRecords() {
        val user = login()
        val member = launch<MemberActivity>(myTab().click(R.id.ll_mem_class))
        val chart = member.findViewById<LineChartView>(R.id.line_chart)
        val levels = server.db().getJSONArray("configinterests").size
        waitFor { member.findViewById<ListView>(R.id.member_text_list).adapter?.count == levels }
        assertEquals(levels, chart.lineChartData.lines[0].values.size)
        val exp = server.user(user.phone).getIntValue("experience")
        assertEquals("还差${5000 - exp}成为V3会员", member.text(R.id.tv_vip_tips))
        val detailed = ArrayList<View>().also { member.window.decorView.findViewsWithText(it, "明细", View.FIND_VIEWS_WITH_TEXT) }
        detailed.first().performClick()
        val detail = launch<MemberDetailedActivity>(nextStarted(member))
        val list = detail.findViewById<ListView>(R.id.member_detailed_list)
        waitFor { list.adapter != null }
        assertEquals(server.rows("interestrecords", user.phone).size, list.adapter.count)
        assertEquals("当前成长值：$exp", detail.text(R.id.member_detailed_txt1))
    }

    @Test
    fun cardCentreListsUnusedUsedAndExpiredCards() {
        val user = loginAs()
        val card = launch<CardActivity>(myTab().click(R.id.to_order_card))
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        val mine = server.rows("vouchers", user.phone).map { it as JSONObject }
        val expected = listOf(mine.count { it.getIntValue("is_used") == 0 && it.getString("invalid_at") >= now },
                mine.count { it.getIntValue("is_used") == 1 }, mine.count { it.getIntValue("is_used") == 0 && it.getString("invalid_at") < now })
        val tabs = card.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab)
        assertEquals(listOf("未使用", "已使用", "已过期"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        until { card.supportFragmentManager.fragments[0].childFragmentManager.fragments.size == 3 }
        val lists = card.supportFragmentManager.fragments[0].childFragmentManager.fragments.map { it as CardListFragment }
        until { lists.map { it.requireView().findViewById<RecyclerView>(R.id.lv_card_list).adapter!!.itemCount } == expected }
        assertEquals("购物抵扣券", row(lists[0].requireView().findViewById(R.id.lv_card_list), expected[0] - 1)
                .findViewById<TextView>(R.id.tv_user_des).text.toString())
    }

    @Test
    fun freePickupListsGradesTheirGoodsAndStoresWithDialAndMap() {
        loginAs()
        val main = main()
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment }
        row(home.requireView().findViewById(R.id.rew_type), 5).performClick()
        val grades = launch<FreePickGoodsActivity>(nextStarted(main))
        row(grades.findViewById(R.id.recycler), 0).performClick()
        val zone = nextStarted(grades)
        assertEquals("银卡提货专区", zone.getStringExtra("title"))
        val division = launch<DivisionActivity>(zone)
        row(division.findViewById(R.id.recycler), 0).performClick()
        val detail = nextStarted(division)
        assertEquals(ProductDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(11, detail.getIntExtra("goodid", 0))
        assertEquals(1, division.findViewById<RecyclerView>(R.id.recycler_top).adapter!!.itemCount)

        val stores = launch<FreePickStoreActivity>(grades.click(R.id.tv_arrow_more))
        val first = row(stores.findViewById(R.id.recycler), 0)
        assertEquals("西湖提货点", first.findViewById<TextView>(R.id.tv_name).text.toString())
        first.findViewById<View>(R.id.tv_phone).performClick()
        assertEquals("tel:0571-88880001", nextStarted(stores).dataString)
        first.findViewById<View>(R.id.ll_gps).performClick()
        assertEquals("请先安装高德地图客户端", lastToast())
        shadowOf(stores.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        first.findViewById<View>(R.id.ll_gps).performClick()
        val map = nextStarted(stores)
        assertEquals("com.autonavi.minimap", map.`package`)
        assertTrue(map.dataString!!.startsWith("androidamap://route?") && map.data!!.getQueryParameter("dname")!!.endsWith("文三路100号"))
    }

    @Test
    fun aboutPlaysTheVideoAndOpensTheRules() {
        loginAs()
        val about = launch<AboutActivity>(myTab().click(R.id.cl_about_us))
        val player = about.findViewById<JZVideoPlayerStandard>(R.id.videoplayer)
        player.startButton.performClick()
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, player.currentState)
        assertEquals(server.baseUrl() + "/about/about.mp4", JZMediaManager.getCurrentDataSource().toString())
        assertEquals(TitleActivity::class.java.name, about.click(R.id.tv_right).component!!.className)
    }

    /** The device gallery holding one picture, as GalleryPick's picker offers it. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(picture)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        companion object { var picture = "" }
    }

    @Test
    fun feedbackWithTextAndAPickedImageReachesTheServer() {
        val user = loginAs()
        val img = File.createTempFile("feedback", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val opinion = launch<OpinionActivity>(myTab().click(R.id.cl_face_book))
        Gallery.picture = img.path
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        opinion.findViewById<View>(R.id.select_comment_img).performClick()
        waitFor { opinion.findViewById<GridView>(R.id.opinion_img_list).adapter?.count == 1 }
        opinion.findViewById<EditText>(R.id.opinion_edt).setText("物流可以再快一点")
        val submit = ArrayList<View>().also { opinion.window.decorView.findViewsWithText(it, "提交", View.FIND_VIEWS_WITH_TEXT) }.first()
        submit.performClick()
        waitFor { lastToast() == "感谢您的反馈" }
        val fb = server.rows("feedbacks", user.phone).last() as JSONObject
        assertEquals("物流可以再快一点", fb.getString("content"))
        val key = fb.getJSONArray("image").getString(0)
        assertTrue(key.startsWith("feedback_image/") && key.endsWith(".png"))
        waitFor { server.`object`(key) != null }
        assertTrue(opinion.isFinishing)
    }

    @Test
    fun emptyFeedbackIsRefused() {
        loginAs()
        val opinion = Robolectric.buildActivity(OpinionActivity::class.java).setup().get()
        val before = server.requests().count { it.contains("/feedbacks/add") }
        ArrayList<View>().also { opinion.window.decorView.findViewsWithText(it, "提交", View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
        assertEquals("请填写内容", lastToast())
        assertFalse(opinion.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, server.requests().count { it.contains("/feedbacks/add") })
    }

    @Test
    fun aNewerVersionOffersAnUpdateAndAForcedOneDownloadsAndInstalls() {
        try {
            server.setVersion("9.9.9", 0)
            val main = main()
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals("market://details?id=" + main.packageName, nextStarted(main).dataString)

            server.setVersion("9.9.9", 1)
            val forced = main()
            val must = dialog()
            assertFalse(shadowOf(must).isCancelable)
            must.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { ShadowDialog.getShownDialogs().any { it is ProgressDialog } }
            val install = nextStarted(forced)
            assertEquals("下载完成", lastToast())
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("com.garrolia.deyanshop.fileprovider", install.data!!.authority)
            assertTrue(install.dataString!!.endsWith("app-release.apk"))
        } finally {
            server.setVersion("1.0.0", 0)
        }
    }
}
