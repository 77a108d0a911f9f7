/*
 * Runs the shop's main screen: a five-tab FragmentTabHost plus first-launch push registration, an
 * app-update check and double-press exit. onCreate opens the history preferences and calls
 * initView. initView registers with a push service once, when DataUtils.datas has no non-empty
 * "first" entry. It then normalises DataUtils.userBean, checks the version and builds the tabs.
 * selectVersion runs from initView and again on every onResume; a newer server version leads to
 * showDialogUpload, which either opens the app market (optional update) or downloads the APK
 * through uploadNewVersion and hands it to openAPK (forced update).
 */
package com.garrolia.deyanshop.ui.activity

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentTabHost

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ansen.http.net.HTTPCaller
import com.garrolia.deyanshop.application.BaseApplication
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.service.MyJpush
import com.garrolia.deyanshop.ui.fragment.ClassifyFragment
import com.garrolia.deyanshop.ui.fragment.HighBackFragment
import com.garrolia.deyanshop.ui.fragment.HomeFragment
import com.garrolia.deyanshop.ui.fragment.MyFragment
import com.garrolia.deyanshop.ui.fragment.OrderFragment
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.VersionUtils
import com.garrolia.deyanshop.utils.java.BadgeUtil
import com.garrolia.deyanshop.utils.java.RomUtil
import com.huawei.android.hms.agent.HMSAgent
import com.meizu.cloud.pushsdk.PushManager
import com.xiaomi.mipush.sdk.MiPushClient

import io.github.lizhangqu.coreprogress.ProgressUIListener

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * @Description: 首页
 */
class MainActivity : BaseActivity() {
    //日志信息
    var logList: List<String> = CopyOnWriteArrayList()
    /**
     * Created anew on each uploadNewVersion call, shown when the download reports its size and
     * dismissed when it finishes.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
     * the first press always show the toast.
     */
    private var mPressedTime: Long = 0
    /**
     * Requested only on the forced-update path of showDialogUpload, together with
     * PERMS_REQUEST_CODE as the request code.
     */
    private val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val PERMS_REQUEST_CODE = 200

    /**
     * 回到前台时检测新版本
     */
    override fun onResume() {
        super.onResume()
        // initView also calls selectVersion, so a fresh launch queries the server twice; the
        // optional-update dialog is limited by the "selectversion" entry in DataUtils.datas.
        selectVersion()
    }

    private fun getToken() {
        // Only the return code of the HMS token request is logged; the token itself is not handled
        // here.
        HMSAgent.Push.getToken { rtnCode -> Log.e("TAG=rtnCode", rtnCode.toString()) }
    }

    fun refreshLogInfo() {
        // Joins every entry with a blank line between entries and logs the result once; an empty
        // list logs an empty string.
        var result = ""
        for (log in logList) {
            result += log + "\n\n"
        }
        Log.e("TAG=AllLog", result)
    }

    /**
     * 第一次使用获取token
     */
    fun firstRomPhone() {
        // The ROM checks run in order EMUI, MIUI, Flyme, Oppo and the first match wins; only the
        // final fallback branch uploads a token to the server.
        if (RomUtil.isEmui()) {
            Log.e("TAG=rom", "huawei")
            getToken()
        } else if (RomUtil.isMiui()) {
            MiPushClient.subscribe(this, "XiaoMi", null)
            // The registration id can still be null right after subscribing, hence the null check
            // before logging.
            val regId = MiPushClient.getRegId(this)
            if (regId != null) {
                Log.e("TAG=regid", regId)
            }
        } else if (RomUtil.isFlyme()) {
            Log.e("TAG=rom", "meizu")
            // BaseApplication.MZ_APP_ID is passed as both the second and third argument, and the
            // tag "MeiZu" is bound to the current push id.
            PushManager.subScribeTags(
                this,
                BaseApplication.MZ_APP_ID,
                BaseApplication.MZ_APP_ID,
                PushManager.getPushId(this),
                "MeiZu"
            )
        } else if (RomUtil.isOppo()) {
            // Oppo devices get no push registration in this method, only a log line.
            Log.e("TAG=rom", "oppo")
        } else {
            //其他机型使用极光推送
            val jpush = MyJpush()
            //初始化
            val pushTag = "Android"
            // The same "Android" string serves as the JPush tag and, below, as the phone_brand
            // value sent to the server.
            jpush.pushInit(this, pushTag)

            // The registration id is uploaded as returned, even if JPush has not finished
            // registering yet.
            val registrationID =
                JPushInterface.getRegistrationID(this)
            Log.e("TAG=", "registrationId： $registrationID")
            // JPush sequence number shared by the three tag calls below, so their asynchronous
            // results can be matched to these requests.
            val numberKey = 200
            val setTagsPush = setOf(pushTag)
            Log.e("TAG=", "registrationTag： " + JPushInterface.getStringTags(setTagsPush))
            JPushInterface.setTags(
                this,
                numberKey,
                setTagsPush
            )
            // Both calls report asynchronously; their results are not read here.
            JPushInterface.checkTagBindState(this, numberKey, pushTag)
            JPushInterface.getAllTags(this, numberKey)

            //上传token
            val map = JSONObject()
            // Posted body looks like {"phone_brand":"Android","mark_token":"<registration id>"};
            // every callback only logs.
            map["phone_brand"] = pushTag
            //极光推送生成的
            map["mark_token"] = registrationID
            Log.e("TAG=token", map.toString())

            ResultModel.getResultBeanByPost(
                "${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V1}/token/add",
                map.toString(),
                object : BaseContract<ResultBean> {
                    override fun onSuccess(data: ResultBean) {
                        Log.e("TAG=token", "onSuccess")
                    }

                    override fun onFailure(msg: String) {
                        Log.e("TAG=token", msg)
                    }

                    override fun onError() {
                        Log.e("TAG=token", "onError")
                    }

                    override fun onComplete() {
                        Log.e("TAG=token", "onComplete")
                    }
                })
        }
    }

