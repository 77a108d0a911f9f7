/*
 * Binds a QQ or WeChat openid to a phone number after SMS verification. onCreate takes openid and
 * type from the intent. getCode generates a 6-digit code, keeps it in code, and hands it with the
 * shared timer to TimeUtils.getCode. bind compares the typed code, checks the phone with
 * TimeUtils.selectCodePhone, then fetches the user by phone with a GET and stores the user and
 * api_token in DataUtils. Next it posts the phone plus qqid or wxid for registration, and on
 * success sets OK_CODE and opens MainActivity.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.TimeUtils
import com.garrolia.deyanshop.utils.java.JAVASMSUtils
import java.util.Timer
import kotlinx.android.synthetic.main.activity_bind.*
import okhttp3.HttpUrl

class BindActivity : BaseActivity() {

    /**
     * Passed to setResult only after the registration post returns code "1".
     */
    val OK_CODE = 1

    /**
     * Shared with TimeUtils.getCode across code requests and cancelled in onDestroy.
     */
    private val timer = Timer()

    /**
     * Stays null until getCode runs, so tapping bind before requesting a code always reports a
     * wrong code.
     */
    private var code: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind)
        setStatusBarColor(ContextCompat.getColor(this,R.color.text_default_white))

        openid = intent.getStringExtra("openid")
        type = intent.getStringExtra("type")
        // Both extras are required, and doFinish closes the screen if either one is missing.
        if (openid == null || type == null){
            showToast("数据错误")
            doFinish()
        }
    }

    private val PASSWD_CODE = 10003

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
        doFinish()
    }

    var openid:String? = null
    var type:String? = null

    fun getCode(view: View){
        val phone = phone.text.toString()
        // Each request replaces the stored code, so bind accepts only the latest one.
        code = JAVASMSUtils.getCode(6)//生成6位验证码

            TimeUtils.getCode(view,phone,timer,this,code!!,"bind")

    }

    fun bind(view: View){

        val phone = phone.text.toString()
        if(code_text.text.toString()!=code){
            showToast("验证码错误")
        }else{
            // If TimeUtils.selectCodePhone rejects the phone, no request is made and the
            // phone-changed toast is shown.
            if(TimeUtils.selectCodePhone(phone)){

                // addQueryParameter encodes the phone into the query string. The !! relies on
                // HttpUrl.parse returning non-null for the base URL.
                var url = HttpUrl.parse("${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V1}/user/loginByPhoneIdentity")!!
                    .newBuilder()
                    .addQueryParameter("phone",phone)
                    .build()
                Log.e("TAG==url",url.toString())

                val pwdUrl = url.toString()

                ResultModel.getResultBeanByGet(pwdUrl,object :BaseContract<ResultBean>{

                    override fun onComplete() {
                        TODO("not implemented")
                    }

                    override fun onSuccess(data: ResultBean) {
                        if (data.code != "1"){
                            showToast(data.message!!)
                            return
                        }
                        Log.e("TAG==data.data","${data.data}")
                        // A null, empty or "[]" payload stops the flow silently, with no toast and
                        // no registration call.
                        if (data.data == null || data.data=="" || data.data == "[]") return
                        val user = JSONObject.parseObject(data.data,UserBean::class.java)

                        Log.e("TAG==user",user.toString())

                        val jsonObject = JSONObject()
                        jsonObject["phone"] = phone
                        // Only "qq" or "wx" add an id to the user and to the request body; any
                        // other type posts just the phone.
                        if(type == "qq"){
                            jsonObject["qqid"] = openid
                            user.qqid = openid!!
                        }else if(type == "wx"){
                            user.wxid = openid!!
                            jsonObject["wxid"] = openid
                        }

                        // The session in DataUtils is filled before the registration post, so it
                        // keeps this user even if that post fails.
                        DataUtils.userBean = user
                        DataUtils.datas["phone"] = user.phone
                        DataUtils.api_token = user.api_token

                        val pwdUrl = "${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V1}/user/QqWxRegistration"

                        ResultModel.getResultPostBeanByPost(pwdUrl,jsonObject.toString(),object : BaseContract<ResultPostBean> {
                            override fun onSuccess(data: ResultPostBean) {
                                Log.e("TAG=QqWxD",data.toString())
                                if (data.code != "1"){
                                    showToast(data.message!!)
                                    return
                                }

                                // The result is set before MainActivity opens in single-top mode.
                                setResult(OK_CODE)
                                openActivityBySingleTop(MainActivity::class.java)
                            }

                            override fun onFailure(msg: String) {
                                showToast(msg)
                            }

                            override fun onError() {
                                showErr()
                            }

                            override fun onComplete() {
                                TODO("not implemented")
                            }

                        })
                    }

                    override fun onFailure(msg: String) {
                        showToast(msg)
                    }

                    override fun onError() {
                        showErr()
                    }

                })



            }else{
                showToast("手机号变更")
            }
        }
    }

    fun close(view: View) {
        doFinish()
    }
}
