/*
 * Shows the member detail screen by handing itself, two text views, a list and an image view from
 * its layout to MemberDetailedPresenter, which fills them.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.presenter.MemberDetailedPresenter

/**
 * 我的会员明细页面
 */
class MemberDetailedActivity : BaseActivity() {
    private var presenter: MemberDetailedPresenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_member_detailed)
        presenter = MemberDetailedPresenter()
        // init calls the presenter right away, so the presenter is attached first.
        presenter!!.attachView(this)
        init()
    }

    private fun init() {
        presenter!!.show(this,
                findViewById(R.id.member_detailed_txt1),
                findViewById(R.id.member_detailed_txt2),
                findViewById(R.id.member_detailed_list),
                findViewById(R.id.member_null_img))
    }

    fun close(view: View) {
        doFinish()
    }
}
