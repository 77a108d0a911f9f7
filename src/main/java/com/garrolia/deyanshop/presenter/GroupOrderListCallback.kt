/*
 * Turns a group-order list response into UI. On code "1" it parses the data as OrderBean items,
 * then, on the main thread, writes their count into the label and passes them to the spell
 * adapter.
 */
package com.garrolia.deyanshop.presenter

import android.util.Log
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.ShareBillDetailSpellIngAdapter

internal class GroupOrderListCallback(private val presenter: ProductDetailPresenter, private val tvNumPeopleShareBill: TextView, private val adapterSpell: ShareBillDetailSpellIngAdapter) : BaseContract<ResultBean> {

    override fun onSuccess(data: ResultBean) {
        if (data.code != "1") {
            presenter.view?.showToast(data.message!!)
        } else {
            Log.e("TAG==initGoods", data.data ?: "")
            // Null, empty or "[]" data skips parsing, so the label and the adapter keep whatever
            // they showed before.
            if (data.data != null && data.data != "" && data.data != "[]") {
                val list = JSONObject.parseArray(data.data, OrderBean::class.java)

                // Parsing runs on the calling thread and only the view updates go through
                // runOnMain; for three orders the label shows "3" followed by the fixed text.
                presenter.view?.runOnMain {
                    if (list != null && list.size > 0) {
                        tvNumPeopleShareBill.text = list.size.toString() + "人正在拼团，可直接参与"
                        adapterSpell.setData(list)
                    }
                }

            }
        }
    }

    override fun onFailure(msg: String) {
        if (msg == "login") {
            presenter.view!!.runOnMain { presenter.view?.runOnMain { presenter.view?.showUserLogin() } }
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
