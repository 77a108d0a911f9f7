/*
 * Receives WeChat Pay results and forwards them to the pay view registered in
 * BaseApplication.bindPayView. onCreate creates this instance's SDK handle and dispatches the
 * launching intent, and onNewIntent reuses that handle for later intents. For a pay response,
 * onResp reports success with BaseApplication.totalAmount or a cancel message, then clears
 * bindPayView so one registration gets at most one result; every response ends with finish.
 */
package com.garrolia.deyanshop.ui.activity.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.garrolia.deyanshop.application.BaseApplication
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付回调
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (null == api) {
            api = WXAPIFactory.createWXAPI(this, BaseApplication.WX_APP_ID)
            api!!.handleIntent(intent, this)// 接收微信消息时进入的回调类
        }
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {
        TODO("not implemented")
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // errCode 0 means paid; any other code, including errors, is reported to the view as a
            // cancellation.
            if (resp.errCode == 0) {
                BaseApplication.bindPayView?.paySuccess(BaseApplication.totalAmount, "Wx")
            } else {
                BaseApplication.bindPayView?.payCancel("支付已取消")
            }
            BaseApplication.bindPayView = null
        }
        finish()
    }
}
