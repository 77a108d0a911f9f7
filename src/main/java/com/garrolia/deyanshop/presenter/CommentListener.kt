/*
 * Loads comments for the product detail presenter and binds them to a list. A successful
 * response's data string is parsed as a JSON object whose "data" field holds a CommentBean array.
 * That list replaces the presenter's tempDatas. Then, on the main thread, either the
 * empty-comments image is shown or a new CommentAdapter is attached. num picks the target: 1 binds
 * to the given ListView, and any other value binds to the presenter's pull-to-refresh list, which
 * RefreshListener later appends to.
 */
package com.garrolia.deyanshop.presenter

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.bean.CommentBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.CommentAdapter

internal class CommentListener(private val presenter: ProductDetailPresenter, private val commentNullImg: ImageView,
                               private val num: Int, private val listView: ListView?) : BaseContract<ResultBean> {
    override fun onSuccess(data: ResultBean) {
        if (data.code != "1") {
            presenter.view?.showToast(data.message!!)
        } else if (data.data != null && data.data != "" && data.data != "[]") {
            val jsonTemp = JSONObject.parseObject(data.data)
            Log.e("TAG=jsonTemp", jsonTemp.toString())
            Log.e("TAG=jsonTemp.data", jsonTemp.getString("data").toString())
            presenter.tempDatas = JSONObject.parseArray(jsonTemp.getString("data"), CommentBean::class.java)
            Log.e("TAG=list", presenter.tempDatas.toString())
            presenter.view!!.runOnMain(Runnable {
                if (presenter.tempDatas.size == 0) {
                    commentNullImg.visibility = View.VISIBLE
                } else {
                    commentNullImg.visibility = View.GONE
                    presenter.adapter = CommentAdapter(presenter.view!!.getContext(), presenter.tempDatas, false)
                    // listView is only dereferenced when num is 1, so callers passing another num
                    // can pass null.
                    if (num == 1) {
                        listView!!.adapter = presenter.adapter
                    } else {
                        presenter.pullToRefreshListView?.refreshableView?.setAdapter(presenter.adapter)
                    }

                }
            })
        }
    }

    override fun onFailure(msg: String) {
        if (msg == "login") {
            presenter.view!!.runOnMain(Runnable {
                presenter.view?.runOnMain(Runnable { presenter.view?.showUserLogin() })
            })
        } else {
            presenter.view?.showToast(msg)
        }
    }

    override fun onError() {
        presenter.view?.showErr()
    }

    override fun onComplete() {
        TODO("not implemented")
    }
}
