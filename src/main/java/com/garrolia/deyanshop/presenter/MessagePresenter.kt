/*
 * Loads a message list from a server, marks which messages the user has already paid for, and
 * binds the result to a ListView. getPayMessageList is the entry point: it refills payList from
 * the pay-query endpoint and then calls initData, which fetches the messages and hands them to
 * showUI on the main thread. The shared payList decides what a tap on a paid message does. Free
 * messages, and paid ones already in payList, open the detail screen. Other paid messages open a
 * purchase dialog, or the login screen when the user flag is -10.
 */
package com.garrolia.deyanshop.presenter

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.MessageBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.ui.activity.MessageDetailedActivity
import com.garrolia.deyanshop.ui.adapter.MessageAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.StrinngUtils
import com.garrolia.deyanshop.view.PayView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import okhttp3.HttpUrl

/**
 * Presenter bound to a BaseView. goPay also casts that view to PayView, so the bound view must
 * implement both.
 */
class MessagePresenter : BasePresenter<BaseView>() {

    //判断哪些消息已经支付
    val payList: MutableList<Int> = ArrayList()


    fun initMessageData(list: ListView, message_null_img: ImageView) {
        var messageBeanList: List<MessageBean> = ArrayList()
        var messageBeanList2: List<MessageBean> = ArrayList()
        var messageBeanListBean: List<MessageBean> = ArrayList()

        var api_token = DataUtils.api_token
        // Builds the same URL as initData: the guest endpoint, or the v3 per-user query once a
        // non-empty api_token exists.
        var parseUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/messages/Tourist")!!.newBuilder();

        if (api_token != null && api_token != "") {
            parseUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/messages/queryByUid")!!.newBuilder()
                    .addQueryParameter("api_token", api_token)
                    .addQueryParameter("page", "1")
                    .addQueryParameter("pagesize", "1000");
        }
        var urlGet = parseUrl.build()
        messageBeanListBean.size
    }

