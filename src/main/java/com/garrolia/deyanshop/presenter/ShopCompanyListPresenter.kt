/*
 * Drives a paged goods list shown in a pull-to-refresh ListView. One of initByPid, initById or
 * initByKey stores a base query URL in queryUrl and calls initData. initData fetches the current
 * page with the page size, type and flag, parses the JSON into GoodsBean rows, and installs a new
 * adapter and an item-click handler. Pulling up from the end, wired by initRefreshView, fetches
 * the next page while page is below totalPage and appends to the same tempDatas list the adapter
 * holds; a failed load rolls page back through pageFailed. The adapter is attached only if
 * initRefreshView has already stored the list view when the first response arrives.
 */
package com.garrolia.deyanshop.presenter

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ListView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.adapter.ShopCompanyListAdapter
import com.garrolia.deyanshop.utils.HttpUtils
import com.handmark.pulltorefresh.library.LoadingLayoutProxy
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshListView
import okhttp3.HttpUrl

class ShopCompanyListPresenter : BasePresenter<BaseView>() {
    var TAG = "TAG=ShopListP"
    var adapter: ShopCompanyListAdapter? = null
    var pulltoRefreshListView: PullToRefreshListView? = null
    var queryUrl: HttpUrl? = null
    /**
     * One-based page counter. It is incremented before a load-more request and decremented by
     * pageFailed when that request fails, so it tracks the last page actually shown.
     */
    var page: Int = 1
    /**
     * The idType from the last init call, sent as the "object" query parameter, passed to the
     * adapter and put into the detail Bundle as "goodobject".
     */
    var queryObject = 0
    var pageSize: Int = 10
    /**
     * Overwritten from last_page on each successful response. While it is still 0, a pull-up sees
     * 0 > page as false and reports no more data.
     */
    var totalPage: Int = 0
    var queryId: Int = 0
    var queryKey: String = ""
    var queryType: Int = 1
    var queryFlag: Int = 1
    var isShowPrice:Boolean = true
    /**
     * Replaced by initData and then shared by reference with the adapter, so load-more appends
     * into this list and only needs notifyDataSetChanged.
     */
    var tempDatas: MutableList<GoodsBean> = ArrayList()

