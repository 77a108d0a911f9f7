/*
 * Presenter bound to a BaseView; show takes an ImageView and a TextView and leaves both unchanged.
 */
package com.garrolia.deyanshop.presenter

import android.widget.ImageView
import android.widget.TextView
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView

class GetMoneyResultPresenter : BasePresenter<BaseView>() {
    fun show(balance_null_img: ImageView, my_balance_money: TextView) {
    }
}
