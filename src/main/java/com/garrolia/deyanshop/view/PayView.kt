/*
 * Drives checkout for a screen that implements this interface, using default methods. Either the
 * caller picks a channel, or a bottom dialog lets the user pick one. The backend is then asked,
 * through ResultModel.getResultBeanByPost, for signed payment data, which goes to the Alipay or
 * WeChat SDK. Outcomes are reported through paySuccess and payCancel, which the implementing
 * screen supplies along with payDialog storage and the BaseView helpers runOnMain, getContext,
 * showToast and showErr. orderNoPay is the entry point that starts from an order id: it fetches
 * the pay number and amount, then either confirms a free order or opens the dialog.
 */
package com.garrolia.deyanshop.view

import android.app.Activity
import android.app.Dialog
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.alipay.sdk.app.PayTask
import com.garrolia.deyanshop.application.BaseApplication
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.text.DecimalFormat

/**
 * Interfaces cannot hold state, so every value kept between calls lives in payDialog or in
 * BaseApplication.
 */
interface PayView : BaseView {
    /**
     * Holds the most recent dialog so the click handlers can dismiss it; the implementer provides
     * the backing property.
     */
    var payDialog: Dialog?
    fun paySuccess(totalAmount: Double, type: String)
    /**
     * Receives a user-facing message: an Alipay status other than 9000, a failed free-order
     * confirmation, or empty order data from orderNoPay.
     */
    fun payCancel(error: String)
    /**
     * 弹出支付方式选择框：支付宝、微信或银联
     */
    fun doPayDialog(
        payNo: String,
        totalAmount: Double,
        subject: String = "示例小店商品支付"/*支付昵称*/,
        body: String = "示例小店商品支付"/*详细描述*/
    ) {
        // Dialog creation and inflation need the UI thread, and orderNoPay calls this from inside
        // a network callback.
        runOnMain {
            //设置为空
            if (null != payDialog) {
                // The earlier dialog is only dereferenced here, not dismissed, before a new one
                // replaces it.
                payDialog = null
            }
            payDialog = Dialog(getContext(), R.style.Theme_Light_Dialog)
            val view = LayoutInflater.from(getContext()).inflate(R.layout.dia_pay, null)
            val closeView = view.findViewById<TextView>(R.id.close)
            val aliPayLayout = view.findViewById<LinearLayout>(R.id.ali_pay)
            val wxPayLayout = view.findViewById<LinearLayout>(R.id.wx_pay)
            val ylPayLayout = view.findViewById<LinearLayout>(R.id.yl_pay)

            // Each option dismisses the dialog first, then starts its channel with the same order
            // number, amount and texts.
            closeView.setOnClickListener {
                payDialog?.dismiss()
            }
            aliPayLayout.setOnClickListener {
                payDialog?.dismiss()
                doAliPay(payNo, totalAmount, subject, body)
            }
            wxPayLayout.setOnClickListener {
                payDialog?.dismiss()
                doWxPay(payNo, totalAmount, subject, body)
            }
            ylPayLayout.setOnClickListener {
                payDialog?.dismiss()
                doYlPay(payNo, totalAmount, subject, body)
            }
            // 这里取得是当前dialog的窗口，可以设置这个窗口的的属性。
            val window = payDialog?.window
            window?.setGravity(Gravity.BOTTOM) // 此处可以设置dialog显示的位置（底部）
            window?.setWindowAnimations(R.style.dialogStyle) // 添加动画
            // Zero decor padding plus MATCH_PARENT width below make the sheet span the screen edge
            // to edge at the bottom.
            window?.decorView?.setPadding(0, 0, 0, 0)
            val params = window?.attributes

            //设置窗口宽度，高度
            params?.width = WindowManager.LayoutParams.MATCH_PARENT // 宽度全屏显示
            params?.height = WindowManager.LayoutParams.WRAP_CONTENT

            window?.attributes = params
            // The non-null assertions hold because payDialog was assigned earlier in this same
            // block on the same thread.
            payDialog!!.setContentView(view)
            payDialog!!.show()
        }
    }

    /**
     * true selects Alipay and false selects WeChat; unlike doPay this runs on the caller's thread
     * without runOnMain.
     */
    fun doPayShop(
        payNo: String,
        totalAmount: Double, type: Boolean,
        subject: String = "示例小店商品支付"/*支付昵称*/,
        body: String = "示例小店商品支付"/*详细描述*/
    ) {
        Log.e("TAG=type", type.toString())
        if (type) {
            doAliPay(payNo, totalAmount, subject, body)
        } else {
            doWxPay(payNo, totalAmount, subject, body)
        }
    }