    /**
     * 页面暂停时保存浏览历史
     */
    var sharedPreferencesH: SharedPreferences? = null
    /**
     * History is written on every pause; sharedPreferencesH is assigned in onCreate, so the safe
     * calls only matter before that.
     */
    override fun onPause() {
        super.onPause()
        //将数据保存到本地
        val historyProduct = JSON.toJSONString(DataUtils.history)
        // apply writes to disk asynchronously, so the pause is not blocked by the save.
        val edt = sharedPreferencesH?.edit()
        edt?.putString("historyProduct", historyProduct)
        edt?.apply()
    }

    /**
     * 更新新版本
     */
    fun uploadNewVersion(downloadUrl: String) {
        //显示文件下载的进度条
        progressDialog = ProgressDialog(this)
        //设置类型
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        //设置消息
        progressDialog!!.setMessage("正在下载新版本")
        //设置不可取消
        progressDialog!!.setCancelable(false)
        //设置显示格式
        progressDialog!!.setProgressNumberFormat("%1d Mb /%2d Mb")
        // Path derived from the URL by VersionUtils; the same path is handed to openAPK once the
        // download finishes.
        val fileSavePath =
            VersionUtils.getSaveFilePath(
                downloadUrl
            )
        Log.e("TAG=1", fileSavePath)
        Log.e("TAG=2", downloadUrl)
        HTTPCaller.getInstance()
            .downloadFile(
                downloadUrl,
                fileSavePath,
                null,
                object : ProgressUIListener() {
                    override fun onUIProgressStart(totalBytes: Long) {
                        Log.e("TAG=upload", "1")
                        // Max and progress are whole megabytes by integer division, e.g.
                        // 25,000,000 bytes gives 24414 KB and then 23 MB; files under 1 MB get a
                        // max of 0.
                        progressDialog?.max = totalBytes.toInt() / 1024 / 1024
                        progressDialog?.show()
                    }

                    override fun onUIProgressChanged(
                        numBytes: Long,
                        totalBytes: Long,
                        percent: Float,
                        speed: Float
                    ) {
                        Log.e("TAG=upload", "2")
                        // Same megabyte conversion as the max, so the "%1d Mb /%2d Mb" format
                        // shows progress against max.
                        progressDialog?.progress = numBytes.toInt() / 1024 / 1024
                    }

                    override fun onUIProgressFinish() {
                        Log.e("TAG=upload", "3")
                        Toast.makeText(this@MainActivity, "下载完成", Toast.LENGTH_LONG).show()
                        // The installer is launched before the dialog is dismissed.
                        openAPK(fileSavePath)
                        progressDialog?.dismiss()
                    }
                })
    }

    /**
     * 7.0以上版本适配，打开下载完毕的apk文件
     *
     * @param fileSavePath
     */
    private fun openAPK(fileSavePath: String) {
        val apkFile = File(fileSavePath)
        val intent = Intent(Intent.ACTION_VIEW)
        var uri: Uri
        if (Build.VERSION.SDK_INT >= 24) {
            Log.e("TAG=", "le1")
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
            uri = FileProvider.getUriForFile(
                this,
                "com.garrolia.deyanshop.fileprovider",
                apkFile
            )
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            Log.e("TAG=", "le2")
            uri = Uri.fromFile(apkFile)
        }
        // This MIME type routes the intent to the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        startActivity(intent)
    }

