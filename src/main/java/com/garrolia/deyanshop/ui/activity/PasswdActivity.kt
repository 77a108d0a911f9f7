/*
 * Collects a password from an EditText and returns it to the launching activity as a result, using
 * the PayView success callback as its exit path. register checks that the field is non-empty and
 * stores the text. It then calls paySuccess, which puts the text in an Intent under the "passwd"
 * extra, sets result code 1 and closes the screen. Cancelling only shows a toast.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.view.PayView

class PasswdActivity : BaseActivity(), PayView {

    private var regPasswd: String? = null
    override var payDialog: Dialog? = null

    /**
     * Result code sent back with the password Intent; its value is 1, not Activity.RESULT_OK (-1).
     */
    private val OK_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passwd)
        setStatusBarColor(ContextCompat.getColor(this, R.color.text_default_white))
    }

    override fun onDestroy() {
        super.onDestroy()
        doFinsh()
    }

    fun close(view: View) {
        doFinsh()
    }

    fun register(view: View) {
        // A blank field shows a toast and returns early, so regPasswd stays unset and paySuccess
        // is not reached.
        val ret = findViewById<EditText>(R.id.passwd).text != null && findViewById<EditText>(R.id.passwd).text.toString() != ""
        if (!ret) {
            showToast("请输入密码")
            return
        }
        regPasswd = findViewById<EditText>(R.id.passwd).text.toString()
        // paySuccess ignores the amount and type here; the call only reuses its result-returning
        // path.
        paySuccess(0.0, "passwd")
    }

    // 把输入的密码作为结果返回
    override fun paySuccess(totalAmount: Double, type: String) {
        val data = Intent()
        data.putExtra("passwd", regPasswd!!)
        setResult(OK_CODE, data)
        doFinsh()
    }

    override fun payCancel(error: String) {
        showToast("支付已取消!")
    }
}