    /**
     * Same channel choice as doPayShop, but posted to the main thread first.
     */
    fun doPay(
        payNo: String,
        totalAmount: Double,
        isAliPay: Boolean,
        subject: String = "示例小店商品支付"/*支付昵称*/,
        body: String = "示例小店商品支付"/*详细描述*/
    ) {
        runOnMain {
            if (isAliPay) {
                doAliPay(payNo, totalAmount, subject, body)
            } else {
                doWxPay(payNo, totalAmount, subject, body)
            }
        }
    }

    /**
     * 使用微信支付
     */
    fun doWxPay(
        payNo: String,
        totalAmount: Double,
        subject: String,
        body: String
    ) {
        // Amounts below 0.01 are raised to 0.01, so 0.0 becomes 0.01, and that raised value is
        // also stored in BaseApplication later.
        var total_amount = totalAmount
        if (total_amount < 0.01) {
            total_amount = 0.01//设置微信最小支付
        }

        val obj = JSONObject()
        obj.put("payno", payNo)
        // The amount is sent as a Double here, while doAliPay sends a two-decimal string.
        obj.put("totalcast", total_amount)
        obj.put("desc", subject)//支付描述

        val url = HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/wxpay/pay"
        val json = obj.toString()
        ResultModel.getResultBeanByPost(url, json, object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // The backend marks success only with code "1"; any other code just shows its
                // message.
                if (data.code != "1") {
                    showToast(data.message!!)
                } else {
                    // On success, data.data is a JSON object whose keys supply the PayReq fields
                    // below.
                    val payJson = JSONObject.parseObject(data.data)

                    //设置微信支付
                    var wx_api: IWXAPI?
                    if (BaseApplication.wx_api == null) {
                        wx_api = WXAPIFactory.createWXAPI(getContext(), BaseApplication.WX_APP_ID, true)
                        BaseApplication.wx_api = wx_api
                        wx_api!!.registerApp(BaseApplication.WX_APP_ID)
                    } else {
                        wx_api = BaseApplication.wx_api
                    }

                    // Each field is copied by key from the backend JSON; a missing key leaves that
                    // field null.
                    val req = PayReq()
                    req.appId = payJson.getString("appid")
                    req.partnerId = payJson.getString("partnerid")
                    req.prepayId = payJson.getString("prepayid")
                    req.packageValue = payJson.getString("package")
                    req.nonceStr = payJson.getString("noncestr")
                    req.timeStamp = payJson.getString("timestamp")
                    req.sign = payJson.getString("sign")

                    // sendReq returns no payment result, so the view and the raised amount are
                    // stored in BaseApplication after the request is sent.
                    wx_api!!.sendReq(req)
                    //设置绑定的View
                    BaseApplication.bindPayView = this@PayView
                    //设置支付金额
                    BaseApplication.totalAmount = total_amount
                }
            }

            override fun onFailure(msg: String) {
                showToast(msg)
            }

            override fun onError() {
                showErr()
            }

            // No work is needed after the request, whether it succeeds or fails.
            override fun onComplete() {}
        })

    }

    /**
     * 使用银联支付
     */
    fun doYlPay(
        payNo: String,
        totalAmount: Double,
        subject: String,
        body: String
    ) {
        // All arguments are ignored; this channel only shows a notice.
        showToast("暂时不支持该支付方式")
    }

    /**
     * 使用支付宝支付
     */
    fun doAliPay(
        payNo: String,
        totalAmount: Double,
        subject: String,
        body: String
    ) {
        val obj = JSONObject()
        obj.put("payno", payNo)//订单号
        obj.put("desc", subject)//支付描述

        // Same 0.01 floor as WeChat, then formatted with "#0.00", so 12.5 becomes "12.50" and
        // 0.004 becomes "0.01".
        var total_amount = totalAmount
        if (total_amount < 0.01) {
            total_amount = 0.01
        }
        obj.put("totalcast", DecimalFormat("#0.00").format(total_amount))//支付多少钱

        Log.e("TAG==obj", obj.toString())
        val url = HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/alipay/pay"
        val json = obj.toString()
        ResultModel.getResultBeanByPost(url, json, object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                Log.e("TAG=", data.toString())
                if (data.code != "1") {
                    showToast(data.message!!)
                } else {
                    // Payment starts only if the order string is non-null, non-empty and not "[]";
                    // otherwise nothing happens and neither callback fires.
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val orderInfo = data.data

                        Log.e("TAG==orderInfo", orderInfo.toString())
                        //建立异步
                        Thread(Runnable {
                            //调用Ali支付接口
                            val alipay = PayTask(getContext() as Activity)
                            // payV2 blocks until the user leaves the Alipay flow, which is why it
                            // runs on a new thread; PayTask needs getContext to be an Activity.
                            val result = alipay.payV2(orderInfo, true)

                            // "9000" calls paySuccess with the raised amount and type "Ali"; any
                            // other status, including a missing key, calls payCancel, and both are
                            // called from this worker thread.
                            val resultStatus = result["resultStatus"]

                            // 判断resultStatus 为9000则代表支付成功
                            if (resultStatus == "9000") {
                                //支付成功
                                paySuccess(total_amount, "Ali")
                            } else {
                                //支付失败
                                payCancel("支付已取消")
                            }
                        }).start()
                    }
                }
            }

            override fun onFailure(msg: String) {
                showToast(msg)
            }

            override fun onError() {
                showErr()
            }

            override fun onComplete() {}
        })
    }

    /**
     * 无需支付
     */
    fun doNoMoneyPay(payNo: String, totalAmount: Double) {
        // Confirms a zero-amount order with the payment number and api_token without going through
        // any payment channel.
        runOnMain {
            val obj = JSONObject()
            obj.put("payno", payNo)
            obj.put("api_token", DataUtils.api_token)

            val url = HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/order/ZeroOrders"
            val json = obj.toString()
            ResultModel.getResultBeanByPost(url, json, object : BaseContract<ResultBean> {
                override fun onSuccess(data: ResultBean) {
                    if (data.code != "1") {
                        showToast(data.message!!)
                        // A rejected confirmation both shows the message and reports it through
                        // payCancel.
                        payCancel(data.message!!)
                    } else {
                        Log.e("TAG==orderInfo", data.data.toString())
                        runOnMain {
                            // Reports success with the amount passed in and type "1".
                            paySuccess(totalAmount, "1")
                        }
                    }
                }

                override fun onFailure(msg: String) {
                    showToast(msg)
                }

                override fun onError() {
                    showErr()
                }

                override fun onComplete() {}
            })
        }
    }

    /**
     * Starts payment for an existing order: the backend returns the pay number and amount for the
     * order id.
     */
    fun orderNoPay(orderId: String, totalAmount: Double) {
        runOnMain {
            val obj = JSONObject()
            obj.put("oid", orderId)
            obj.put("api_token", DataUtils.api_token)

            val url = HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/order/payNo"
            val json = obj.toString()
            ResultModel.getResultBeanByPost(url, json, object : BaseContract<ResultBean> {
                override fun onSuccess(data: ResultBean) {
                    if (data.code != "1") {
                        showToast(data.message!!)
                    } else {
                        val orderInfo = data.data
                        Log.e("TAG==orderInfo", orderInfo.toString())
                        runOnMain {
                            // These defaults remain if parsing fails, giving an amount of 0.00 and
                            // an empty pay number.
                            var myPayMoney = 0.00
                            var payDhNo = ""
                            try {
                                val jsonObject = org.json.JSONObject(data.data)
                                myPayMoney = jsonObject.get("pay_money").toString().toDouble()
                                payDhNo = jsonObject.get("pay_no").toString()
                            } catch (e: Exception) {
                                // 解析失败时支付单号为空
                                payDhNo = ""
                            }
                            //确认支付
                            if (!TextUtils.isEmpty(orderInfo)) {
                                // The branch uses the caller's totalAmount, while the server's
                                // pay_money is what gets passed on: a totalAmount of 0 confirms as
                                // free, and 30 opens the dialog charging pay_money.
                                if (totalAmount <= 0.00) {
                                    doNoMoneyPay(payDhNo, myPayMoney)
                                } else {
                                    doPayDialog(payDhNo, myPayMoney)
                                }
                            } else {
                                // Empty order data from the backend is reported as a failed
                                // payment.
                                payCancel("支付失败")
                            }
                        }
                    }
                }

                override fun onFailure(msg: String) {
                    showToast(msg)
                }

                override fun onError() {
                    showErr()
                }

                override fun onComplete() {}
            })
        }
    }
}
