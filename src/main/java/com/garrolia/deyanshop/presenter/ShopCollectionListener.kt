/*
 * Updates a favourite icon after a collection request succeeds. A code other than "1" shows the
 * server message instead, and "login" failures open the login UI.
 */
package com.garrolia.deyanshop.presenter

import android.widget.ImageView
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.ui.activity.R

internal class ShopCollectionListener(private val presenter: ProductDetailPresenter, private val imageView: ImageView) : BaseContract<ResultPostBean> {
    override fun onSuccess(data: ResultPostBean) {
        if (data.code != "1") {
            presenter.view?.showToast(data.message!!)
        } else {
            // The filled icon is the default, and presenter.flag equal to 0 selects the outline
            // icon. The choice is copied into a val so the main-thread Runnable captures a fixed
            // value.
            var img = R.mipmap.ic_like_fill
            if (presenter.flag == 0) {
                img = R.mipmap.ic_like
            }
            val tempImg = img
            presenter.view!!.runOnMain(Runnable { imageView.setImageResource(tempImg) })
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

    }
}
