/*
 * Receives WeChat's login-authorization callback, turns a successful result into an openid, and
 * closes the screen once the result is handled. onCreate makes sure the shared
 * BaseApplication.wx_api exists and is registered, then hands the launching intent to the SDK,
 * which calls back onResp or onReq here. A successful SendAuth response carries a one-time code
 * that getAccessToken exchanges over HTTP for a JSON reply, and the openid from it is stored in
 * the companion field on the UI thread. onActivityResult and onNewIntent depend on onCreate having
 * created wx_api first.
 */
package com.garrolia.deyanshop.ui.activity.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.application.BaseApplication
import com.garrolia.deyanshop.utils.HttpUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private val TAG = javaClass.name

    companion object {

        /**
         * Shared across instances and empty until a reply carrying an openid arrives; a failed
         * attempt keeps the previous value.
         */
        var openid: String = ""
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The API object lives in BaseApplication, so it is created and registered once and reused
        // by later instances.
        if (null == BaseApplication.wx_api) {
            BaseApplication.wx_api = WXAPIFactory.createWXAPI(this, BaseApplication.WX_APP_ID, true)
            BaseApplication.wx_api!!.registerApp(BaseApplication.WX_APP_ID)
        }
        try {
            // handleIntent returns false when the SDK does not recognise the intent; no callback
            // will follow, so the activity closes itself.
            val flag = BaseApplication.wx_api!!.handleIntent(intent, this)
            //微信授权
            if (!flag) {
                Log.e(TAG, "参数不合法，未被SDK处理，退出")
                finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Relies on wx_api having been set up in onCreate; the !! throws if it was not.
        BaseApplication.wx_api!!.handleIntent(data, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent. The activity is finished right after
        // dispatch, whichever branch onResp took.
        setIntent(intent)
        BaseApplication.wx_api!!.handleIntent(intent, this)
        finish()
    }

    override fun onResp(baseResp: BaseResp?) {
        // Every non-OK code shows a toast and finishes at once; only ERR_OK keeps the activity
        // open until the token request completes.
        when (baseResp!!.errCode) {
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                Toast.makeText(this, "授权被拒绝", Toast.LENGTH_SHORT).show()
                finish()
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Toast.makeText(this, "授权取消", Toast.LENGTH_SHORT).show()
                finish()
            }
            BaseResp.ErrCode.ERR_OK -> {
                // The cast assumes a successful response here comes from a SendAuth login request.
                val code = (baseResp as SendAuth.Resp).code
                getAccessToken(code)
            }
            else -> {
                Toast.makeText(this, "授权错误", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onReq(baseReq: BaseReq?) {
        Log.d(TAG, "onReq: ")
        finish()
    }

    private fun getAccessToken(code: String) {
        val buffer = StringBuffer()
        buffer.append(System.getProperty("shop.server") ?: "https://api.weixin.qq.com").append("/sns/oauth2/access_token")
                .append("?appid=").append(BaseApplication.WX_APP_ID)
                .append("&secret=").append("YOUR_WX_APP_SECRET")
                .append("&code=").append(code)
                .append("&grant_type=authorization_code")
        val url = buffer.toString()
        HttpUtils.getansyByString(url, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // OkHttp callbacks run off the main thread, so the toast and finish are posted
                // with runOnUiThread.
                runOnUiThread {
                    Toast.makeText(this@WXEntryActivity, "授权失败", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            override fun onResponse(call: Call?, response: Response?) {
                try {
                    val resultObj = JSONObject.parseObject(response!!.body()?.string())
                    // A reply without openid is turned into an exception so it takes the same
                    // quiet finish path as a parse failure.
                    val openid = resultObj.getString("openid") ?: throw JSONException("openid missing")
                    runOnUiThread {
                        WXEntryActivity.openid = openid
                        finish()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnUiThread { finish() }
                }
            }
        })
    }
}
