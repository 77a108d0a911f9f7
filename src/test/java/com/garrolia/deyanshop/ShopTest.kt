/*
 * Walks the shop screens (search and its history, goods and shop lists, a shop's own page, the
 * themed product lists and company buying) by starting activities with extras and acting on their
 * views. It then compares what they show with the test server's db and request log. start() builds
 * an Intent from Int or String extras and launches it, tap() and search() act as a finger would,
 * and goods() reads the GoodsBeans that a grid's adapter holds. addSocks() and the user made in
 * shopPageShowsGoodsFollowsAndShares are added only when absent, so adding them twice still leaves
 * one set.
 */
package com.garrolia.deyanshop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.HeaderViewListAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.*
import com.handmark.pulltorefresh.library.PullToRefreshGridView
import com.handmark.pulltorefresh.library.PullToRefreshListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ShopTest : AppTest() {

    /**
     * Extras that are not Int are cast to String, so any other type throws ClassCastException.
     */
    private fun <T : Activity> start(c: Class<T>, vararg extras: Pair<String, Any>): T = launch(
            Intent(RuntimeEnvironment.getApplication(), c).apply { extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v as String) } })

    /** Clicks the view showing [text], as a finger on it would. */
    private fun tap(a: Activity, text: String) = ArrayList<View>().also { a.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first().performClick()

    /**
     * Enters the key and presses the view showing 搜索; tap() takes the first view whose text
     * contains it.
     */
    private fun search(a: SearchActivity, key: String) {
        a.findViewById<EditText>(R.id.search_edit).setText(key)
        tap(a, "搜索")
    }

    /** Twelve socks of this test's own, with sales and prices in other orders than their ids. */
    private fun addSocks() = synchronized(server) {
        val goods = server.db().getJSONArray("goods")
        // Checks by name, so the socks are added only once however many tests call this.
        if (goods.none { (it as JSONObject).getString("name").startsWith("巡检袜子") })
            // Ids run from 951 to 962. Sales i*7%12 give 7,2,9,4,11,6,1,8,3,10,5,0, so each of 0
            // to 11 appears once; prices (i*5%13)+1 give 6,11,3,8,13,5,10,2,7,12,4,9, all
            // different, so neither sort matches id order.
            for (i in 1..12) goods.add(JSONObject(mapOf("id" to 950 + i, "name" to "巡检袜子$i", "intro" to "", "object" to 1,
                    "sellerid" to 99, "typeid" to 0, "src" to "goods/2.png", "price" to (i * 5 % 13) + 1.0, "min_price" to (i * 5 % 13) + 1.0,
                    "onsale" to 1, "sales_volume" to i * 7 % 12, "tags" to JSONArray())))
    }

    /**
     * Reads every adapter item as a GoodsBean, in adapter order; an item of any other type makes
     * the cast throw.
     */
    private fun goods(grid: PullToRefreshGridView) = grid.refreshableView.adapter.let { a -> (0 until a.count).map { (a.getItem(it) as GoodsBean) } }

    /** A finger drags the list up past its end and lets go; the list then settles for a second. */
    private fun pullUp(v: View) {
        // Goes down at y 300, moves to 280, 270 and 20, then comes up at 20: a 280-pixel upward
        // drag, which with the list already at its end is the pull that asks for the next page.
        listOf(300f, 280f, 270f, 20f, 20f).forEachIndexed { i, y ->
            val a = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 4) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 50f, y, 0))
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    @Test
    fun searchListsGoodsAndKeepsTheKeyword() {
        val search = start(SearchActivity::class.java, "keytype" to 0)
        val hot = search.findViewById<GridView>(R.id.search_hot_search)
        // The hot-search grid counts as filled once it holds one entry per row of the searches
        // table.
        waitFor { hot.adapter.count == server.db().getJSONArray("searches").size }
        // The second hot entry fills the box with T恤, and the search then starts ShopListActivity
        // with it as key.
        hot.performItemClick(hot.getChildAt(1), 1, 0)
        assertEquals("T恤", search.findViewById<EditText>(R.id.search_edit).text.toString())
        tap(search, "搜索")
        val found = nextStarted(search)
        assertEquals(ShopListActivity::class.java.name, found.component!!.className)
        assertEquals("T恤", found.getStringExtra("key"))
        val list = launch<ShopListActivity>(found).findViewById<PullToRefreshGridView>(R.id.shop_list_list)
        waitFor { list.refreshableView.adapter != null }
        // Every listed good must name T恤, and none may have object 2.
        assertTrue(goods(list).isNotEmpty() && goods(list).all { it.name.contains("T恤") && it.`object` != 2 })
        val again = start(SearchActivity::class.java, "keytype" to 0)
        val history = again.findViewById<GridView>(R.id.search_hot_search_history).adapter
        // On reopening, the keyword just searched is the last history entry shown.
        assertEquals("T恤", history.getItem(history.count - 1))
    }

    @Test
    fun searchRefusesEmptyKeywordKeepsSixClearsHistoryAndSaysNoMatch() {
        // Clears the stored history so the six-entry limit below starts from nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences("history", Context.MODE_PRIVATE).edit().clear().commit()
        val search = start(SearchActivity::class.java, "keytype" to 0)
        search(search, "")
        assertEquals("请输入搜索关键字!", lastToast())
        // An empty keyword only shows a toast, and no activity is started.
        assertNull(shadowOf(search).nextStartedActivity)
        for (i in 1..7) search(search, "词$i")
        val history = search.findViewById<GridView>(R.id.search_hot_search_history).adapter
        // Seven searches leave the last six: 词1, the oldest, is dropped, and the newest comes
        // last.
        assertEquals(listOf("词2", "词3", "词4", "词5", "词6", "词7"), (0 until history.count).map { history.getItem(it) })
        search.findViewById<View>(R.id.del_history).performClick()
        assertEquals(0, history.count)
        // A new SearchActivity also shows no history, so the clear reached the stored history and
        // not only the adapter.
        assertEquals(0, start(SearchActivity::class.java, "keytype" to 0).findViewById<GridView>(R.id.search_hot_search_history).adapter.count)
        // A keyword nothing matches says so.
        start(ShopListActivity::class.java, "key" to "无此商品", "keytype" to 0)
        waitFor { lastToast() == "数据为空" }
        start(ShopNameListActivity::class.java, "key" to "无此店铺")
        waitFor { lastToast() == "暂无商家" }
    }

    @Test
    fun shopsTabListsMatchingShops() {
        val search = start(SearchActivity::class.java, "keytype" to 0)
        // The shop tab switches the search to shops, so the same button opens
        // ShopNameListActivity.
        search.findViewById<View>(R.id.tv_shop).performClick()
        search(search, "鲜果")
        val shops = launch<ShopNameListActivity>(nextStarted(search))
        val list = shops.findViewById<RecyclerView>(R.id.recycler)
        waitFor { list.adapter!!.itemCount > 0 && list.findViewHolderForAdapterPosition(0) != null }
        // Only one shop, 鲜果园, matches 鲜果, and entering it passes its sellerid, 2.
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("鲜果园", row.findViewById<TextView>(R.id.tv_shop_name).text.toString())
        row.findViewById<View>(R.id.btn_enter).performClick()
        assertEquals(2, nextStarted(shops).extras!!.getInt("sellerid"))
    }

    @Test
    fun goodsListSortsBothWaysAndPages() {
        addSocks()
        val shop = start(ShopListActivity::class.java, "key" to "巡检袜子", "keytype" to 0)
        val grid = shop.findViewById<PullToRefreshGridView>(R.id.shop_list_list)
        // A page holds ten goods, so the first load shows ids 951 to 960 in id order.
        waitFor { grid.refreshableView.adapter?.count == 10 }
        assertEquals((951..960).toList(), goods(grid).map { it.id })
        // Clicks a sort button and waits until the ten goods shown are sorted by key in the asked
        // direction; pressing the same button twice sorts ascending, then descending.
        fun sortedBy(btn: Int, key: (GoodsBean) -> Double, desc: Boolean) {
            shop.findViewById<View>(btn).performClick()
            waitFor {
                val l = goods(grid).map(key)
                // The last check keeps the wait from passing on a list that is still in its id
                // order.
                l.size == 10 && l == (if (desc) l.sortedDescending() else l.sorted()) && l != goods(grid).sortedBy { it.id }.map(key)
            }
        }
        sortedBy(R.id.order_xl_btn, { it.sales_volume.toDouble() }, false)
        sortedBy(R.id.order_xl_btn, { it.sales_volume.toDouble() }, true)
        sortedBy(R.id.order_jg_btn, { it.min_price }, false)
        sortedBy(R.id.order_jg_btn, { it.min_price }, true)
        // Pulling up at the end of the list loads the next page.
        grid.refreshableView.setSelection(9)
        waitFor { grid.refreshableView.lastVisiblePosition == 9 }
        pullUp(grid)
        // The second page adds the other two socks, for 12 in all.
        waitFor { goods(grid).size == 12 }
        // A click on the twelfth item opens its detail with that good's id as goodid.
        grid.refreshableView.performItemClick(null, 11, grid.refreshableView.adapter.getItemId(11))
        assertEquals(goods(grid)[11].id, nextStarted(shop).extras!!.getInt("goodid"))
        // A new sort after paging lists the first page again, in that order.
        sortedBy(R.id.order_xl_btn, { it.sales_volume.toDouble() }, false)
        // Ascending sales puts 0 to 9 first, which includes ids 962 and 961 from the second page,
        // so the list was reloaded from the start rather than kept.
        assertEquals((0..9).toList(), goods(grid).map { it.sales_volume })
    }

    @Test
    fun companyListHidesPricesForUncertifiedUsers() {
        fun price(a: Activity): String {
            val list = a.findViewById<PullToRefreshListView>(R.id.shop_list_list)
            waitFor { list.refreshableView.adapter != null }
            // The list wraps its adapter in a HeaderViewListAdapter, so the wrapped adapter is
            // asked for row 0 to keep any header out of the count.
            val items = (list.refreshableView.adapter as HeaderViewListAdapter).wrappedAdapter
            return items.getView(0, null, list.refreshableView).findViewById<TextView>(R.id.shop_list_item_price).text.toString()
        }
        fun byType() = start(ShopCompanyListActivity::class.java, "pid" to 3, "idtype" to 2)
        // The object loginAs returns has its flag set to 0, and an uncertified user sees 认证得底价
        // where the price would be.
        loginAs("13700137000").flag = 0
        assertEquals("认证得底价", price(byType()))
        // Searching in enterprise buying leads to the same list.
        val search = start(SearchActivity::class.java, "keytype" to 2)
        search(search, "T恤")
        assertEquals("认证得底价", price(launch(nextStarted(search))))
        loginAs("13800138000").flag = 2
        // A certified user, flag 2, sees the real price, here ￥150.00.
        assertEquals("￥150.00", price(byType()))
    }

    @Test
    fun shopPageShowsGoodsFollowsAndShares() {
        // A user of this test's own, following no shop.
        synchronized(server) {
            // Adds user 990 with its own token only if that user is missing; the follow checks
            // below look for scolls rows with uid 990 and sid 2.
            if (server.user("13600000990") == null) server.db().getJSONArray("users").add(JSONObject(mapOf("id" to 990,
                    "name" to "巡检", "phone" to "13600000990", "api_token" to "tok-13600000990", "flag" to 0, "reward" to 0.0)))
        }
        loginAs("13600000990")
        fun follows() = synchronized(server) { server.db().getJSONArray("scolls").any { (it as JSONObject).getIntValue("uid") == 990 && it.getIntValue("sid") == 2 } }
        fun page() = start(BusinessActivity::class.java, "sellerid" to 2, "selleridobject" to 1)
        val shop = page()
        val grid = shop.findViewById<PullToRefreshGridView>(R.id.shop_list_list)
        // Waits for the follow-state query sent with this user's token, so the button's starting
        // text is settled before it is clicked.
        waitFor { grid.refreshableView.adapter != null && server.requests().any { it.contains("sellercollection/queryByUidGid?api_token=tok-13600000990") } }
        assertEquals("鲜果园", shop.findViewById<TextView>(R.id.seller_name).text.toString())
        assertTrue(goods(grid).isNotEmpty() && goods(grid).all { it.sellerid == 2 })
        shop.findViewById<View>(R.id.order_jg_btn).performClick()
        // The price sort must give an ascending list of more than one good that differs from id
        // order.
        waitFor { goods(grid).map { it.min_price }.let { it.size > 1 && it == it.sorted() && it != goods(grid).sortedBy { g -> g.id }.map { g -> g.min_price } } }
        shop.findViewById<View>(R.id.seller_show_cimg).performClick()
        // Following adds a scolls row and turns the button to 取消收藏, and the reopened page below
        // reads that state back.
        waitFor { follows() && shop.findViewById<TextView>(R.id.seller_show_cimg).text == "取消收藏" }
        // Opened again, the page shows the shop as followed, and a tap unfollows it.
        val again = page()
        val follow = again.findViewById<TextView>(R.id.seller_show_cimg)
        waitFor { follow.text == "取消收藏" }
        follow.performClick()
        waitFor { !follows() && follow.text == "收藏商家" }
        // Share offers WeChat, moments and QQ.
        again.findViewById<View>(R.id.img_share).performClick()
        val share = ShadowDialog.getLatestDialog() as AlertDialog
        // The share list offers three entries.
        assertTrue(share.isShowing && share.listView.adapter.count == 3)
        share.listView.performItemClick(null, 2, 0)
        again.findViewById<View>(R.id.img_share).performClick()
        // The second tap shows the same dialog object again rather than a new one.
        assertTrue(share.isShowing)
        share.listView.performItemClick(null, 0, 0)
    }

    @Test
    fun selectedShopsHotGoodsAndZonesOpenProductDetail() {
        loginAs("13800138000")
        fun opensDetail(a: Activity, list: RecyclerView, count: Int) {
            // The list must show the expected number of items; a tap on the first then opens
            // ProductDetailActivity with a positive goodid.
            waitFor { list.adapter!!.itemCount == count && list.findViewHolderForAdapterPosition(0) != null }
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val next = nextStarted(a)
            assertEquals(ProductDetailActivity::class.java.name, next.component!!.className)
            assertTrue(next.extras!!.getInt("goodid") > 0)
        }
        // The expected count is the on-sale goods whose tags include the given tag; goods without
        // tags count as not tagged.
        fun tagged(tag: String) = synchronized(server) { server.db().getJSONArray("goods").count { (it as JSONObject).getIntValue("onsale") == 1 && it.getJSONArray("tags")?.contains(tag) == true } }
        val good = start(SelectGoodShopActivity::class.java)
        val shops = good.findViewById<RecyclerView>(R.id.recycler)
        // There are three selected shops, and the first shop's own nested list is expected to hold
        // three goods.
        waitFor { shops.adapter!!.itemCount == 3 && shops.findViewHolderForAdapterPosition(0) != null }
        opensDetail(good, shops.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.recycler_shop_name_set), 3)
        val hot = start(ShopProductHotActivity::class.java)
        opensDetail(hot, hot.findViewById(R.id.recycler), tagged("thermal"))
        hot.findViewById<View>(R.id.tv_right).performClick()
        val web = launch<WebViewActivity>(nextStarted(hot))
        assertEquals("免单规则", web.findViewById<TextView>(R.id.tv_title).text.toString())
        // The rules link opens WebViewActivity titled 免单规则, and it loads this URL.
        assertEquals("http://www.baidu.com", shadowOf(web.findViewById<android.webkit.WebView>(R.id.web)).lastLoadedUrl)
        val free = start(FreeBuyActivity::class.java)
        opensDetail(free, free.findViewById(R.id.recycler), tagged("noodle"))
        val mail = start(ShopFreeTransportActivity::class.java)
        opensDetail(mail, mail.findViewById(R.id.recycler), tagged("freemail"))
        val weal = start(WealDivisionActivity::class.java)
        opensDetail(weal, weal.findViewById(R.id.recycler_weal), tagged("welfare"))
        // The voucher total shows the user's reward with two decimals, as ￥%.2f formats it.
        waitFor { weal.findViewById<TextView>(R.id.tv_money_xiaofeijin).text == "￥%.2f".format(server.user("13800138000").getDoubleValue("reward")) }
    }

    @Test
    fun companyBuyingAsksGuestsToCertify() {
        // With no login in this test, the screen opens with a prompt whose positive button leads
        // to LoginActivity.
        val company = start(CompanyBuyActivity::class.java)
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(company).component!!.className)
        // The cart icon opens ShopCarActivity even without a login.
        company.findViewById<View>(R.id.img_car).performClick()
        assertEquals(ShopCarActivity::class.java.name, nextStarted(company).component!!.className)
    }
}
