/*
 * Lets the user withdraw account balance: it collects a receiving account, holder name, amount, an
 * optional remark and, for payType 2, a bank name, then posts them to a cash endpoint. payType is
 * set only by the chooser dialog, and it decides the label text, whether the bank row shows, and
 * whether the bank field is checked and sent. Each onResume fetches user info, which replaces
 * DataUtils.userBean and api_token and redraws the balance. The submit handler compares the amount
 * against whatever balance that last fetch cached.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl

class GetMoneyActivity : BaseActivity() {

    /**
     * Built on the first showDialog call and reused after that, so its listeners are attached only
     * once.
     */
    private var dialog : Dialog? = null

    // 1(支付宝) 2(银行卡)
    private var payType = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_money)
        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.tv_title).text = "余额提现"

        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        findViewById<TextView>(R.id.tv_get_money_type).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showDialog()
            }
        })

        // Shows the cached balance right away; if userBean is null, Kotlin string concatenation
        // prints "null" until getUserInfo replaces the text.
        findViewById<TextView>(R.id.tv_get_money_enable).text = "可提取金额￥" + DataUtils.userBean?.balance

        findViewById<TextView>(R.id.btn_get_money_hand).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Checks run in order and the first empty field stops the submit with its own
                // toast; the bank field is required only when payType is 2.
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_get_money_number).text)) {
                    Toast.makeText(this@GetMoneyActivity, "请输入收款账号", Toast.LENGTH_SHORT).show()
                    return
                }

                if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_get_money_person).text)) {
                    Toast.makeText(this@GetMoneyActivity, "请输入收款人姓名", Toast.LENGTH_SHORT).show()
                    return
                }

                if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_get_money_num).text)) {
                    Toast.makeText(this@GetMoneyActivity, "请输入金额", Toast.LENGTH_SHORT).show()
                    return
                }

                if (payType == 2) {
                    if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_get_money_bank).text)) {
                        Toast.makeText(this@GetMoneyActivity, "请输入开户银行", Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                try {
                    // The amount is parsed as a Double and must not be strictly greater than the
                    // balance, so with a balance of 50.0 an entry of 50 passes and 50.5 is
                    // rejected. Non-numeric input such as "abc" throws, and so does a null
                    // userBean or balance, and both land in the catch below with the same toast as
                    // an empty amount.
                    if (findViewById<EditText>(R.id.et_get_money_num).text.toString().toDouble() > DataUtils.userBean?.balance!!) {
                        Toast.makeText(this@GetMoneyActivity, "申请金额不能大于可提取金额！", Toast.LENGTH_SHORT).show()
                        return
                    }
                } catch (e : Exception) {
                    Toast.makeText(this@GetMoneyActivity, "请输入金额", Toast.LENGTH_SHORT).show()
                    return
                }

                getMoney()
            }

        })
    }

    /**
     * Runs on the first resume as well as on every later one, so the balance and cached user are
     * refreshed after returning from another screen.
     */
    override fun onResume() {
        super.onResume()
        getUserInfo()
    }

    private fun showDialog() {
        if (dialog == null) {
            dialog = Dialog(this@GetMoneyActivity,R.style.Theme_Light_Dialog)
            dialog?.setContentView(R.layout.dialog_get_money)

            val rb_bank: CheckBox? = dialog?.findViewById(R.id.checkbox_bank)
            val rb_zhb: CheckBox? = dialog?.findViewById(R.id.checkbox_zhb)

            rb_zhb?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    payType = 1
                    // Each handler unchecks the other box itself, so only the chosen option stays
                    // checked.
                    rb_bank!!.isChecked = false
                    rb_zhb.isChecked = true

                    findViewById<TextView>(R.id.tv_get_money_type).text = "支付宝"
                    dialog?.dismiss()
                    // Called after payType is assigned, because changeView reads it to pick the
                    // labels.
                    changeView()
                }

            })

            rb_bank?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    payType = 2
                    rb_bank.isChecked = true
                    rb_zhb!!.isChecked = false

                    findViewById<TextView>(R.id.tv_get_money_type).text = "银行卡"
                    dialog?.dismiss()
                    changeView()
                }

            })
        }

        dialog?.show()
    }

    /**
     * Method 1 hides the bank row; any other value relabels the account field as a card number and
     * shows the bank row.
     */
    private fun changeView() {
        if (payType == 1) {
            findViewById<TextView>(R.id.tv_get_money_number).text = "收款账号"
            findViewById<EditText>(R.id.et_get_money_number).hint = "输入收款账号"
            findViewById<LinearLayout>(R.id.ll_bank).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_get_money_number).text = "收款卡号"
            findViewById<EditText>(R.id.et_get_money_number).hint = "输入收款卡号"
            findViewById<LinearLayout>(R.id.ll_bank).visibility = View.VISIBLE
        }
    }

    private fun getMoney() {

        // No query parameters are added here; the token goes in the JSON body instead.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/balancerecords/Cash")!!.newBuilder().build()

        val jsonObject = JSONObject()
        jsonObject["api_token"] = DataUtils.api_token
        jsonObject["account"] = findViewById<EditText>(R.id.et_get_money_number).text.trim().toString()
        jsonObject["account_name"] = findViewById<EditText>(R.id.et_get_money_person).text.trim().toString()
        // The amount is sent as the trimmed text, not the Double parsed during validation.
        jsonObject["amount"] = findViewById<EditText>(R.id.et_get_money_num).text.trim().toString()
        // The numeric payType is sent as the method, so the server receives 1 or 2.
        jsonObject["method"] = payType

        if (payType == 2) {
            jsonObject["bank"] = findViewById<EditText>(R.id.et_get_money_bank).text.trim().toString()
        }

        // The remark is optional and goes out as an empty string when left blank.
        jsonObject["remark"] = findViewById<EditText>(R.id.et_get_money_remark).text.trim().toString()

        ResultModel.getResultBeanByPost(url.toString(),jsonObject.toString(), object : BaseContract<ResultBean>{
            override fun onSuccess(data: ResultBean) {
                // Only code "1" counts as success; any other code shows the server's message.
                if (data.code != "1") {
                    showToast(data.message!!)
                } else {

                    // Clears the inputs, then opens the success screen and closes this one.
                    runOnUiThread {
                        findViewById<EditText>(R.id.et_get_money_remark).setText("")
                        findViewById<EditText>(R.id.et_get_money_num).setText("")
                        findViewById<EditText>(R.id.et_get_money_number).setText("")
                        findViewById<EditText>(R.id.et_get_money_person).setText("")
                        openActivity(GetMoneySuccessActivity::class.java)
                        finish()
                    }

                }
            }

            override fun onFailure(msg: String) {
                // A failure message of exactly "login" prompts for login. Unlike getUserInfo, this
                // path leaves the cached user and token in place.
                if (msg == "login") {
                    runOnMain {
                        showUserLogin()
                    }
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                showErr()
            }

            override fun onComplete() {

            }

        })
    }

    private fun getUserInfo() {
        // This GET request carries the token as a query parameter.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/userInfo")!!
            .newBuilder()
            .addQueryParameter("api_token", DataUtils.api_token)
            .build()

        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {

                if (data.code != "1") {
                    showToast(data.message!!)
                } else {
                    // Empty or placeholder payloads are skipped, so a blank response never
                    // overwrites the cached user.
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {

                        val userBean = JSONObject.parseObject(data.data, UserBean::class.java)
                        DataUtils.userBean = userBean
                        // The stored token is replaced with the one returned inside the user info,
                        // and later requests use it.
                        DataUtils.api_token = userBean.api_token

                        runOnUiThread {
                            findViewById<TextView>(R.id.tv_get_money_enable).text = "可提取金额￥" + DataUtils.userBean?.balance
                        }

                    }
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    runOnMain {
                        // Drops the cached user and token before showing the login prompt, so no
                        // stale balance or token is reused.
                        DataUtils.userBean = null
                        DataUtils.api_token = ""
                        showUserLogin()
                    }
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                showErr()
            }

            override fun onComplete() {

            }

        })
    }

    /**
     * Takes a View so it can act as a click handler; the view is ignored and the work goes to
     * doFinish.
     */
    fun close(view: View) {
       doFinish()
    }
}
