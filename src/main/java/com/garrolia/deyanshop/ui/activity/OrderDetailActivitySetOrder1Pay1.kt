/*
 * Click listener that passes outer's orderBean to the toPay handler of outer's activity on every
 * click.
 */
package com.garrolia.deyanshop.ui.activity

import android.view.View

 class OrderDetailActivitySetOrder1Pay1 (
    private val outer: OrderDetailActivitySetOrder1
) : View.OnClickListener {

    override fun onClick(view: View?) {
        outer.activity.toPay(outer.orderBean)
    }
}
