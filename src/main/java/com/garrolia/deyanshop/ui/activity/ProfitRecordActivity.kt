/*
 * Shows the profit record list: an attached presenter receives the list view and the empty-state
 * image and fills them, and close ends the screen.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.presenter.ProfitRecordPresenter

import kotlinx.android.synthetic.main.activity_my_profit_record.*

class ProfitRecordActivity : BaseActivity() {
    private var presenter: ProfitRecordPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profit_record)
        presenter = ProfitRecordPresenter()
        // The presenter is attached before init() so that show has a view to report to.
        presenter!!.attachView(this)
        init()
    }

    private fun init() {
        // The empty image is passed along with the list so the presenter can handle both states.
        presenter!!.show(profit_record_list, profit_record_null_img)
    }

    fun close(view: View) {
        doFinish()
    }
}
