package com.garrolia.deyanshop.utils

import android.app.Dialog
import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.garrolia.deyanshop.application.BaseApplication
import com.garrolia.deyanshop.model.bean.ShareBean
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.tauth.IUiListener

object ShareUtils {

    /**
     * Shows the share choices and returns the dialog, which callers keep and show again. WeChat
     * friends and moments get the bean as a web page card through the app's IWXAPI. The QQ stand-in
     * has no share call, so QQ reports a cancel to the listener.
     */
    fun showWindow(context: Context, shareBean: ShareBean, listener: IUiListener?): Dialog {
        val dialog = AlertDialog.Builder(context)
                .setTitle("分享到")
                .setItems(arrayOf("微信", "朋友圈", "QQ")) { _, which ->
                    when (which) {
                        0 -> shareToWx(shareBean, SendMessageToWX.Req.WXSceneSession)
                        1 -> shareToWx(shareBean, SendMessageToWX.Req.WXSceneTimeline)
                        else -> listener?.onCancel()
                    }
                }
                .setNegativeButton("取消", null)
                .create()
        dialog.show()
        return dialog
    }

    private fun shareToWx(shareBean: ShareBean, scene: Int) {
        val message = WXMediaMessage(WXWebpageObject(shareBean.linkUrl))
        message.title = shareBean.title
        message.description = shareBean.content
        val req = SendMessageToWX.Req()
        req.transaction = "webpage" + System.currentTimeMillis()
        req.message = message
        req.scene = scene
        BaseApplication.wx_api?.sendReq(req)
    }
}
