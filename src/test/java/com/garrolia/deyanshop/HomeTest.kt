/*
 * Drives MainActivity's home, high-return and category tabs, the enterprise-buying category screen
 * and the banner page under Robolectric against the test server's JSON tables. Tests that need
 * extra data add their own rows inside synchronized(server), and only when rows of theirs are
 * absent, so a second run on the same server adds nothing. Each test builds MainActivity, waits
 * until the adapters fill, and compares counts with the server data through tagged. Navigation is
 * checked on the intent nextStarted returns, and touches are synthesised by drag.
 */
package com.garrolia.deyanshop

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.GridView
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.bingoogolapple.bgabanner.BGABanner
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.*
import com.garrolia.deyanshop.ui.widget.java.MyJZVideoPlayerStandard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    /** Ten goods of this test's own, recommended and high-return, so those lists have a second page. */
    private fun addOwnGoods() = synchronized(server) {
        // The name-prefix check makes the insert happen once per server. The goods get ids 901 to
        // 910 and sales volumes 1 to 10, and carry both tags so the recommended and high-return
        // lists each hold more than one ten-item page.
        val goods = server.db().getJSONArray("goods")
        if (goods.none { (it as JSONObject).getString("name").startsWith("巡检好物") })
            for (i in 1..10) goods.add(JSONObject(mapOf("id" to 900 + i, "name" to "巡检好物$i", "intro" to "", "object" to 1,
                    "sellerid" to 99, "typeid" to 0, "src" to "goods/1.png", "price" to 10.0, "min_price" to 10.0,
                    "onsale" to 1, "sales_volume" to i, "tags" to JSONArray(listOf("boutique", "highreturn")))))
    }

    private fun tagged(tag: String) = synchronized(server) {
        // Counts on-sale goods whose tags array contains tag. A goods row with no tags array
        // counts as untagged through the safe call compared with true.
        server.db().getJSONArray("goods").count { (it as JSONObject).getIntValue("onsale") == 1 && it.getJSONArray("tags")?.contains(tag) == true }
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun opened(from: android.app.Activity): String = nextStarted(from).component!!.className

    /**
     * The first y becomes ACTION_DOWN, the last ACTION_UP and the rest ACTION_MOVE, all at x 50.
     * drag(v, 400f, 300f, 200f, 100f) sends DOWN at 400, MOVE at 300 and 200, and UP at 100. With
     * a single y only a DOWN is sent, because index 0 is tested first.
     */
    private fun drag(v: View, vararg ys: Float) = ys.forEachIndexed { i, y ->
        val a = if (i == 0) MotionEvent.ACTION_DOWN else if (i == ys.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 50f, y, 0))
    }

    @Test
    fun homeShowsServerContentPagesAndRefreshes() {
        addOwnGoods()
        val main = main()
        val banner = main.findViewById<BGABanner>(R.id.home_banner)
        val grid = main.findViewById<GridView>(R.id.home_shop_show_list)
        val hot = main.findViewById<RecyclerView>(R.id.rew_hot_product)
        val shops = main.findViewById<RecyclerView>(R.id.rew_power_shop)
        // A grid count of 10 is the first page of recommended goods. The later paging step checks
        // that it grows past this.
        waitFor { banner.itemCount > 0 && grid.adapter?.count == 10 && hot.adapter!!.itemCount > 0 && shops.adapter!!.itemCount > 0 }
        // The hot list matches every on-sale thermal-tagged goods, so it is not paged.
        assertEquals(tagged("thermal"), hot.adapter!!.itemCount)
        assertEquals(2, shops.adapter!!.itemCount)
        assertEquals(10, grid.childCount) // the in-scroll grid lays out every row
        // The notice popup pages the notices that have an image.
        val notice = ShadowDialog.getLatestDialog()
        assertTrue(notice.isShowing)
        assertEquals(1, notice.findViewById<BGABanner>(R.id.home_recommend_item_content).itemCount)
        notice.findViewById<BGABanner>(R.id.home_recommend_item_content).getItemView<View>(0).performClick()
        assertEquals("http://www.example.com/notice/1", nextStarted(main).getBundleExtra("bundle")!!.getString("url"))
        notice.findViewById<View>(R.id.delete).performClick()
        // Lifting the finger at the end of the page loads the next page of recommended goods.
        val scroll = main.findViewById<NestedScrollView>(R.id.home_scroll)
        // Scrolling by the content's measured height puts the view at its bottom. The drag from
        // 400 to 100 then moves the finger up, and its final UP is the gesture the next comment
        // describes.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight)
        drag(scroll, 400f, 300f, 200f, 100f)
        // With the ten goods from addOwnGoods, the boutique count is above 10, so reaching it
        // proves a second page was appended.
        waitFor { grid.adapter.count == tagged("boutique") }
        // A goods item opens its detail; a banner image its page.
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        val detail = nextStarted(main)
        assertEquals(ProductDetailActivity::class.java.name, detail.component!!.className)
        // The started detail must carry the id of the grid adapter's item 0.
        assertEquals((grid.adapter.getItem(0) as GoodsBean).id, detail.extras!!.getInt("goodid"))
        banner.getItemView<View>(0).performClick()
        val page = nextStarted(main)
        assertEquals(BannerMessageActivity::class.java.name, page.component!!.className)
        assertEquals("http://www.example.com/new", page.getStringExtra("src"))
        // Bell and search bar.
        main.findViewById<View>(R.id.go_message).performClick()
        assertEquals(MessageActivity::class.java.name, opened(main))
        main.findViewById<View>(R.id.home_search_llayout).performClick()
        assertEquals(SearchActivity::class.java.name, opened(main))
        // Pulling the page down reloads it.
        val hotAsked = server.requests().count { it.endsWith("/goods/ThermalPush") }
        // The page is scrolled back to the top first, because SwipeRefreshLayout starts a pull
        // only when its child can't scroll further up.
        scroll.scrollTo(0, 0)
        // The finger moves down from 100 to 700, the pull-to-refresh direction.
        drag(main.findViewById(R.id.main_refresh_layout), 100f, 150f, 300f, 500f, 700f)
        val pull = main.findViewById<SwipeRefreshLayout>(R.id.main_refresh_layout)
        assertTrue(pull.isRefreshing)
        endPull(pull)
        waitFor { server.requests().count { it.endsWith("/goods/ThermalPush") } > hotAsked }
    }

    @Test
    fun zoneButtonsOpenTheirScreens() {
        val main = main()
        val zones = main.findViewById<RecyclerView>(R.id.rew_type)
        // Waiting for position 5 ensures all six zone buttons are bound before any is tapped.
        waitFor { zones.findViewHolderForAdapterPosition(5) != null }
        val screens = listOf(CompanyBuyActivity::class, FreeBuyActivity::class, SelectGoodShopActivity::class,
                ShopFreeTransportActivity::class, WealDivisionActivity::class, FreePickGoodsActivity::class)
        // Zone i must open the i-th screen in the screens list, so the list's order mirrors the
        // zone row's order.
        screens.forEachIndexed { i, screen ->
            zones.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            assertEquals(screen.java.name, opened(main))
        }
        // All hot goods; a strong shop's page.
        main.findViewById<View>(R.id.rl_home_hot_product).performClick()
        assertEquals(ShopProductHotActivity::class.java.name, opened(main))
        val shops = main.findViewById<RecyclerView>(R.id.rew_power_shop)
        waitFor { shops.findViewHolderForAdapterPosition(0) != null }
        shops.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_enter).performClick()
        // The first strong shop's enter button passes sellerid 1.
        assertEquals(1, nextStarted(main).extras!!.getInt("sellerid"))
    }

    @Test
    fun highReturnTabListsAndPagesGoods() {
        addOwnGoods()
        val main = main()
        // Tab 1 is the high-return tab. Its list is looked up inside the condition and kept in
        // list, since the nullable lookup finds nothing until the tab's view exists.
        main.findViewById<TabHost>(R.id.main_tabHost).currentTab = 1
        var list: RecyclerView? = null
        waitFor { main.findViewById<RecyclerView?>(R.id.home_good_list).also { list = it }?.adapter?.itemCount == 10 }
        // Scrolling to the last of the first ten items triggers loading the next page. The count
        // then has to reach every highreturn-tagged goods.
        list!!.scrollToPosition(9)
        waitFor { list!!.adapter!!.itemCount == tagged("highreturn") }
        // Scrolling back to position 0 gives that position a view holder again, so it can be
        // clicked.
        list!!.scrollToPosition(0)
        waitFor { list!!.findViewHolderForAdapterPosition(0) != null }
        list!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = nextStarted(main)
        assertEquals(ProductDetailActivity::class.java.name, detail.component!!.className)
        assertTrue(detail.extras!!.getInt("goodid") > 0)
        main.findViewById<View>(R.id.seller_title).performClick()
        assertEquals(TitleActivity::class.java.name, opened(main))
    }

    @Test
    fun categoryTabShowsTreeAndOpensGoodsLists() {
        val main = main()
        main.findViewById<TabHost>(R.id.main_tabHost).currentTab = 2
        var grid: GridView? = null
        waitFor { main.findViewById<GridView?>(R.id.home_two_shop_grid).also { grid = it }?.adapter != null }
        val tree = main.findViewById<ListView>(R.id.home_two_shop_list)
        assertEquals(listOf("服饰鞋包", "食品生鲜", "数码家电"), (0 until tree.adapter.count).map { tree.adapter.getItem(it) })
        // The first child lists its whole parent type, the others their own type.
        tree.performItemClick(null, 1, 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("食品生鲜", main.findViewById<TextView>(R.id.home_two_shop_title).text.toString())
        val g = grid!!
        // Grid item 0 opens ShopListActivity with the parent's id as pid (2). Item 1 passes its
        // own type's id, 22, under "id".
        g.performItemClick(null, 0, g.adapter.getItemId(0))
        var next = nextStarted(main)
        assertEquals(ShopListActivity::class.java.name, next.component!!.className)
        assertEquals(2, next.extras!!.getInt("pid"))
        g.performItemClick(null, 1, g.adapter.getItemId(1))
        assertEquals(22, nextStarted(main).extras!!.getInt("id"))
        // The banner at pos 1 opens its page.
        val banner = main.findViewById<BGABanner>(R.id.banner_guide_content)
        waitFor { banner.itemCount == 1 }
        banner.getItemView<View>(0).performClick()
        assertEquals("http://www.example.com/type", nextStarted(main).getStringExtra("src"))
        // In enterprise buying the same tree leads to the company list.
        val company = Robolectric.buildActivity(CompanyBuyActivity::class.java).setup().get()
        var cg: GridView? = null
        waitFor { company.findViewById<GridView?>(R.id.home_two_shop_grid).also { cg = it }?.adapter != null }
        // On the enterprise-buying screen the same grid position 1 opens ShopCompanyListActivity
        // and passes idtype 2 instead.
        cg!!.performItemClick(null, 1, cg!!.adapter.getItemId(1))
        next = nextStarted(company)
        assertEquals(ShopCompanyListActivity::class.java.name, next.component!!.className)
        assertEquals(2, next.extras!!.getInt("idtype"))
    }

    @Test
    fun bannerPageAndVideoBanner() {
        val page = launch<BannerMessageActivity>(Intent(org.robolectric.RuntimeEnvironment.getApplication(), BannerMessageActivity::class.java).putExtra("src", "www.example.com/a"))
        assertEquals("http://www.example.com/a", shadowOf(page.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        // A banner without a link has no page.
        val none = Robolectric.buildActivity(BannerMessageActivity::class.java).setup().get()
        assertEquals("暂无详情", lastToast())
        assertTrue(none.isFinishing)
        // A video banner plays in place of the banner and gives it back at the end.
        synchronized(server) {
            val b = server.db().getJSONArray("banners")
            if (b.none { (it as JSONObject).getString("name") == "巡检视频" })
                b.add(JSONObject(mapOf("id" to 90, "pos" to 0, "name" to "巡检视频", "photo" to "banner/1.png", "video" to "video/7.mp4", "linksrc" to "")))
        }
        val main = main()
        val banner = main.findViewById<BGABanner>(R.id.home_banner)
        val player = main.findViewById<MyJZVideoPlayerStandard>(R.id.banner_video_player)
        waitFor { banner.itemCount > 2 }
        // v is the index of the first pos 0 banner row with a video. The lookup relies on the home
        // banner listing pos 0 rows in server table order, index for index.
        val v = (0 until banner.itemCount).first { server.db().getJSONArray("banners").filter { (it as JSONObject).getIntValue("pos") == 0 }[it].let { b -> (b as JSONObject).getString("video") != null } }
        // The banner is moved to v before its item view is clicked.
        banner.setCurrentItem(v)
        banner.getItemView<View>(v).performClick()
        waitFor { player.visibility == View.VISIBLE }
        assertEquals(View.GONE, banner.visibility)
        assertTrue(player.dataSourceObjects != null)
        // Calling onAutoCompletion directly acts as the end of playback, after which the banner
        // and player swap visibility back.
        player.onAutoCompletion()
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(View.GONE, player.visibility)
    }
}
