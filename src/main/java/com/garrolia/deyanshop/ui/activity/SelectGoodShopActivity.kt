/*
 * Shows a paged list of sellers from the GoodSellers endpoint, ten at a time, with pull-to-refresh
 * and load-on-scroll. init wires the RecyclerView, the refresh layout and the scroll listener,
 * then requests page 1. Both the refresh and the scroll listener call initData with a page number.
 * initData's callback parses the reply, then on the UI thread updates pageCurrent and isLoadMore
 * and either replaces or extends the adapter's list. The isLoading flag keeps the scroll listener
 * from starting a second next-page request until the current one succeeds, fails or errors.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.ui.adapter.ShopNameListAdapter
import com.garrolia.deyanshop.utils.HttpUtils

import kotlinx.android.synthetic.main.activity_select_good_shop.*

import okhttp3.HttpUrl

/**
 * 精选好店列表
 * */
class SelectGoodShopActivity : BaseActivity() {
    private var adapter: ShopNameListAdapter? = null
    /**
     * Last page that returned at least one seller; the next request asks for pageCurrent + 1.
     */
    private var pageCurrent = 1
    /**
     * Turns false when a reply holds fewer than 10 sellers, because a short page means nothing
     * follows it; pull-to-refresh sets it back to true.
     */
    private var isLoadMore = true //是否可以加载下一页
    /**
     * Volatile because it is set from the scroll listener and cleared inside the network
     * callbacks, which move their UI work onto runOnUiThread.
     */
    @Volatile
    private var isLoading = false //下一页请求是否进行中
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_good_shop)
        setStatusBarColor(
            ContextCompat.getColor(
                this,
                R.color.base_color_red
            )
        )
        init()
    }

    fun init() {
        tv_title.text = "精选好店"

        back.setOnClickListener { finish() }

        //创建列表adapter
        adapter = ShopNameListAdapter(this, arrayListOf(), 0)
        //RecyclerView列表（加载更多）
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler.layoutManager = linearLayoutManager
        recycler.adapter = adapter
        //下拉刷新，重新加载第一页
        refresh_view.setOnRefreshListener {
            // The spinner is hidden after a fixed 500 ms, whenever the page-1 reply actually
            // arrives.
            Handler()
                .postDelayed(
                    {
                        // 加载完数据设置为不刷新状态，将下拉进度收起来
                        refresh_view.isRefreshing = false
                    }, 500
                )
            initData(1)
            isLoadMore = true
        }

        //加载更多
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // Only completely visible rows count, so a partly shown last row does not yet
                // trigger loading.
                val lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition()

                //判断是否滚动到倒数第二项
                if (lastVisibleItem == linearLayoutManager.itemCount - 2) {
                    //获取第一个可见view的位置
                    val firstItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                    //获取最后一个可见view
                    val lastView = linearLayoutManager.findViewByPosition(lastVisibleItem)
                    //获取recyclerView的底部位置及底部内边距
                    val recyclerViewBottom = recyclerView.bottom
                    val recyclerViewPaddingBottom = recyclerView.paddingBottom
                    //获取最后一个可见view的底部位置
                    lastView?.bottom!!
                } else if (lastVisibleItem == linearLayoutManager.itemCount - 1) {
                    // Example: with 20 rows and pageCurrent 2, reaching row 19 requests page 3
                    // once, and later scroll events are ignored until a callback clears isLoading.
                    if (isLoadMore && !isLoading) {
                        isLoading = true
                        Toast.makeText(this@SelectGoodShopActivity, "加载下一页！", Toast.LENGTH_SHORT).show()
                        initData(pageCurrent + 1)
                    }
                }
            }
        })

        initData(1)
    }

    private fun initData(page: Int) {
        //精选好店接口
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/seller/GoodSellers")!!
            .newBuilder()
            .addQueryParameter("pagesize", "10")
            .addQueryParameter("page", page.toString())
            .build()
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                isLoading = false
                var sellerBeanList: List<SellerBean>? = null
                // If code is "1" but the payload or its inner data field is empty, neither the
                // list nor the paging state changes.
                if (data.code == "1") {
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        val mJSONObject = JSONObject.parseObject(data.data)

                        if (mJSONObject != null && mJSONObject.get("data") != null && mJSONObject.get("data") != "" && mJSONObject.get("data") != "[]") {
                            //解析JSON字符串
                            sellerBeanList = JSONObject.parseArray(
                                mJSONObject["data"].toString(),
                                SellerBean::class.java
                            )
                            runOnUiThread {
                                // Example: page 3 returns 7 sellers, so isLoadMore becomes false,
                                // pageCurrent becomes 3 and the 7 sellers are appended.
                                isLoadMore = !(sellerBeanList == null || sellerBeanList?.size!! < 10)
                                if (sellerBeanList != null && sellerBeanList?.size!! > 0) {
                                    pageCurrent = page
                                }
                                // Page 1 replaces the whole list, which is how a refresh drops the
                                // earlier pages.
                                if (page == 1) {
                                    adapter?.apply {
                                        setData(sellerBeanList)
                                    }
                                } else {
                                    adapter?.apply {
                                        appendToList(sellerBeanList)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // isLoading is cleared in onSuccess, onFailure and onError alike, so
                // load-on-scroll keeps working after a failed request.
                isLoading = false
                //需要登录
                if (msg == "login") {
                    runOnMain { showUserLogin() }
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                isLoading = false
                showErr()
            }

            override fun onComplete() {}
        })
    }

    /**
     * The view argument is not read; this closes through doFinish rather than the finish() used by
     * the back button.
     */
    fun close(view: View) {
        doFinish()
    }
}
