/*
 * Shows the user's invitation records. onCreate sets the layout, creates the presenter and
 * attaches this activity before init runs. init passes the ListView and the empty-state image to
 * presenter.show, which fills them. close ends the screen through doFinish.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.presenter.InvitationRecordPresenter

class InvitationRecordActivity : BaseActivity() {

    private var presenter: InvitationRecordPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_invitation_record)
        presenter = InvitationRecordPresenter()
        presenter!!.attachView(this)
        init()
    }

    private fun init() {
        val invitationRecordList = findViewById<ListView>(R.id.invitation_record_list)
        val invitationRecordNullImg = findViewById<ImageView>(R.id.invitation_record_null_img)
        presenter!!.show(invitationRecordList, invitationRecordNullImg)
    }

    /**
     * 返回
     */
    fun close(view: View) {
        doFinish()
    }
}
