/*
 * Registration screen that reads the phone, password, confirmation and code fields and passes them
 * to a RegisterPresenter attached in onCreate and detached in onDestroy. register stores the phone
 * and password in fields. Once both are set, onResume uses them to ask the presenter for
 * showPayNo. The PayView paySuccess callback then calls doRegist with the same values.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.presenter.RegisterPresenter
import com.garrolia.deyanshop.view.PayView

class RegisterActivity : BaseActivity(), PayView {

    private var registerPresenter: RegisterPresenter? = null
    private var regPhone: String? = null
    private var regPasswd: String? = null

    override var payDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setStatusBarColor(ContextCompat.getColor(this, R.color.text_default_white))
        registerPresenter = RegisterPresenter()
        registerPresenter!!.attachView(this as BaseView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter's timer is cancelled before detachView, so it stops together with this
        // activity.
        registerPresenter!!.timer.cancel()
        registerPresenter!!.detachView()
    }

    fun getCode(view: View) {
        // The cast throws ClassCastException if this handler is bound to a view that is not a
        // Button; the presenter receives that Button.
        view as Button
        val phone = findViewById<EditText>(R.id.phone).text.toString()
        registerPresenter!!.getCode(view, phone)
    }

    fun register(view: View) {
        val phone = findViewById<EditText>(R.id.phone).text.toString()
        val passwd = findViewById<EditText>(R.id.passwd).text.toString()
        val repasswd = findViewById<EditText>(R.id.repasswd).text.toString()
        val code = findViewById<EditText>(R.id.code_text).text.toString()
        regPhone = phone
        regPasswd = passwd
        registerPresenter!!.register(phone, passwd, repasswd, code)
    }

    fun close(view: View) {
        doFinsh()
    }

    // 支付成功后完成注册
    override fun paySuccess(totalAmount: Double, type: String) {
        registerPresenter?.doRegist(regPhone!!, regPasswd!!)
    }

    override fun payCancel(error: String) {
        showToast("支付已取消!")
    }

    override fun onResume() {
        super.onResume()
        // Both fields stay null until register runs, so the first resume after creation skips
        // showPayNo.
        if (regPhone != null && regPasswd != null)
            registerPresenter!!.showPayNo(regPhone!!, regPasswd!!)
    }
}
