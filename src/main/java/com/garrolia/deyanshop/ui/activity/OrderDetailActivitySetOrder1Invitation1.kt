/*
 * Module-internal click listener that passes outer's orderBean to the toInvitation handler of
 * outer's activity on every click.
 */
package com.garrolia.deyanshop.ui.activity

import android.view.View

 internal class OrderDetailActivitySetOrder1Invitation1 (
    private val outer: OrderDetailActivitySetOrder1
) : View.OnClickListener {

    override fun onClick(view: View?) {
        outer.activity.toInvitation(outer.orderBean)
    }
}
