/*
 * Shows the user's invitation page. It first fetches the profile with the stored api_token and
 * reads the uid from the JSON reply. It then builds the invitation link from that uid and the tel
 * value. That link, kept in strUrl, feeds the QR codes, the copy button and the poster. The poster
 * layout is rendered to a bitmap on demand, either saved to the gallery or sent as an image
 * through the WeChat SDK. The save, share, copy and hide listeners are attached only in initUrl,
 * so those buttons do nothing until the profile request succeeds.
 */
package com.garrolia.deyanshop.ui.activity

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.application.BaseApplication
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.presenter.InvitationPresenter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ImgViewPageUtils
import com.garrolia.deyanshop.utils.JsonStringUtils
import com.garrolia.deyanshop.utils.QRCodeUtil
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import okhttp3.HttpUrl

class InvitationActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created and attached in onCreate before init runs. It is used later in initUrl to fill the
     * invitation count and money views.
     */
    private var presenter: InvitationPresenter? = null
    /**
     * Invitation link set by initUrl. It stays empty until a successful profile reply reaches
     * initUrl.
     */
    private var strUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_invitation)
        presenter = InvitationPresenter()
        presenter!!.attachView(this)
        init()
    }

    /**
     * Only a reply with code "1" and usable data moves on to initUrl. Any other code toasts the
     * server message, and empty data toasts an error.
     */
    private fun init() {
        val user_info = DataUtils.getUserBean()
        // HttpUrl.parse returns null when the joined BASE_URL string is not a valid http or https
        // URL, and the !! then throws.
        val HTTP_URL = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/userInfo")!!.newBuilder()
                .addQueryParameter("api_token", user_info?.api_token)
                .build()
        Log.e("TAG=url0", HTTP_URL.encodedPath())
        ResultModel.getResultBeanByGet(
                HTTP_URL.toString(),
                object : BaseContract<ResultBean> {
                    override fun onSuccess(t: ResultBean) {
                        if (t.code == "1") {
                            // data is raw JSON text, and both "" and "[]" are treated as no
                            // profile.
                            if (t.data != null && t.data != "" && t.data != "[]") {
                                val json = JSONObject.parseObject(t.data)
                                Log.e("TAG=json", json.toString())
                                // fastjson's getIntValue yields 0 when uid is missing, so such a
                                // reply still builds a link with uid=0.
                                val uid = json.getIntValue("uid")
                                initUrl(uid)
                            } else {
                                showToast("数据错误")
                            }
                        } else {
                            showToast(t.message!!)
                        }
                    }

                    override fun onFailure(msg: String) {
                        showToast(msg)
                    }

                    override fun onError() {
                        showErr()
                    }

                    override fun onComplete() {
                        TODO("not implemented")
                    }
                }
        )
    }

    /**
     * Builds the invitation link from uid, stores it in strUrl, asks the presenter to fill the
     * stats, then wires up the buttons and the outlook QR code.
     */
    private fun initUrl(uid: Int) {
        var user_info = DataUtils.getUserBean()
        var url = HttpUrl.parse(HttpUtils.BASE_URL_INVITATION + "/users/invitation")!!.newBuilder()
                .addQueryParameter("uid", uid.toString())
                .addQueryParameter("tel", JsonStringUtils.phoneVague(user_info?.phone!!))
                .build()
        strUrl = url.toString()
        Log.e("TAG=strUrl", strUrl)
        var invitationNumber = findViewById<TextView>(R.id.invitation_number)
        var invitationMoney = findViewById<TextView>(R.id.invitation_money)
        presenter!!.show(this, invitationNumber, invitationMoney)
        // Listener wiring and QR drawing go through runOnMain, a base-class helper, rather than
        // running inline in the callback.
        runOnMain(Runnable {
            findViewById<LinearLayout>(R.id.save_album).setOnClickListener(this)
            findViewById<LinearLayout>(R.id.share_wechat).setOnClickListener(this)
            findViewById<LinearLayout>(R.id.share_wechat_cirlce).setOnClickListener(this)
            findViewById<View>(R.id.view_show_invitation_1).setOnClickListener(this)
            findViewById<TextView>(R.id.invitation_copy_url).setOnClickListener(this)
            // The QR bitmap is 540 by 540 pixels and encodes the same strUrl that the copy button
            // puts on the clipboard.
            val qrCodeBitmap = QRCodeUtil.createQRCodeBitmap(strUrl, 540, 540)
            findViewById<ImageView>(R.id.invitation_outlook_qrcode).setImageBitmap(qrCodeBitmap)

        })
    }

    /**
     * 跳转到邀请记录列表
     */
    fun toRecord(view: View) {
        openActivity(InvitationRecordActivity::class.java)
    }

    /**
     * 显示海报邀请封面
     */
    fun toPosterCover(view: View) {
        // An empty name falls back to the phone. A null user bean skips the first branch and
        // throws at name!!.
        val userBean=DataUtils.getUserBean()
        val name=if(userBean?.name==""){
            userBean.phone
        }else{
            userBean?.name!!
        }
        findViewById<TextView>(R.id.invitation_package_text)
                .text = "您的好友" + name + "邀请您领取全场折扣"
        val qrCodeBitmap = QRCodeUtil.createQRCodeBitmap(strUrl, 540, 540)
        findViewById<ImageView>(R.id.invitation_package_qrcode).setImageBitmap(qrCodeBitmap)
        // The poster overlay takes the current measured height of invitation_clude so it covers
        // that area. That height is 0 if the view has not been laid out yet.
        val layoutParams = findViewById<LinearLayout>(R.id.invitation_include).layoutParams
        layoutParams.height = findViewById<LinearLayout>(R.id.invitation_clude).height
        findViewById<LinearLayout>(R.id.invitation_include).layoutParams = layoutParams
        findViewById<LinearLayout>(R.id.invitation_include).visibility = View.VISIBLE
    }

    /**
     * 关闭
     */
    fun close(view: View) {
        doFinish()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.save_album -> {
                //保存相册
                var constraint = findViewById<ConstraintLayout>(R.id.invitation_package_cl)
                val bitmap = ImgViewPageUtils.loadBitmapFromView(constraint)
                //获取缓存文件夹路径
                val fileDir = cacheDir
                //生成文件夹之后，再生成文件，不然会出错
                if (!fileDir.exists()) {
                    fileDir.mkdir()
                }

                // The file name is the current millisecond timestamp plus .jpg, which keeps
                // repeated saves apart.
                val fileName = "${System.currentTimeMillis()}.jpg"
                //将要保存图片的路径
                val file = File(fileDir, fileName)
                val bos = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                bos.flush()
                bos.close()
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                }
                MediaStore.Images.Media.insertImage(this.contentResolver, file.absolutePath, fileName, null)
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
            }
            R.id.share_wechat -> {
                var constraint = findViewById<ConstraintLayout>(R.id.invitation_package_cl)
                val bitmap = ImgViewPageUtils.loadBitmapFromView(constraint)
                // The full poster bitmap becomes the image object. A 120 by 120 scaled copy is
                // PNG-encoded by bmpToByteArray as the thumbnail, and that copy is recycled there.
                val wxImgObj = WXImageObject(bitmap)
                val wxMsg = WXMediaMessage()
                wxMsg.mediaObject = wxImgObj
                val thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true)
                bitmap.recycle()
                wxMsg.thumbData = bmpToByteArray(thumbBmp, true)
                val req = SendMessageToWX.Req()
                // The transaction is "img" followed by the millisecond timestamp, from
                // buildTransaction.
                req.transaction = buildTransaction("img")
                req.message = wxMsg
                // WXSceneSession sends the image to a chat, while the timeline branch below
                // differs only in using WXSceneTimeline.
                req.scene = SendMessageToWX.Req.WXSceneSession
                // BaseApplication.wx_api must already be set up, or the !! throws.
                BaseApplication.wx_api!!.sendReq(req)
            }
            R.id.share_wechat_cirlce -> {
                Log.e("share_wechat_cirlce", "分享到微信朋友圈");
                var constraint = findViewById<ConstraintLayout>(R.id.invitation_package_cl)
                val bitmap = ImgViewPageUtils.loadBitmapFromView(constraint)
                val wxImgObj = WXImageObject(bitmap)
                val wxMsg = WXMediaMessage()
                wxMsg.mediaObject = wxImgObj
                val thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true)
                bitmap.recycle()
                wxMsg.thumbData = bmpToByteArray(thumbBmp, true)
                val req = SendMessageToWX.Req()
                req.transaction = buildTransaction("img")
                req.message = wxMsg
                // Same request as the chat share, but posted to the WeChat timeline.
                req.scene = SendMessageToWX.Req.WXSceneTimeline
                BaseApplication.wx_api!!.sendReq(req)
            }
            R.id.view_show_invitation_1 -> {
                //隐藏邀请界面
                findViewById<LinearLayout>(R.id.invitation_include).visibility = View.GONE
            }
            R.id.invitation_copy_url -> {
                val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cmb.text = strUrl
                showToast("已复制到剪切板")
            }
            else -> {
            }
        }
    }

    /**
     * Returns type plus the current millisecond time, for example "img" followed by the timestamp.
     * A null type returns the timestamp alone.
     */
    fun buildTransaction(type: String?): String {
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    /**
     * Compresses to PNG, where the quality argument has no effect because PNG is lossless. It
     * recycles the source only after compression, so the bytes are already complete. A failure on
     * close is only printed.
     */
    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) {
            bmp.recycle()
        }

        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }
}
