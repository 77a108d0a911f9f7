/*
 * Drives two screens through BaseView: the personal settings form (name, age, sex, avatar,
 * WeChat/QQ binding) and the company certification form with its paid submission. Data flows from
 * DataUtils.getUserBean() into the views, and edits go out as JSON posts through ResultModel; on
 * code "1" the sent fields are copied back onto the user bean and saveLocalUser writes it to
 * SharedPreferences. The avatar path runs changeHeaderImage, the permission check, excuGaller,
 * uploadHeader to OSS, then editUser. headerView, wxView and qqView are remembered by the setters
 * so later async replies can refresh those views, so the setters must run first.
 */
package com.garrolia.deyanshop.presenter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.StatusBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.StatusActivity
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.JsonStringUtils
import com.garrolia.deyanshop.utils.StrinngUtils
import com.garrolia.deyanshop.view.PayView
import com.yancy.gallerypick.config.GalleryConfig
import com.yancy.gallerypick.config.GalleryPick
import com.yancy.gallerypick.inter.IHandlerCallBack
import com.yancy.gallerypick.inter.ImageLoader
import com.yancy.gallerypick.widget.GalleryImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * 个人设置（PeopleSettingActivity）与企业认证（StatusActivity）共用的 Presenter。
 */
class PeopleSettingPresenter : BasePresenter<BaseView>() {
    /**
     * Request code handed to requestPermissions in changeHeaderImage, so the permission result
     * that comes back to the activity can be told apart by it.
     */
    private val PERMISSIONS_REQUEST_READ_CONTACTS = 8
    // 企业认证费用（元），未认证（flag 0）的用户提交前先支付
    private val STATUS_MONEY = 100.0
    private val TAG = "TAG=PeopleSettingP"
    /**
     * Built fresh on each excuGaller call and handed to GalleryPick; the field only holds the last
     * config.
     */
    private var galleryConfig: GalleryConfig? = null
    /**
     * Set by setHeader and changeHeaderImage and read in editUser to show the new avatar once the
     * server accepts it; if neither ran, the picture is not refreshed.
     */
    private var headerView: ImageView? = null
    /**
     * wxView and qqView are remembered by setWXQQ so saveWXQQ can relabel the matching row as
     * bound after a successful call.
     */
    private var wxView: TextView? = null
    private var qqView: TextView? = null
    /**
     * Index + 1 is the stored sex code: "男" is 1, "女" is 2; setSex and save both convert through
     * this list.
     */
    private val sexList = arrayListOf("男", "女")

    /**
     * 头像：有头像时显示服务器上的图片，否则显示默认头像
     */
    fun setHeader(view: ImageView) {
        headerView = view
        val userBean = DataUtils.getUserBean()
        // Null and empty avatars both fall back to the bundled icon. The stored avatar is an OSS
        // key, so the URL is built as BASE_IMG_URL/<key>?BASE_IMG_CONFIG_300.
        if (userBean?.avatar != null && userBean.avatar != "") {
            getView()?.setImageViewUrlImage(HttpUtils.BASE_IMG_URL + "/" + userBean.avatar + "?" + HttpUtils.BASE_IMG_CONFIG_300, view)
        } else {
            getView()?.setImageViewUrlImage(R.mipmap.default_header_icon, view)
        }
    }

    /**
     * 账号：手机号
     */
    fun setUserName(view: TextView) {
        // Without a logged-in user bean the field is left untouched.
        val userBean = DataUtils.getUserBean() ?: return
        getView()?.setViewText(view, userBean.phone, "text")
    }

    fun setName(view: EditText) {
        val userBean = DataUtils.getUserBean() ?: return
        getView()?.setViewText(view, userBean.name, "edit")
    }

    /**
     * 年龄为 0 表示未设置，留空显示提示文字
     */
    fun setAge(view: TextView) {
        val userBean = DataUtils.getUserBean() ?: return
        // Example: age 25 shows "25"; age 0 shows an empty field, which save turns back into 0.
        getView()?.setViewText(view, if (userBean.age > 0) userBean.age.toString() else "", "text")
    }

