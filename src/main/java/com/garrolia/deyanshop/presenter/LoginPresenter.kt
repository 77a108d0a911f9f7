/*
 * Runs a login screen that offers two tabs and two ways to log in: by phone code and by account
 * and password. loginAccount and loginPhone each check their input and then call a user endpoint.
 * On code "1" with a non-empty payload, they parse a UserBean, record the phone and credentials
 * through InfoUtils, fill the DataUtils globals, store the bean as JSON under "login" in the given
 * SharedPreferences, cancel the shared timer and open MainActivity. getCode must run before
 * loginPhone, because loginPhone compares its input with the code that getCode stored.
 */
package com.garrolia.deyanshop.presenter

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.FindActivity
import com.garrolia.deyanshop.ui.activity.MainActivity
import com.garrolia.deyanshop.ui.adapter.java.CommonViewPagerAdapter
import com.garrolia.deyanshop.ui.fragment.LoginAccountFragment
import com.garrolia.deyanshop.ui.fragment.LoginPhoneFragment
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.InfoUtils
import com.garrolia.deyanshop.utils.TimeUtils
import com.garrolia.deyanshop.utils.java.JAVASMSUtils
import java.util.Timer
import okhttp3.HttpUrl

class LoginPresenter : BasePresenter<BaseView>() {
    /**
     * The same Timer is handed to TimeUtils.getCode and cancelled after a successful login; a
     * cancelled java.util.Timer cannot schedule new tasks.
     */
    val timer = Timer()
    /**
     * Each fragment is created once per presenter, and initView adds them in the same order as its
     * tab titles, phone first.
     */
    private val loginPhoneFragment = LoginPhoneFragment()
    private val loginAccountFragment = LoginAccountFragment()
    /**
     * Holds the value from the latest getCode call and stays null until then, so any non-empty
     * reCode fails the comparison in loginPhone before a code is requested.
     */
    private var code: String? = null

    /**
     * Fills each field only when its stored entry exists; a null entry leaves that field
     * unchanged. InfoUtils is opened before the queries and closed after them.
     */
    fun setDefault(uView: View, pView: View) {
        InfoUtils.init(view!!.context)
        val username = InfoUtils.queryBaseInfo("username")
        if (username != null) {
            view!!.setViewText(uView, username, "edit")
        }
        val passwd = InfoUtils.queryBaseInfo("passwd")
        if (passwd != null) {
            view!!.setViewText(pView, passwd, "edit")
        }
        InfoUtils.close()
    }