    private var tabhost: FragmentTabHost? = null
    /**
     * Only this instance's class goes into fragments; FragmentTabHost creates its own fragment
     * instances from the class.
     */
    val myFragment = MyFragment()
    /**
     * fragments, resTitles and icons are parallel arrays indexed by tab position 0 to 4; all three
     * must keep the same length and order, and the click handlers below rely on positions 3 and 4.
     */
    private val fragments = arrayOf<Class<*>>(
        HomeFragment::class.java,
        HighBackFragment::class.java,
        ClassifyFragment::class.java,
        OrderFragment::class.java,
        myFragment.javaClass
    )

    private val resTitles = intArrayOf(
        R.string.tab_title_home,
        R.string.tab_title_high_back,
        R.string.tab_title_classify,
        R.string.tab_title_order,
        R.string.tab_title_my
    )
    private val icons =
        intArrayOf(
            R.drawable.tab_home_selector,
            R.drawable.tab_high_back_selector,
            R.drawable.tab_classify_selector,
            R.drawable.tab_car_selector,
            R.drawable.tab_my_selector
        )

    /**
     * The layout must be set before initView looks up the tab host; the preferences (mode 0,
     * private) are opened here so that onPause can save history.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))
        //获取历史足迹
        sharedPreferencesH = getSharedPreferences("historyProduct", 0)
        // The launcher badge count is reset to 0 on every creation of this activity.
        BadgeUtil.resetBadgeCount(this, 0)
        initView()
    }

    private fun initView() {
        val api_token = DataUtils.api_token
        if (api_token != null) Log.e("TAG=api_token", api_token)
        // A missing or empty "first" entry triggers push registration; writing "first" afterwards
        // keeps it from running again while the entry stays set.
        val first = DataUtils.datas["first"] as? String
        if (first == null || first == "") {
            firstRomPhone()
            //修改first
            DataUtils.datas["first"] = "first"
        }

        // A missing user becomes a new UserBean with flag -10.
        var userBean = DataUtils.userBean
        if (userBean == null) {
            userBean = UserBean()
            userBean.flag = -10
        }
        // A user already at flag -10 is swapped for a fresh UserBean with flag -10, dropping its
        // other fields, so api_token below takes the new bean's default value.
        if (userBean.flag == -10) {
            userBean = UserBean()
            userBean.flag = -10
        }
        Log.e("TAG=user", userBean.toString())
        DataUtils.userBean = userBean
        DataUtils.api_token = userBean.api_token
        //检测新版本
        selectVersion()

        // setup must run before addTab; android.R.id.tabcontent is where the tab host places the
        // fragments.
        tabhost = findViewById(R.id.main_tabHost)
        tabhost!!.setup(this, supportFragmentManager, android.R.id.tabcontent)
        for (i in fragments.indices) {
            // Each indicator is inflated from item_tab without a parent, and each tab's tag is its
            // index as a string, "0" to "4".
            val layoutInflater = layoutInflater.inflate(R.layout.item_tab, null)
            val view =
                layoutInflater.findViewById<android.view.View>(R.id.item_tab_iv) as ImageView
            val textView =
                layoutInflater.findViewById<android.view.View>(R.id.item_tab_tv) as TextView
            view.setImageResource(icons[i])
            textView.setText(resTitles[i])

            tabhost!!.addTab(
                tabhost!!.newTabSpec("" + i).setIndicator(layoutInflater),
                fragments[i],
                null
            )

        }

        // Custom listeners on tabs 3 and 4 replace the host's own switching: a user with flag -10
        // goes to LoginActivity, and anyone else gets the tab selected by hand.
        tabhost!!.tabWidget.getChildTabViewAt(3).setOnClickListener {
            val userBean = DataUtils.userBean
            if (userBean != null && userBean.flag == -10) {
                openActivityBySingleTop(LoginActivity::class.java)
            } else {
                tabhost!!.currentTab = 3
            }
        }
        tabhost!!.tabWidget.getChildTabViewAt(4).setOnClickListener {
            val userBean = DataUtils.userBean
            if (userBean != null && userBean.flag == -10) {
                openActivityBySingleTop(LoginActivity::class.java)
            } else {
                tabhost!!.currentTab = 4
            }
        }

        // getInt returns 0 for a missing key, so only an explicit flag of 1 selects tab 3,
        // skipping the login check of the click handler.
        var integer: Int? = null
        //接收传递的信息
        if (intent.extras != null) integer = intent.extras?.getInt("flag")
        if (integer != null && integer == 1) {
            val integer = 0
            // Rewriting the extra to 0 keeps a later read of the same intent from switching tabs
            // again.
            if (intent.extras != null) intent.putExtra(
                "flag",
                integer
            )
            tabhost?.currentTab = 3
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Delegates unchanged; back handling lives in onBackPressed.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 设置跳转的tab值
     *
     * @param postion
     */
    fun setSelectTab(postion: Int) {
        // Positions at or above the tab count are ignored.
        if (postion < fragments.size) {
            tabhost?.currentTab = postion
        }
    }

