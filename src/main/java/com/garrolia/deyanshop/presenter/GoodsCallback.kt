/*
 * Parses a goods-list response, stores its first GoodsBean on the presenter and forwards it to the
 * wrapped baseContract. A code other than "1" shows the message as a toast. Null, empty or "[]"
 * data and an empty parsed list produce no callback at all, so the caller hears nothing.
 */
package com.garrolia.deyanshop.presenter

import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean

internal class GoodsCallback(private val presenter: ProductDetailPresenter, private val obj: Int, private val baseContract: BaseContract<GoodsBean>) : BaseContract<ResultBean> {

    override fun onSuccess(data: ResultBean) {
        if (data.code != "1") {
            presenter.view?.showToast(data.message!!)
        } else {
            Log.e("TAG==initGoods", data.data.toString())
            if (data.data != null && data.data != "" && data.data != "[]") {
                val list = JSONObject.parseArray(data.data, GoodsBean::class.java)
                if (list != null && list.size > 0) {
                    presenter.goods = list[0]
                    // An object value of 0 is replaced by the obj passed to the constructor; for
                    // example, goods with object 0 and obj 3 end up with object 3, while a nonzero
                    // value is kept.
                    if (presenter.goods!!.`object` == 0) {
                        presenter.goods!!.`object` = obj
                    }
                    baseContract.onSuccess(presenter.goods!!)
                }
            }
        }
    }

    override fun onFailure(msg: String) {
        // A "login" message shows the login screen through runOnMain; any other message is shown
        // as a toast.
        if (msg == "login") {
            presenter.view?.runOnMain { presenter.view?.runOnMain { presenter.view?.showUserLogin() } }
        } else {
            presenter.view?.showToast(msg)
        }
    }

    override fun onError() {
        presenter.view?.showErr()
    }

    override fun onComplete() {

    }
}
