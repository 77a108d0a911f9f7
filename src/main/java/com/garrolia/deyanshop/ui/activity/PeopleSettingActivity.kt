/*
 * Shows and edits the signed-in user's profile (avatar, user name, name, age, sex) and binds a QQ
 * or WeChat account to it. A PeopleSettingPresenter is attached in onCreate and detached in
 * onDestroy; it fills the views from the user data, changes the avatar and saves the edits. Age
 * and sex are chosen in one bottom Dialog holding a WheelView, built by showWindow. A QQ id comes
 * back through loginListener, which onActivityResult also feeds. A WeChat id is read from
 * WXEntryActivity.Companion.openid in onResume. Either id is written into DataUtils.userBean and
 * sent with the api_token through presenter.saveWXQQ.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.application.BaseApplication
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.presenter.PeopleSettingPresenter
import com.garrolia.deyanshop.ui.activity.wxapi.WXEntryActivity
import com.garrolia.deyanshop.ui.widget.java.WheelView
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.InfoUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.activity_people_setting.*

class PeopleSettingActivity : BaseActivity(),View.OnClickListener {
    private var presenter: PeopleSettingPresenter?=null
    // Built once, on the first showWindow call, and shared by the age and sex pickers; only its
    // content view is replaced on later calls.
    private var dialog: Dialog?=null
    private var sharedPreferences: SharedPreferences?=null
    // Request codes checked in onActivityResult; OK_CODE is the result code those requests treat
    // as a successful bind.
    private val QQ_BIND_CODE = 10001
    private val WX_BIND_CODE = 10002
    private val OK_CODE = 1
    // Handles the QQ auth result: onComplete turns p0 into a string, parses it as JSON with
    // fastjson and reads "openid".
    private val loginListener = object : IUiListener {
        override fun onComplete(p0: Any?) {
            Log.e("TAG=p0", p0.toString())
            val jsonObject = JSONObject.parseObject(p0.toString())
            Log.e("TAG=QQjsonObject", jsonObject.toString())
            val openid = jsonObject.getString("openid")
            val userBean = DataUtils.userBean
            // Saves only when an openid arrived and differs from the stored qqid, so a repeated
            // callback with the same id sends nothing. The local user is updated before
            // presenter.saveWXQQ runs, whatever its outcome.
            if (openid != null && openid != userBean?.qqid) {
                //保存信息到appService
                val jsonObject = JSONObject()
                jsonObject.put("api_token",userBean?.api_token)
                jsonObject.put("qqid",openid)
                userBean?.qqid = openid
                DataUtils.userBean = userBean
                presenter?.saveWXQQ(jsonObject)
            }
        }

        override fun onCancel() {
            showToast("qq登录取消")
        }

        override fun onError(p0: UiError?) {
            showToast("$p0")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_people_setting)
        setStatusBarColor(ContextCompat.getColor(this,R.color.text_default_white))
        // The "login" entry in this file is blanked by unLogin.
        sharedPreferences = getSharedPreferences("login", MODE_PRIVATE)
        presenter = PeopleSettingPresenter()
        presenter?.attachView(this)
        // flag is 0 when the object is built and 1 from here on, so the check in onResume passes.
        // As onResume follows onCreate, initView runs twice on first display.
        flag++
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detachView()
    }

    private var flag = 0
    // Safe to call again: each setOnClickListener replaces the previous listener, and the
    // presenter reloads every field from the current user.
    private fun initView() {
        home_shop_show_grid_item_ico.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                presenter?.changeHeaderImage(home_shop_show_grid_item_ico)
            }
        })
        sava.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                presenter?.save(this@PeopleSettingActivity,people_name,people_age,people_sex)
            }
        })
        presenter?.setHeader(home_shop_show_grid_item_ico)
        presenter?.setUserName(people_user_name)
        presenter?.setName(people_name)
        presenter?.setAge(people_age)
        presenter?.setSex(people_sex)
        presenter?.setWXQQ(people_wx,people_qq)
        people_age.setOnClickListener(this)
        people_sex.setOnClickListener(this)
        // The WeChat and QQ rows get a click listener only while the stored id is an empty string.
        // A null userBean compares as null, not "", so neither row gets one.
        if(DataUtils.userBean?.wxid==""){
            people_wx.setOnClickListener(this)
        }
        if(DataUtils.userBean?.qqid=="")
            people_qq.setOnClickListener(this)

    }
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.people_age -> {//点击弹出年龄选择
                // Builds the age choices "1" to "100".
                val arrayListOf = ArrayList<String>()
                for (i in 1..100) {
                    arrayListOf.add("$i")
                }
               showWindow(arrayListOf,people_age)
                dialog?.show()
            }
            R.id.people_sex -> {//点击弹出性别选择
                val arrayListOf = ArrayList<String>()
                arrayListOf.add("男")
                arrayListOf.add("女")
                showWindow(arrayListOf,people_sex)
                dialog?.show()
            }
            R.id.people_qq->{//qq绑定登陆
                // The outcome comes back through loginListener, either directly or via
                // onActivityResult.
                val mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", applicationContext)
                mTencent?.login(this@PeopleSettingActivity,"all",loginListener) //登录授权
            }
            R.id.people_wx->{//微信绑定登陆
                // The WeChat API object is created and registered once, then shared through
                // BaseApplication.
                if (BaseApplication.wx_api == null) {
                    BaseApplication.wx_api = WXAPIFactory.createWXAPI(this, BaseApplication.WX_APP_ID, true)
                    BaseApplication.wx_api!!.registerApp(BaseApplication.WX_APP_ID)
                }
                if (!BaseApplication.wx_api!!.isWXAppInstalled) {
                    showToast("您手机尚未安装微信，请安装后再登录")
                    return
                }
                //授权唤起微信
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                // WeChat handles the request, and WXEntryActivity later stores the openid that
                // onResume picks up.
                req.state = "wechat_sdk_微信登录"
                BaseApplication.wx_api!!.sendReq(req)
            }
        }
    }

    /**
     * 弹出窗口
     */
    fun showWindow(mArrayList: ArrayList<String>,textView: TextView) {
        // Window setup runs only on the first call: bottom gravity, slide animation, no decor
        // padding, full width and wrapped height.
        if (dialog == null) {
            dialog = Dialog(this, R.style.Theme_Light_Dialog)
            val dialogWindow = dialog!!.window
            dialogWindow.setGravity(Gravity.BOTTOM)
            dialogWindow.setWindowAnimations(R.style.dialogStyle)
            val lp = dialogWindow.decorView//获取当前view
            lp.setPadding(0,0,0,0)
            val params = dialogWindow.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialogWindow.attributes = params
        }
        // Inflated fresh on each call so the wheel holds this call's list and the buttons capture
        // this call's textView.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_wheelview, null)
        val wheelView = view.findViewById<WheelView>(R.id.whellview)
        wheelView.setOffset(2)
        wheelView.items = mArrayList
        dialog!!.setContentView(view)
        val cancel = view.findViewById<TextView>(R.id.whellview_cancel)
        val ok = view.findViewById<TextView>(R.id.whellview_ok)
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog?.dismiss()
            }

        })
        ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // With no selection, the first item is used, for example "1" for age or "男" for
                // sex.
                if (wheelView.seletedItem != "" && wheelView.seletedItem != null) {
                    textView.text = wheelView.seletedItem
                } else {
                    textView.text = mArrayList[0]
                }
                dialog?.dismiss()
            }

        })
        // Cancelling by back or outside touch also dismisses the dialog.
        dialog?.setOnCancelListener {
            dialog?.dismiss()
        }
    }
    // These handlers take a View parameter as click handlers do; it is not used.
    fun close(view: View) {
        doFinish()
    }
    fun save(view: View) {
        presenter?.save(this,people_name,people_age,people_sex)
    }
    fun unLogin(view: View) {
        DataUtils.userBean = UserBean(flag = -10)
        DataUtils.api_token = ""
        // Leaves a guest user (flag -10), clears the token, the stored "login" entry and the saved
        // phone/username/passwd in info.db before returning to MainActivity as a single task.
        sharedPreferences?.edit()?.putString("login","")?.apply()
        InfoUtils.init(this)
        listOf("phone", "username", "passwd").forEach { InfoUtils.deleteBaseInfo(it) }
        InfoUtils.close()

        openActivityBySingleTask(MainActivity::class.java)
    }
    fun toStatus(view: View){
        presenter?.toStatus()
    }

    // A bind request with OK_CODE reopens MainActivity and finishes this screen; any other result
    // shows a failure toast.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode==QQ_BIND_CODE ||requestCode==WX_BIND_CODE){
            if(OK_CODE==resultCode){
                showToast("绑定成功！")
                openActivity(MainActivity::class.java)
                doFinish()
            }else{
                showToast("绑定失败")
            }
        }else if(requestCode == 11101){//qq请求
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // If the first permission was granted for request 8, presenter.excuGaller runs. An empty
        // grantResults array, such as from an interrupted request, counts as refusal.
        if(requestCode==8){
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter?.excuGaller()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        //读取
        if(WXEntryActivity.Companion.openid!=""){
            val openid = WXEntryActivity.Companion.openid
            val userBean = DataUtils.userBean
            if(openid!=userBean?.wxid){
                //保存信息到appService
                val jsonObject = JSONObject()
                jsonObject.put("api_token",userBean?.api_token)
                jsonObject.put("wxid",openid)
                userBean?.wxid = openid
                DataUtils.userBean = userBean
                presenter?.saveWXQQ(jsonObject)
                WXEntryActivity.Companion.openid = ""
            }
        }
        // Because flag is always positive after onCreate, every resume reloads the views, so edits
        // made on other screens show here.
        if(flag>0)
            initView()
    }
}