    fun initData(list: ListView, message_null_img: ImageView) {
        var parseUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/messages/Tourist")!!.newBuilder();

        // Logged-in users get their own messages, requested as page 1 with pagesize 1000 so that
        // one request covers the whole list. Without a token, the v1 guest endpoint is used.
        if (DataUtils.api_token != null && DataUtils.api_token != "") {
            parseUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/messages/queryByUid")!!.newBuilder()
                    .addQueryParameter("api_token", DataUtils.api_token)
                    .addQueryParameter("page", "1")
                    .addQueryParameter("pagesize", "1000");
        }
        var urlGet = parseUrl.build();
        ResultModel.getResultBeanByGet(urlGet.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(resultBean: ResultBean) {
                // A code other than "1" is a server-side rejection, and its message is shown as a
                // toast.
                if (resultBean.code == "1") {
                    // Null, empty or "[]" data skips showUI entirely, so the list and the
                    // empty-state image keep whatever state they had before.
                    if (resultBean.data != null && resultBean.data != "" && resultBean.data != "[]") {
                        val messageBeanList = JSONObject.parseArray(resultBean.data, MessageBean::class.java)
                        // The data is parsed a second time as raw JSON objects so that is_pay can
                        // be read as a string and converted to an int. For example, "1" becomes 1.
                        // Element ii of the raw array lines up with element ii of the bean list.
                        val jsonArray = JSONObject.parseArray(resultBean.data)
                        for (ii in 0 until jsonArray.size) {
                            val ob = jsonArray[ii] as JSONObject
                            messageBeanList!![ii].is_pay = ob.getString("is_pay").toInt()
                        }
                        // Keeps the parsed list in the shared DataUtils.datas map under
                        // "messageList".
                        DataUtils.datas.put("messageList", messageBeanList!!)
                        showUI(messageBeanList, list, message_null_img)
                    }
                } else {
                    getView()?.showToast(resultBean.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // The model reports an expired or missing login as the literal message "login".
                // This presenter answers it with a login prompt instead of a toast.
                if (msg == "login") {
                    getView()!!.runOnMain(Runnable { getView()?.showUserLogin() })
                } else
                    getView()?.showToast(msg)
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {

            }
        })
    }

    /**
     * 展示数据
     */
    private fun showUI(messageBeanList: List<MessageBean>?, list: ListView, message_null_img: ImageView) {
        getView()!!.runOnMain(Runnable {

            // A null list shows the empty-state image. Otherwise the image is hidden and the list
            // is filled.
            if (messageBeanList == null) message_null_img.visibility = View.VISIBLE else {
                message_null_img.visibility = View.GONE
                // If the view has lost its context by the time this runs, nothing is bound.
                if (getView()?.getContext() == null) return@Runnable

                var contex = getView()?.getContext()!!


                var adapter = MessageAdapter(contex, messageBeanList!!, payList, ArrayList(), DataUtils.userBean!!)
                list.adapter = adapter
                // Measures row 0 with a zero spec, which is MeasureSpec UNSPECIFIED. That gives
                // the row its natural height.
                var view = adapter.getView(0, null, list)
                view.measure(0, 0)
                val params = list!!.getLayoutParams()
                // The list height is set to one row height times the row count, so every row is
                // laid out. For example, a 120 px row and 5 messages give 600 px. This assumes all
                // rows match the first one.
                params.height = view.measuredHeight * messageBeanList.size
                list!!.setLayoutParams(params)

                list.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                    if (messageBeanList[position].is_pay == 0) {//免费信息
                        val bundle = Bundle()
                        bundle.putInt("mid", messageBeanList[position].id!!)//消息id
                        bundle.putString("title", messageBeanList[position].title)
                        bundle.putString("content", messageBeanList[position].content)
                        bundle.putString("video", messageBeanList[position].video)
                        bundle.putInt("is_read", messageBeanList[position].is_read)
                        bundle.putSerializable("createdAt", messageBeanList[position].created_at!!)
                        getView()!!.openActivity(MessageDetailedActivity::class.java, bundle)
                    } else {//付费信息
                        // A user flag of -10 means not logged in, which sends the user to the login
                        // screen.
                        if (DataUtils.userBean!!.flag == -10) {//未登录
                            getView()!!.openActivityBySingleTop(LoginActivity::class.java)
                        } else {//已登录
                            // Paid messages open directly only if their id came back from the pay
                            // query. This depends on getPayMessageList having filled payList
                            // before initData ran.
                            if (payList.contains(messageBeanList[position].id)) {
                                val bundle = Bundle()
                                bundle.putInt("mid", messageBeanList[position].id!!)//消息id
                                bundle.putString("title", messageBeanList[position].title)
                                bundle.putString("content", messageBeanList[position].content)
                                bundle.putString("video", messageBeanList[position].video)
                                bundle.putInt("is_read", messageBeanList[position].is_read)
                                bundle.putSerializable("createdAt", messageBeanList[position].created_at!!)
                                getView()!!.openActivity(MessageDetailedActivity::class.java, bundle)
                            } else {
                                // Stores the id of the message being bought under "msgid" in
                                // DataUtils.datas before the purchase dialog opens.
                                DataUtils.datas.put("msgid", messageBeanList[position].id!!)
                                goPay(messageBeanList[position].money!!)
                            }

                        }
                    }
                }
            }
        })
    }

    //请求支付消息列表
    fun getPayMessageList(list: ListView, message_null_img: ImageView) {
        // Clears the list first, so ids from an earlier call cannot mark messages as paid after a
        // refresh.
        payList.clear()
        val urlGet = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/messagepay/queryByUid")!!.newBuilder()
                .addQueryParameter("api_token", DataUtils.api_token)
                .build()
        ResultModel.getResultBeanByGet(urlGet.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(resultBean: ResultBean) {
                if (resultBean.data != null && resultBean.data != "" && resultBean.data != "[]") {
                    val jsonArray = JSONObject.parseArray(resultBean.data)
                    for (ii in jsonArray) {
                        // Each pay record's mid string is parsed to an int. For example, "42" is
                        // stored as 42 and later matched against MessageBean.id.
                        payList!!.add(Integer.parseInt((ii as JSONObject).getString("mid")))
                    }
                }

                // initData is called only after payList is filled, and it runs even when no pay
                // records came back. The click handler built in showUI therefore always sees the
                // current set of paid ids.
                initData(list, message_null_img)
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    getView()!!.runOnMain(Runnable { getView()?.runOnMain { getView()?.showUserLogin() } })
                } else
                    getView()?.showToast(msg)
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {

            }
        })
    }

    companion object {
    }

    /**
     * 跳转支付
     */
    private fun goPay(money: Float) {
        getView()!!.runOnMain(Runnable {
            // A confirm dialog shows the price. Cancel just dismisses it, and confirm starts
            // payment.
            getView()!!.showDiyAlertDialog("温馨提示", "购买此消息需要" + money, "取消",
                    DialogInterface.OnClickListener { dialog, which -> dialog.cancel() }, "确定",
                    DialogInterface.OnClickListener { dialog, which ->
                        // 订单号：前缀 + 日期 + UUID 前 6 位
                        val order_num = "DHYREG" + SimpleDateFormat("yyyyMMdd").format(Date()) +
                                UUID.randomUUID().toString().replace("-", "").substring(0, 6)
                        ((getView() as PayView)).doPayDialog(order_num, java.lang.Double.parseDouble(StrinngUtils.format(money.toDouble())), "德元商城注册支付", "德元商城注册支付")

                    })
        })
    }



}
