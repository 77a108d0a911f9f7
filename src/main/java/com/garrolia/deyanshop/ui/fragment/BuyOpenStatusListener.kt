/*
 * Positive button of the buy certification dialog; it reaches the fragment through the
 * BuyClickListener and opens StatusActivity.
 */
package com.garrolia.deyanshop.ui.fragment

import android.content.DialogInterface

import com.garrolia.deyanshop.ui.activity.StatusActivity

class BuyOpenStatusListener(private val clickListener: BuyClickListener): DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface, i: Int) {
        clickListener.fragment.openActivity(StatusActivity::class.java)
    }
}
