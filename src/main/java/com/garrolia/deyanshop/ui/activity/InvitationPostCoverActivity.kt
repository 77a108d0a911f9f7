/*
 * Shows the view_show_invitation layout as its own screen, with no data loading or click handling.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle

import com.garrolia.deyanshop.base.BaseActivity

class InvitationPostCoverActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_show_invitation)
    }

}
