/*
 * Implements pull-up paging for the product detail comment list. When presenter.page is below
 * totalPage, it rebuilds the presenter's queryUrl with the next page and pageSize and fetches it.
 * On success it appends the parsed CommentBean items to the shared tempDatas, refreshes the
 * adapter and updates totalPage from the response's "last_page". Every failure path goes through
 * endFailedPull, which undoes the page increment and ends the refresh indicator. With no further
 * pages it only ends the indicator and shows a toast.
 */
package com.garrolia.deyanshop.presenter

import android.os.AsyncTask
import android.util.Log
import android.widget.ListView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.CommentBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.handmark.pulltorefresh.library.PullToRefreshBase

/**
 * 刷新的回调
 */
internal class RefreshListener(val presenter: ProductDetailPresenter) : PullToRefreshBase.OnRefreshListener2<ListView> {


    /**
     * Pull-down does nothing, so the list only grows by paging up.
     */
    override fun onPullDownToRefresh(refreshView: PullToRefreshBase<ListView>?) {

    }

    override fun onPullUpToRefresh(refreshView: PullToRefreshBase<ListView>?) {
        // For example, with totalPage 3 and page 3 no request is made; with page 2 the request
        // asks for page 3.
        if (presenter.totalPage > presenter.page) {
            // page is advanced before the request goes out, and a failed or empty response rolls
            // it back.
            presenter.page = presenter.page!! + 1
            // setQueryParameter replaces any existing page and pagesize values rather than adding
            // duplicates.
            presenter.queryUrl
                    ?.newBuilder()
                    ?.setQueryParameter("page", presenter.page.toString())
                    ?.setQueryParameter("pagesize", presenter.pageSize.toString())
                    ?.build()
                    ?.let {
                        ResultModel.getResultBeanByGet(it.toString(), object : BaseContract<ResultBean> {
                            override fun onSuccess(data: ResultBean) {
                                if (data.code != "1") {
                                    endFailedPull()
                                    presenter.view?.showToast(data.message!!)
                                } else if (data.data != null && data.data != "" && data.data != "[]") {
                                    val jsonTemp = JSONObject.parseObject(data.data)
                                    // totalPage is refreshed from each response, so the stop
                                    // condition follows the server's latest page count.
                                    presenter.totalPage = jsonTemp.getIntValue("last_page")
                                    Log.e("TAG=jsonTemp", jsonTemp.toString())
                                    Log.e("TAG=jsonTemp.data", jsonTemp.getString("data").toString())
                                    val list = JSONObject.parseArray(jsonTemp.getString("data"), CommentBean::class.java)
                                    Log.e("TAG=list", list.toString())
                                    // Items are appended to the presenter's shared tempDatas
                                    // rather than replacing it, and the adapter is then only
                                    // notified, not recreated.
                                    for (bean in list) {
                                        presenter.tempDatas.add(bean)
                                    }
                                    presenter.view!!.runOnMain(Runnable {
                                        presenter.adapter?.notifyDataSetChanged()
                                        presenter.pullToRefreshListView?.onRefreshComplete()
                                    })
                                } else {
                                    endFailedPull()
                                    presenter.view?.showToast("数据错误")
                                }
                            }

                            override fun onFailure(msg: String) {
                                endFailedPull()
                                if (msg == "login") {
                                    presenter.view!!.runOnMain(Runnable {
                                        presenter.view?.runOnMain(Runnable { presenter.view?.showUserLogin() })
                                    })
                                } else {
                                    presenter.view?.showToast(msg)
                                }
                            }

                            override fun onError() {
                                endFailedPull()
                                presenter.view?.showErr()
                            }

                            override fun onComplete() {
                                TODO("not implemented")
                            }
                        })

                    }
        } else {
            // Ending the refresh is handed to a background task that calls runOnMain, rather than
            // called directly inside this callback.
            AsyncTask.execute {
                presenter.view!!.runOnMain(Runnable {
                    presenter.pullToRefreshListView?.onRefreshComplete()
                })
            }
            presenter.view?.showToast("没有更多数据")
        }
    }

    /**
     * Undoes the increment made before the request (for example, page 3 back to 2) so the next
     * pull asks for the same page again, and stops the refresh indicator.
     */
    private fun endFailedPull() {
        presenter.page = presenter.page!! - 1
        presenter.view?.runOnMain(Runnable {
            presenter.pullToRefreshListView?.onRefreshComplete()
        })
    }

}
