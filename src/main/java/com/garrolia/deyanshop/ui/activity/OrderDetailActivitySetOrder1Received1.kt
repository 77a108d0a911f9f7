/*
 * Click listener that hands outer's orderBean to toRecivied on the activity's presenter; while
 * presenter is null, a click does nothing.
 */
package com.garrolia.deyanshop.ui.activity

import android.view.View

 class OrderDetailActivitySetOrder1Received1 (
    private val outer: OrderDetailActivitySetOrder1
) : View.OnClickListener {

    override fun onClick(view: View?) {
        outer.activity.presenter?.toRecivied(outer.orderBean)
    }
}
