/*
 * Shows a two-column grid of goods fetched page by page from the ThermalPushAll endpoint, with
 * pull-to-refresh and loading on scroll. initData builds a paged GET URL with 10 goods per page
 * and unwraps the nested JSON "data" string into a GoodsBean list. On the UI thread it replaces
 * the adapter's list for page 1 or appends to it for later pages. The scroll listener and the
 * callbacks share pageCurrent, isLoadMore and isLoading: a next page is asked for only when more
 * may exist and no request is in flight, and onSuccess, onFailure and onError each clear
 * isLoading. Tapping a good opens ProductDetailActivity.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.HotProductAdapter
import com.garrolia.deyanshop.utils.HttpUtils
import kotlinx.android.synthetic.main.activity_shop_product_hot.*
import okhttp3.HttpUrl

class ShopProductHotActivity : BaseActivity() {

    /**
     * Created empty in init before any data arrives; the safe calls cover the time before init
     * runs.
     */
    var adapter: HotProductAdapter? = null

    //当前页数
    var pageCurrent = 1

    //是否可以加载更多
    var isLoadMore = true

    //是否正在加载下一页
    var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_product_hot)
        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))
        init()
    }

    fun init() {
        back.setOnClickListener { finish() }
        // Two spans, so each row holds two goods.
        val linearLayoutManager = GridLayoutManager(this, 2)
        linearLayoutManager.orientation = OrientationHelper.VERTICAL
        adapter = HotProductAdapter(this, ArrayList())
        recycler.layoutManager = linearLayoutManager
        recycler.adapter = adapter

        tv_right.setOnClickListener { WebViewActivity.startWebViewActivity(this, "免单规则", "http://www.baidu.com") }

        // Reloading page 1 replaces the whole list. The spinner is hidden after 500 ms whether or
        // not the response has arrived.
        refresh_view.setOnRefreshListener {
            initData(1)
            // Reset before the response comes back, and the response then sets it again from the
            // page size.
            isLoadMore = true
            Handler().postDelayed({
                refresh_view.isRefreshing = false
            }, 500)
        }

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                if (lastVisibleItemPosition == linearLayoutManager.itemCount - 2) {
                    val firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                    val startView = linearLayoutManager.findViewByPosition(lastVisibleItemPosition)
                    val bottom = startView?.bottom!!
                    if (recyclerView.bottom - recyclerView.paddingBottom >= bottom) {
                        // 滑到底部了
                    }
                } else if (lastVisibleItemPosition == linearLayoutManager.itemCount - 1) {
                    if (isLoadMore && !isLoading) {
                        // Set before the request starts, so later onScrolled calls during the same
                        // request skip this branch.
                        isLoading = true
                        Toast.makeText(this@ShopProductHotActivity, "加载下一页！", Toast.LENGTH_SHORT).show()
                        initData(pageCurrent + 1)
                    }
                }
            }
        })

        adapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                val goodBean = adapter?.getItem(pos)
                val bundle = Bundle()
                // The good's id and object are passed to the detail screen under the keys "goodid"
                // and "goodobject".
                bundle.putInt("goodid", goodBean!!.id)
                bundle.putInt("goodobject", goodBean.`object`)
                openActivity(ProductDetailActivity::class.java, bundle)
            }
        })
        initData(1)
    }

    fun initData(page: Int) {
        val url = HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/ThermalPushAll"
        // The page size of 10 matches the threshold that isLoadMore is tested against in
        // onSuccess.
        var params = HttpUrl.parse(url)!!.newBuilder()
                .addQueryParameter("pagesize", "" + 10)
                .addQueryParameter("page", "" + page)
                .build()

        ResultModel.getResultBeanByGet(params.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // Only code "1" is handled as success. Any other code shows the server message.
                if (data.code == "1") {
                    // The outer data is itself a JSON string, and it is skipped when it is empty,
                    // "[]" or "{}".
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        val jsonObject = JSONObject.parseObject(data.data)
                        if (jsonObject != null) {
                            // The goods list sits under the inner "data" key. When it is "[]",
                            // nothing changes and isLoadMore keeps its value.
                            if (jsonObject.get("data") != null && jsonObject.get("data") != "" && jsonObject.get("data") != "[]") {
                                val returnData = jsonObject.get("data").toString()
                                val goodBeans = JSONObject.parseArray(returnData, GoodsBean::class.java)

                                // The adapter and the paging fields are changed on the UI thread,
                                // where the scroll listener reads them.
                                runOnUiThread {
                                    // For example, a page of 10 goods leaves more to load, while a
                                    // page of 7 ends paging.
                                    isLoadMore = goodBeans != null && goodBeans.size >= 10
                                    if (goodBeans != null && goodBeans.size > 0) {
                                        pageCurrent = page
                                    }
                                    if (page == 1) {
                                        adapter?.setData(goodBeans)
                                    } else {
                                        adapter?.appendToList(goodBeans)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    showToast(data.message!!)
                }
                // Runs on every success path, including non-"1" codes and empty data, so loading
                // can resume.
                runOnUiThread { isLoading = false }
            }

            override fun onComplete() {
            }

            override fun onFailure(msg: String) {
                runOnUiThread { isLoading = false }
                // The message "login" opens the login prompt instead of a toast.
                if (msg == "login") {
                    runOnMain(Runnable {
                        showUserLogin()
                    })
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                runOnUiThread { isLoading = false }
                showErr()
            }
        })
    }
}
