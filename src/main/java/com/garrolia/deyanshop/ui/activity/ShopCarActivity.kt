/*
 * Hosts ShopCarFragment in the activity_company_buy_content container under a 购物车 title bar whose
 * back button finishes the activity.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.ui.fragment.ShopCarFragment

import kotlinx.android.synthetic.main.activity_shop_car.*

/**
 * 购物车Activity
 * */
class ShopCarActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_car)
        init()
    }

    private fun init() {
        tv_title.text = "购物车"
        //给右边的按钮设置背景
        tv_right.setBackgroundResource(R.mipmap.ic_car_tab_index_normal)
        back.setOnClickListener { finish() }
        // Skips adding when the fragment manager has already restored a fragment there after
        // recreation, so the cart is not stacked twice.
        if (supportFragmentManager.findFragmentById(R.id.activity_company_buy_content) == null) {
            supportFragmentManager.beginTransaction().add(
                R.id.activity_company_buy_content,
                ShopCarFragment()
            ).commitAllowingStateLoss()
        }
    }

    // The view is unused; closing goes through doFinish.
    fun close(view: View) {
        doFinish()
    }

}
