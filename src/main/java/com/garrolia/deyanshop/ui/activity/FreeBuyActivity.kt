/*
 * Shows goods in a two-column grid that loads page by page from the goods/NoodleList endpoint.
 * Pull-to-refresh reloads page 1. Scrolling until the last item is fully visible requests
 * pageCurrent + 1. isLoading blocks a second request while one is pending. isLoadMore stops
 * further paging once a page comes back short. Every network callback clears isLoading on the UI
 * thread, and a successful page either replaces the adapter's list (page 1) or appends to it.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.FreeBuyAdapter
import com.garrolia.deyanshop.utils.HttpUtils

import kotlinx.android.synthetic.main.fragment_free_buy.*

import okhttp3.HttpUrl

class FreeBuyActivity : BaseActivity() {
    var adapter: FreeBuyAdapter? = null
    /**
     * The last page that returned at least one item; it starts at 1 to match the initial
     * initData(1).
     */
    var pageCurrent = 1
    /**
     * Stays true until a page returns fewer than 10 goods, and refresh sets it back to true.
     */
    var isLoadMore = true
    /** Set while a next-page request is pending. */
    var isLoading = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_free_buy)
        initViews()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        // Two spans per row, laid out vertically.
        val linearLayoutManager = GridLayoutManager(this, 2)
        linearLayoutManager.orientation = GridLayoutManager.VERTICAL
        adapter = FreeBuyAdapter(this, ArrayList())
        recycler.layoutManager = linearLayoutManager
        recycler.adapter = adapter
        findViewById<TextView>(R.id.tv_right).setOnClickListener { TitleActivity.Companion.startTitleActivity(this) }
        refresh_view.setOnRefreshListener {
            initData(1)
            isLoadMore = true
            // The spinner is hidden after a fixed 500 ms, whether or not the page-1 response has
            // arrived.
            Handler().postDelayed({ refresh_view.isRefreshing = false }, 500)
        }
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val itemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                if (itemPosition == linearLayoutManager.itemCount - 2) {
                    linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                    val lastVisibleChildView = linearLayoutManager.findViewByPosition(itemPosition)
                    val remindHeight =
                        recyclerView.bottom - recyclerView.paddingBottom - lastVisibleChildView?.bottom!!
                } else if (itemPosition == linearLayoutManager.itemCount - 1) {
                    // With 10 loaded items this fires when position 9 is fully visible. isLoading
                    // is set before the request so that further scroll events during the wait do
                    // not start duplicate requests.
                    if (isLoadMore && !isLoading) {
                        isLoading = true
                        Toast.makeText(this@FreeBuyActivity, "加载下一页！", Toast.LENGTH_SHORT).show()
                        // After page 1 has loaded, this asks for page 2; pageCurrent only advances
                        // once that page brings back items.
                        initData(pageCurrent + 1)
                    }
                }
            }
        })
        if (adapter != null) {
            adapter!!.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
                override fun onItemClick(itemView: View, pos: Int) {
                    val item: GoodsBean? =
                        if (adapter != null) adapter!!.getItem(pos) else null
                    val bundle = Bundle()
                    // ProductDetailActivity receives the item's id and its `object` value under
                    // the keys goodid and goodobject.
                    bundle.putInt("goodid", item!!.id)
                    bundle.putInt("goodobject", item.`object`)
                    openActivity(ProductDetailActivity::class.java, bundle)
                }
            })
        }
        initData(1)
    }

    fun initData(page: Int) {
        // pagesize is fixed at 10, which is the same threshold initData uses to decide whether
        // more pages exist. HttpUrl.parse returns null for a malformed URL, and the !! then
        // throws.
        val urlBuilder =
            HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/NoodleList")!!
                .newBuilder()
                .addQueryParameter("pagesize", "10")
                .addQueryParameter("page", page.toString())
        val url = urlBuilder.build().toString()
        ResultModel.getResultBeanByGet(url, object :
            BaseContract<ResultBean> {
            override fun onSuccess(resultBean: ResultBean) {
                // Success is the string "1"; any other code clears isLoading and shows the
                // server's message.
                if (resultBean.code == "1") {
                    // An empty response clears isLoading but leaves the list and isLoadMore
                    // unchanged, so reaching the end again simply repeats the request.
                    if (resultBean.data == null || resultBean.data == "" || resultBean.data == "[]" || resultBean.data == "{}") {
                        runOnUiThread(Runnable { isLoading = false })
                        return
                    }
                    val jsonObject = JSONObject.parseObject(resultBean.data)
                    // The goods array sits under a nested "data" key inside the response's data
                    // string; if it is missing or empty, this is handled like an empty response.
                    if (jsonObject == null || jsonObject["data"] == null || jsonObject["data"] == "" || jsonObject["data"] == "[]") {
                        runOnUiThread(Runnable { isLoading = false })
                        return
                    }
                    val goodsBeans = JSONObject.parseArray(
                        jsonObject["data"].toString(),
                        GoodsBean::class.java
                    )
                    // The paging state and the adapter are only changed inside runOnUiThread, so
                    // the scroll listener reads them on the same thread.
                    runOnUiThread(Runnable {
                        isLoading = false
                        // For example, 10 goods keep paging on, while 7 goods turn it off.
                        isLoadMore = goodsBeans != null && goodsBeans.size >= 10
                        if (goodsBeans != null && goodsBeans.size > 0) {
                            pageCurrent = page //加载的是新的一页数据。
                        }
                        // A refresh replaces the whole list through setData, and later pages are
                        // appended.
                        if (page == 1) {
                            if (adapter != null) adapter!!.setData(goodsBeans)
                        } else {
                            if (adapter != null) adapter!!.appendToList(goodsBeans)
                        }
                    })
                } else {
                    runOnUiThread(Runnable { isLoading = false })
                    // message!! throws if the server sends a failing code without a message.
                    showToast(resultBean.message!!)
                }
            }

            override fun onFailure(msg: String) {
                runOnUiThread(Runnable { isLoading = false })
                // The failure text "login" is handled as a special case: it opens the login prompt
                // on the main thread instead of showing a toast.
                if (msg == "login") {
                    runOnMain(Runnable { showUserLogin() })
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                runOnUiThread(Runnable { isLoading = false })
                showErr()
            }

            override fun onComplete() {}
        })
    }
}