    /**
     * 性别：1 男，2 女，其他留空
     */
    fun setSex(view: TextView) {
        val sex = DataUtils.getUserBean()?.sex ?: return
        // Example: sex 2 gives sexList[1], "女"; 0 or 3 show nothing instead of indexing out of
        // range. A null user returns early.
        getView()?.setViewText(view, if (sex in 1..sexList.size) sexList[sex - 1] else "", "text")
    }

    fun setWXQQ(wx: TextView, qq: TextView) {
        wxView = wx
        qqView = qq
        val userBean = DataUtils.getUserBean() ?: return
        // Only an empty id counts as unbound; the ids themselves are never shown.
        getView()?.setViewText(wx, if (userBean.wxid == "") "未绑定" else "已绑定", "text")
        getView()?.setViewText(qq, if (userBean.qqid == "") "未绑定" else "已绑定", "text")
    }

    /**
     * 点击头像：有存储权限时打开相册，否则申请权限（结果回到 Activity 的 onRequestPermissionsResult，请求码 8）
     */
    fun changeHeaderImage(view: ImageView) {
        headerView = view
        val checkSelfPermission = ContextCompat.checkSelfPermission(
            this.view!!.context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial only a toast pointing to system settings is shown, and no
            // new request is made in this call.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this.view!!.context as Activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {// 用户之前拒绝过授权
                Toast.makeText(
                    this.view!!.context as Activity,
                    "请在 设置-应用管理 中开启此应用的储存授权。",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // On this path the gallery is not opened here; the outcome of the permission
                // dialog goes to the activity.
                ActivityCompat.requestPermissions(
                    this.view!!.context as Activity, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), PERMISSIONS_REQUEST_READ_CONTACTS
                )
            }
        } else {
            excuGaller()
        }
    }

    /**
     * 打开相册选一张图片，上传到 OSS 后保存为头像
     */
    fun excuGaller() {
        val iHandlerCallBack = object : IHandlerCallBack {
            override fun onStart() {
                Log.e(TAG, "onStart: 开启")
            }

            override fun onSuccess(photoList: List<String>) {
                // multiSelect(false, 1) below allows one image, so only the first path is
                // uploaded; an empty list does nothing.
                if (photoList.isNotEmpty()) {
                    uploadHeader(photoList[0])
                }
            }

            override fun onCancel() {
                Log.e(TAG, "onCancel: 取消")
            }

            override fun onFinish() {
                Log.e(TAG, "onFinish: 结束")
            }

            override fun onError() {
                Log.e(TAG, "onError: 出错")
                // Qualified with the presenter label so view resolves to the presenter's BaseView
                // from inside the callback object.
                this@PeopleSettingPresenter.view?.showToast("图片读取失败")
            }
        }
        val imageLoader = object : ImageLoader {
            override fun displayImage(
                activity: Activity?,
                context: Context?,
                path: String?,
                galleryImageView: GalleryImageView?,
                width: Int,
                height: Int
            ) {
                // Loads gallery thumbnails with Glide, caching the source on disk and showing the
                // library's placeholder while loading.
                Glide.with(context).load(path).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(com.yancy.gallerypick.R.mipmap.gallery_pick_photo).centerCrop().into(galleryImageView)
            }

            override fun clearMemoryCache() {
            }
        }
        // One picture, no crop and no camera; the empty pathList means nothing is preselected.
        galleryConfig = GalleryConfig.Builder()
            .imageLoader(imageLoader)
            .iHandlerCallBack(iHandlerCallBack)
            .provider("com.yancy.gallerypickdemo.fileprovider")
            .pathList(mutableListOf())
            .multiSelect(false, 1)
            .crop(false)
            .isShowCamera(false)
            .filePath("/Gallery/Pictures")
            .isOpenCamera(false)
            .build()
        // The BaseView's context is cast to Activity, since GalleryPick opens from one.
        GalleryPick.getInstance().setGalleryConfig(galleryConfig)
            .open(this.view!!.context as Activity?)
    }

    /**
     * 上传头像到 OSS（key 为 avatar/<md5>.<ext>），上传成功后把 key 保存到用户资料
     */
    private fun uploadHeader(path: String) {
        // Without a view or a logged-in user the picked image is dropped silently.
        val context = view?.context ?: return
        val userBean = DataUtils.getUserBean() ?: return
        val endpoint = HttpUtils.BASE_OOS_ALI
        val credentialProvider = OSSStsTokenCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", "")
        val conf = ClientConfiguration()
        conf.connectionTimeout = 15 * 1000 // 连接超时
        conf.socketTimeout = 15 * 1000 // socket超时
        conf.maxConcurrentRequest = 5 // 最大并发请求数
        conf.maxErrorRetry = 2 // 失败后最大重试次数
        // A new client is built for each upload with the limits set above.
        val oss = OSSClient(context, endpoint, credentialProvider, conf)
        val indexOf = path.lastIndexOf(".")
        // Keeps the extension only when the last dot lies after the last slash: "/sd/a.jpg" gives
        // ".jpg", while "/sd/v1.2/img" gives "" because its dot sits in a folder name.
        val imgTipe = if (indexOf > path.lastIndexOf("/")) path.substring(indexOf) else ""
        // getMD5 only hashes the text after the last slash: the phone and time keep users' keys apart
        val key = "avatar/" + JsonStringUtils.getMD5(userBean.phone + System.currentTimeMillis() + path.substringAfterLast("/")) + imgTipe
        val upload = PutObjectRequest("deyuantang", key, path)
        oss.asyncPutObject(upload, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            // Runs on the OSS callback thread; the view methods of BaseActivity and BaseFragment
            // post to the main thread themselves.
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                val jsonObject = JSONObject()
                jsonObject.put("api_token", DataUtils.api_token)
                // The key, not a full URL, is stored as the avatar; setHeader and editUser prepend
                // BASE_IMG_URL when showing it.
                jsonObject.put("avatar", key)
                editUser(jsonObject, "头像修改成功")
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                clientException?.printStackTrace()
                serviceException?.printStackTrace()
                // Either exception may be null depending on where the failure arose; the user only
                // sees a toast.
                view?.showToast("头像上传失败")
            }
        })
    }

    /**
     * 保存昵称、年龄、性别
     */
    fun save(context: Context, name: EditText, age: TextView, sex: TextView) {
        val nameStr = name.text.toString().trim()
        // The name is trimmed first, so a name of only spaces is rejected too.
        if (nameStr == "") {
            view?.showToast("昵称不能为空")
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("api_token", DataUtils.api_token)
        jsonObject.put("name", nameStr)
        // Empty or non-numeric age text is sent as 0, the value setAge shows as blank.
        jsonObject.put("age", age.text.toString().toIntOrNull() ?: 0)
        // Example: "女" is index 1 and sends 2; a blank field gives indexOf -1 and sends 0.
        jsonObject.put("sex", sexList.indexOf(sex.text.toString()) + 1)
        editUser(jsonObject, "保存成功", context)
    }

    /**
     * 绑定微信或 QQ：jsonObject 为 {api_token, wxid | qqid}，按当前用户的手机号绑定
     */
    fun saveWXQQ(jsonObject: JSONObject) {
        // The phone comes from the stored user; with no user bean the key is put with a null
        // value.
        jsonObject.put("phone", DataUtils.getUserBean()?.phone)
        val url = HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/QqWxRegistration"
        ResultModel.getResultBeanByPost(url, jsonObject.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // Only code "1" counts as success; anything else shows the server's message.
                if (data.code != "1") {
                    view?.showToast(data.message!!)
                } else {
                    val userBean = DataUtils.getUserBean()
                    if (userBean != null) {
                        // Only the id that was sent is copied onto the local user, so binding
                        // WeChat leaves qqid as it was.
                        if (jsonObject.containsKey("wxid")) userBean.wxid = jsonObject.getString("wxid")
                        if (jsonObject.containsKey("qqid")) userBean.qqid = jsonObject.getString("qqid")
                    }
                    // Persisted before the labels change, using the view's context at the time the
                    // reply arrives.
                    saveLocalUser(view?.context)
                    if (jsonObject.containsKey("wxid") && wxView != null) view?.setViewText(wxView!!, "已绑定", "text")
                    if (jsonObject.containsKey("qqid") && qqView != null) view?.setViewText(qqView!!, "已绑定", "text")
                    view?.showToast("绑定成功！")
                }
            }

            override fun onFailure(msg: String) {
                view?.showToast(msg)
            }

            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {
            }
        })
    }

    fun toStatus() {
        val userBean = DataUtils.getUserBean()
        // No user or an empty api_token sends the user to login instead of the certification page.
        if (userBean == null || userBean.api_token == "") {
            view?.showUserLogin()
            return
        }
        view?.openActivity(StatusActivity::class.java)
    }

    /**
     * 企业认证页：按当前用户填写表单；已提交（审核中）或已认证的用户表单只读
     */
    fun initStatus(
        state: TextView, portalname: EditText, characters: Spinner, teachername: EditText,
        phone: EditText, city: TextView, area: EditText, btn: Button
    ) {
        val userBean = DataUtils.getUserBean() ?: return
        // Flag values: -1 rejected, 1 under review, 2 certified; any other value is uncertified
        // and shows the fee.
        val stateText = when (userBean.flag) {
            -1 -> "认证状态：审核未通过"
            1 -> "认证状态：审核中"
            2 -> "认证状态：已认证"
            else -> "认证状态：未认证（认证费用￥" + StrinngUtils.format(STATUS_MONEY) + "）"
        }
        view?.setViewText(state, stateText, "text")
        view?.setViewText(portalname, userBean.portalname, "edit")
        // The saved index is applied only if the spinner has that many entries; otherwise the
        // current selection stays.
        if (userBean.characters in 0 until characters.count) characters.setSelection(userBean.characters)
        view?.setViewText(teachername, userBean.teachername, "edit")
        view?.setViewText(phone, userBean.principal_phone, "edit")
        view?.setViewText(city, userBean.city, "text")
        view?.setViewText(area, userBean.area, "edit")
        // Flags 1 and 2 lock the form and relabel the button; -1 and 0 stay editable so a rejected
        // or new user can submit.
        if (userBean.flag > 0) {
            view?.setViewText(btn, if (userBean.flag == 2) "已认证" else "审核中", "button")
            for (v in arrayOf(portalname, characters, teachername, phone, city, area, btn)) {
                view?.setViewEnable(v, false)
            }
        }
    }

    /**
     * 未认证用户先支付认证费用，支付成功后由 PayView.paySuccess 调用 paySuc 提交
     */
    fun goPay() {
        // Only a view that also implements PayView can pay; any other view makes this a no-op.
        val payView = getView() as? PayView ?: return
        // Checks the global api_token rather than the user bean, unlike toStatus.
        if (DataUtils.api_token == null || DataUtils.api_token == "") {
            payView.showUserLogin()
            return
        }
        // The dialog is built inside runOnMain, so goPay can be called from any thread.
        payView.runOnMain(Runnable {
            payView.showDiyAlertDialog("温馨提示", "企业认证需要支付认证费用￥" + StrinngUtils.format(STATUS_MONEY), "取消",
                DialogInterface.OnClickListener { dialog, which -> dialog.cancel() }, "确定",
                DialogInterface.OnClickListener { dialog, which ->
                    // 订单号：前缀 + 日期 + UUID 前 6 位
                    val order_num = "DHYREG" + SimpleDateFormat("yyyyMMdd").format(Date()) +
                            UUID.randomUUID().toString().replace("-", "").substring(0, 6)
                    // Hands the order number and fixed fee to PayView; the form is submitted only
                    // later through paySuc. The order number is "DHYREG", 8 date digits and 6 hex
                    // characters, 20 characters in all.
                    payView.doPayDialog(order_num, STATUS_MONEY, "德元商城注册支付", "德元商城注册支付")
                })
        })
    }

    /**
     * 提交企业认证资料，type 为支付方式
     */
    fun paySuc(
        btn: Button, portalname: EditText, characters: Spinner, teachername: EditText,
        phone: EditText, city: TextView, area: EditText, type: String
    ) {
        // Fields are trimmed; an unselected spinner reports -1 and is sent as 0.
        val statusBean = StatusBean(
            portalname.text.toString().trim(),
            characters.selectedItemPosition.coerceAtLeast(0),
            teachername.text.toString().trim(),
            phone.text.toString().trim(),
            city.text.toString().trim(),
            area.text.toString().trim(),
            type
        )
        // fastjson turns the bean into a JSONObject so api_token can be added beside its fields.
        val json = JSON.toJSON(statusBean) as JSONObject
        json.put("api_token", DataUtils.api_token)
        Log.e(TAG, json.toString())
        val url = HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/certification"
        ResultModel.getResultBeanByPost(url, json.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    view?.showToast(data.message!!)
                } else {
                    val userBean = DataUtils.getUserBean()
                    if (userBean != null) {
                        userBean.portalname = statusBean.portalname!!
                        userBean.characters = statusBean.characters
                        userBean.teachername = statusBean.teachername!!
                        userBean.principal_phone = statusBean.principal_phone!!
                        userBean.city = statusBean.city!!
                        userBean.area = statusBean.area!!
                        // Flag 1 matches the under-review state initStatus shows, so reopening the
                        // page keeps the form locked.
                        userBean.flag = 1
                        saveLocalUser(view?.context)
                    }
                    // The button and fields are locked even when no user bean existed to update.
                    view?.setViewText(btn, "审核中", "button")
                    for (v in arrayOf(portalname, characters, teachername, phone, city, area, btn)) {
                        view?.setViewEnable(v, false)
                    }
                    // The server's message is preferred; the fixed text covers a null message.
                    view?.showToast(data.message ?: "提交成功，请等待审核")
                }
            }

            override fun onFailure(msg: String) {
                view?.showToast(msg)
            }

            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {
            }
        })
    }

    /**
     * 修改用户资料（昵称/年龄/性别或头像），成功后更新本地用户
     */
    private fun editUser(jsonObject: JSONObject, okMsg: String, context: Context? = view?.context) {
        val url = HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/edit"
        ResultModel.getResultBeanByPost(url, jsonObject.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    view?.showToast(data.message!!)
                } else {
                    val userBean = DataUtils.getUserBean()
                    if (userBean != null) {
                        // Each field is copied back only if it was sent, so an avatar change
                        // leaves name, age and sex untouched.
                        if (jsonObject.containsKey("name")) userBean.name = jsonObject.getString("name")
                        if (jsonObject.containsKey("age")) userBean.age = jsonObject.getIntValue("age")
                        if (jsonObject.containsKey("sex")) userBean.sex = jsonObject.getIntValue("sex")
                        if (jsonObject.containsKey("avatar")) userBean.avatar = jsonObject.getString("avatar")
                        saveLocalUser(context)
                    }
                    // The new avatar is shown from the key just sent, in the image view remembered
                    // by setHeader or changeHeaderImage.
                    if (jsonObject.containsKey("avatar") && headerView != null) {
                        view?.setImageViewUrlImage(HttpUtils.BASE_IMG_URL + "/" + jsonObject.getString("avatar") + "?" + HttpUtils.BASE_IMG_CONFIG_300, headerView!!)
                    }
                    view?.showToast(okMsg)
                }
            }

            override fun onFailure(msg: String) {
                view?.showToast(msg)
            }

            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {
            }
        })
    }

    /**
     * 本地用户写回 SharedPreferences（login/login），重启后仍是修改后的资料
     */
    private fun saveLocalUser(context: Context?) {
        val userBean = DataUtils.getUserBean() ?: return
        // A null context skips the write, leaving the copy already in SharedPreferences as it was.
        val edit = context?.getSharedPreferences("login", Context.MODE_PRIVATE)?.edit() ?: return
        // Stored as a fastjson string under key "login"; apply writes in the background.
        edit.putString("login", JSON.toJSONString(userBean))
        edit.apply()
    }
}
