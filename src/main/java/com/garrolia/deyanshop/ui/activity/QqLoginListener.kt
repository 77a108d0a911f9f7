/*
 * Handles the result of Tencent's QQ login UI for LoginActivity: on success it takes the openid
 * from the response and asks the app server to log in with it. A QQ account with no bound account
 * sends the user to BindActivity for a result. A bound one is cached in DataUtils, InfoUtils and
 * the login shared preferences, then MainActivity opens and the login screen finishes. Cancel and
 * UI errors only show a toast.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.Context
import android.content.Intent
import android.util.Log

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.InfoUtils
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

import okhttp3.HttpUrl

internal class QqLoginListener(private val activity: LoginActivity) : IUiListener {

    override fun onComplete(response: Any?) {
        // The response is turned into a string and parsed with fastjson; without an openid key
        // nothing happens and no request is sent.
        val jsonObject = JSONObject.parseObject("$response")
        val oppenid = jsonObject.getString("openid")
        Log.e("TAG=QQjsonObject", jsonObject.toString())
        if (oppenid != null) {
            // 用QQ的openid请求登录
            val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/loginQq")
            // The request goes to BASE_URL, then BASE_URL_VER_V1, then /user/loginQq, with the
            // openid as the qqid query parameter.
            val url2 = url!!.newBuilder().addQueryParameter("qqid", "" + oppenid).build()
            ResultModel.getResultBeanByGet(url2.toString(), object : BaseContract<ResultBean> {
                override fun onSuccess(data: ResultBean) {
                    // Any code other than "1" is a refusal, and the server's message is shown.
                    if (data.code != "1") {
                        activity.showToast(data.message!!)
                        return
                    }
                    // Null, an empty string or an empty JSON array in data means no account is
                    // bound to this openid, so BindActivity gets the openid and type qq and
                    // reports back under QQ_BIND_CODE.
                    if (data.data == null || data.data == "" || data.data == "[]") {
                        activity.showToast("该QQ号未绑定账号，请先绑定账号")
                        val intent = Intent(activity, BindActivity::class.java)
                        intent.putExtra("openid", oppenid)
                        intent.putExtra("type", "qq")
                        activity.startActivityForResult(intent, activity.QQ_BIND_CODE)
                    } else {
                        val userInfo = JSONObject.parseObject(data.data, UserBean::class.java)
                        DataUtils.userBean = userInfo
                        DataUtils.datas.put("phone", userInfo.phone)
                        DataUtils.api_token = userInfo.api_token
                        InfoUtils.init(activity as Context)
                        // Deleting any stored phone first leaves a single phone entry once the new
                        // one is added below.
                        if (InfoUtils.queryBaseInfo("phone") != null) {
                            InfoUtils.deleteBaseInfo("phone")
                        }
                        val pref = activity.getSharedPreferences("login", Context.MODE_PRIVATE)
                        val editor = pref.edit()
                        // The whole user bean is stored as JSON under the key login in the login
                        // preferences.
                        val loginPhone = JSON.toJSONString(DataUtils.userBean)
                        editor?.putString("login", loginPhone)
                        editor?.apply()
                        InfoUtils.addBaseInfo("phone", userInfo.phone)
                        InfoUtils.close()
                        activity.openActivity(MainActivity::class.java)
                        activity.doFinish()
                    }
                }

                override fun onFailure(msg: String) {
                    activity.showToast(msg)
                }

                override fun onError() {
                    activity.showErr()
                }

                override fun onComplete() {
                    TODO("not implemented")
                }
            })
        }
    }

    override fun onCancel() {
        activity.showToast("qq登录取消")
    }

    override fun onError(e: UiError?) {
        activity.showToast("$e")
    }
}
