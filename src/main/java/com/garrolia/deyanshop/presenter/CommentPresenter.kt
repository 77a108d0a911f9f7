/*
 * Loads paged product reviews for one goods id into a pull-to-refresh list, choosing the all,
 * with-image or filtered endpoint from num. init must run first to bind the list, the empty-state
 * view and a fresh CommentAdapter. showComment then builds the request URL and passes the
 * ResultBean to a callback. The callback replaces or appends adapter data, advances page, sets
 * isLoadMore and toggles the empty view, doing UI work through view.runOnMain.
 */
package com.garrolia.deyanshop.presenter

import android.view.View
import android.widget.ScrollView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.CommentBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.CommentAdapter
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.ShopView
import com.handmark.pulltorefresh.library.PullToRefreshListView
import okhttp3.HttpUrl

class CommentPresenter : BasePresenter<ShopView>() {

    /**
     * Last requested filter, kept so that a change can restart paging; it starts at 0, so a first
     * call with 0 keeps the current page.
     */
    private var num: Int = 0
    private var adapter: CommentAdapter? = null
    private var pullToRefreshListView: PullToRefreshListView? = null
    /**
     * Next page to request; it only advances after a non-empty result.
     */
    var page: Int = 1
    private var comment_null_img: ScrollView? = null
    /**
     * True only when a full page of 10 came back, for example 7 items gives false.
     */
    var isLoadMore = false

    fun init(listView: PullToRefreshListView, comment_null_img: ScrollView) {
        pullToRefreshListView = listView
        this.comment_null_img = comment_null_img
        adapter = CommentAdapter(listView.context, ArrayList())
        listView.setAdapter(adapter)
    }

    //请求时改变类型重新加载数据
    fun showComment(num: Int, gid: Int) {
        // Switching filter, for example from -1 to 3, restarts at page 1 so results of the old
        // filter are not appended to.
        if (num != this.num) {
            page = 1
        }
        this.num = num
        //地址
        val kind: String = when (num) {
            -1 -> "/goodsevals/AllEvals"
            0 -> "/goodsevals/ImgEvals"
            else -> "/goodsevals/filterGoodsEvals"
        }
        // The !! throws if the base URL cannot be parsed.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + kind)!!.newBuilder()
        //gid 商品id
        url.addQueryParameter("gid", gid.toString())
        //全部和有图评价不带筛选参数
        if (num != -1 && num != 0) {
            url.addQueryParameter("num", num.toString())
        }
        //pagesize 条数
        url.addQueryParameter("pagesize", "10")
        //page 页数
        url.addQueryParameter("page", page.toString())

        //商品评价
        ResultModel.getResultBeanByGet(url.build().toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // The refresh is ended from the success, complete and failure paths, so it may run
                // more than once for one request.
                view!!.runOnMain { pullToRefreshListView?.onRefreshComplete() }
                if (data.code == "1") {
                    // Unparseable data becomes null and is handled like an empty result instead of
                    // throwing.
                    val dataObject = try { JSONObject.parseObject(data.data) } catch (e: Exception) { null }
                    val detailDatas = dataObject?.let { JSONObject.parseArray(it.getString("data"), CommentBean::class.java) }
                    view!!.runOnMain {
                        isLoadMore = detailDatas != null && detailDatas.size >= 10

                        if (detailDatas != null && detailDatas.size > 0) {
                            comment_null_img?.visibility = View.GONE
                            // Page 1 replaces the list, and later pages append to it.
                            if (page == 1) {
                                adapter?.setData(detailDatas)
                            } else {
                                adapter?.appendToList(detailDatas)
                            }
                            page++

                        } else {
                            // An empty later page leaves the list as it is; only an empty first
                            // page clears it and shows the empty view.
                            if (page == 1) {
                                adapter?.clear()
                                comment_null_img?.visibility = View.VISIBLE
                            }
                        }
                    }
                } else {
                    // The message!! throws if a failed result carries no message.
                    view?.showToast(data.message!!)
                }
            }

            override fun onComplete() {
                view!!.runOnMain { pullToRefreshListView?.onRefreshComplete() }
            }

            override fun onFailure(msg: String) {
                view!!.runOnMain { pullToRefreshListView?.onRefreshComplete() }
                // A "login" failure opens the login screen instead of showing a toast.
                if (msg == "login") {
                    view!!.runOnMain { if (view != null) view!!.runOnMain { if (view != null) view!!.showUserLogin() } }
                } else {
                    view?.showToast(msg)
                }
            }

            override fun onError() {
                // This path shows the error view but does not end the refresh itself.
                view?.showErr()
            }
        })
    }
}