    fun initRefreshView(list: PullToRefreshListView, empty: View,showPrice:Boolean) {
        isShowPrice = showPrice
        pulltoRefreshListView = list
        list.setEmptyView(empty)
        // Only the pull-up gesture is enabled, which is why onPullDownToRefresh does nothing.
        list.mode = PullToRefreshBase.Mode.PULL_FROM_END
        // 允许刷新时滑动
        list.setScrollingWhileRefreshingEnabled(true)

        @Suppress("UNUSED_VARIABLE") val loadingLayoutProxy: LoadingLayoutProxy = list.getLoadingLayoutProxy(true, true) as LoadingLayoutProxy
        pulltoRefreshListView?.setScrollingWhileRefreshingEnabled(true)
        pulltoRefreshListView?.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<ListView> {
            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<ListView>?) {
                //下拉刷新
            }

            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<ListView>?) {
                // For example, with totalPage 3 and page 2, page becomes 3 and page=3 is
                // requested; with page already 3, the else branch ends the refresh.
                if (totalPage > page) {
                    //                 有可下载项
                    page++
                    if (queryUrl == null) {
                        return
                    }
                    // setQueryParameter replaces any existing value, so tid, object or key from
                    // queryUrl are kept while the paging parameters are set fresh for each
                    // request.
                    val url: HttpUrl = queryUrl!!.newBuilder()
                            .setQueryParameter("page", page.toString())
                            .setQueryParameter("pagesize", pageSize.toString())
                            .setQueryParameter("type", queryType.toString())
                            .setQueryParameter("flag", queryFlag.toString())
                            .build()
                    ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
                        override fun onSuccess(o: ResultBean) {
                            // Only code "1" counts as success; a null, empty or "[]" data field is
                            // treated as an error and rolls the page back.
                            when {
                                o.code != "1" -> {
                                    pageFailed()
                                    view?.showToast(o.message!!)
                                }
                                o.data != null && o.data != "" && o.data != "[]" -> {
                                    val any: JSONObject = JSONObject.parseObject(o.data)
                                    totalPage = any.getIntValue("last_page")
                                    val temp: List<GoodsBean> = JSONObject.parseArray(any.getString("data"), GoodsBean::class.java)
                                    // Parsing happens in the callback, but the list mutation and
                                    // notify run through runOnMain because tempDatas backs the
                                    // adapter.
                                    view!!.runOnMain(Runnable {
                                        for (item: GoodsBean in temp) {
                                            tempDatas.add(item)
                                        }
                                        adapter?.notifyDataSetChanged()
                                        pulltoRefreshListView?.onRefreshComplete()
                                    })
                                }
                                else -> {
                                    pageFailed()
                                    view?.showToast("数据错误")
                                }
                            }
                        }

                        override fun onFailure(msg: String) {
                            pageFailed()
                            when {
                                // A "login" message is the one failure that opens the login screen
                                // instead of showing a toast.
                                msg == "login" -> {
                                    view!!.runOnMain(Runnable {
                                        view?.runOnMain(Runnable {
                                            view?.showUserLogin()
                                        })
                                    })
                                }
                                else -> view?.showToast(msg)
                            }
                        }

                        override fun onError() {
                            pageFailed()
                            view?.showErr()
                        }

                        override fun onComplete() {
                        }

                    })
                } else {
                    // 无可下载项
                    AsyncTask.execute {
                        view!!.runOnMain(Runnable {
                            pulltoRefreshListView?.onRefreshComplete()
                        })
                    }
                    view?.showToast("没有更多数据")
                }
            }
        })
        // Shows the toast every time the last row becomes visible, whether or not more pages
        // remain.
        pulltoRefreshListView?.setOnLastItemVisibleListener(object : PullToRefreshBase.OnLastItemVisibleListener {
            override fun onLastItemVisible() {
                view?.showToast("暂无更多数据")
            }
        })
    }

    /**
     * Undoes the increment from onPullUpToRefresh so the next pull retries the same page, and
     * stops the refresh indicator.
     */
    private fun pageFailed() {
        page--
        view?.runOnMain(Runnable {
            pulltoRefreshListView?.onRefreshComplete()
        })
    }

    fun initByPid(pid: Int, idType: Int) {
        queryObject = idType
        // HttpUrl.parse returns null for a malformed address, and the !! then throws.
        val url: HttpUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/queryAllTypeId")!!
                .newBuilder().addQueryParameter("tid", pid.toString())
                .addQueryParameter("object", idType.toString())
                .build()
        Log.e("TAG=1", url.toString())
        queryUrl = url
        initData()
    }

    fun initById(id: Int, idType: Int) {
        queryObject = idType
        val url: HttpUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/queryByTypeId")!!
                .newBuilder()
                .addQueryParameter("tid", id.toString())
                .addQueryParameter("object", idType.toString())
                .build()
        queryUrl = url
        initData()
    }

    fun initByKey(key: String, idType: Int) {
        queryObject = idType
        // addQueryParameter percent-encodes the search key, so spaces or symbols in it are safe to
        // pass through.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/SearchGoods")!!
                .newBuilder()
                .addQueryParameter("key", key)
                .addQueryParameter("object", idType.toString())
                .build()
        queryUrl = url
        initData()
    }

    /**
     * Stores the new type and flag and reruns initData from page 1, which rebuilds the list and
     * the adapter.
     */
    fun setTypeFlag(type: Int, flag: Int) {
        queryType = type
        queryFlag = flag
        page = 1
        initData()
    }

    /**
     * Loads the page given by the current page value and rebuilds the list from scratch. It
     * returns silently if no query URL has been set yet.
     */
    private fun initData() {
        if (queryUrl == null) {
            return
        }
        // addQueryParameter appends, and this works because queryUrl carries no paging parameters,
        // so each one appears only once.
        val url: HttpUrl = queryUrl!!.newBuilder()
                .addQueryParameter("page", page.toString())
                .addQueryParameter("pagesize", pageSize.toString())
                .addQueryParameter("type", queryType.toString())
                .addQueryParameter("flag", queryFlag.toString())
                .build()
        // Without an attached view, no request is sent.
        if (view == null) {
            return
        }
        Log.e(TAG, url.toString())
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(o: ResultBean) {
                when {
                    o.code != "1" -> view?.showToast(o.message!!)
                    o.data != null && o.data != "" && o.data != "[]" -> {
                        val any: JSONObject = JSONObject.parseObject(o.data)
                        totalPage = any.getIntValue("last_page")
                        // Replaces the previous rows, and the old adapter no longer receives
                        // load-more additions.
                        tempDatas = JSONObject.parseArray(any.getString("data"), GoodsBean::class.java)
                        // An empty page keeps whatever adapter and rows were shown before.
                        if (tempDatas.isEmpty()) {
                            view?.showToast("数据为空")
                            return
                        }
                        // The adapter is built in the callback; only attaching it to the ListView
                        // is posted to the main thread.
                        adapter = ShopCompanyListAdapter(view!!.getContext(), tempDatas, queryObject,isShowPrice)
                        view!!.runOnMain(Runnable {
                            if (pulltoRefreshListView == null) {
                                return@Runnable
                            }
                            pulltoRefreshListView!!.refreshableView?.adapter = adapter
                        })
                        // The id argument is the row id the adapter reports, and it is passed on
                        // as "goodid" to the product detail screen.
                        pulltoRefreshListView?.refreshableView?.setOnItemClickListener { _, _, _, id ->
                            val bundle = Bundle()
                            bundle.putInt("goodid", id.toInt())
                            bundle.putInt("goodobject", queryObject)
                            view!!.openActivityBySingleTop(ProductDetailActivity::class.java, bundle)
                        }
                    }
                    else -> {
                        // With no data for the query, the screen shows a toast and closes itself.
                        view?.showToast("未收录商品")
                        view!!.doFinish()
                    }
                }
            }

            // Unlike the load-more path, failures here do not change page, since page was not
            // incremented.
            override fun onFailure(msg: String) {
                when {
                    msg == "login" -> {
                        view!!.runOnMain(Runnable {
                            view?.runOnMain(Runnable {
                                view?.showUserLogin()
                            })
                        })
                    }
                    else -> view?.showToast(msg)
                }
            }

            // A transport error shows the view's generic error state.
            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {
            }

        })
    }

}
