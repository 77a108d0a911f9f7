/*
 * Shows the card centre under a fixed title, hosting a CardFragment built with newInstance(0, 0)
 * in card_content.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.ui.fragment.CardFragment

class CardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card)
        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))
        initViews()
    }

    private fun initViews(){
        findViewById<TextView>(R.id.tv_title).text = "卡券中心"
        // When the activity is recreated, the fragment manager restores the old fragment, and this
        // check stops a second one being added.
        if (supportFragmentManager.findFragmentById(R.id.card_content) == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.card_content, CardFragment.newInstance(0, 0))
                    .commitAllowingStateLoss()
        }
    }

    fun close(view: View){
        doFinish()
    }
}
