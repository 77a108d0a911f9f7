/*
 * Registers a phone number by checking a form against an SMS code held in memory, then calling two
 * v1 user endpoints in sequence and storing the credentials. getCode generates a code with
 * JAVASMSUtils.getCode(6), keeps it in `code`, and passes it with the shared timer to
 * TimeUtils.getCode. register compares the entered code with that stored value, so it only
 * succeeds after getCode. doRegist sends a GET to loginByPhoneIdentity and, only on code "1",
 * POSTs the phone and password to modifypwd. On success it saves username and passwd through
 * InfoUtils, cancels the timer and finishes the view.
 */
package com.garrolia.deyanshop.presenter

import android.view.View
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.InfoUtils
import com.garrolia.deyanshop.utils.TimeUtils
import com.garrolia.deyanshop.utils.java.JAVASMSUtils
import java.util.Timer
import okhttp3.HttpUrl

/**
 * Registration against the v1 user endpoints, after the pattern of LoginPresenter and FindPresenter.
 */
class RegisterPresenter : BasePresenter<BaseView>() {

    /**
     * Null until getCode runs; calling register before that fails every non-empty code with
     * "验证码错误".
     */
    private var code: String? = null
    /**
     * A cancelled java.util.Timer cannot schedule again, so it is cancelled only on success, just
     * before the view finishes.
     */
    val timer = Timer()

    //获取验证码 (the login/register SMS)
    fun getCode(view: View, phoneNo: String) {
        // Each call replaces the stored code, so only the code from the most recent request is
        // accepted.
        code = JAVASMSUtils.getCode(6)
        TimeUtils.getCode(view, phoneNo, timer, this.view!!, code!!, "login")
    }

    // The same checks as FindPresenter.edit; the v1 API asks no fee, so a valid form registers at once.
    fun register(phoneNo: String, passwd: String, repasswd: String, reCode: String) {
        // The checks run in this order and stop at the first failure with a single toast; for
        // example, an empty password combined with a wrong code shows only the password message.
        if (!TimeUtils.selectCodePhone(phoneNo)) {
            view?.showToast("手机号变更")
            return
        }
        if (phoneNo == "") {
            view?.showToast("手机号码不能为空")
            return
        }
        if (passwd == "") {
            view?.showToast("密码不能为空")
            return
        }
        if (reCode == "") {
            view?.showToast("验证码不能为空")
            return
        }
        // Exact string comparison, so surrounding spaces or a code from an earlier request are
        // rejected.
        if (reCode != code) {
            view?.showToast("验证码错误")
            return
        }
        if (passwd != repasswd) {
            view?.showToast("密码入不一致，请重新输入")
            return
        }
        doRegist(phoneNo, passwd)
    }

    // v1 user/loginByPhoneIdentity creates the account of an unknown phone; v1 user/modifypwd then sets its password.
    fun doRegist(phoneNo: String, passwd: String) {
        // The phone is sent as a query parameter; the !! throws if BASE_URL does not form a valid
        // URL.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/loginByPhoneIdentity")!!
                .newBuilder().addQueryParameter("phone", phoneNo).build()
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // Any code other than "1" stops here, so modifypwd is never called and the
                // password is not sent.
                if (data.code != "1") {
                    view?.showToast(data.message!!)
                    return
                }
                val params = JSONObject()
                params.put("phone", phoneNo)
                params.put("password", passwd)
                ResultModel.getResultPostBeanByPost(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/modifypwd",
                        params.toString(), object : BaseContract<ResultPostBean> {
                    override fun onSuccess(data: ResultPostBean) {
                        if (data.code == "1") {
                            view?.showToast("注册成功")
                            // Delete-then-add replaces any stored username and passwd; InfoUtils
                            // is closed again after the writes.
                            InfoUtils.init(view!!.context)
                            if (InfoUtils.queryBaseInfo("username") != null) {
                                InfoUtils.deleteBaseInfo("username")
                            }
                            InfoUtils.addBaseInfo("username", phoneNo)
                            if (InfoUtils.queryBaseInfo("passwd") != null) {
                                InfoUtils.deleteBaseInfo("passwd")
                            }
                            InfoUtils.addBaseInfo("passwd", passwd)
                            InfoUtils.close()
                            timer.cancel()
                            view!!.doFinish()
                        } else {
                            view?.showToast(data.message!!)
                        }
                    }

                    // Unlike the outer request, a "login" failure here is not routed to the login
                    // screen and only appears as a toast.
                    override fun onFailure(msg: String) {
                        view?.showToast(msg)
                    }

                    override fun onError() {
                        view?.showErr()
                    }

                    override fun onComplete() {}
                })
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    view!!.runOnMain { view?.runOnMain { view?.showUserLogin() } }
                } else {
                    view?.showToast(msg)
                }
            }

            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {}
        })
    }

    // No registration fee in the v1 API, so there is no pay order to show again.
    fun showPayNo(phoneNo: String, passwd: String) {
    }
}
