/*
 * Loads a paged order list into a pull-to-refresh list view and handles the order actions started
 * from it: opening details, paying, cancelling and confirming receipt. selectStatus builds a base
 * query URL without paging, resets to page 1 and calls initData, which fills a new datas list and
 * attaches a new OrderListAdapter to it. Later pulls call initList, which clears or appends to
 * that same list and only notifies the adapter. page, totalPage, statu, datas and adapter are
 * shared by all these paths, so init and selectStatus must run before any pull, because initList
 * and initData dereference queryUrl and the list view with !!. Each request reports back through
 * BaseContract callbacks, and list changes are posted to the view's runOnMain.
 */
package com.garrolia.deyanshop.presenter

import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.OrderDetailActivity
import com.garrolia.deyanshop.ui.activity.OrderPayActivity
import com.garrolia.deyanshop.ui.adapter.OrderListAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.OrderView
import com.garrolia.deyanshop.view.PayView
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshListView
import okhttp3.HttpUrl
import java.util.Date

class OrderPresenter : BasePresenter<OrderView>() {

    val userBean: UserBean? = DataUtils.getUserBean()
    /**
     * Base order query URL carrying the token and filter parameters but no paging; null until
     * selectStatus sets it.
     */
    var queryUrl: HttpUrl? = null;
    /**
     * Status last passed to selectStatus; rows uses it to decide whether orders are split per
     * detail, toCanle uses it to decide whether cancelling is offered, and initData hands it to
     * each new adapter.
     */
    var statu: Int? = null
    /**
     * Current 1-based page; pull-down and selectStatus reset it to 1, and pull-up raises it only
     * while totalPage is greater.
     */
    var page: Int = 1;
    var pageSize: Int = 10;
    /**
     * Filled from the last_page field of each non-empty response and compared with page before
     * loading more.
     */
    var totalPage: Int = 0;
    /**
     * Rows shown by the adapter; initData puts a new list here on page 1, while initList clears
     * and appends to the existing one.
     */
    var datas: MutableList<OrderBean>? = mutableListOf()
    var pulltoRefreshListView: PullToRefreshListView? = null
    /**
     * Created only in initData after a non-empty first page, so before that the adapter calls in
     * initList do nothing.
     */
    var adapter: OrderListAdapter? = null

