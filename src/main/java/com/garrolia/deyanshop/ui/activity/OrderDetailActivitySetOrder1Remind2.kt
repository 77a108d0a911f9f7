/*
 * Click listener that only shows a fixed short toast on outer's activity; it calls no handler and
 * does not read orderBean.
 */
package com.garrolia.deyanshop.ui.activity

import android.view.View
import android.widget.Toast

 class OrderDetailActivitySetOrder1Remind2 (
    private val outer: OrderDetailActivitySetOrder1
) : View.OnClickListener {
    override fun onClick(view: View) {
        Toast.makeText(outer.activity, "已提醒商家，请耐心等待", Toast.LENGTH_SHORT).show()
    }
}
