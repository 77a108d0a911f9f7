/*
 * Drives an order detail screen: it loads one order over HTTP and feeds it to the view, then
 * handles the actions taken on it, namely paying, confirming receipt, cancelling and listing the
 * people in a group purchase. Every request carries the shared DataUtils.api_token. Every callback
 * follows the same pattern: code "1" is success, any other code shows the server message, and a
 * "login" failure opens the login prompt. Confirming receipt and cancelling both post a new state
 * and then call init again so the screen redraws. Merged payment hands its cart through the shared
 * DataUtils.datas map rather than the bundle.
 */
package com.garrolia.deyanshop.presenter

import android.content.DialogInterface
import android.os.Bundle
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.PeopleBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.ui.activity.OrderPayActivity
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.OrderDetailView
import com.garrolia.deyanshop.view.PayView
import okhttp3.HttpUrl
import java.util.Date
import java.util.LinkedHashMap

/**
 * Bound to an OrderDetailView through BasePresenter, which supplies the nullable view used
 * throughout.
 */
class OrderDetailPresenter : BasePresenter<OrderDetailView>() {

    /**
     * Builds the v3 order/queryById GET URL with oid and api_token as query parameters; a code "1"
     * reply is parsed into an OrderBean and pushed to the view.
     */
    fun init(oid: String) {
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/order/queryById")
        val newBuilder = url!!.newBuilder()
        val requestUrl = newBuilder
                .addQueryParameter("oid", oid)
                .addQueryParameter("api_token", DataUtils.api_token)
                .build()
        ResultModel.getResultBeanByGet(requestUrl.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    view?.showToast(data.message!!)
                } else {
                    // A null, blank or "[]" payload returns without touching the view, so the
                    // screen keeps whatever it last showed.
                    if (data.data == null || data.data == "" || data.data == "[]") {
                        return
                    }

                    val orderBean = JSONObject.parseObject(data.data, OrderBean::class.java)


                    // Items are set before the order itself, and details must be non-null here.
                    view!!.setItems(orderBean.details!!)
                    view!!.setOrder(orderBean)
                }
            }

            override fun onFailure(msg: String) {
                // The literal "login" failure message marks an expired or missing session, so the
                // login prompt is posted to the main thread instead of shown as a toast.
                if (msg == "login") {
                    view!!.runOnMain(Runnable { view?.runOnMain(Runnable { view?.showUserLogin() }) })
                } else {
                    view?.showToast(msg)
                }

            }

