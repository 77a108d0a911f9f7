/*
 * Shows the user's balance and reward amounts, plus a paged list of records for whichever of two
 * tabs is selected, with both tabs sharing one RecyclerView. Each tab keeps its own adapter,
 * current-page counter and load-more flag, and the field type decides which set the shared
 * handlers use. Tab clicks, pull-to-refresh and onResume load page 1 through selectData,
 * initDataBalance or initDataBuy, and scrolling to the last item asks for the next page. Every
 * request is a GET carrying the stored api_token, and its BaseContract callback applies the result
 * on the UI thread. onResume also fills two more amount fields and refreshes the cached user so
 * the header amounts stay current.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.BalanceBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.adapter.BalanceAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl

/**
 * 余额
 */
class BalanceActivity : BaseActivity() {
    /**
     * Routes refresh, scroll paging and selectData to the tab-0 or tab-1 set of adapter, page
     * counter and load-more flag.
     */
    private var type = 0//0余额  1奖励金
    /**
     * Last tab-0 page that returned at least one record, so the next scroll load asks for this
     * plus one; for example, after page 2 returns records it is 2 and the next request is page 3.
     */
    private var pageCurrent_over = 1
    /**
     * Same as pageCurrent_over, but for tab 1 and initDataBuy.
     */
    private var pageCurrent_buy = 1
    /**
     * Both adapters are created in init and swapped in and out of the one RecyclerView, so each
     * tab keeps its loaded rows while the other is shown.
     */
    private var adapterOver: BalanceAdapter? = null
    private var adapterBuy: BalanceAdapter? = null
    /**
     * True while the last page loaded was full (10 records) and no next page is pending, so
     * scrolling to the end may ask for the next one.
     */
    private var isLoadMore_over = true
    /**
     * Same rule as isLoadMore_over, but for tab 1; it is cleared before a next-page request and
     * set again by the response or by an error.
     */
    private var isLoadMore_buy = true;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before init, because init looks up every view by id.
        setContentView(R.layout.activity_my_balance)
        init()
    }

    private fun init() {
        // Both lists start empty and are filled only by the loaders; the third argument is the
        // only difference between the two adapters.
        adapterOver = BalanceAdapter(this@BalanceActivity, ArrayList(), 0)
        adapterBuy = BalanceAdapter(this@BalanceActivity, ArrayList(), 1)
        val rv = findViewById<RecyclerView>(R.id.balance_list)
        val linearLayoutManager = LinearLayoutManager(this)
//        使用默认垂直
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        rv.layoutManager = linearLayoutManager
        // The tab-0 list is shown first, matching the starting value of type.
        rv.adapter = adapterOver
        findViewById<TextView>(R.id.tv_over_money_title).setOnClickListener {
            // Switching tabs reloads that tab from page 1.
            type = 0
            findViewById<TextView>(R.id.tv_over_money_title).setTextColor(ContextCompat.getColor(this@BalanceActivity, R.color.text_f4c0c))
            findViewById<TextView>(R.id.tv_buy_money_title).setTextColor(ContextCompat.getColor(this@BalanceActivity, R.color.text_9b9b9b))
            findViewById<View>(R.id.view_over_money).setBackgroundColor(ContextCompat.getColor(this@BalanceActivity, R.color.text_f4c0c))
            findViewById<View>(R.id.view_buy_money).setBackgroundColor(ContextCompat.getColor(this@BalanceActivity, R.color.text_9b9b9b))
            // Only one header block is visible at a time: the balance block for tab 0 and the
            // reward block for tab 1.
            findViewById<RelativeLayout>(R.id.rl_buy_money).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rl_balance).visibility = View.VISIBLE
            selectData(type)
        }
        // Mirror of the tab-0 handler: it swaps the colours, shows the reward block and reloads
        // page 1 of tab 1.
        findViewById<TextView>(R.id.tv_buy_money_title).setOnClickListener {
            type = 1
            findViewById<TextView>(R.id.tv_over_money_title).setTextColor(ContextCompat.getColor(this@BalanceActivity, R.color.text_9b9b9b))
            findViewById<TextView>(R.id.tv_buy_money_title).setTextColor(ContextCompat.getColor(this@BalanceActivity, R.color.text_f4c0c))
            findViewById<View>(R.id.view_over_money).setBackgroundColor(ContextCompat.getColor(this@BalanceActivity, R.color.text_9b9b9b))
            findViewById<View>(R.id.view_buy_money).setBackgroundColor(ContextCompat.getColor(this@BalanceActivity, R.color.text_f4c0c))
            findViewById<RelativeLayout>(R.id.rl_buy_money).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl_balance).visibility = View.GONE
            selectData(type)
        }
        findViewById<Button>(R.id.btn_enter_money_packet).setOnClickListener { openActivity(GetMoneyActivity::class.java) }
        // Uses the cached user, so the amounts may be stale until getUserInfo overwrites them;
        // with no cached user, the safe call puts the text null after the currency sign.
        findViewById<TextView>(R.id.tv_balance_over).text = "￥" + DataUtils.userBean?.balance
        findViewById<TextView>(R.id.tv_buy_money).text = "￥" + DataUtils.userBean?.reward
        findViewById<SwipeRefreshLayout>(R.id.refresh_view).setOnRefreshListener {
            // Pull-to-refresh turns paging back on for the active tab, because an empty or short
            // page leaves the flag off.
            if (type == 0) {
                isLoadMore_over = true
            } else {
                isLoadMore_buy = true
            }
            if (type == 0) {
                initDataBalance(1)
            } else {
                initDataBuy(1)
            }

            // 延时关闭刷新动画
            Handler().postDelayed({ findViewById<SwipeRefreshLayout>(R.id.refresh_view).isRefreshing = false }, 500)
        }
        // Paging trigger: it is checked on every scroll event, so the flag below is what keeps a
        // single page from being requested many times.
        findViewById<RecyclerView>(R.id.balance_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Reads the flag of the active tab, because both tabs share this one listener.
                val isLoadMore: Boolean = if (type == 0) {
                    isLoadMore_over
                } else {
                    isLoadMore_buy
                }
//                滚动到底部
                val lastCompletelyVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                if (lastCompletelyVisibleItemPosition == linearLayoutManager.itemCount - 2) {
                    val firstCompletelyVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();//第一个可见的itemPostion
                    val view = linearLayoutManager.findViewByPosition(lastCompletelyVisibleItemPosition);
                    val viewBottom = recyclerView!!.bottom - recyclerView.paddingBottom;//计算的显示范围
                    val viewButtomT = view!!.bottom;
                    if (viewButtomT < viewBottom!!) {

                    }
                } else if (lastCompletelyVisibleItemPosition == linearLayoutManager.itemCount - 1) {
                    // Fires when the last fully visible row is the final item; for example, with
                    // 10 rows loaded, position 9 equals itemCount minus 1 and page 2 is requested.
                    if (isLoadMore) {
                        Toast.makeText(this@BalanceActivity, "加载下一页！", Toast.LENGTH_SHORT).show()
                        if (type == 0) {
                            // Cleared before the request so that further scroll events do nothing
                            // until the response or an error sets the flag again.
                            isLoadMore_over = false
                            initDataBalance(pageCurrent_over + 1)
                        } else {
                            isLoadMore_buy = false
                            initDataBuy(pageCurrent_buy + 1)
                        }
                    }
                }
            }
        })
        // A tab-0 row opens GetMoneyResultActivity when the record's type is 0 and
        // GroupBuyStatusActivity otherwise; the bundle carries the record under "detail" and the
        // tab under "type".
        adapterOver?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                val item = adapterOver?.getItem(pos)
                val bundle = Bundle()
                bundle.putSerializable("detail", item)
                bundle.putInt("type", 0)
                if (item!!.type == 0) {
                    openActivity(GetMoneyResultActivity::class.java, bundle)
                } else {
                    openActivity(GroupBuyStatusActivity::class.java, bundle)
                }
            }
        })
        // Every tab-1 row opens GroupBuyStatusActivity, with the tab value 1 in the bundle.
        adapterBuy?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                val item = adapterBuy?.getItem(pos)
                val bundle = Bundle()
                bundle.putSerializable("detail", item)
                bundle.putInt("type", 1)
                openActivity(GroupBuyStatusActivity::class.java, bundle)
            }
        })
    }

    /**
     * Runs after onCreate and each time the screen returns, so the amounts, the active list and
     * the cached user reload on every visit.
     */
    override fun onResume() {
        super.onResume()
        initData(0)
        initData(1)
        // The counters start again at 1; the page-1 response sets them again once records arrive.
        pageCurrent_over = 1
        pageCurrent_buy = 1
        // Reloads page 1 of the active tab only; the other tab reloads when its title is clicked.
        selectData(type)
        getUserInfo()
    }

    /**
     * Starts the page-1 request and attaches that tab's adapter right away, so its earlier rows
     * show until the response replaces them; type values other than 0 and 1 do nothing.
     */
    private fun selectData(type: Int) {
        when (type) {
            0 -> {
                initDataBalance(1)
                findViewById<RecyclerView>(R.id.balance_list).adapter = adapterOver
            }
            1 -> {
                initDataBuy(1)
                findViewById<RecyclerView>(R.id.balance_list).adapter = adapterBuy
            }
            else -> {
            }
        }
    }

    /**
     * Type 0 fills tv_get_money_ing and type 1 fills tv_get_moneyed with the raw data string after
     * a currency sign; an empty-looking payload leaves the text as it was.
     */
    private fun initData(type: Int) {
        val groupUrl = if (type == 0) "/balancerecords/ExtractAmount" else "/balancerecords/ExtractedAmount";
        val union = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + groupUrl)!!
                .newBuilder()
                .addQueryParameter("api_token", DataUtils.api_token)
                .build()
        // The callback may run off the main thread, which is why the view update is wrapped in
        // runOnUiThread.
        ResultModel.getResultBeanByGet(union.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        runOnUiThread {
                            if (type == 0) {
                                findViewById<TextView>(R.id.tv_get_money_ing).text = "￥" + data.data
                            } else {
                                findViewById<TextView>(R.id.tv_get_moneyed).text = "￥" + data.data
                            }
                        }
                    }
                } else {
                    showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // The failure text "login" means the user must sign in, so the login screen opens
                // on the main thread; any other text is shown as a toast.
                if (msg == "login") {
                    runOnMain { showUserLogin() }
                } else {
                    showToast(msg)
                }
            }

            override fun onError() { showErr() }
            override fun onComplete() {}
        })
    }

    /**
     * Asks for a page of 10 balance records; the response data is a JSON object whose "data" field
     * holds the array of BalanceBean, which replaces the list on page 1 and is appended on later
     * pages.
     */
    fun initDataBalance(page: Int) {
        val union = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/balancerecords/BalanceDetails")!!
                .newBuilder()
                .addQueryParameter("api_token", DataUtils.api_token)
                .addQueryParameter("pagesize", "10")
                .addQueryParameter("page", "" + page)
                .build()
        ResultModel.getResultBeanByGet(union.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    // An empty-looking payload returns without touching isLoadMore_over, so if a
                    // scroll-triggered request finds nothing, paging stays off until
                    // pull-to-refresh sets the flag again.
                    if (data.data == null || data.data == "" || data.data == "[]" || data.data == "{}") {
                        return
                    }
                    val parseObject = JSONObject.parseObject(data.data)
                    if (parseObject != null) {
                        val dataObjectL = parseObject.get("data")
                        if (dataObjectL != null && dataObjectL != "" && dataObjectL != "[]") {
                            val json = parseObject.get("data").toString()
                            val list: MutableList<BalanceBean> = JSONObject.parseArray(json, BalanceBean::class.java)
                            runOnUiThread {
                                // A full page keeps paging on and a short one ends it; for
                                // example, 10 records leave the flag true, while 7 records set it
                                // false.
                                isLoadMore_over = list != null && list.size >= 10
                                // Advances only when records came back, so an empty page does not
                                // move the counter.
                                if (list != null && list.size > 0) pageCurrent_over = page
                                if (page == 1) {
                                    adapterOver?.setData(list)
                                } else {
                                    adapterOver?.appendToList(list)
                                }
                                findViewById<RecyclerView>(R.id.balance_list).adapter = adapterOver
                            }
                        }
                    }
                } else {
                    // Error paths set the flag again so the next scroll to the end can retry the
                    // same page.
                    isLoadMore_over = true
                    showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                isLoadMore_over = true
                if (msg == "login") {
                    runOnMain { showUserLogin() }
                } else {
                    showToast(msg)
                }
            }

            override fun onError() { isLoadMore_over = true; showErr() }
            override fun onComplete() {}
        })
    }

    /**
     * Works like initDataBalance, but uses the reward-records endpoint and writes to adapterBuy,
     * pageCurrent_buy and isLoadMore_buy.
     */
    fun initDataBuy(page: Int) {
        val union = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/rewardrecords/queryByUid")!!
                .newBuilder()
                .addQueryParameter("api_token", DataUtils.api_token)
                .addQueryParameter("pagesize", "10")
                .addQueryParameter("page", "" + page)
                .build()
        ResultModel.getResultBeanByGet(union.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    if (data.data == null || data.data == "" || data.data == "[]" || data.data == "{}") {
                        return
                    }
                    val parseObject = JSONObject.parseObject(data.data)
                    if (parseObject != null) {
                        val dataObjectL = parseObject.get("data")
                        if (dataObjectL != null && dataObjectL != "" && dataObjectL != "[]") {
                            val json = parseObject.get("data").toString()
                            val list: MutableList<BalanceBean> = JSONObject.parseArray(json, BalanceBean::class.java)
                            runOnUiThread {
                                // Same paging rule as tab 0: fewer than 10 records ends loading
                                // for this tab.
                                isLoadMore_buy = list != null && list.size >= 10
                                if (list != null && list.size > 0) pageCurrent_buy = page
                                if (page == 1) {
                                    adapterBuy?.setData(list)
                                } else {
                                    adapterBuy?.appendToList(list)
                                }
                                findViewById<RecyclerView>(R.id.balance_list).adapter = adapterBuy
                            }
                        }
                    }
                }  else {
                    isLoadMore_buy = true
                    showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                isLoadMore_buy = true
                if (msg == "login") {
                    runOnMain { showUserLogin() }
                } else {
                    showToast(msg)
                }
            }

            override fun onError() { isLoadMore_buy = true; showErr() }
            override fun onComplete() {}
        })
    }

    /**
     * Parses the data into a UserBean, replaces the cached user and the stored api_token on the UI
     * thread, and then rewrites both header amounts from it.
     */
    private fun getUserInfo() {
        val union = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/userInfo")!!
                .newBuilder()
                .addQueryParameter("api_token", DataUtils.api_token)
                .build()
        ResultModel.getResultBeanByGet(union.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    if (data.data == null || data.data == "" || data.data == "[]" || data.data == "{}") {
                        return
                    }
                    val userBean: UserBean = JSONObject.parseObject(data.data, UserBean::class.java)
                    runOnUiThread {
                        DataUtils.userBean = userBean
                        // Requests made after this point carry the token from this response.
                        DataUtils.api_token = userBean.api_token
                        findViewById<TextView>(R.id.tv_balance_over).text = "￥" + DataUtils.userBean?.balance
                        findViewById<TextView>(R.id.tv_buy_money).text = "￥" + DataUtils.userBean?.reward
                    }
                } else {
                    showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    runOnMain { showUserLogin() }
                } else {
                    showToast(msg)
                }
            }

            override fun onError() { showErr() }
            override fun onComplete() {}
        })
    }

    /**
     * Its View parameter gives it the shape of a click handler; all it does is call doFinish.
     */
    fun close(view: View) {
        doFinish()
    }
}
