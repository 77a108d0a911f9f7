/*
 * Sets up process-wide state when the app starts. It restores the saved login and browsing history
 * from shared preferences into DataUtils, then starts JPush, the WeChat API and the Huawei, Meizu,
 * Xiaomi and OPPO push channels, and configures the shared HTTPCaller. Values that other code
 * reads later live in DataUtils or in the companion object (wx_api, bindPayView, totalAmount). A
 * DemoHandler created once here shows toasts and asks MainActivity, which is held only weakly, to
 * refresh its login info. That refresh happens only after setMainActivity has been called, and
 * getHandler works only after onCreate has run.
 */
package com.garrolia.deyanshop.application

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Message
import android.os.Process
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import java.lang.ref.WeakReference

import androidx.multidex.MultiDex

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ansen.http.entity.HttpConfig
import com.ansen.http.net.HTTPCaller
import com.coloros.mcssdk.callback.PushCallback
import com.coloros.mcssdk.mode.SubscribeResult
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.MainActivity
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.PayView
import com.huawei.android.hms.agent.HMSAgent
import com.meizu.cloud.pushinternal.DebugLogger
import com.meizu.cloud.pushsdk.PushManager
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xiaomi.channel.commonutils.logger.LoggerInterface
import com.xiaomi.mipush.sdk.Logger
import com.xiaomi.mipush.sdk.MiPushClient

class BaseApplication : Application() {

