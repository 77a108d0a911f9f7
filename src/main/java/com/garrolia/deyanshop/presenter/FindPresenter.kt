/*
 * Resets a password through an SMS code. getCode stores a freshly generated code and passes it to
 * TimeUtils along with the shared timer and the "find" tag. edit checks the form against that
 * stored code, then posts phone and password to the v1 user/modifypwd endpoint. On success it
 * saves the new username and password through InfoUtils, cancels the timer and finishes the view.
 * getCode must run before edit: until then code is null and no entered code can match.
 */
package com.garrolia.deyanshop.presenter

import android.view.View
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.InfoUtils
import com.garrolia.deyanshop.utils.TimeUtils
import com.garrolia.deyanshop.utils.java.JAVASMSUtils
import java.util.Timer

class FindPresenter : BasePresenter<BaseView>() {

    /**
     * The code is kept only in memory. Each getCode call replaces it, so only the latest code
     * passes edit.
     */
    private var code: String? = null
    /**
     * The timer is shared by every getCode call and is cancelled only after a successful reset.
     */
    val timer = Timer()

    //获取验证码
    fun getCode(view: View, phoneNo: String) {
        // A new code from JAVASMSUtils.getCode(6) replaces the old one before TimeUtils receives
        // it.
        code = JAVASMSUtils.getCode(6)
        TimeUtils.getCode(view, phoneNo, timer, this.view!!, code!!, "find")
    }

    fun edit(phoneNo: String, passwd: String, repasswd: String, reCode: String) {
        // If TimeUtils.selectCodePhone rejects the number, none of the field checks run and only
        // the phone-change toast is shown.
        if (TimeUtils.selectCodePhone(phoneNo)) {
            // The checks run in order: empty phone, empty password, empty code, code mismatch,
            // then password mismatch. The first failure shows its toast and returns, so at most
            // one message appears. An empty repasswd is caught only by the mismatch check.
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

            if (reCode != code) {
                view?.showToast("验证码错误")
                return
            }

            if (passwd != repasswd) {
                view?.showToast("密码入不一致，请重新输入")
                return
            } else {
                // The request body holds only phone and password. The SMS code is checked locally
                // and is not sent.
                val params = JSONObject()
                params.put("phone", phoneNo)
                params.put("password", passwd)
                ResultModel.getResultPostBeanByPost(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/modifypwd",
                        params.toString(), object : BaseContract<ResultPostBean> {
                    override fun onSuccess(data: ResultPostBean) {
                        if (data.code == "1") {
                            this@FindPresenter.view?.showToast("密码修改成功")
                            // InfoUtils is opened with the view's context and closed below. Each
                            // key is deleted before it is added, so exactly one username and one
                            // passwd entry remain.
                            InfoUtils.init(this@FindPresenter.view!!.context)
                            if (InfoUtils.queryBaseInfo("username") != null) {
                                InfoUtils.deleteBaseInfo("username")
                            }
                            InfoUtils.addBaseInfo("username", phoneNo)
                            if (InfoUtils.queryBaseInfo("passwd") != null) {
                                InfoUtils.deleteBaseInfo("passwd")
                            }
                            InfoUtils.addBaseInfo("passwd", passwd)
                            InfoUtils.close()
                            // The timer is cancelled before the view finishes, so no further timer
                            // task is scheduled.
                            timer.cancel()
                            this@FindPresenter.view!!.doFinish()
                        } else {
                            this@FindPresenter.view?.showToast(data.message!!)
                        }
                    }

                    override fun onFailure(msg: String) {
                        // A "login" failure posts to the main thread and opens the login screen.
                        // Other failures show the message as a toast.
                        if (msg == "login") {
                            this@FindPresenter.view!!.runOnMain(object : Runnable {
                                override fun run() {
                                    this@FindPresenter.view?.runOnMain(object : Runnable {
                                        override fun run() {
                                            view@this@FindPresenter.view?.showUserLogin()
                                        }
                                    })
                                }
                            })
                        } else {
                            this@FindPresenter.view?.showToast(msg)
                        }
                    }

                    override fun onError() {
                        this@FindPresenter.view?.showErr()
                    }

                    override fun onComplete() {
                        TODO("not implemented")
                    }
                })
            }
        } else {
            view?.showToast("手机号变更")
            return
        }
    }
}
