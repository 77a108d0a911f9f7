/*
 * Shows a paged two-column grid of welfare goods and the user's reward balance, and opens product
 * details when an item is tapped. onCreate calls init, which wires the views, the scroll listener
 * and the item clicks, then loads page 1 through initData. The scroll listener and initData's
 * callbacks share pageCurrent, isLoadMore and isLoading: the listener asks for the next page only
 * when more pages are expected and no request is running, and the callbacks move those fields on.
 * getUserInfo runs on each resume, saves the returned user and token through DataUtils and
 * reformats the reward label.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.adapter.WealDivisionAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.StrinngUtils
import okhttp3.HttpUrl
import java.text.DecimalFormat

class WealDivisionActivity : BaseActivity() {
    /**
     * Created empty in init and filled by initData: setData replaces the list for page 1, and
     * appendToList adds to it for later pages.
     */
    var adapter: WealDivisionAdapter? = null

    /**
     * Last page that returned at least one item; the scroll listener requests pageCurrent + 1.
     */
    var pageCurrent: Int = 1
    /**
     * Set after each parsed page to whether it held a full 10 items, so a page of 7 stops further
     * requests.
     */
    var isLoadMore: Boolean = true
    /**
     * True while a next-page request is in flight, so scrolling does not request it again.
     */
    private var isLoading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weal_division)

        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))

        init()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate, so the cached reward shown
        // by init is replaced by the server value.
        getUserInfo()
    }

    fun init() {
        this.findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        this.findViewById<TextView>(R.id.tv_title).text = "福利专区"
        this.findViewById<TextView>(R.id.tv_right).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                TitleActivity.startTitleActivity(this@WealDivisionActivity)
            }
        })

        // Shows the cached reward straight away, before getUserInfo's response arrives.
        this.findViewById<TextView>(R.id.tv_money_xiaofeijin).text = "￥" + StrinngUtils.format(DataUtils.getUserBean()!!.reward)
        val linearLayoutManager: GridLayoutManager = GridLayoutManager(this, 2)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        adapter = WealDivisionAdapter(this, ArrayList())
        this.findViewById<RecyclerView>(R.id.recycler_weal).layoutManager = linearLayoutManager
        this.findViewById<RecyclerView>(R.id.recycler_weal).adapter = adapter
        this.findViewById<RecyclerView>(R.id.recycler_weal).isNestedScrollingEnabled = false

        this.findViewById<RecyclerView>(R.id.recycler_weal).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Completely visible means fully on screen, so with 20 items the next page is
                // requested only once index 19 is wholly shown.
                val lastItemPosition: Int = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                if (lastItemPosition == linearLayoutManager.getItemCount() - 2) {
                    val firstItemPosition: Int = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                    val lastItemView: View? = linearLayoutManager?.findViewByPosition(lastItemPosition)
                    val itemHeight: Int = lastItemView?.getBottom()!!
                    val rvHeight: Int = recyclerView.getBottom() - recyclerView.getPaddingBottom()
                } else if (lastItemPosition == linearLayoutManager.getItemCount() - 1 && isLoadMore && !isLoading) {
                    // Only reached when more pages are expected and no request is in flight;
                    // isLoading is set before the call so scroll events during the request do not
                    // repeat it.
                    Toast.makeText(this@WealDivisionActivity, "加载下一页！", Toast.LENGTH_SHORT).show()
                    isLoading = true
                    // pageCurrent moves on only in the success callback and only for a non-empty
                    // page, so a failed page is requested again on a later scroll.
                    initData(pageCurrent + 1)
                }
            }
        })

        adapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                val tabsBean: GoodsBean? = adapter?.getItem(pos)
                val bundle: Bundle = Bundle()
                bundle.putInt("goodid", tabsBean!!.id)
                // The backticks are needed because object is a Kotlin keyword.
                bundle.putInt("goodobject", tabsBean.`object`)
                openActivity(ProductDetailActivity::class.java, bundle)
            }

        })

        // Page 1 goes through setData, so the adapter's list is replaced rather than appended to.
        initData(1)
    }

    /**
     * 获取数据
     */
    private fun initData(page: Int) {
        // With page 2 this builds the v3 welfare URL with pagesize=10 and page=2.
        var httpurl: HttpUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/welfare")!!
        httpurl = httpurl.newBuilder()
                .addQueryParameter("pagesize", "10")
                .addQueryParameter("page", page.toString() + "")
                .build()

        ResultModel.getResultBeanByGet(httpurl.toString(), object : BaseContract<ResultBean> {
            override fun onComplete() {

            }

            override fun onSuccess(data: ResultBean) {
                // Only code "1" counts as success; any other code shows the server message.
                if (data.code != "1") {
                    showToast(data.message!!)
                } else {
                    // The payload is a JSON string; null, empty, "[]" and "{}" count as no
                    // content, and then only isLoading is reset.
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        val jsonObject: JSONObject? = JSONObject.parseObject(data.data)
                        // The goods list sits under a second "data" key inside the payload.
                        if (jsonObject != null && jsonObject.get("data") != null && jsonObject.get("data") != "" && jsonObject.get("data") != "[]") {
                            val tabs: List<GoodsBean> = JSONObject.parseArray(jsonObject.get("data").toString(), GoodsBean::class.java)
                            // The adapter and paging fields are changed on the UI thread, where
                            // the scroll listener also reads them.
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    // 10 matches the pagesize parameter, so only a full page
                                    // suggests another one may follow.
                                    isLoadMore = tabs != null && tabs.size >= 10
                                    if (tabs != null && tabs.size > 0) {
                                        // An empty page leaves pageCurrent unchanged.
                                        pageCurrent = page
                                    }
                                    if (page == 1) {
                                        adapter?.setData(tabs)
                                    } else {
                                        adapter?.appendToList(tabs)
                                    }
                                }
                            })
                        }
                    }
                }
                runOnUiThread { isLoading = false }
            }

            override fun onFailure(msg: String) {
                // Every failure path clears isLoading so that a later scroll can retry.
                runOnUiThread { isLoading = false }
                // The message "login" opens the login screen instead of showing a toast.
                if (msg == "login") {
                    runOnMain(object : Runnable {
                        override fun run() {
                            showUserLogin()
                        }
                    })
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                runOnUiThread { isLoading = false }
                showErr()
            }
        })
    }

    private fun getUserInfo() {
        // The user-info request uses the v1 path and passes the stored api_token.
        var httpurl: HttpUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/userInfo")!!
        httpurl = httpurl.newBuilder()
                .addQueryParameter("api_token", DataUtils.api_token)
                .build()

        ResultModel.getResultBeanByGet(httpurl.toString(), object : BaseContract<ResultBean> {
            override fun onComplete() {

            }

            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    showToast(data.message!!)
                } else {
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        val jsonObject: UserBean = JSONObject.parseObject(data.data, UserBean::class.java)
                        // The returned user and token replace the cached ones, which init reads
                        // for the first reward value.
                        DataUtils.setUserBean(jsonObject)
                        DataUtils.api_token = jsonObject.api_token

                        runOnMain(object : Runnable {
                            override fun run() {
                                Log.e("gxj", "福利中心消费金已刷新")
                                if (jsonObject.reward != null) {
                                    // Always shows two decimals, so 5 becomes "￥5.00" and 0.5
                                    // becomes "￥0.50".
                                    val df = DecimalFormat("#0.00")
                                    setViewText(findViewById<TextView>(R.id.tv_money_xiaofeijin)!!, "￥" + df.format(jsonObject.reward), "text")
                                }
                            }
                        })
                    }
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    runOnMain(object : Runnable {
                        override fun run() {
                            showUserLogin()
                        }
                    })
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                showErr()
            }
        })
    }

    /**
     * Its single View parameter fits a layout onClick handler; it ends the screen through
     * doFinish.
     */
    fun close(view: View) {
        doFinish()
    }
}
