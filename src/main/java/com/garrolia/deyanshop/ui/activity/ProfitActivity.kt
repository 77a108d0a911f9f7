/*
 * Opens the profit screen: a presenter is attached to this activity, then handed the count,
 * amount, list and empty-image views to populate, and a record action opens ProfitRecordActivity.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.presenter.ProfitPresenter

import kotlinx.android.synthetic.main.activity_my_profit.*

class ProfitActivity : BaseActivity() {
    private var presenter: ProfitPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profit)
        presenter = ProfitPresenter()
        // attachView must run before init(), since show is called on this presenter right away.
        presenter!!.attachView(this)
        init()
    }

    private fun init() {
        // The presenter fills all four views itself.
        presenter!!.show(profit_number, profit_money, profit_list, profit_null_img)
    }

    fun toRecord(view: View) {
        openActivity(ProfitRecordActivity::class.java)
    }

    fun close(view: View) {
        doFinish()
    }
}
