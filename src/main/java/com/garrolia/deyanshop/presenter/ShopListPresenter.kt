/*
 * Loads a paged grid of goods from one of three server queries and appends further pages as the
 * user pulls up from the end of the grid. One of the three init methods builds the base URL (an id
 * or key plus the object value) and stores it in queryUrl, and initData then fetches page 1. That
 * first response creates the adapter over tempDatas. Each pull-up adds page, pagesize, type and
 * flag to queryUrl, appends the new goods to tempDatas and notifies the adapter. initRefreshView
 * must run before data arrives, or the adapter and click listener are set on a null grid.
 */
package com.garrolia.deyanshop.presenter

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.GridView

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.adapter.ShopListAdapter
import com.garrolia.deyanshop.utils.HttpUtils
import com.handmark.pulltorefresh.library.LoadingLayoutProxy
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshGridView

import okhttp3.HttpUrl

class ShopListPresenter:BasePresenter<BaseView>() {
    /**
     * Created on each successful first-page load and then notified after each appended page.
     */
    var adapter: ShopListAdapter?= null
    var pulltoRefreshListView:PullToRefreshGridView? = null
    /**
     * Value of the object parameter, which is also handed to the adapter and to the detail screen
     * as goodobject.
     */
    var queryObject:Int = 0
    /**
     * Holds only the base query (tid or key plus object). Paging parameters are added to a fresh
     * builder on each request.
     */
    var queryUrl:HttpUrl? = null
    var queryId:Int = 0
    /**
     * Set from last_page in each response. It stays 0 until the first load, so a pull-up before
     * then finds no more pages.
     */
    var totalPage:Int = 0
    var totalCount:Int = 0
    /**
     * Page last requested. Starts at 1, goes up before each pull-up request and comes back down in
     * endFailedPull when that request fails.
     */
    var page:Int = 1
    var pageSize = 10
    var queryKey = ""
    var queryType = 1
    var queryFlag = 1
    /**
     * List that later pages are appended to. initData replaces it wholesale with the first page.
     */
    var tempDatas: MutableList<GoodsBean> = arrayListOf()
    var TAG = "TAG=ShopListP"

