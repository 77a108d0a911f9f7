/*
 * Shows a fullscreen splash for about 1.5 seconds on a background thread, then decides where to go
 * from the login data saved through InfoUtils. A saved phone triggers a GET identity check.
 * Otherwise a saved username and password pair triggers a POST login. With neither, a
 * SharedPreferences flag chooses between StartActivity and MainActivity. On a successful login the
 * returned UserBean and its api_token go into DataUtils and the saved credentials are refreshed,
 * while each failure path still opens MainActivity and finishes this activity.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.InfoUtils
import okhttp3.HttpUrl

class BootActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //隐藏状态栏
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_boot)
        initViews()
    }

    private fun initViews() {
        InfoUtils.init(this)
        // 获取当前应用的版本号
        val version = packageManager.getPackageInfo(packageName, 0).versionName + "$"
        // The sleep, the InfoUtils reads and the branching all run on this plain Thread, so the
        // 1500 ms delay does not block the main thread.
        Thread(Runnable {
            Thread.sleep(1500)
            // The three saved values are read within one init/close span, and each of them may be
            // null.
            InfoUtils.init(context)
            val username = InfoUtils.queryBaseInfo("username")
            val passwd = InfoUtils.queryBaseInfo("passwd")
            val phone = InfoUtils.queryBaseInfo("phone")
            InfoUtils.close()
            // 非首次使用，已保存登录信息
            if (username != null && passwd != null || phone != null) {

                // 身份验证
                if (phone != null) {
                    // The branch test above groups as (username and passwd) or phone. A saved
                    // phone therefore wins even when a username and password are also saved; for
                    // example, phone set with username null still reaches this GET.
                    val builder =
                        HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/loginByPhoneIdentity")!!
                            .newBuilder()
                    // HttpUrl encodes the phone as a query parameter on the identity URL.
                    builder.addQueryParameter("phone", phone)
                    ResultModel.getResultBeanByGet(builder.build().toString(), object : BaseContract<ResultBean> {
                        override fun onSuccess(data: ResultBean) {
                            // Only code "1" counts as success. Any other code, e.g. "0", shows the
                            // expiry toast and falls back to MainActivity without storing
                            // anything.
                            if ("1" != data.code) {
                                showToast("登录消息过期")
                                openActivity(MainActivity::class.java)
                                finish()
                                return
                            }
                            // A success with no usable payload (null, empty or the empty JSON
                            // array "[]") still goes to MainActivity, just without a logged-in
                            // user.
                            if (data.data == null || data.data == "" || data.data == "[]") {
                                openActivity(MainActivity::class.java)
                                finish()
                                return
                            }
                            // fastjson maps the data string onto UserBean. Its api_token becomes
                            // the token in DataUtils, and its phone replaces both the in-memory
                            // and the saved phone.
                            val bean = JSONObject.parseObject(data.data, UserBean::class.java)
                            DataUtils.datas["phone"] = bean.phone
                            DataUtils.setUserBean(bean)
                            DataUtils.setApi_token(bean.api_token)
                            InfoUtils.addBaseInfo("phone", bean.phone)
                            InfoUtils.close()
                            openActivity(MainActivity::class.java)
                            doFinish()
                        }

                        // onFailure shows the server's message and onError shows a generic error
                        // via showErr; both still continue to MainActivity.
                        override fun onFailure(msg: String) {
                            showToast(msg)
                            openActivity(MainActivity::class.java)
                            finish()
                        }

                        override fun onError() {
                            showErr()
                            openActivity(MainActivity::class.java)
                            finish()
                        }

                        override fun onComplete() {
                            TODO("not implemented")
                        }
                    })
                } else {
                    // 需要重新登录
                    val builder =
                        HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/login")!!
                            .newBuilder()
                    // Reaching here means phone is null, so the branch test guarantees username
                    // and passwd are both non-null. The username is sent as the phone field of the
                    // JSON body.
                    val param = JSONObject()
                    param["phone"] = username
                    param["password"] = passwd
                    ResultModel.getResultBeanByPost(
                        builder.build().toString(),
                        param.toString(),
                        object : BaseContract<ResultBean> {
                            override fun onSuccess(data: ResultBean) {
                                if ("1" != data.code) {
                                    showToast("登录消息过期")
                                    openActivity(MainActivity::class.java)
                                    finish()
                                    return
                                }
                                if (data.data == null || data.data == "" || data.data == "[]") {
                                    openActivity(MainActivity::class.java)
                                    finish()
                                    return
                                }
                                val bean = JSONObject.parseObject(data.data, UserBean::class.java)
                                DataUtils.setUserBean(bean)
                                DataUtils.setApi_token(bean.api_token)
                                // InfoUtils was closed after the first reads, so it is reopened
                                // before the saved credentials are compared and rewritten.
                                InfoUtils.init(context)
                                val username1 = InfoUtils.queryBaseInfo("username")
                                // Delete-then-add replaces a stored value. The username is written
                                // under both the username and phone keys, matching the phone field
                                // sent in the login body.
                                if (username1 == null || username1 != username) {
                                    InfoUtils.deleteBaseInfo("username")
                                    InfoUtils.addBaseInfo("username", username!!)
                                    InfoUtils.deleteBaseInfo("phone")
                                    InfoUtils.addBaseInfo("phone", username)
                                }
                                // The same replace pattern applies to the password, and it only
                                // runs when the stored value differs from the one just sent.
                                val passwd1 = InfoUtils.queryBaseInfo("passwd")
                                if (passwd1 == null || passwd1 != passwd) {
                                    InfoUtils.deleteBaseInfo("passwd")
                                    InfoUtils.addBaseInfo("passwd", passwd!!)
                                }
                                InfoUtils.close()
                                // DataUtils.datas mirrors the credentials in memory, again with
                                // the username doubling as the phone.
                                DataUtils.datas["username"] = username
                                DataUtils.datas["phone"] = username
                                DataUtils.datas["passwd"] = passwd
                                openActivity(MainActivity::class.java)
                                doFinish()
                            }

                            override fun onFailure(msg: String) {
                                showToast(msg)
                                openActivity(MainActivity::class.java)
                                finish()

                            }

                            override fun onError() {
                                showErr()
                                openActivity(MainActivity::class.java)
                                finish()
                            }

                            override fun onComplete() {}
                        })
                }
            } else {
                // 判断是否是第一次使用
                val sp = getSharedPreferences("history", Context.MODE_PRIVATE)
                // The "start" flag in the "history" preferences defaults to false. A first launch
                // with no saved login therefore opens StartActivity, and once the flag is true
                // MainActivity opens directly.
                if (!sp?.getBoolean("start", false)!!) {
                    openActivity(StartActivity::class.java)
                } else {
                    openActivity(MainActivity::class.java)
                }
                // This branch calls openActivity and doFinish straight from the worker thread,
                // with no network call in between.
                doFinish()
            }
        }).start()
    }
}
