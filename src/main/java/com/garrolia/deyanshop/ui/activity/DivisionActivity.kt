/*
 * Shows goods for the card type passed in the intent: a single-load top list and a paged
 * two-column grid below it, both inside one NestedScrollView. onCreate reads the type and title
 * extras, then initViews sets up both adapters and click handlers and starts both loads.
 * initFreeData fills the top list once, while initData fetches the grid 10 items at a time. The
 * scroll listener asks for page pageCurrent + 1 while isLoadMore holds. Both loads treat code "1"
 * with non-empty data as a GoodsBean JSON array; any other outcome shows a toast, a login prompt
 * or an error.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.DivisionCardAdapter
import com.garrolia.deyanshop.ui.adapter.FreeCardsGoodsAdapter
import com.garrolia.deyanshop.utils.HttpUtils

import okhttp3.HttpUrl

class DivisionActivity : BaseActivity() {
    private var adapter: DivisionCardAdapter? = null
    private var adapterFree: FreeCardsGoodsAdapter? = null
    /**
     * Sent as the type query parameter to both the CardsGoods and Tip endpoints.
     */
    var type: String = "1"
    var title: String = ""
    /**
     * Last grid page that returned at least one item; it decides whether the next response
     * replaces or extends the grid.
     */
    private var pageCurrent = 1
    /**
     * Cleared once a page returns fewer than 10 items, which stops further bottom-of-scroll loads.
     */
    private var isLoadMore = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_division_buy)
          // Both extras are required: the !! throws a NullPointerException if the intent lacks
          // either one.
          type = intent?.extras?.getString("type")!!
         title = intent?.extras?.getString("title")!!
            initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        val gridLayoutManager = GridLayoutManager(this, 2)
        gridLayoutManager.orientation = LinearLayoutManager.VERTICAL
        adapter = DivisionCardAdapter(this, ArrayList<GoodsBean>())
        findViewById<RecyclerView>(R.id.recycler).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        adapterFree = FreeCardsGoodsAdapter(this, ArrayList<GoodsBean>())
        findViewById<RecyclerView>(R.id.recycler_top).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.recycler_top).adapter = adapterFree
        findViewById<TextView>(R.id.tv_right).setOnClickListener { TitleActivity.startTitleActivity(this) }
        // Load the next page once the scroll view reaches the bottom
        findViewById<NestedScrollView>(R.id.scroll)
            .setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
                val contentView = view!!.getChildAt(0)
                // This matches only when the scroll view is exactly at the bottom. For example,
                // with content 3000px tall and a viewport of 1800px, it fires at scrollY 1200.
                if (scrollY == contentView.measuredHeight - view.measuredHeight) {
                    if (isLoadMore) {
                        Toast.makeText(this, "加载下一页！", Toast.LENGTH_SHORT).show()
                        initData(pageCurrent + 1)
                    }
                }
            })
        adapter?.setOnItemClickListener(object: BaseRecyclerAdapter.OnItemClickListener{
            override fun onItemClick(itemView: View, pos: Int) {
                // A tapped grid item opens ProductDetailActivity with the goods id and its
                // `object` value. The top list handler below does the same.
                val goodsBean: GoodsBean = adapter?.getItem(pos)!!

                val bundle = Bundle()
                bundle.putInt("goodid", goodsBean.id)
                bundle.putInt("goodobject", goodsBean.`object`)
                openActivity(ProductDetailActivity::class.java, bundle)
            }
        })
        adapterFree?.setOnItemClickListener(object: BaseRecyclerAdapter.OnItemClickListener{
            override fun onItemClick(itemView: View, pos: Int) {
                val goodsBean: GoodsBean = adapterFree?.getItem(pos)!!

                val bundle = Bundle()
                bundle.putInt("goodid", goodsBean.id)
                bundle.putInt("goodobject", goodsBean.`object`)
                openActivity(ProductDetailActivity::class.java, bundle)
            }
        })
        // The top list and the first grid page are requested together; neither call waits for the
        // other.
        initFreeData()
        initData(1)
    }

    private fun initData(page: Int) {
        var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/CardsGoods")
        url = url!!.newBuilder()
            .addQueryParameter("type", type)
            .addQueryParameter("pagesize", 10.toString())
            .addQueryParameter("page", page.toString()).build()

        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // Only code "1" counts as success. Any other code shows the server message, which
                // must be non-null because of the !!.
                if (data.code != "1") {
                    showToast(data.message!!)
                } else {
                    // A null, empty, "[]" or "{}" payload skips the whole block, so the grid,
                    // pageCurrent and isLoadMore keep their values.
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        var minfoList =
                            JSONObject.parseArray(data.data, GoodsBean::class.java)

                        // Adapter changes are posted to the UI thread, because RecyclerView
                        // adapters must be changed there.
                        runOnUiThread {
                            // Example: if page 2 returns 10 items, isLoadMore stays true,
                            // pageCurrent becomes 2 and the items are appended. If page 3 then
                            // returns 4 items, they are appended and loading stops.
                            isLoadMore = minfoList != null && minfoList.size >= 10
                            if (minfoList != null && minfoList.size > 0) pageCurrent = page
                            // A non-empty first page replaces the grid contents; later pages are
                            // appended.
                            if (pageCurrent == 1) {
                                adapter?.setData(minfoList)
                            } else {
                                adapter?.appendToList(minfoList)
                            }
                        }
                    }
                }
            }

            override fun onFailure(msg: String) {
                // The message "login" makes the app show the login prompt on the main thread; any
                // other message is shown as a toast.
                if (msg == "login") {
                    runOnMain { showUserLogin() }
                } else {
                    showToast(msg)
                }
            }

            // Errors not reported through onFailure fall back to the shared error display from
            // showErr.
            override fun onError() {
                showErr()
            }

            override fun onComplete() {}
        })
    }

    /**
     * Fetches up to 100 Tip goods in a single request for page 1. Each success replaces the top
     * list, and this list is never paged.
     */
    private fun initFreeData() {
        var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/Tip")
        url = url!!.newBuilder()
            .addQueryParameter("type", type)
            .addQueryParameter("pagesize", 100.toString())
            .addQueryParameter("page", 1.toString()).build()

        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    showToast(data.message!!)
                } else {
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        val minfoList = data.data
                        var list =
                            JSONObject.parseArray(data.data, GoodsBean::class.java)

                        runOnUiThread {
                           // The top list is always replaced, never appended, so calling this
                           // again refreshes the list rather than extending it.
                           adapterFree?.setData(list)
                        }
                    }
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    runOnMain { showUserLogin() }
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                showErr()
            }

            override fun onComplete() {}
        })
    }
}