            // onError is the transport-level failure path and shows the generic error view instead
            // of a message.
            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {

            }
        })

    }


    /**
     * Chooses one of three payment paths: state 0 blocks payment, modify 0 rebuilds a cart for the
     * pay screen, and anything else requests a pay number from the server.
     */
    fun toPay(orderBean: OrderBean, isAliPay: Boolean) {
        // State is tested first, so an order with state 0 is refused even when modify is also 0.
        if (orderBean.state != null && orderBean.state == 0) {//部分订单商品已失效则
            view?.showToast("商品已失效")
        } else if (orderBean.modify != null && orderBean.modify == 0) {//多单合并支付
            // Keys are the detail indices and equal each CarBean id; for example, two details give
            // keys 0 and 1, and the LinkedHashMap keeps that order.
            val map = LinkedHashMap<Int, CarBean>()
            for (i in orderBean.details!!.indices) {
                val c = CarBean()
                c.id = i
                c.goodsid = orderBean.details!![i].goodsid
                c.`object` = orderBean.user_type
                c.num = orderBean.details!![i].num
                // The creation time is the moment of this call, not the order's own time.
                c.created_at = Date()
                c.img = orderBean.details!![i].img
                c.goods_name = orderBean.details!![i].goods_name
                c.key_id = orderBean.details!![i].spec_key
                c.key_name = orderBean.details!![i].spec_key_name
                c.price = orderBean.details!![i].price
                c.seller_name = orderBean.seller_name
                c.sellerid = orderBean.sellerid
                map[i] = c
            }
            // The map is written to the shared store before the activity opens; the bundle carries
            // only the "paylist" buy type and the order id.
            DataUtils.datas["postCar"]=(map)
            val bundle = Bundle()
            bundle.putString("buytype", "paylist")
            bundle.putInt("oid", orderBean.id!!)
            view!!.openActivityBySingleTop(OrderPayActivity::class.java, bundle)
        } else {
            // Same URL scheme as init, but the endpoint is order/payNo keyed by the order id.
            val newBuilder = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/order/payNo")!!.newBuilder()
            val requestUrl = newBuilder
                    .addQueryParameter("oid", orderBean.id.toString())
                    .addQueryParameter("api_token", DataUtils.api_token)
                    .build()
            ResultModel.getResultBeanByGet(requestUrl.toString(), object : BaseContract<ResultBean> {
                override fun onSuccess(data: ResultBean) {
                    if (data.code != "1") {
                        view!!.showToast(data.message!!)
                    } else {
                        // Unlike init, a "[]" payload is not filtered out here.
                        if (data.data == null || data.data == "") {
                            return
                        }
                        // The pay number, the order's pay_money and the chosen channel go to
                        // doPay, so the bound view must also implement PayView.
                        val payNo = data.data.toString()
                        val orderPrice = orderBean.pay_money
                        (view as PayView).doPay(payNo, orderPrice, isAliPay)

                    }
                }

                override fun onFailure(msg: String) {
                    if (msg == "login") {
                        view!!.runOnMain(Runnable { view?.runOnMain(Runnable { view?.showUserLogin() }) })
                    } else {
                        view?.showToast(msg)
                    }

                }

                override fun onError() {
                    view?.showErr()
                }

                override fun onComplete() {

                }
            })
        }
    }


    /**
     * Asks for confirmation first; the negative button only dismisses, and the request is sent
     * only from the positive button.
     */
    fun toRecivied(orderBean: OrderBean) {
        view!!.showDiyAlertDialog("收货确认", "请确认已经收到货物！", "取消", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }, "确认收货", DialogInterface.OnClickListener { dialog, which ->
            //修改订单
            val data = JSONObject()
            // The POST body is a JSON string carrying id, api_token and the new state, all as
            // strings; the URL itself has no query parameters.
            data.put("id", orderBean.id.toString())
            data.put("api_token", DataUtils.api_token)
            // State "4" is the value sent for a received order.
            data.put("state", "4")
            val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/order/modifyById")
            val requestUrl = url!!.newBuilder().build()
            ResultModel.getResultPostBeanByPost(requestUrl.toString(), data.toString(), object : BaseContract<ResultPostBean> {
                override fun onSuccess(data: ResultPostBean) {
                    if (data.code != "1") {
                        view?.showToast(data.message!!)
                    } else {
                        view?.showToast("收货成功")

                        // Re-running init reloads the order so the view reflects the new state.
                        view!!.runOnMain(Runnable { init(orderBean.id.toString()) })
                    }
                }

                override fun onFailure(msg: String) {
                    if (msg == "login") {
                        view!!.runOnMain(Runnable { view?.runOnMain(Runnable { view?.showUserLogin() }) })
                    } else {
                        view?.showToast(msg)
                    }
                }

                override fun onError() {
                    view?.showErr()
                }

                override fun onComplete() {

                }
            })
        })
    }


    /**
     * State 2 gets only an information dialog and no request; every other state goes through a
     * confirmation dialog that posts state "0" to the same modifyById endpoint used for receipt.
     */
    fun toCanle(orderBean: OrderBean) {
        if (orderBean.state == 2) {
            view!!.showAlertDialog("提示", "您已经支付该订单，如需取消订单，请联系客服取消")
        } else {
            view!!.showDiyAlertDialog("提示", "确认取消订单？", "取消", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }, "确认取消", DialogInterface.OnClickListener { dialog, which ->
                //修改订单为作废
                val api_token = DataUtils.api_token
                val data = JSONObject()
                data.put("id", orderBean.id.toString())
                data.put("api_token", api_token)
                data.put("state", "0")
                val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/order/modifyById")
                val requestUrl = url!!.newBuilder().build()
                ResultModel.getResultPostBeanByPost(requestUrl.toString(), data.toString(), object : BaseContract<ResultPostBean> {
                    override fun onSuccess(data: ResultPostBean) {
                        if (data.code != "1") {
                            view?.showToast(data.message!!)
                        } else {
                            view?.showToast("订单取消成功")
                            // Reloads through init on the main thread, as the receipt flow does.
                            view!!.runOnMain(Runnable { init(orderBean.id.toString()) })
                        }
                    }

                    override fun onFailure(msg: String) {
                        if (msg == "login") {
                            view!!.runOnMain(Runnable { view?.runOnMain(Runnable { view?.showUserLogin() }) })
                        } else {
                            view?.showToast(msg)
                        }
                    }

                    override fun onError() {

                        view?.showErr()
                    }

                    override fun onComplete() {

                    }
                })
            })
        }

    }


    /**
     * Queries order/queryOrderId with the order id, the goods id gid and api_token to fetch the
     * members of a group purchase.
     */
    fun getTuanList(oid: String, gid: Int) {

        val api_token = DataUtils.api_token
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/order/queryOrderId")
        val newBuilder = url!!.newBuilder()
        val requestUrl = newBuilder
                .addQueryParameter("oid", oid)
                .addQueryParameter("gid", gid.toString())
                .addQueryParameter("api_token", api_token)
                .build()
        ResultModel.getResultBeanByGet(requestUrl.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {

                if (data.code != "1") {
                    view?.showToast(data.message!!)
                } else {
                    if (data.data == null || data.data == "" || data.data == "[]") {
                        return
                    }
                    // The payload is read with org.json to take its "user" member, whose text is
                    // then parsed by fastjson; for example, {"user":[{..},{..}]} yields a list of
                    // two PeopleBean.
                    val json = JSONObject.parseArray(org.json.JSONObject(data.data).get("user").toString(), PeopleBean::class.java)
                    if (json != null) {
                        // Unlike init's setItems, this update is explicitly posted to the main
                        // thread.
                        view?.runOnMain(Runnable { view?.setTuanPeople(json) })
                    }

                }
            }

            override fun onFailure(msg: String) {

                if (msg == "login") {
                    view!!.runOnMain(Runnable { view?.runOnMain(Runnable { view?.showUserLogin() }) })
                } else {
                    view?.showToast(msg)
                }
            }

            override fun onError() {
                view?.showErr()
            }

            // No final step is needed, because each outcome is handled in its own callback.
            override fun onComplete() {

            }
        })
    }
}