    /**
     * Runs before onCreate. MultiDex is installed here so classes in secondary dex files can load
     * before any SDK setup in onCreate touches them.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        //获取配置文件
        val preferences_user = getSharedPreferences("login", Context.MODE_PRIVATE)
        // Two preference files are read. "login" holds the user as one JSON string under the key
        // "login", and "historyProduct" holds the viewed-goods list as a JSON array under the key
        // of the same name.
        val preferences_goods = getSharedPreferences("historyProduct", Context.MODE_PRIVATE)
        val loginJson = preferences_user?.getString("login", "")
        val userBean: UserBean
        // A missing or empty saved login gives a guest UserBean (flag -10, not logged in). DataUtils
        // always gets a non-null user, even when no one is logged in.
        if (!TextUtils.isEmpty(loginJson)) {
            userBean = JSON.parseObject(loginJson, UserBean::class.java)
        } else {
            userBean = UserBean(flag = -10)
        }
        DataUtils.userBean = userBean
        // The token and phone are copied out of the user so callers can read them straight from
        // DataUtils. For the guest user they take whatever defaults UserBean gives.
        DataUtils.api_token = userBean.api_token
        DataUtils.datas["phone"] = userBean.phone

        val goodsJson = preferences_goods?.getString("historyProduct", "")
        var goods: MutableList<GoodsBean>
        if (!TextUtils.isEmpty(goodsJson)) {
            // A corrupt history string is not fatal: any parse exception falls back to an empty
            // list, so DataUtils.history is always assigned.
            try {
                goods = JSON.parseArray(goodsJson, GoodsBean::class.java)
            } catch (e: Exception) {
                goods = ArrayList()
            }

        } else {
            goods = ArrayList()
        }
        DataUtils.history = goods

        //JPush
        JPushInterface.setDebugMode(true)    // 设置开启日志,发布时请关闭日志
        JPushInterface.init(this)            // 初始化 JPush
        // The JPush registration ID is only logged; nothing in this class uploads it.
        val registrationId = JPushInterface.getRegistrationID(this)
        Log.e(TAG, "registrationId： $registrationId")

        //微信支付
        wx_api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true)
        wx_api!!.registerApp(WX_APP_ID)

        //华为推送
        HMSAgent.init(this)

        //魅族推送
        // 如果没有开启Debug开关,则不会在LogCat里输出和保存日志
        DebugLogger.initDebugLogger(this)

        // 魅族厂商通道接入
        PushManager.register(this, MZ_APP_ID, MZ_APP_KEY)
        //订阅开关建议有app内部做开关，当关闭的时候
        // 在合适的时机调用此api注销pushId.
        PushManager.switchPush(this, MZ_APP_ID, MZ_APP_KEY,
                PushManager.getPushId(this), 0, true)


        //小米推送
        if (shouldInit()) {
            Log.e(TAG, "registerPush")
            MiPushClient.registerPush(this, XM_APP_ID, XM_APP_KEY)
        }

        // 初始化
        val config = HttpConfig()
        config.isAgent = true//data数据是不是要去再从一层岔开
        config.isDebug = true//是否输出log
        config.tagName = "ansen"//这个是log消息的tag
        //设置公共参数
        config.addCommonField("pf", "android")
        config.addCommonField("version_code", "1")
        HTTPCaller.getInstance().setHttpConfig(config)

        // 小米日志处理
        Logger.setLogger(this, object : LoggerInterface {
            override fun setTag(tag: String) {}
            override fun log(content: String, t: Throwable) {}
            override fun log(content: String) {}
        })

        // The handler is created only once per process and kept in the companion. Handler() with
        // no Looper argument binds to the current thread's looper, which here is the main thread
        // because onCreate runs there.
        if (sHandler == null) {
            sHandler = DemoHandler(applicationContext)
        }

        // OPPO 推送注册
        if (com.coloros.mcssdk.PushManager.isSupportPush(this)) {
            Log.e(TAG, "support oppo phone")
            com.coloros.mcssdk.PushManager.getInstance().register(this, OP_APP_ID, OP_APP_KEY,
                    object : PushCallback {

                        override fun onRegister(code: Int, msg: String?) {
                            // Only code 0 counts as success. msg then holds the register ID, which
                            // is posted as JSON with phone_brand "OPPO" and mark_token to
                            // BASE_URL/BASE_URL_VER_V1/token/add.
                            if (code == 0) {
                                Log.e(TAG, "registerId:${msg!!}")
                                //上传registrationId
                                val json = JSONObject()
                                json["phone_brand"] = "OPPO"
                                json["mark_token"] = msg
                                Log.e("$TAG->token", json.toString())
                                ResultModel.getResultBeanByPost(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/token/add",
                                        json.toString(),
                                        object : BaseContract<ResultBean> {
                                            // The upload outcome only reaches the log; a failed
                                            // upload is not retried.
                                            override fun onSuccess(data: ResultBean) {
                                                Log.e(TAG, "onSuccess")
                                            }

                                            override fun onFailure(msg: String) {
                                                Log.e(TAG, msg)
                                            }

                                            override fun onError() {
                                                Log.e(TAG, "onError")
                                            }

                                            override fun onComplete() {
                                                Log.e(TAG, "onComplete")
                                            }
                                        })
                            } else {
                                Log.e(TAG, "code=$code,msg=$msg")
                            }
                        }

                        // Both branches log the same text, so success and failure differ only by
                        // the logged code.
                        override fun onUnRegister(code: Int) {
                            if (code == 0) {
                                Log.e(TAG, "code=$code")
                            } else {
                                Log.e(TAG, "code=$code")
                            }
                        }

                        override fun onGetPushStatus(code: Int, status: Int) {
                            if (code == 0 && status == 0) {
                                Log.e(TAG, "code=$code,status=$status")
                            } else {
                                Log.e(TAG, "code=$code,status=$status")
                            }
                        }

                        override fun onSetPushTime(code: Int, result: String?) {
                            Log.e(TAG, "code=$code,result:$result")
                        }

                        override fun onGetNotificationStatus(code: Int, status: Int) {
                            if (code == 0 && status == 0) {
                                Log.e(TAG, "code=$code,status=$status")
                            } else {
                                Log.e(TAG, "code=$code,status=$status")
                            }
                        }

                        override fun onGetAliases(code: Int, result: List<SubscribeResult>?) {
                            if (code == 0) {
                                Log.e(TAG, "code=$code,msg=${result!!.toTypedArray().contentToString()}")
                            } else {
                                Log.e(TAG, "code=$code")
                            }
                        }

                        override fun onSetAliases(code: Int, result: List<SubscribeResult>?) {
                            if (code == 0) {
                                Log.e(TAG, "code=$code,msg=${result!!.toTypedArray().contentToString()}")
                            } else {
                                Log.e(TAG, "code=$code")
                            }
                        }

                        override fun onUnsetAliases(code: Int, result: List<SubscribeResult>?) {
                            if (code == 0) {
                                Log.e(TAG, "code=$code,msg=${result!!.toTypedArray().contentToString()}")
                            } else {
                                Log.e(TAG, "code=$code")
                            }
                        }

                        // The account callbacks ignore their results.
                        override fun onSetUserAccounts(code: Int, result: List<SubscribeResult>?) {

                        }

                        override fun onGetUserAccounts(code: Int, result: List<SubscribeResult>?) {}

                        override fun onUnsetUserAccounts(code: Int, result: List<SubscribeResult>?) {

                        }
                        override fun onGetTags(code: Int, result: List<SubscribeResult>?) {
                            if (code == 0) {
                                Log.e(TAG, "code=$code,msg=${result!!.toTypedArray().contentToString()}")
                            } else {
                                Log.e(TAG, "code=$code")
                            }
                        }

                        override fun onSetTags(code: Int, result: List<SubscribeResult>?) {
                            if (code == 0) {
                                Log.e(TAG, "code=$code,msg=${result!!.toTypedArray().contentToString()}")
                            } else {
                                Log.e(TAG, "code=$code")
                            }
                        }

                        override fun onUnsetTags(code: Int, result: List<SubscribeResult>?) {
                            if (code == 0) {
                                Log.e(TAG, "code=$code,msg=${result!!.toTypedArray().contentToString()}")
                            } else {
                                Log.e(TAG, "code=$code")
                            }
                        }
                    })
            // Tags are set straight after register returns, without waiting for onRegister, with
            // the single tag "OPPO".
            val tags = ArrayList<String>()
            tags.add("OPPO")
            com.coloros.mcssdk.PushManager.getInstance().setTags(tags)

        }
    }

    // 当前进程是否为主进程
    private fun shouldInit(): Boolean {
        // Looks for the running-process entry whose pid is this process and whose name equals the
        // package name, which is the default name of the app's main process. A secondary process
        // runs under a different name, so it gets false.
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfos = am.runningAppProcesses
        val mainProcessName = packageName
        Log.e(TAG + "ProcessName", mainProcessName)
        val myPid = Process.myPid()
        for (info in processInfos) {
            if (info.pid == myPid && mainProcessName == info.processName) {
                return true
            }
        }
        // Also reached when no entry matches this pid, for example when this process is not
        // listed.
        return false
    }

    /**
     * Senders must put a String in msg.obj. Any other type, or null, makes the cast in
     * handleMessage throw.
     */
    class DemoHandler(private val context: Context) : Handler() {

