/*
 * Drives one tab of an order list and the actions a user can take on an order in it. initData
 * builds a paged GET to fetch orders, either all of them or those with one status, and feeds the
 * rows to the adapter. toPay either asks the server for a payment number and opens the pay dialog,
 * or rebuilds the order lines as cart entries and opens OrderPayActivity. toCanle and toRecivied
 * first confirm through a dialog, then POST a new state to modifyById. The context and adapter
 * that initData stores are reused by later callbacks, so initData is expected to run first; a
 * failure message of "login" sends the user to the login screen.
 */
package com.garrolia.deyanshop.presenter

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.OrderPayActivity
import com.garrolia.deyanshop.ui.adapter.OrderGroupChildAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.OrderView
import com.garrolia.deyanshop.view.PayView
import okhttp3.HttpUrl
import java.util.Date

/**
 * Callbacks cast the stored context to BaseActivity, so the context passed to initData has to be a
 * BaseActivity or those casts throw.
 */
class OrderGroupChildPresenter: BasePresenter<OrderView>() {
    var context:Context? = null
    var adapter: OrderGroupChildAdapter? = null
     /**
      * Holds the last page number that returned at least one row; an empty page leaves it
      * unchanged.
      */
     var pageCurrent:Int = 1
     /**
      * Set after each load: true only when the last page came back full, that is, with 10 or more
      * rows.
      */
     var isLoadMore:Boolean = true
    /**
     * Read by toCanle, where a value of 2 means the order is paid and turns cancellation into an
     * info alert.
     */
    var statu:Int? = null
    val userBean: UserBean? = DataUtils.getUserBean()
    var datas: MutableList<OrderBean>? = mutableListOf()
    fun initData(type:Int,page:Int,context: Context,adapter: OrderGroupChildAdapter?){
        this.context = context
        this.adapter = adapter
        // The type selects the endpoint: 0 queries every order of the user with no status filter,
        // and any other value queries by status and also sends status=type, so type 3 sends
        // status=3.
        var str = "${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V3}/order/queryByStatus"
        if (type==0){
            str = "${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V3}/order/queryByUserId"
        }
        // HttpUrl.parse returns null for a malformed URL, and the !! then throws before any
        // request is sent.
        val url = HttpUrl.parse(str)!!
        val newBuilder = url.newBuilder()
        val api_token = DataUtils.getApi_token()
        newBuilder.addQueryParameter("api_token",api_token)
        newBuilder.addQueryParameter("pagesize","10")
        newBuilder.addQueryParameter("page",page.toString())
        if (type!=0){
            newBuilder.addQueryParameter("status",type.toString())
        }
        val furl = newBuilder.build().toString()
        ResultModel.getResultBeanByGet(furl,object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    val pojo = JSONObject.parseObject(data?.data)
                    if (pojo != null) {
                        // When the inner data field is missing or an empty string, nothing on
                        // screen changes, not even for page 1.
                        if (pojo.get("data") != null && pojo.get("data") != "" && pojo.get("data") != "[]") {
                            val list = JSONObject.parseArray(pojo.get("data").toString(), OrderBean::class.java)
                            (context as BaseActivity).runOnUiThread {
                                // For example, 10 rows leave isLoadMore true and 7 rows set it to
                                // false.
                                isLoadMore = (list != null && list.size >= 10)
                                if (list != null && list.size > 0) {
                                    pageCurrent = page
                                    // Page 1 replaces the list and later pages append to it, so
                                    // reloading page 1 resets what is shown.
                                    if (pageCurrent == 1) {
                                        adapter?.setData(list)
                                    } else {
                                        adapter?.appendToList(list)
                                    }
                                } else {
                                    // An empty first page clears the list, while an empty later
                                    // page leaves the rows that are already loaded.
                                    if (page == 1) {
                                        adapter?.clear()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The !! throws if the server sends a non-success code without a message.
                    getView()?.showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // The exact string "login" marks an expired session. Any other text is shown as a
                // toast.
                if(msg=="login"){
                    (context as BaseActivity).runOnMain {
                        (context as BaseActivity).showUserLogin()
                    }
                }else{
                    getView()?.showToast(msg)
                }
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {

            }

        })
    }
    fun toPay(orderBean: OrderBean){
        // A null state falls back to 2, so only an explicit 0 stops payment with the invalid-goods
        // toast.
        if(orderBean.state?:2==0){
            getView()?.showToast("商品已失效")
            return
        }else if(orderBean.modify != 0){
            //获取支付号重新支付
            val api_token = DataUtils.getApi_token()
            // Orders with a nonzero modify flag get a fresh payment number from the server instead
            // of rebuilding the cart.
            val url = HttpUrl.parse("${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V3}/order/payNo")!!
            val newBuilder = url.newBuilder()
            newBuilder.addQueryParameter("id",orderBean.id.toString())
            newBuilder.addQueryParameter("api_token",api_token)
            val furl = newBuilder.build().toString()
            ResultModel.getResultBeanByGet(furl,object : BaseContract<ResultBean> {
                override fun onSuccess(data: ResultBean) {
                    if (data.code=="1"){
                        // A missing or blank payment number skips the dialog without any message.
                        if (data.data!=null&&data.data!=""){
                            val pay_no = data.data.toString()
                            (getView() as PayView).doPayDialog(pay_no,orderBean.pay_money)
                        }
                    }else{
                        getView()!!.showToast(data.message!!)
                    }
                }

                override fun onFailure(msg: String) {
                    if (msg=="login"){
                        getView()!!.runOnMain {
                            (context as BaseActivity).runOnMain {
                                (context as BaseActivity).showUserLogin()
                            }
                        }
                    }else{
                        getView()?.showToast(msg)
                    }
                }

                override fun onError() {
                    getView()?.showErr()
                }

                override fun onComplete() {

                }
            })
        }else{
            //重新支付
            val data = mutableMapOf<Int,CarBean>()
            // Each order detail becomes one cart entry keyed by its index, so three details give
            // keys 0, 1 and 2. A null details list or a null parent_id throws here.
            for(x in 0 until orderBean.details!!.size){
                val bean = CarBean().apply {
                    this.id = x
                    this.goodsid = orderBean.details!![x].goodsid
                    this.`object` = orderBean.user_type
                    this.num = orderBean.details!![x].num
                    this.created_at = Date()
                    this.img = orderBean.details!![x].img
                    this.goods_name = orderBean.details!![x].goods_name
                    this.key_id = orderBean.details!![x].spec_key
                    this.key_name = orderBean.details!![x].spec_key_name
                    this.price = orderBean.details!![x].price
                    this.seller_name = orderBean.seller_name
                    this.sellerid = orderBean.sellerid
                    this.parent_id = orderBean.parent_id!!
                    // A null fare makes !! throw, and the catch turns that into 0.0.
                    this.fare = try {
                        orderBean.fare!!
                    }catch (e:Exception){
                        0.0
                    }
                }
                data[x] = bean
            }
            // The rebuilt cart goes into the shared DataUtils store under "postCar" before
            // OrderPayActivity opens with buytype "paylist" and the order id.
            DataUtils.getDatas()["postCar"] = data
            val bundle = Bundle().apply {
                putString("buytype","paylist")
                putInt("oid",orderBean.id!!)
            }
            getView()!!.openActivityBySingleTop(OrderPayActivity::class.java,bundle)
        }
    }
    fun toCanle(orderBean: OrderBean){
        // Orders marked with statu 2 only get an alert, and no request is sent.
        if (statu != 2){
            getView()!!.showDiyAlertDialog("提示","确认取消订单？","取消", DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            },"确认取消", DialogInterface.OnClickListener { dialog, which ->
                val api_token = DataUtils.getApi_token()
                // The id, token and target state travel in the JSON body. State "0" is used for
                // cancelling.
                val jsonObject = JSONObject()
                jsonObject.put("id",orderBean.id.toString())
                jsonObject.put("api_token",api_token)
                jsonObject.put("state","0")
                val url = HttpUrl.parse("${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V3}/order/modifyById")!!
                val newBuilder = url.newBuilder()
                // The builder adds no query parameters, so the URL stays as parsed and all fields
                // are in the body.
                val furl = newBuilder.build().toString()
                ResultModel.getResultPostBeanByPost(furl,jsonObject.toString(),object :BaseContract<ResultPostBean>{
                    override fun onSuccess(data: ResultPostBean) {
                        if (data.code == "1") {
                            getView()?.showToast("订单取消成功")
                            // After a successful cancel, the view is asked to reload its list on
                            // the main thread instead of having the row edited locally.
                            getView()!!.runOnMain {
                                getView()?.updateList()
                            }
                        } else {
                            getView()?.showToast(data.message!!)
                        }
                    }

                    override fun onFailure(msg: String) {
                        if(msg=="login"){
                            getView()!!.runOnMain {
                                (context as BaseActivity).runOnMain {
                                    (context as BaseActivity).showUserLogin()
                                }
                            }
                        }else{
                            getView()?.showToast(msg)
                        }
                    }

                    override fun onError() {
                        getView()?.showErr()
                    }

                    override fun onComplete() {
                        TODO("not implemented")
                    }

                })
            })
        }else{
            getView()!!.showAlertDialog("提示","您已经支付该订单，如需取消订单，请联系客服取消")
        }
    }

    fun toRecivied(orderBean: OrderBean){
        getView()!!.showDiyAlertDialog("收货确认","请确认已经收到货物！", "取消", DialogInterface.OnClickListener {
                dialog, which ->
            dialog.dismiss()
        },"确认收货", DialogInterface.OnClickListener { dialog, which ->
            val api_token = DataUtils.getApi_token()
            val jsonObject = JSONObject()
            // Same request as cancelling, but with state "4", which confirms that the goods were
            // received.
            jsonObject.put("id",orderBean?.id.toString())
            jsonObject.put("api_token",api_token)
            jsonObject.put("state","4")
            val url = HttpUrl.parse("${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V3}/order/modifyById")!!
            val newBuilder = url.newBuilder()
            val furl = newBuilder.build().toString()
            ResultModel.getResultPostBeanByPost(furl,jsonObject.toString(),object :BaseContract<ResultPostBean>{
                override fun onSuccess(data: ResultPostBean) {
                    if (data.code == "1") {
                        getView()?.showToast("收货成功")
                        getView()!!.runOnMain {
                            // A confirmed receipt removes the order from the local list and from
                            // the adapter on the main thread, without reloading from the server.
                            datas!!.remove(orderBean)
                            adapter?.removeItem(orderBean)
                        }
                    } else {
                        getView()?.showToast(data.message!!)
                    }
                }

                override fun onFailure(msg: String) {
                    if(msg=="login"){
                        getView()!!.runOnMain {
                            (context as BaseActivity).runOnMain {
                                (context as BaseActivity).showUserLogin()
                            }
                        }
                    }else{
                        getView()?.showToast(msg)
                    }
                }

                override fun onError() {
                    getView()?.showErr()
                }

                override fun onComplete() {

                }

            })
        })
    }

    fun itemClick(no:String){
    }
}
