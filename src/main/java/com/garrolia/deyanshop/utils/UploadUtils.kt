/*
 * Fetches the user profile for an api_token from the server and, when the reply code is "1",
 * parses it into DataUtils.userBean; failures and errors go to the given BaseView.
 */
package com.garrolia.deyanshop.utils

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultUserBean
import com.garrolia.deyanshop.model.bean.UserBean
import okhttp3.HttpUrl

object UploadUtils {

    private var runFlagUser = false

    /**
     * 从服务器获取用户资料并更新本地保存的用户数据
     */
    fun changeLocalUser(api_token: String, mvpView: BaseView) {
        var url: HttpUrl? = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/userInfo")
        // HttpUrl.parse yields null for a malformed base URL, which aborts before any request is
        // sent.
        if (url == null) throw NullPointerException()
        url = url.newBuilder()
                .addQueryParameter("api_token", api_token)
                .build()

        ResultModel.getResultUserBeanByGet(url.toString(), object : BaseContract<ResultUserBean> {
            override fun onSuccess(t: ResultUserBean) {
                // Any code but "1" is a rejection: its message is shown and the stored user is
                // kept.
                if (t.code != "1") {
                    mvpView.showToast(t.message ?: throw NullPointerException())
                    return
                }
                // Empty text or an empty JSON array in data leaves the stored user unchanged.
                if (t.data != null && t.data != "" && t.data != "[]") {
                    var userBean = JSONObject.parseObject(t.data, UserBean::class.java)
                    DataUtils.userBean = userBean
                }
            }

            override fun onComplete() {
            }

            override fun onFailure(msg: String) {
                mvpView.showToast(msg)
            }

            override fun onError() {
                mvpView.showErr()
            }

        })

    }
}