    /**
     * Runs the checks in this order: empty password, then TimeUtils.findPhone, which receives the
     * view. The POST is sent only if both checks pass.
     */
    fun loginAccount(sharedPreferences: SharedPreferences, phone: String, passwd: String) {
        if (passwd == "") {
            view!!.showToast("密码不能为空")
            return
        }
        if (!TimeUtils.findPhone(view!!, phone)) {
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("phone", phone)
        jsonObject.put("password", passwd)

        // HttpUrl.parse returns null for a malformed URL, and the !! turns that into an exception;
        // no query parameters are added because the credentials travel in the JSON body.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/login")!!

        val builtUrl = url.newBuilder()
                .build()
        ResultModel.getResultBeanByPost(builtUrl.toString(), jsonObject.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // A data value of null, "" or "[]" counts as no matching user even when the code
                // is "1", and shows the error toast instead.
                if ("1" == data.code) {
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val userBean = JSONObject.parseObject<UserBean>(data.data, UserBean::class.java)
                        InfoUtils.init(view!!.context)
                        val tempPhone = InfoUtils.queryBaseInfo("phone")
                        // Writes only when the stored value is missing or differs; deleting before
                        // adding keeps a single entry under the key.
                        if (tempPhone == null || tempPhone != phone) {
                            InfoUtils.deleteBaseInfo("phone")
                            InfoUtils.addBaseInfo("phone", phone)
                        }
                        val tempPasswd = InfoUtils.queryBaseInfo("passwd")
                        if (tempPasswd == null || tempPasswd != passwd) {
                            InfoUtils.deleteBaseInfo("passwd")
                            InfoUtils.addBaseInfo("passwd", passwd)
                        }
                        InfoUtils.close()
                        DataUtils.userBean = userBean
                        DataUtils.api_token = userBean.api_token
                        DataUtils.datas["phone"] = phone
                        DataUtils.datas["passwd"] = passwd
                        // apply() writes in the background, and the "login" key holds the whole
                        // UserBean serialized as JSON.
                        val edit = sharedPreferences.edit()
                        val jsonString = JSON.toJSONString(DataUtils.userBean)
                        edit?.putString("login", jsonString)
                        edit?.apply()
                        timer.cancel()
                        view!!.openActivity(MainActivity::class.java)
                        view!!.doFinish()
                    } else {
                        view?.showToast("账号或密码错误，请重新输入")
                    }
                } else {
                    view?.showToast(data.message!!)
                }
            }

            override fun onComplete() {
                TODO("not implemented")
            }

            override fun onFailure(msg: String) {
                // The literal failure message "login" is routed to showUserLogin on the main
                // thread; any other message is shown as a toast.
                if (msg == "login") {
                    view!!.runOnMain { view?.runOnMain { view?.showUserLogin() } }
                } else {
                    view?.showToast(msg)
                }
            }

            override fun onError() {
                view?.showErr()
            }
        })
    }

    /**
     * Checks run in this order: TimeUtils.selectCodePhone, empty phone, empty code, then equality
     * with the stored code. The code is checked only locally, and the request sends just the phone
     * as a query parameter.
     */
    fun loginPhone(phoneNo: String, reCode: String, sharedPreferences: SharedPreferences) {
        if (!TimeUtils.selectCodePhone(phoneNo)) {
            view?.showToast("手机号变更")
            return
        }
        if (phoneNo == "") {
            view?.showToast("手机号码不能为空")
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
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/loginByPhoneIdentity")!!

        val builtUrl = url.newBuilder()
                .addQueryParameter("phone", phoneNo)
                .build()
        Log.e("TAG=", builtUrl.toString())
        ResultModel.getResultBeanByGet(builtUrl.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if ("1" == data.code) {
                    // Unlike loginAccount, an empty payload here falls through with no message
                    // shown.
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        InfoUtils.init(view!!.context)
                        InfoUtils.addBaseInfo("phone", phoneNo)
                        InfoUtils.close()
                        view!!.doFinish()
                        val userBean = JSONObject.parseObject<UserBean>(data.data, UserBean::class.java)
                        InfoUtils.init(view!!.context)
                        val username = InfoUtils.queryBaseInfo("username")
                        // Replaces "username" only when it is missing or differs from phoneNo; for
                        // example, a stored "1380" and an input "1390" trigger the
                        // delete-then-add.
                        if (username == null || username != phoneNo) {
                            InfoUtils.deleteBaseInfo("username")
                            InfoUtils.addBaseInfo("username", phoneNo)
                            InfoUtils.addBaseInfo("phone", phoneNo)
                        }
                        InfoUtils.close()
                        DataUtils.userBean = userBean
                        DataUtils.api_token = userBean.api_token
                        DataUtils.datas["username"] = phoneNo
                        DataUtils.datas["phone"] = phoneNo
                        val edit = sharedPreferences.edit()
                        val jsonString = JSON.toJSONString(DataUtils.userBean)
                        edit?.putString("login", jsonString)
                        edit?.apply()
                        timer.cancel()
                        view!!.openActivity(MainActivity::class.java)
                        view!!.doFinish()
                    }
                } else {
                    view?.showToast(data.message.toString())
                }
            }

            override fun onComplete() {
                TODO("not implemented")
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
        })
    }

    /**
     * The parameter named view shadows the presenter's view, so this.view is the BaseView used for
     * runOnMain, while view.adapter sets the pager.
     */
    fun initView(view: ViewPager, supportFragmentManager: FragmentManager) {
        val title = arrayOf("手机快捷登录", "账号密码登录")
        val commonViewPageAdapter = CommonViewPagerAdapter(supportFragmentManager, title)
        commonViewPageAdapter.addFragment(loginPhoneFragment)
        commonViewPageAdapter.addFragment(loginAccountFragment)
        this.view!!.runOnMain { view.adapter = commonViewPageAdapter }
    }

    fun forgetPassword() {
        view!!.openActivity(FindActivity::class.java)
    }

    /**
     * Each call overwrites code, so only the most recently generated value is accepted by
     * loginPhone; the "login" tag and the shared timer are passed on to TimeUtils.getCode.
     */
    fun getCode(view: View, phoneNo: String) {
        code = JAVASMSUtils.getCode(6)
        TimeUtils.getCode(view, phoneNo, timer, this.view!!, code!!, "login")
    }
}
