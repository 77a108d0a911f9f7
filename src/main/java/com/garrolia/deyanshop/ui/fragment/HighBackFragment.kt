/*
 * Lists high-return goods page by page from the v3 goods/HighReturn endpoint, with pull-to-refresh
 * and loading of the next page when the last item is fully in view. The root view is cached, so
 * initViews runs once per fragment instance; it wires the layout, adapter and listeners and then
 * requests page 1. pageCurrent, isLoadMore and pageLoading are shared between the scroll listener
 * and the network callbacks: pageLoading marks the page already requested, and each failure path
 * resets it to 0. A page-1 result replaces the list, and later pages are appended.
 */
package com.garrolia.deyanshop.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.TitleActivity
import com.garrolia.deyanshop.ui.adapter.HighBackAdapter
import com.garrolia.deyanshop.utils.HttpUtils

import okhttp3.HttpUrl

/**
 * 高返页面
 */
class HighBackFragment : BaseFragment() {
    /**
     * Created in initViews with an empty list and filled only by initData's success callback.
     */
    private var adapter: HighBackAdapter? = null

    /**
     * Last page that returned at least one item; it starts at 1 before any response arrives.
     */
    private var pageCurrent = 1
    /**
     * Becomes false once a page returns fewer than 10 goods, which stops further scroll-triggered
     * loads; refresh sets it back to true.
     */
    private var isLoadMore = true
    /**
     * The next page that has been requested and not yet answered, or 0 when none is pending.
     */
    private var pageLoading = 0

    /**
     * The root view is inflated and initialised only when none is cached, so listeners are not
     * attached twice and page 1 is not requested again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.fragment_high_back, container, false)
            initViews()
        }
        //缓存的mRootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个mRootView已经有parent的错误。
        val parent = mRootView!!.parent as ViewGroup?
        parent?.removeView(mRootView)
        return mRootView
    }

    private fun initViews() {
        val seller_title = mRootView?.findViewById<TextView>(R.id.seller_title)
        val title_arrow = mRootView?.findViewById<ImageView>(R.id.title_arrow)
        val refreshView = mRootView?.findViewById<SwipeRefreshLayout>(R.id.refreshView)
        // The title arrow is hidden, but the title itself stays clickable.
        title_arrow?.visibility = View.INVISIBLE
        val goodsList = mRootView?.findViewById<RecyclerView>(R.id.home_good_list)
        //设置RecyclerView 布局
        val linearLayoutManager = LinearLayoutManager(requireActivity())
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        adapter = HighBackAdapter(requireActivity(), arrayListOf())
        goodsList?.layoutManager = linearLayoutManager
        goodsList?.adapter = adapter


        seller_title?.setOnClickListener {
            TitleActivity.startTitleActivity(requireActivity())
        }
        // A refresh reloads page 1, allows more pages to load again and clears the pending marker
        // so a later page can be requested.
        refreshView?.setOnRefreshListener {
            this.initData(1)
            isLoadMore = true
            pageLoading = 0
            // The spinner is hidden after 200 ms, whether or not the response has arrived.
            Handler().postDelayed(Runnable { refreshView?.isRefreshing = false }, 200)
        }
        // This check runs on every scroll event, so the pageLoading guard is what keeps one page
        // from being requested many times.
        goodsList?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                if (lastVisibleItemPosition == linearLayoutManager.itemCount - 2) {
                    val firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                    val lastVisibleItemView = linearLayoutManager.findViewByPosition(lastVisibleItemPosition)
                    val down = recyclerView.bottom
                    val padding = recyclerView.paddingBottom
                    val offsetBottom = lastVisibleItemView?.bottom!!
                } else if (lastVisibleItemPosition == linearLayoutManager.itemCount - 1) {
                    // Example: with pageCurrent 2, the first time the last item is fully visible,
                    // pageLoading is set to 3 and page 3 is requested. Later scroll events see
                    // pageLoading equal to 3 and skip the request. Once page 3 returns goods,
                    // pageCurrent becomes 3, and the next trigger asks for page 4.
                    if (isLoadMore && pageLoading != pageCurrent + 1) {
                        pageLoading = pageCurrent + 1
                        Toast.makeText(requireActivity(), "加载下一页！", Toast.LENGTH_SHORT).show()
                        initData(pageCurrent + 1)
                    }
                }
            }
        })
        // A tapped item opens ProductDetailActivity, passing its id and object values under the
        // keys goodid and goodobject.
        adapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                val item = adapter?.getItem(pos)
                val bundle = Bundle()
                bundle.putInt("goodid", item!!.id)
                bundle.putInt("goodobject", item.`object`)
                this@HighBackFragment.openActivity(ProductDetailActivity::class.java, bundle)
            }
        })

        initData(1)
    }

    /**
     * The page size of 10 sent here is the same number that the success handler uses to decide
     * whether more pages exist.
     */
    fun initData(page: Int) {
        var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/HighReturn")
        val builder = url!!.newBuilder().addQueryParameter("pagesize", "10")
            .addQueryParameter("page", "$page").build()
        val s = builder.toString()
        ResultModel.getResultBeanByGet(s, object : BaseContract<ResultBean> {
            override fun onFailure(msg: String) {
                // Clearing the pending marker lets the next scroll to the end retry the same page.
                pageLoading = 0
                // A failure message of exactly "login" asks the host activity, cast to
                // BaseActivity, to show the login prompt on the main thread. Any other message is
                // shown as a toast.
                if (msg == "login") {
                    this@HighBackFragment.runOnMain {
                        (requireActivity() as BaseActivity).showUserLogin()
                    }
                } else this@HighBackFragment.showToast(msg)
            }

            override fun onSuccess(data: ResultBean) {
                // Any code other than "1" counts as a failure: its message is shown and the
                // pending marker is cleared.
                if (data.code != "1") {
                    pageLoading = 0
                    this@HighBackFragment.showToast(data.message!!)
                } else {
                    // An empty payload returns early without changing the paging state.
                    if (data.data == null || data.data == "" || data.data == "[]" || data.data == "{}") return
                    val jsonObject =
                        JSONObject.parseObject(data.data)
                    // The payload is a JSON object whose "data" field holds the goods array.
                    if (jsonObject != null && jsonObject["data"] != null && jsonObject["data"] != "" && jsonObject["data"] != "[]") {
                        val goodsListData =
                            JSONObject.parseArray(jsonObject["data"].toString(), GoodsBean::class.java)
                        this@HighBackFragment.runOnMain {
                            // Example: 10 goods keep isLoadMore true, while 7 goods or a null list
                            // set it to false.
                            isLoadMore =
                                if (goodsListData == null) false else goodsListData.size >= 10
                            // pageCurrent advances only when the page actually held goods.
                            if (goodsListData != null && goodsListData.size > 0) pageCurrent = page
                            // Replace-or-append depends on page. A page-1 result replaces the
                            // list; every other result appends.
                            if (page == 1) adapter?.setData(goodsListData)
                            else adapter?.appendToList(goodsListData)
                        }
                    }
                }
            }

            // A request error also clears the pending marker so the page can be requested again.
            override fun onError() {
                pageLoading = 0
                this@HighBackFragment.showErr()
            }

            override fun onComplete() {
            }
        })
    }
}
