/*
 * Handles the result of a collection request. Code "1" with data 1 sets the presenter's flag to 1
 * and shows the filled like icon on the main thread. Any other code shows the server message as a
 * toast.
 */
package com.garrolia.deyanshop.presenter

import android.widget.ImageView
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.activity.R

internal class CollectionCallback(private val presenter: ProductDetailPresenter, private val cimg: ImageView) : BaseContract<ResultBean> {

    override fun onSuccess(data: ResultBean) {
        if (data.code != "1") {
            presenter.view?.showToast(data.message!!)
        } else {
            // Integer.parseInt throws on non-numeric data; any number other than 1 leaves the flag
            // and the icon unchanged.
            if (data.data != null && Integer.parseInt(data.data) == 1) {
                presenter.flag = 1
                presenter.view!!.runOnMain { cimg.setImageResource(R.mipmap.ic_like_fill) }
            }
        }
    }

    override fun onFailure(msg: String) {
        // A "login" failure opens the login screen on the main thread; any other message is shown
        // as a toast.
        if (msg == "login") {
            presenter.view!!.runOnMain {
                presenter.view!!.runOnMain { presenter.view?.runOnMain { presenter.view?.showUserLogin() } }
            }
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
