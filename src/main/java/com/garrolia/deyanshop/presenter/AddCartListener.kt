/*
 * Reacts to an add-to-cart result for the product detail presenter: a code other than "1" shows
 * the server message, otherwise a fixed success toast is shown and the presenter's bottom sheet
 * dialog is cancelled.
 */
package com.garrolia.deyanshop.presenter

import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.bean.ResultPostBean

internal class AddCartListener(private val presenter: ProductDetailPresenter) : BaseContract<ResultPostBean> {
    override fun onSuccess(data: ResultPostBean) {
        if (data.code != "1") {
            presenter.view?.showToast(data.message!!)
        } else {
            presenter.view?.showToast("添加购物车成功！")
            presenter.mUiData!!.bottomSheetDialog!!.cancel()
        }
    }

    override fun onFailure(msg: String) {
        // The literal "login" routes to the login screen instead of a toast.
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

    }
}
