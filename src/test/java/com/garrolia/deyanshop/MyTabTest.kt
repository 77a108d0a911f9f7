/*
 * Robolectric tests that drive the fifth tab of MainActivity and the screens it opens, against the
 * shared test server, whose stored rows the assertions read back. Expected values come from those
 * rows rather than from fixed numbers, for example member levels from configinterests and card
 * counts from vouchers. Most helpers pair a click with nextStarted, so each returns the intent
 * that the click started. login also stores the user-info reply in DataUtils.userBean, as the
 * app's screens read the user from there. The version test changes the server's version and
 * restores it in finally, so later tests see 1.0.0 again.
 */
package com.garrolia.deyanshop

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.JZMediaManager
import cn.jzvd.JZVideoPlayer
import cn.jzvd.JZVideoPlayerStandard
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.*
import com.garrolia.deyanshop.ui.fragment.CardListFragment
import com.garrolia.deyanshop.ui.fragment.HomeFragment
import com.garrolia.deyanshop.ui.fragment.MyFragment
import com.garrolia.deyanshop.utils.DataUtils
import com.google.android.material.tabs.TabLayout
import lecho.lib.hellocharts.view.LineChartView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.*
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
    /**
     * Each poll advances the main looper by 20 ms before checking, so delayed posts (load-more,
     * list layout) get to run between checks.
     */
    private fun until(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }
    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views are laid out and its fragments are attached.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun myTab(): MainActivity = main().also { m ->
        m.findViewById<TabHost>(R.id.main_tabHost).tabWidget.getChildTabViewAt(4).performClick()
        waitFor { m.supportFragmentManager.fragments.any { it is MyFragment && it.isResumed } }
    }
    /**
     * Returns the next started intent, which is the one the click fired; callers compare its
     * component class name.
     */
    private fun Activity.click(id: Int): Intent { findViewById<View>(id).performClick(); return nextStarted(this) }
    /**
     * Takes the first view whose text matches; first() throws if no view matches.
     */
    private fun Activity.byText(text: String) = ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * A row exists only after the list has bound that position, so this polls; an index past the
     * adapter's count is never bound.
     */
    private fun row(list: RecyclerView, i: Int): View { until { list.findViewHolderForAdapterPosition(i) != null }; return list.findViewHolderForAdapterPosition(i)!!.itemView }
    private fun dialog(): AlertDialog {
        // Earlier dialogs can stay in the shown list, so this waits for one that is both an
        // AlertDialog and still showing, and returns the newest of those.
        waitFor { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        return ShadowDialog.getShownDialogs().last { it is AlertDialog && it.isShowing } as AlertDialog
    }

    /** Logs in as LoginPresenter leaves it: the user as the login reply (user/userInfo) gives it, level included. */
    private fun login(phone: String = "13800138000"): UserBean = loginAs(phone).let {
        // Asks userInfo with the token from loginAs; the "data" object of the reply is parsed as a
        // UserBean.
        val reply = OkHttpClient().newCall(Request.Builder().url("${server.baseUrl()}/api/v1/user/userInfo?api_token=${it.api_token}").build()).execute()
        // Storing the bean here stands in for the app's own login step, so screens that read
        // DataUtils.userBean see this user, level included.
        JSON.parseObject(JSON.parseObject(reply.body()!!.string()).getString("data"), UserBean::class.java).also { u -> DataUtils.userBean = u }
    }

    /** The member levels (lowest first) and the user's experience. */
    private fun levels(phone: String) = server.db().getJSONArray("configinterests").map { it as JSONObject }
        .sortedBy { it.getIntValue("experience") } to server.user(phone).getIntValue("experience")

    @Test
    fun myTabShowsTheUserAndOpensEachEntry() {
        val user = login()
        val main = myTab()
        val u = server.user(user.phone)
        // The balance label shows two decimals (for example 12.5 becomes "￥12.50"); waiting for it
        // means the user info has reached the screen.
        waitFor { main.text(R.id.my_balance_over) == "￥%.2f".format(u.getDoubleValue("balance")) }
        val (lv, exp) = levels(user.phone)
        assertEquals("张三", main.text(R.id.my_name))
        // The level shown is the highest whose threshold is at most the user's experience; with
        // thresholds 0, 1000 and 5000 and experience 1200, the middle level is shown.
        assertEquals(lv.last { it.getIntValue("experience") <= exp }.getString("lv") + "会员", main.text(R.id.my_member_txt))
        assertEquals("￥%.2f".format(u.getDoubleValue("reward")), main.text(R.id.tv_consume_money))
        // Every entry must start its listed activity. Each click consumes one started intent, so
        // one entry's intent cannot be taken for another's.
        mapOf(R.id.my_header to PeopleSettingActivity::class, R.id.ll_mem_class to MemberActivity::class,
            R.id.img_msg to MessageActivity::class, R.id.my_walktocash to BalanceActivity::class,
            R.id.to_order_btn21 to InvitationActivity::class, R.id.to_order_btn22 to ProfitActivity::class,
            R.id.to_order_btn23 to MemberActivity::class, R.id.to_order_card to CardActivity::class,
            R.id.cl_product_collection to ProductCollectionActivity::class, R.id.cl_shop_collection to ShopNameCollectionActivity::class,
            R.id.cl_address to AddrActivity::class, R.id.cs_history to BrowsingHistoryActivity::class,
            R.id.cl_face_book to OpinionActivity::class, R.id.cl_about_us to AboutActivity::class
        ).forEach { (id, cls) -> assertEquals(cls.java.name, main.click(id).component!!.className) }
        // The call entry shows a confirm dialog instead of dialling straight away.
        main.findViewById<View>(R.id.cl_call).performClick()
        val call = dialog()
        assertEquals("400-000-0000", call.findViewById<TextView>(android.R.id.message)!!.text.toString())
        call.getButton(BUTTON_POSITIVE).performClick()
        val dial = nextStarted(main)
        // Confirming starts ACTION_DIAL with the number's digits only, without the dashes.
        assertEquals(Intent.ACTION_DIAL to "tel:4000000000", dial.action to dial.dataString)
    }

    @Test
    fun aGuestIsSentToLoginFromTheMyTab() {
        val main = main()
        // Without a logged-in user, the click on the My tab starts LoginActivity and the host
        // stays on tab 0.
        main.findViewById<TabHost>(R.id.main_tabHost).tabWidget.getChildTabViewAt(4).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component!!.className)
        assertEquals(0, main.findViewById<TabHost>(R.id.main_tabHost).currentTab)
    }

    @Test
    fun memberScreenDrawsTheLevelChartAndItsDetailListsInterestRecords() {
        val user = login()
        val member = launch<MemberActivity>(myTab().click(R.id.ll_mem_class))
        val (lv, exp) = levels(user.phone)
        // The level list reaches one row per configured level once the data has arrived; the chart
        // checked next is drawn from the same data.
        waitFor { member.findViewById<ListView>(R.id.member_text_list).adapter?.count == lv.size }
        assertEquals(lv.size, member.findViewById<LineChartView>(R.id.line_chart).lineChartData.lines[0].values.size)
        // first throws when no level lies above the user's experience, which is why the top-level
        // user has a test of its own. With thresholds 0, 1000 and 5000 and experience 1200, the
        // tip reads 3800 to go.
        val next = lv.first { it.getIntValue("experience") > exp }
        assertEquals("还差${next.getIntValue("experience") - exp}成为${next.getString("lv")}会员", member.text(R.id.tv_vip_tips))
        member.byText("明细").performClick()
        val detail = launch<MemberDetailedActivity>(nextStarted(member))
        val list = detail.findViewById<ListView>(R.id.member_detailed_list)
        waitFor { list.adapter != null }
        // The detail list has exactly one row per interestrecords row of this user.
        assertEquals(server.rows("interestrecords", user.phone).size, list.adapter.count)
        assertEquals("当前成长值：$exp", detail.text(R.id.member_detailed_txt1))
    }

    @Test
    fun aMemberAtTheHighestLevelSeesTheChartAndGrowthValue() {
        // This phone's experience is expected to be at or above the highest threshold, so the
        // "next level" tip stays empty.
        val user = login("13500135000")
        val member = launch<MemberActivity>(myTab().click(R.id.ll_mem_class))
        val (lv, exp) = levels(user.phone)
        waitFor { member.findViewById<ListView>(R.id.member_text_list).adapter?.count == lv.size }
        assertEquals(lv.size, member.findViewById<LineChartView>(R.id.line_chart).lineChartData.lines[0].values.size)
        assertEquals("$exp", member.text(R.id.tv_vip_growth_value))
        assertEquals("", member.text(R.id.tv_vip_tips))
        val bar = member.findViewById<ProgressBar>(R.id.pb_growth_value)
        // The progress bar's maximum is 10000, and its progress is the user's reward cut to an
        // Int, not the user's experience.
        assertEquals(10000 to user.reward.toInt(), bar.max to bar.progress)
    }

    @Test
    fun cardCentreListsUnusedUsedAndExpiredCards() {
        val user = loginAs()
        val card = launch<CardActivity>(myTab().click(R.id.to_order_card))
        // The format sorts like time when compared as a string, so invalid_at >= now means the
        // card is still valid.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        // The rows are sorted by id, highest first, so unused[0] is expected in the first row of
        // the unused list.
        val mine = server.rows("vouchers", user.phone).map { it as JSONObject }.sortedByDescending { it.getIntValue("id") }
        val unused = mine.filter { it.getIntValue("is_used") == 0 && it.getString("invalid_at") >= now }
        // Expected counts for the three tabs: unused and still valid, used (is_used 1), and
        // expired (unused flag but past invalid_at).
        val expected = listOf(unused.size, mine.count { it.getIntValue("is_used") == 1 }, mine.count { it.getIntValue("is_used") == 0 } - unused.size)
        val tabs = card.findViewById<TabLayout>(R.id.tab)
        assertEquals(listOf("未使用", "已使用", "已过期"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // fragments[0] is the container, and its child manager holds the three page fragments.
        val pages = card.supportFragmentManager.fragments[0].childFragmentManager
        until { pages.fragments.size == 3 }
        val lists = pages.fragments.map { (it as CardListFragment).requireView().findViewById<RecyclerView>(R.id.lv_card_list) }
        // Each list holds at most its first page of 10; for example, 13 unused cards show 10 rows.
        until { lists.map { it.adapter!!.itemCount } == expected.map { minOf(10, it) } }
        assertEquals(unused[0].getString("desc"), row(lists[0], 0).findViewById<TextView>(R.id.tv_user_des).text.toString())
    }

    @Test
    fun freePickupListsGradesTheirGoodsAndStoresWithDialAndMap() {
        loginAs()
        val main = main()
        // Position 5 of the home type list opens the free-pickup grades.
        row(main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView().findViewById(R.id.rew_type), 5).performClick()
        val grades = launch<FreePickGoodsActivity>(nextStarted(main))
        // After a pull, the list's end asks for page 2, which adds no second copy of the grades.
        val gradeList = grades.findViewById<RecyclerView>(R.id.recycler)
        // A pull to refresh first, then a simulated scroll to the list's end asks for page 2.
        endPull(grades.findViewById(R.id.refresh_view))
        // dispatchOnScrolled is private, so reflection calls it to fire the scroll listeners with
        // dy 1; that is what triggers load-more.
        RecyclerView::class.java.getDeclaredMethod("dispatchOnScrolled", Int::class.java, Int::class.java).apply { isAccessible = true }.invoke(gradeList, 0, 1)
        // The wait ends only when the page-2 request has been seen and no calls are still being
        // answered, so the count read next is final.
        waitFor { server.requests().any { it.endsWith("/configgrades/Grade?page=2") } && !callsAnswering() }
        assertEquals(2, gradeList.adapter!!.itemCount)
        row(grades.findViewById(R.id.recycler), 0).performClick()
        val zone = nextStarted(grades)
        assertEquals("银卡提货专区", zone.getStringExtra("title"))
        val division = launch<DivisionActivity>(zone)
        row(division.findViewById(R.id.recycler), 0).performClick()
        val detail = nextStarted(division)
        // The division row opens ProductDetailActivity with goodid 11.
        assertEquals(ProductDetailActivity::class.java.name to 11, detail.component!!.className to detail.getIntExtra("goodid", 0))
        until { division.findViewById<RecyclerView>(R.id.recycler_top).adapter?.itemCount == 1 }

        val stores = launch<FreePickStoreActivity>(grades.click(R.id.tv_arrow_more))
        val first = row(stores.findViewById(R.id.recycler), 0)
        assertEquals("西湖提货点", first.findViewById<TextView>(R.id.tv_name).text.toString())
        first.findViewById<View>(R.id.tv_phone).performClick()
        // The store's phone button starts a tel: intent with that store's number.
        assertEquals("tel:0571-88880001", nextStarted(stores).dataString)
        first.findViewById<View>(R.id.ll_gps).performClick()
        // With no map app installed, the GPS button only shows this toast.
        assertEquals("请先安装高德地图客户端", lastToast())
        // Installing the map package in the shadow package manager makes the same click start an
        // intent aimed at it.
        shadowOf(stores.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        first.findViewById<View>(R.id.ll_gps).performClick()
        val map = nextStarted(stores)
        assertEquals("com.autonavi.minimap", map.`package`)
        // The navigation destination travels as the dname query parameter.
        assertEquals("浙江省杭州市西湖区文三路100号", map.data!!.getQueryParameter("dname"))
    }

    @Test
    fun aboutPlaysTheVideoAndOpensTheRules() {
        loginAs()
        val about = launch<AboutActivity>(myTab().click(R.id.cl_about_us))
        val player = about.findViewById<JZVideoPlayerStandard>(R.id.videoplayer)
        player.startButton.performClick()
        // off Wi-Fi the player first asks whether to play over mobile data
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.getButton(BUTTON_POSITIVE)?.performClick()
        // Runs the posted work the start click queued, so the player state has settled before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, player.currentState)
        assertEquals(server.baseUrl() + "/about/about.mp4", JZMediaManager.getCurrentDataSource().toString())
        // The title bar's right button opens TitleActivity.
        assertEquals(TitleActivity::class.java.name, about.click(R.id.tv_right).component!!.className)
    }

    @Test
    fun feedbackWithTextAndAPickedImageReachesTheServerAndEmptyTextIsRefused() {
        val user = loginAs()
        // The picker will return this single picture, with a .png extension.
        galleryWithOnePicture(".png", byteArrayOf(-119, 80, 78, 71, 1, 2, 3))
        val opinion = launch<OpinionActivity>(myTab().click(R.id.cl_face_book))
        val had = server.rows("feedbacks", user.phone).size
        // Submitting with empty text is refused with a toast, and the screen stays open.
        opinion.byText("提交").performClick()
        assertEquals("请填写内容", lastToast())
        assertFalse(opinion.isFinishing)
        opinion.findViewById<View>(R.id.select_comment_img).performClick()
        waitFor { opinion.findViewById<GridView>(R.id.opinion_img_list).adapter?.count == 1 }
        // Picking an image alone posts no feedback row.
        assertEquals(had, server.rows("feedbacks", user.phone).size)
        opinion.findViewById<EditText>(R.id.opinion_edt).setText("物流可以再快一点")
        opinion.byText("提交").performClick()
        waitFor { lastToast() == "感谢您的反馈" }
        assertTrue(opinion.isFinishing)
        val fb = server.rows("feedbacks", user.phone).last() as JSONObject
        assertEquals("物流可以再快一点", fb.getString("content"))
        val key = fb.getJSONArray("image").getString(0)
        // The uploaded image key lives under feedback_image/ and keeps the .png extension.
        assertTrue(key.startsWith("feedback_image/") && key.endsWith(".png"))
        // The stored object can appear after the row, so the test waits for it.
        waitFor { server.`object`(key) != null }
    }

    @Test
    fun aNewerVersionOffersAnUpdateAndAForcedOneDownloadsAndInstalls() {
        try {
            // A newer version with flag 0 gives an update dialog that can be dismissed.
            server.setVersion("9.9.9", 0)
            val main = main()
            dialog().getButton(BUTTON_POSITIVE).performClick()
            // Updating opens the market page for this package.
            assertEquals("market://details?id=" + main.packageName, nextStarted(main).dataString)

            // Flag 1 makes the update forced: the dialog cannot be cancelled, and confirming
            // downloads the APK.
            server.setVersion("9.9.9", 1)
            val forced = main()
            val must = dialog()
            assertFalse(shadowOf(must).isCancelable)
            must.getButton(BUTTON_POSITIVE).performClick()
            // A progress dialog shows during the download, before the install intent is started.
            waitFor { ShadowDialog.getShownDialogs().any { it is ProgressDialog } }
            val install = nextStarted(forced)
            assertEquals("下载完成", lastToast())
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
            // The APK is handed over through the app's FileProvider authority, not as a file: URI.
            assertEquals("com.garrolia.deyanshop.fileprovider", install.data!!.authority)
            assertTrue(install.dataString!!.endsWith("/Download/app-release.apk"))
            assertTrue(File(Environment.getExternalStorageDirectory(), "Download/app-release.apk").length() > 0)
        } finally {
            // Restores the default version even when an assertion fails, so other tests get no
            // update dialog.
            server.setVersion("1.0.0", 0)
        }
    }
}
