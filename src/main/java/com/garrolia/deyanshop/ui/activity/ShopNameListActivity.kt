/*
 * Shows a paged list of sellers that match a search key passed in the launching intent. onCreate
 * attaches a presenter and calls init, which sets up the search bar, the RecyclerView and its
 * adapter, pull-to-refresh and a scroll listener. Both refresh and scrolling to the bottom call
 * initData with a page number. initData requests ten sellers per page and, on the UI thread,
 * replaces the list for page 1 or appends later pages. The scroll listener and the request
 * callbacks share pageCurrent and isLoadMore, so a new page is only requested when the previous
 * one allows it.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.presenter.ShopNameListPresenter
import com.garrolia.deyanshop.ui.adapter.ShopNameListAdapter
import com.garrolia.deyanshop.utils.HttpUtils

import okhttp3.HttpUrl

class ShopNameListActivity : BaseActivity() {
    var adapter: ShopNameListAdapter? = null
    private var presenter: ShopNameListPresenter? = null
    /**
     * Holds the last page that returned at least one seller, so the next bottom scroll asks for
     * pageCurrent + 1.
     */
    var pageCurrent = 1
    /**
     * Gates bottom-of-list paging. It is cleared before a page request and set again only by a
     * full page, by a failure on a later page, or by a refresh.
     */
    var isLoadMore = true
    var key: String?=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_shop_name_list)
        this.setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))
        presenter = ShopNameListPresenter()
        presenter?.attachView(this)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detachView()
    }

    fun init() {
        // The launching intent must carry extras with a String under "key". The non-null assertion
        // and the cast throw otherwise.
        key=intent?.extras!!["key"] as String
        this.findViewById<LinearLayout>(R.id.home_search).setOnClickListener {
            val bundle = Bundle()
            openActivityBySingleTop(SearchActivity::class.java, bundle)
            doFinish()
        }

        adapter = ShopNameListAdapter(this, ArrayList(), 0)
        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL
        val recycler: RecyclerView = this.findViewById(R.id.recycler)
        recycler.layoutManager = manager
        this.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        this.findViewById<SwipeRefreshLayout>(R.id.refresh_view).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // The spinner is hidden after a fixed 500 ms, whether or not the page 1 request
                // has finished.
                Handler().postDelayed({
                    this@ShopNameListActivity.findViewById<SwipeRefreshLayout>(R.id.refresh_view).isRefreshing = false
                }, 500)
                initData(1)
                isLoadMore = true
            }
        })
        this.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The bottom is reached when the last attached child sits flush with the bottom
                // padding edge and is the adapter's last item. For example, with 10 items, a flush
                // child at position 9 requests page pageCurrent + 1 = 2.
                val lastVisibleItemView: View? = recyclerView.layoutManager?.getChildAt(recyclerView!!.layoutManager!!.childCount - 1)
                val lastVisiblePosition = recyclerView.layoutManager!!.getPosition(lastVisibleItemView!!)
                if (lastVisibleItemView!!.bottom == recyclerView.bottom - recyclerView.paddingBottom && lastVisiblePosition == recyclerView.layoutManager?.itemCount!! - 1 && isLoadMore) {
                    // 滑动到底部
                    Toast.makeText(this@ShopNameListActivity, "加载下一页！", Toast.LENGTH_SHORT).show()
                    // Paging stays off until the response decides whether more pages follow.
                    isLoadMore = false
                    initData(pageCurrent+1)
                }
            }
        })
        initData(1)
    }

    fun initData(page: Int) {
        // Each request asks for 10 sellers. The size checks in onSuccess compare against this same
        // number.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3+"/seller/SearchSellers")!!.newBuilder()
                .addQueryParameter("pagesize","10")
                .addQueryParameter("page",page.toString())
                .addQueryParameter("key",key)
                .build()
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // On code "1", data is itself a JSON string whose "data" field holds the seller
                // array. Empty strings, "[]" and "{}" are treated as no result.
                if (data.code == "1") {
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        val object1: JSONObject? = JSONObject.parseObject(data.data)
                        if (object1 != null && object1["data"] != null && object1["data"] != "" && object1["data"] != "[]") {
                            val categoryList = JSONObject.parseArray(object1["data"].toString(), SellerBean::class.java)
                            this@ShopNameListActivity.runOnUiThread {
                                // A full page of 10 keeps paging on. A page of 7 turns it off, so
                                // the end of the list stops triggering requests.
                                isLoadMore = categoryList != null && categoryList.size >= 10
                                if (categoryList != null && categoryList.size > 0) {
                                    pageCurrent = page
                                    if (pageCurrent == 1) {
                                        adapter?.setData(categoryList)
                                    } else {
                                        adapter?.appendToList(categoryList)
                                    }
                                } else if (page == 1) {
                                    showToast("暂无商家")
                                }
                            }
                        }
                    } else {
                        runOnUiThread {
                            showToast("暂无商家")
                        }
                    }
                } else {
                    showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // On a failed later page, paging is switched back on so the user can retry by
                // scrolling again. A failed page 1 leaves the flag unchanged.
                if (page > 1) isLoadMore = true
                // The message "login" is handled as a signal to show the login prompt, not as text
                // for the user.
                if (msg == "login") {
                    this@ShopNameListActivity.runOnMain {
                        showUserLogin()
                    }
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                if (page > 1) isLoadMore = true
                showErr()
            }

            override fun onComplete() {

            }

        })
    }

    /**
     * Finishes the screen through doFinish. The View argument is not read.
     */
    fun close(view: View) {
        this.doFinish()
    }
}