        override fun handleMessage(msg: Message) {
            val s = msg.obj as String
            // The activity is held weakly, so once it has been collected get() returns null and
            // only the toast step runs.
            if (sMainActivity != null) {
                sMainActivity!!.get()?.refreshLogInfo()
            }

            // An empty string still triggers the refresh above but shows no toast.
            if (!TextUtils.isEmpty(s)) {
                Toast.makeText(context, s, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Everything here is shared by all code in the process. This includes the mutable bindPayView
     * and totalAmount, which any screen can overwrite.
     */
    companion object {

        val TAG = "TAG=BaseA"

        //选中商品界面PayView
        var bindPayView: PayView? = null

        //微信支付
        val WX_APP_ID = "YOUR_WX_APP_ID"
        /**
         * Null until onCreate creates it, so callers must run after application start.
         */
        var wx_api: IWXAPI? = null
        //支付金额
        var totalAmount: Double = 0.0
        //魅族
        val MZ_APP_ID = "YOUR_MZ_APP_ID"
        val MZ_APP_KEY = "YOUR_MZ_APP_KEY"
        //OPPO
        val OP_APP_ID = "YOUR_OP_APP_ID"
        val OP_APP_KEY = "YOUR_OP_APP_KEY"

        /**
         * Null until onCreate creates the handler; getHandler throws before that.
         */
        private var sHandler: DemoHandler? = null
        /**
         * Set by setMainActivity. While it is null, DemoHandler skips the refresh.
         */
        private var sMainActivity: WeakReference<MainActivity>? = null
    }

    /**
     * Unlike the other vendor keys, these Xiaomi keys are instance properties, so onCreate and
     * reInitPush reach them through this Application instance.
     */
    val XM_APP_ID = "YOUR_XM_APP_ID"
    val XM_APP_KEY = "YOUR_XM_APP_KEY"

    /**
     * The weak reference lets the activity be collected after it is destroyed, even though the
     * companion-held handler outlives it.
     */
    fun setMainActivity(activity: MainActivity) {
        sMainActivity = WeakReference(activity)
    }

    /**
     * The non-null assertion means this is valid only after onCreate has run in this process.
     */
    fun getHandler(): DemoHandler {
        return sHandler!!
    }

    /**
     * Registers Xiaomi push again using the given context's application context. It skips the
     * main-process check that onCreate applies.
     */
    fun reInitPush(ctx: Context) {
        MiPushClient.registerPush(ctx.applicationContext, XM_APP_ID, XM_APP_KEY)
    }
}
