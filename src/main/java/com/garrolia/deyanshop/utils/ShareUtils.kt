/*
 * Shares one ShareBean through a chooser dialog. The three items map by position to the two WeChat
 * scenes and QQ, and each path builds its own request from the bean's title, content and link. The
 * WeChat paths send through BaseApplication.wx_api, and the QQ path needs context to be an
 * Activity.
 */
package com.garrolia.deyanshop.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import com.garrolia.deyanshop.application.BaseApplication
import com.garrolia.deyanshop.model.bean.ShareBean
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent

object ShareUtils {

    /**
     * Shows the share choices and returns the dialog, which callers keep and show again. WeChat
     * friends and moments get the bean as a web page card through the app's IWXAPI; QQ gets it
     * through Tencent.shareToQQ, whose answer reaches the listener via Tencent.onActivityResultData.
     */
    fun showWindow(context: Context, shareBean: ShareBean, listener: IUiListener?): Dialog {
        val dialog = AlertDialog.Builder(context)
                .setTitle("分享到")
                .setItems(arrayOf("微信", "朋友圈", "QQ")) { _, which ->
                    when (which) {
                        0 -> shareToWx(shareBean, SendMessageToWX.Req.WXSceneSession)
                        1 -> shareToWx(shareBean, SendMessageToWX.Req.WXSceneTimeline)
                        else -> shareToQq(context, shareBean, listener)
                    }
                }
                .setNegativeButton("取消", null)
                .create()
        dialog.show()
        return dialog
    }

    private fun shareToQq(context: Context, shareBean: ShareBean, listener: IUiListener?) {
        val params = Bundle()
        params.putInt("req_type", 1)
        params.putString("title", shareBean.title)
        params.putString("summary", shareBean.content)
        params.putString("targetUrl", shareBean.linkUrl)
        params.putString("imageUrl", shareBean.imgUrl)
        // A non-Activity context fails the cast with a ClassCastException. A new Tencent instance
        // is created on every share.
        Tencent.createInstance("YOUR_QQ_APP_ID", context.applicationContext).shareToQQ(context as Activity, params, listener)
    }

    private fun shareToWx(shareBean: ShareBean, scene: Int) {
        // The WeChat card carries no thumbnail, so imgUrl is used only on the QQ path.
        val message = WXMediaMessage(WXWebpageObject(shareBean.linkUrl))
        message.title = shareBean.title
        message.description = shareBean.content
        val req = SendMessageToWX.Req()
        // The timestamp gives each request its own transaction tag.
        req.transaction = "webpage" + System.currentTimeMillis()
        req.message = message
        req.scene = scene
        // While wx_api is null, the ?. call skips the send and no error is shown.
        BaseApplication.wx_api?.sendReq(req)
    }
}