    override fun onBackPressed() {

        val mNowTime = System.currentTimeMillis()//获取本次按键时间
        // 比较两次按键时间差
        if (mNowTime - mPressedTime > 2000) {
            showToast("再按一次退出程序")
            mPressedTime = mNowTime
        } else {
            //两次按键小于2秒时，退出应用
            doFinish()
            System.exit(0)
        }

    }

    /**
     * 版本需更新
     */
    fun selectVersion() {
        val modelVersion = ResultModel
        // The response's data field is a JSON string whose "android" object carries new_version,
        // is_force and content.
        modelVersion.getResultBeanByGet(
            "${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V1}/versions/query",
            object : BaseContract<ResultBean> {
                override fun onSuccess(data: ResultBean) {
                    if (data.data != null && data.data != "") {
                        val jsonObject: JSONObject =
                            JSONObject.parseObject(data.data).getJSONObject("android")
                        Log.e("TAG==android2", jsonObject.toString())
                        val new_version = jsonObject.getString("new_version")
                        val is_force = jsonObject.getIntValue("is_force")
                        var content = jsonObject.getString("content")
                        Log.e("TAG==new_version", new_version)
                        Log.e("TAG==getVersionName", VersionUtils.getVersionName(getContext()))
                        // Both version names are split on dots into integers, and their first
                        // three parts are compared in order.
                        val newArr1: List<Int> =
                            VersionUtils.getVersionName(getContext()).split(".").map {
                                it.toInt()
                            }.toList()
                        val newArr2: List<Int> =
                            new_version.split(".").map {
                                it.toInt()
                            }.toList()
                        //比较本地版本 v1 与线上版本 v2
                        if (newArr1[0] < newArr2[0]) {
                            Log.e("TAG==", "1")
                        } else {
                            //						优先判断 v1[0]与v2[0]是否相等
                            if (newArr1[0] == newArr2[0]) {
                                //							再判断version[1]
                                if (newArr1[1] < newArr2[1]) {
                                    Log.e("TAG==", "2")
                                } else {
                                    if (newArr1[1] == newArr2[1]) {
                                        //				再判断version[2]
                                        if (newArr1[2] < newArr2[2]) {
                                            Log.e("TAG==", "3")
                                        } else {
                                            if (newArr1[2] == newArr2[2]) {
                                                //							均相同不需要升级
                                                Log.e("TAG==", "4")
                                                return
                                            } else {
                                                Log.e("TAG==", "5")
                                                return
                                            }
                                        }
                                    } else {
                                        Log.e("TAG==", "6")
                                        return
                                    }
                                }
                            } else {
                                Log.e("TAG==", "7")
                                return
                            }
                        }
                        //需要升级
                        Log.e("TAG==", "8")
                        // An empty or missing message falls back to a default prompt.
                        if (content == null || content == "") {
                            content = "发现新版本！请及时更新"
                        }

                        //是否推送新版本,选择可更新
                        if (is_force == 0) {

                            //弹窗
                            val selectversion = DataUtils.datas["selectversion"] as? Boolean
                            //首次更新
                            if (selectversion == null || selectversion == true) {
                                showDialogUpload(content, is_force)
                                //取代在数据集合中内容
                                DataUtils.datas["selectversion"] = false
                                return
                            }
                            return
                        }

                        if (is_force == 1) {
                            showDialogUpload(content, is_force)
                            return
                        }
                    }
                }

                override fun onFailure(msg: String) {
                    // Failure messages are toasted; errors go to the showErr prompt.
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

    /**
     * 跳转更新新版本dialog
     */
    fun showDialogUpload(content: String, is_force: Int) {
        // The dialogs are built inside runOnMain because this method is called from the network
        // callback in selectVersion.
        runOnMain(Runnable {
            // 选择更新
            if (is_force == 0) {

                // "Later" only dismisses; "Now" sends the user to the app market page for this
                // package.
                showDiyAlertDialog("提示", content, "稍后更新",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                        }
                    }, "现在更新",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            //跳转应用商店更新
                            goToMarket(getContext(), packageName)
                        }
                    }
                )
            } else if (is_force == 1) {
                // Forced update: on API 23 and above storage permission is requested if missing,
                // and the must-update dialog is shown without waiting for the result; its button
                // downloads from HttpUtils.BASE_DOWN_APK instead of opening the market.
                if (Build.VERSION.SDK_INT > 22) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(perms, PERMS_REQUEST_CODE)
                    }
                }
                showDiyAlertMustDialog("提示", content, "现在更新",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            uploadNewVersion(HttpUtils.BASE_DOWN_APK)
                        }
                    }
                )
            }
        })
    }

    /**
     * 跳转到应用商店
     * @param context
     * @param packageName
     */
    fun goToMarket(context: Context, packageName: String) {
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