    fun initRefreshView(list:PullToRefreshGridView,empty:View) {
        pulltoRefreshListView = list
        pulltoRefreshListView!!.refreshableView.numColumns = 2
        list.setEmptyView(empty)
        // Only pulling up from the end triggers a load, so the empty pull-down callback below
        // never does any work.
        list.mode = PullToRefreshBase.Mode.PULL_FROM_END
        list.setScrollingWhileRefreshingEnabled(true)
        val proxy = list.getLoadingLayoutProxy(true, true) as LoadingLayoutProxy
        pulltoRefreshListView?.setScrollingWhileRefreshingEnabled(true)
        pulltoRefreshListView?.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<GridView> {
            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<GridView>?) {

            }

            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<GridView>?) {
                // Example: with totalPage 3 and page 2, page becomes 3 and is fetched. With page
                // already 3, the spinner is closed and a toast is shown instead.
                if (totalPage > page) {
                    page++
                } else {
                    AsyncTask.execute {
                        view!!.runOnMain {
                            pulltoRefreshListView?.onRefreshComplete()
                        }
                    }
                    view?.showToast("没有更多数据")
                    return
                }
                if (queryUrl == null) {
                    return
                }
                // setQueryParameter replaces any existing value of each name, so the same base URL
                // can be reused for every page.
                val url = queryUrl!!.newBuilder()
                        .setQueryParameter("page", page.toString())
                        .setQueryParameter("pagesize", pageSize.toString())
                        .setQueryParameter("type", queryType.toString())
                        .setQueryParameter("flag", queryFlag.toString())
                        .build()
                ResultModel.getResultBeanByGet(
                        url.toString(),
                        object : BaseContract<ResultBean> {
                            override fun onSuccess(data: ResultBean) {
                                // Any code other than "1" counts as a failure. endFailedPull rolls
                                // page back so the next pull asks for the same page again.
                                if (data.code != "1") {
                                    view?.showToast(data.message!!)
                                    endFailedPull()
                                    return

                                }
                                if (data.data == null || data.data == "" || data.data == "[]") {
                                    view?.showToast("数据错误")
                                    endFailedPull()
                                } else {
                                    // The payload is a JSON object whose last_page refreshes
                                    // totalPage and whose data array holds the goods for this
                                    // page.
                                    val jsonObject = JSONObject.parseObject(data.data)
                                    totalPage = jsonObject.getIntValue("last_page")
                                    val jDatas = JSONObject.parseArray(jsonObject.getString("data"), GoodsBean::class.java)
                                    // The list changes and the adapter is notified on the main
                                    // thread, so the grid never sees a half-updated list.
                                    view!!.runOnMain(
                                            Runnable {
                                                for (g in jDatas) {
                                                    tempDatas.add(g)
                                                }
                                                adapter?.notifyDataSetChanged()
                                                pulltoRefreshListView?.onRefreshComplete()
                                            }
                                    )
                                }
                            }

                            override fun onFailure(msg: String) {
                                endFailedPull()
                                // The "login" message is treated as a prompt for the user to sign
                                // in, not as text to display.
                                if (msg == "login") view!!.runOnMain(
                                        Runnable {
                                            view?.runOnMain { view?.showUserLogin() }
                                        }) else view?.showToast(msg)
                            }

                            override fun onError() {
                                endFailedPull()
                                view?.showErr()
                            }

                            override fun onComplete() {
                                TODO("not implemented")
                            }
                        }
                )
            }
        })

        pulltoRefreshListView?.setOnLastItemVisibleListener(object : PullToRefreshBase.OnLastItemVisibleListener {
            override fun onLastItemVisible() {
                view?.showToast("暂无更多数据")
            }
        })
    }

    /**
     * Queries goods by a parent type id and immediately loads page 1 with the current type, flag
     * and page values.
     */
    fun initByPid(pid: Int,idType:Int) {
        queryObject = idType
        val u = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/queryAllTypeId")
        val url = u!!.newBuilder()
                .addQueryParameter("tid", pid.toString())
                .addQueryParameter("object",idType.toString())
                .build()
        Log.e("TAG=1",url.toString())
        queryUrl = url
        initData()
    }

    /**
     * Same as initByPid, but against the endpoint that queries by a single type id.
     */
    fun initById(id:Int,idType:Int) {
        queryObject = idType
        val u = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/queryByTypeId")

        queryUrl = u!!.newBuilder()
                .addQueryParameter("tid", id.toString())
                .addQueryParameter("object", idType.toString())
                .build()
        initData()

    }

    /**
     * Same as initByPid, but builds a search query from the key text.
     */
    fun initByKey(key:String,idType: Int) {
        queryObject = idType
        val u = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/SearchGoods")
        queryUrl = u!!.newBuilder()
                .addQueryParameter("key", key)
                .addQueryParameter("object", idType.toString())
                .build()
        initData()

    }

    /**
     * Changing type or flag reloads the list from page 1.
     */
    fun setTypeFlag(type:Int,flag:Int) {
        queryType = type
        queryFlag = flag
        page = 1
        initData()
    }

    /**
     * Fetches the page held in page and rebuilds the grid from scratch. It does nothing when no
     * query URL has been set or no view is attached.
     */
    private fun initData() {
        if (queryUrl == null) {
            return
        }
        val url = queryUrl!!.newBuilder().addQueryParameter("page", page.toString())
                .addQueryParameter("pagesize", pageSize.toString())
                .addQueryParameter("type", queryType.toString())
                .addQueryParameter("flag", queryFlag.toString())
                .build()
        if (view == null) {
            return
        }
        Log.e(TAG, url.toString())
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onComplete() {

            }

            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    view?.showToast(data.message!!)
                    return
                }
                // A missing, blank or "[]" payload closes the screen after a toast, because there
                // are no goods to show.
                if (data.data == null || data.data == "" || data.data == "[]") {
                    view?.showToast("未收录商品")
                    view!!.doFinish()
                    return
                }
                val dd = data.data
                val jObject = JSONObject.parseObject(dd)
                // fastjson's getIntValue yields 0 when last_page is absent, which disables later
                // pull-ups.
                totalPage = jObject.getIntValue("last_page")
                tempDatas = JSONObject.parseArray(jObject.getString("data"), GoodsBean::class.java)
                if (tempDatas.isEmpty()) {
                    view?.showToast("数据为空")
                    return
                }
                // The adapter is built over the same list that pull-up responses append to, so
                // notifyDataSetChanged is enough for later pages.
                adapter = ShopListAdapter(view!!.getContext(), tempDatas, queryObject)
                view!!.runOnMain(Runnable { pulltoRefreshListView?.refreshableView?.adapter = adapter })
                pulltoRefreshListView?.refreshableView?.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(adapterView: AdapterView<*>?, itemView: View?, position: Int, id: Long) {

                        val bundle = Bundle().also {
                            // The adapter's row id for the tapped cell is sent as the goods id,
                            // together with the current queryObject.
                            it.putInt("goodid", id.toInt())
                            it.putInt("goodobject", queryObject)
                        }
                        // Opened single-top, so a detail screen already on top is reused.
                        view!!.openActivityBySingleTop(ProductDetailActivity::class.java, bundle)
                    }
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    view!!.runOnMain(
                            Runnable {
                                view?.runOnMain { view?.showUserLogin() }
                            })
                } else {
                    view?.showToast(msg)
                }
            }

            override fun onError() {
                view?.showErr()

            }
        })
    }

    /**
     * Undoes the page increment from onPullUpToRefresh and closes the refresh spinner on the main
     * thread. Example: a failed request for page 3 leaves page at 2.
     */
    private fun endFailedPull() {
        page--
        view?.runOnMain { pulltoRefreshListView?.onRefreshComplete() }
    }


}
