/*
 * Holds a form that takes a phone number, a password, a second password field and a code, and
 * passes their raw text to FindPresenter. getCode and edit read the fields at the moment of the
 * click, so nothing is cached between calls. The presenter is attached in onCreate. In onDestroy
 * its timer is cancelled and the presenter is then detached.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.presenter.FindPresenter

class FindActivity : BaseActivity() {
    private var findPresenter: FindPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find)
        setStatusBarColor(ContextCompat.getColor(this, R.color.text_default_white))
        findPresenter = FindPresenter()
        findPresenter!!.attachView(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the presenter's timer before detaching stops it from running on after the
        // screen is gone.
        findPresenter!!.timer.cancel()
        findPresenter!!.detachView()
    }

    fun getCode(view: View) {
        // This cast throws a ClassCastException unless the handler is bound to a Button; the
        // button itself is passed on to the presenter.
        val b = view as Button
        val find_phone = findViewById<EditText>(R.id.find_phone)
        val phone = find_phone.text.toString()
        findPresenter!!.getCode(b, phone)
    }

    fun edit(view: View) {
        val find_phone = findViewById<EditText>(R.id.find_phone)
        val phone = find_phone.text.toString()
        val findPasswd = findViewById<EditText>(R.id.find_passwd)
        val passwd = findPasswd.text.toString()
        val findRePasswd = findViewById<EditText>(R.id.find_repasswd)
        // sYZM holds the text of find_repasswd and goes to the presenter as the third argument, in
        // that order.
        val sYZM = findRePasswd.text.toString()
        val findCodeText = findViewById<EditText>(R.id.find_codetext)
        val codeText = findCodeText.text.toString()
        findPresenter!!.edit(phone, passwd, sYZM, codeText)
    }

    fun close(view: View) {
        doFinish()
    }
}