    /**
     * Binds the list view once: it sets the empty view, enables pulls at both ends and installs
     * the listener that drives paging.
     */
    fun init(list: PullToRefreshListView, view: View) {
        pulltoRefreshListView = list;
        list.setEmptyView(view)
        // BOTH enables pull-down and pull-up, so both listener callbacks below can fire.
        list.setMode(PullToRefreshBase.Mode.BOTH)
        list.setScrollingWhileRefreshingEnabled(true)
        if (pulltoRefreshListView != null) {
            pulltoRefreshListView!!.setScrollingWhileRefreshingEnabled(true);
        }

        if (pulltoRefreshListView != null) {

            pulltoRefreshListView!!.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<ListView> {
                override fun onPullDownToRefresh(refreshView: PullToRefreshBase<ListView>?) {
                    // 刷新状态代码
                    page = 1;
                    // Page 1 makes initList clear datas before adding rows, so a pull-down
                    // replaces the list instead of extending it.
                    initList()
                }

                override fun onPullUpToRefresh(refreshView: PullToRefreshBase<ListView>?) {

                    // With totalPage 3, a pull-up on page 2 loads page 3, and a pull-up on page 3
                    // takes the else branch without a request.
                    if (totalPage > page) {
                        // 刷新状态代码
                        page++;
                        initList()
                    } else {

                        // The refresh indicator is ended from a background task that posts back to
                        // the main thread, so the call runs after this callback has returned
                        // rather than inside it.
                        AsyncTask.execute {
                            getView()?.let {
                                it.runOnMain {
                                    pulltoRefreshListView?.onRefreshComplete()
                                }
                            }
                        }
                        getView()?.let {
                            it.showToast("没有更多数据")
                        }

                    }
                }

            })
        }
    }

    /**
     * Reloads the current page for a pull; unlike initData it keeps the same datas and adapter,
     * ends the refresh indicator on every outcome and leaves the empty image alone.
     */
    fun initList() {
        // setQueryParameter replaces any page or pagesize already on queryUrl, so the same base
        // URL serves every page. selectStatus must have set queryUrl first.
        val url = queryUrl!!.newBuilder().setQueryParameter("pagesize", pageSize.toString())
            .setQueryParameter("page", page.toString())
            .build()

        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // Only code "1" counts as success; any other code shows the server message, which
                // must be non-null.
                if (data.code == "1") {
                    // An empty payload leaves totalPage as it was and empties the list on page 1.
                    if (data.data == null || data.data == "" || data.data == "[]") {
                        getView()?.let {
                            it.runOnMain {
                                if (page == 1) datas?.clear()
                                adapter?.notifyDataSetChanged()
                                pulltoRefreshListView?.onRefreshComplete()
                            }
                        }
                        return
                    }
                    val jsonObject = JSONObject.parseObject(data.data)
                    // getIntValue gives 0 when last_page is absent, and then the next pull-up
                    // finds no further pages.
                    totalPage = jsonObject.getIntValue("last_page")
                    val list = JSONObject.parseArray(
                        jsonObject.getString("data"),
                        OrderBean::class.java
                    )
                    // The rows are built on the callback's thread; only the list change and the
                    // adapter notification are posted to the main thread.
                    val rows = rows(list)
                    getView()?.let {
                        it.runOnMain {
                            // Page 1 replaces the earlier rows, and any later page is appended
                            // after them.
                            if (page == 1) {
                                datas?.clear()
                            }
                            datas?.addAll(rows)
                            adapter?.notifyDataSetChanged()
                            pulltoRefreshListView?.onRefreshComplete()
                        }
                    }
                } else {
                    getView()?.let {
                        it.runOnMain { pulltoRefreshListView?.onRefreshComplete() }
                        it.showToast(data.message!!)
                    }
                }
            }

            override fun onFailure(msg: String) {
                // Ending the indicator first means a failed request never leaves the list stuck in
                // its refreshing state.
                getView()?.runOnMain { pulltoRefreshListView?.onRefreshComplete() }
                // The text "login" from the model makes the view show its login screen; any other
                // text is shown as a toast.
                if (msg == "login") {
                    getView()?.let {
                        it.runOnMain {
                            getView()?.let {
                                it.runOnMain {
                                    getView()?.let {
                                        it.showUserLogin()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    getView()?.let {
                        it.showToast(msg)
                    }
                }
            }

            // A transport error also ends the refresh indicator before the view shows its generic
            // error.
            override fun onError() {
                getView()?.let {
                    it.runOnMain { pulltoRefreshListView?.onRefreshComplete() }
                    it.showErr()
                }
            }

            override fun onComplete() {

            }

        })
    }

    /**
     * Picks the endpoint from status, builds the base query URL, and loads page 1 through
     * initData, which also controls nullImg.
     */
    fun selectStatus(status: Int?, type: Int, nullImg: ImageView) {
        // For example, status 2 with type 1 queries queryByState with state=2 and flag=1, while
        // status 0 with type 1 queries queryAllOrders with type=1 and no state.
        if (status == null || status != 0) {
            statu = status
            val api_token = DataUtils.api_token
            // HttpUrl.parse returns null for text it cannot read as a URL, and the !! then throws.
            queryUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3+"/order/queryByState")!!.newBuilder()
                .addQueryParameter("api_token",api_token)
                .addQueryParameter("state",statu.toString())
                .addQueryParameter("flag",type.toString())
                .build()
        } else {
            val api_token = DataUtils.api_token
            queryUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3+"/order/queryAllOrders")!!.newBuilder()
                .addQueryParameter("api_token",api_token)
                .addQueryParameter("type",type.toString())
                .build()
        }
        // A new status starts again from page 1.
        page = 1
        initData(nullImg)

    }


    /**
     * Without a status or for status 4, every detail not yet evaluated becomes its own entry.
     * Each copy keeps only one detail, so an order with three details, two of them unevaluated,
     * gives two entries, each showing one item. A null eval_status counts as unevaluated, and
     * details must be non-null. Other statuses keep the orders as they are.
     */
    private fun rows(list: List<OrderBean>): List<OrderBean> =
        if (statu == null || statu == 4) list.flatMap { order ->
            order.details!!.filter { it.eval_status == null || it.eval_status != 1 }.map {
                // The copied order is given a new one-element details list, so changing it leaves
                // the source order's details as they were.
                val bean = order.copy()
                bean.details = mutableListOf(it.copy())
                bean
            }
        } else list

    /**
     * Loads the first page after a status change and attaches a new adapter; the empty image is
     * shown when either the payload or its inner data array is empty.
     */
    private fun initData(nullImg: ImageView) {
        val url = queryUrl!!.newBuilder().setQueryParameter("pagesize", pageSize.toString())
            .setQueryParameter("page", page.toString())
            .build()

        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // The raw payload may be null here before the code check, so an empty text is logged instead.
                Log.e("TAG==data", data.data ?: "")
                // Only code "1" is handled as success; any other code shows the server message as
                // a toast.
                if (data.code == "1") {
                    if (data.data == null || data.data == "" || data.data == "[]") {
                        getView()?.let {
                            it.runOnMain {
                                nullImg.visibility = View.VISIBLE
                                if (page == 1) datas!!.clear()
                                adapter?.notifyDataSetChanged()
                            }
                        }
                        return
                    }
                    val jsonObject = JSONObject.parseObject(data.data)
                    totalPage = jsonObject.getIntValue("last_page")
                    val temp = jsonObject.getString("data")
                    // A payload whose inner data field is missing, blank or "[]" is treated as
                    // empty, the same as an empty payload.
                    if (temp == null || temp == "" || temp == "[]") {
                        Log.e("TAG==temp", temp ?: "")
                        getView()?.let {
                            it.runOnMain {
                                nullImg.visibility = View.VISIBLE
                                if (page == 1) datas!!.clear()
                                adapter?.notifyDataSetChanged()
                            }
                        }
                        return
                    }

                    val list = JSONObject.parseArray(
                        temp,
                        OrderBean::class.java
                    )
                    if (page == 1) datas = mutableListOf() // a new list: the attached adapter keeps its rows until the new one replaces it on the main thread
                    // rows runs with the statu set by selectStatus, so statuses null and 4 give
                    // one row per unevaluated detail here too.
                    datas!!.addAll(rows(list))
                    // A new adapter is built on every successful load with the view's context, the
                    // rows, the status and the view itself, and is then attached on the main
                    // thread.
                    adapter = OrderListAdapter(getView()!!.getContext(), datas!!, statu, getView()!!)
                    getView()?.let {
                        it.runOnMain {
                            // The list view must already have been bound by init, or this !!
                            // throws.
                            pulltoRefreshListView!!.refreshableView.adapter = adapter
                        }
                    }


                } else {
                    getView()?.let {
                        it.showToast(data.message!!)
                    }
                }
            }

            // Same handling as in initList, except that no refresh indicator is ended here.
            override fun onFailure(msg: String) {
                if (msg == "login") {
                    getView()?.let {
                        it.runOnMain {
                            getView()?.let {
                                it.runOnMain {
                                    getView()?.let {
                                        it.showUserLogin()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    getView()?.let {
                        it.showToast(msg)
                    }
                }
            }

            override fun onError() {
                getView()?.let {
                    it.showErr()
                }
            }

            override fun onComplete() {

            }

        })
    }

    /**
     * Opens the order detail screen and passes the order number under the key OrderDetailid.
     */
    fun itemClick(no:String){
        var bundle = Bundle()
        bundle.putString("OrderDetailid",no)
        getView()!!.openActivity(OrderDetailActivity::class.java, bundle)
    }




    /**
     * 立即支付
     */
    fun toPay(orderBean: OrderBean) {
        // State 0 only shows a toast; any other state either rebuilds the order as cart entries
        // when modify is 0, or asks the server for a payment string.
        if (orderBean.state != 0) {
            if (orderBean.modify == 0){
                //走修改流程

                var orderPostBean = mutableMapOf<Int,CarBean>()
                // Each detail becomes one CarBean keyed and numbered by its index, so two details
                // give keys 0 and 1; an empty details list gives the range 0..-1 and an empty map.
                for (i in 0..orderBean.details!!.size-1) {
                    var postBean = CarBean()
                    postBean.id = i
                    postBean.goodsid = orderBean.details!!.get(i).goodsid
                    postBean.`object` = orderBean.user_type
                    postBean.num = orderBean.details!!.get(i).num
                    // created_at is set to the current time rather than to any time taken from the
                    // order.
                    postBean.created_at = Date()
                    postBean.img = orderBean.details!!.get(i).img
                    postBean.goods_name = orderBean.details!!.get(i).goods_name
                    postBean.key_id = orderBean.details!!.get(i).spec_key
                    postBean.key_name = orderBean.details!!.get(i).spec_key_name
                    postBean.price = orderBean.details!!.get(i).price
                    postBean.seller_name = orderBean.seller_name
                    postBean.sellerid = orderBean.sellerid
                    orderPostBean.put(i,postBean)
                }
                // The entries are put into the shared DataUtils.datas map under postCar before the
                // pay screen is opened.
                DataUtils.datas.put("postCar", orderPostBean)

                val bundle = Bundle()
                bundle.putString("buytype", "paylist")
                bundle.putInt("oid",orderBean.id!!)
                // The pay screen gets buytype paylist and the order id, and is opened with the
                // single-top call of the view.
                getView()!!.openActivityBySingleTop(OrderPayActivity::class.java, bundle)
            }else{
                val api_token = DataUtils.api_token
                // This request uses the V1 API path, while the list, cancel and receipt requests
                // use V3.
                val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/order/payNo")!!.newBuilder()
                    .addQueryParameter("id",orderBean.id.toString())
                    .addQueryParameter("api_token", api_token)
                    .build()
                ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
                    override fun onSuccess(data: ResultBean) {
                        if (data.code == "1") {
                            // A success with an empty payload shows nothing at all.
                            if (data.data != null && data.data != "") {
                                val paystring = data.data.toString()
                                // The view is cast to PayView, so this branch needs a view that
                                // implements it, and it receives the payment string together with
                                // pay_money.
                                val price = orderBean.pay_money
                                (getView() as PayView).doPayDialog(paystring,price)
                            }

                        } else {
                            // This failure branch uses getView()!!, so it throws if the view is
                            // already gone when the response arrives.
                            getView()!!.showToast(data.message!!)
                        }
                    }
                    override fun onFailure(msg: String) {
                        if (msg == "login") {
                            getView()!!.runOnMain {
                                getView()?.let {
                                    it.runOnMain {
                                        getView()?.let {
                                            it.showUserLogin()
                                        }
                                    }
                                }
                            }
                        } else {
                            getView()?.let {
                                it.showToast(msg)
                            }
                        }
                    }
                    override fun onError() {
                        getView()?.let {
                            it.showErr()
                        }
                    }
                    override fun onComplete() {
                    }
                })
            }
        } else {
            getView()?.let {
                it.showToast("商品已失效")
            }
        }
    }

    /**
     * 取消订单
     */
    fun toCanle(orderBean: OrderBean) {
        // When the status filter is 2, no request is made and only an informational alert is
        // shown.
        if (statu == null || statu != 2) {
            getView()!!.showDiyAlertDialog("提示", "确认取消订单？", "取消", DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            }, "确认取消", DialogInterface.OnClickListener { dialog, which ->
                val api_token = DataUtils.api_token
                // The cancel request sends id, token and state "0" as a JSON body, so the URL
                // below carries no query parameters.
                val jsonObject = JSONObject()
                jsonObject.put("id", orderBean.id.toString())
                jsonObject.put("api_token", api_token)
                jsonObject.put("state", "0")
                val url =HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/order/modifyById")!!.newBuilder()
                    .build()
                ResultModel.getResultPostBeanByPost(url.toString(), jsonObject.toString(), object : BaseContract<ResultPostBean>{
                    override fun onSuccess(data: ResultPostBean) {
                        if (data.code == "1") {
                            getView()?.let {
                                it.showToast("订单取消成功")
                            }

                            // After a successful cancel the view's updateList runs on the main
                            // thread to refresh what is shown.
                            getView()!!.runOnMain {
                                getView()?.let {
                                    it.updateList()
                                }
                            }

                        } else {
                            getView()?.let {
                                it.showToast(data.message!!)
                            }
                        }
                    }

                    // A session failure opens the login screen and any other failure text is shown
                    // as a toast; nothing in the list changes.
                    override fun onFailure(msg: String) {
                        if (msg == "login") {
                            getView()!!.runOnMain {
                                getView()?.let {
                                    it.runOnMain {
                                        getView()?.let {
                                            it.showUserLogin()
                                        }
                                    }
                                }
                            }
                        } else {
                            getView()?.let {
                                it.showToast(msg)
                            }
                        }
                    }

                    // A transport error shows the view's generic error and leaves the list as it
                    // is.
                    override fun onError() {
                        getView()?.let {
                            it.showErr()
                        }
                    }

                    override fun onComplete() {
                    }

                })
            })
        } else {
            getView()!!.showAlertDialog("提示", "您已经支付该订单，如需取消订单，请联系客服取消")
        }


    }

    /**
     * 确认收货
     */
    fun toRecivied(orderBean: OrderBean) {

        // Asks for confirmation first; only the confirm button sends the request.
        getView()!!.showDiyAlertDialog(
            "收货确认",
            "请确认已经收到货物！",
            "取消",
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            },
            "确认收货",
            DialogInterface.OnClickListener { dialog, which ->
                val api_token = DataUtils.api_token
                // The same modifyById endpoint as cancelling, but with state "4" in the JSON body.
                val jsonObject = JSONObject()
                jsonObject.put("id", orderBean.id.toString())
                jsonObject.put("api_token", api_token)
                jsonObject.put("state", "4")
                var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3+"/order/modifyById")!!.newBuilder().build()
                ResultModel.getResultPostBeanByPost(url.toString(),jsonObject.toString(),object :BaseContract<ResultPostBean>{
                    override fun onSuccess(data: ResultPostBean) {
                        if (data.code == "1") {
                            getView()?.let {
                                it.showToast("收货成功")
                            }

                            getView()!!.runOnMain {
                                // MutableList.remove drops only the first element equal to
                                // orderBean, and the list is updated locally without another
                                // request.
                                datas!!.remove(orderBean)
                                adapter!!.notifyDataSetChanged()
                            }

                        } else {
                            getView()?.let {
                                it.showToast(data.message!!)
                            }
                        }
                    }

                    // Failures are handled as in toCanle: "login" opens the login screen and other
                    // text becomes a toast.
                    override fun onFailure(msg: String) {
                        if (msg == "login") {
                            getView()!!.runOnMain {
                                getView()?.let {
                                    it.runOnMain {
                                        getView()?.let {
                                            it.showUserLogin()
                                        }
                                    }
                                }
                            }
                        } else {
                            getView()?.let {
                                it.showToast(msg)
                            }
                        }
                    }

                    // A transport error shows the view's generic error and leaves the order in the
                    // list.
                    override fun onError() {
                        getView()?.let {
                            it.showErr()
                        }
                    }

                    override fun onComplete() {
                    }

                })
            })
    }



}
