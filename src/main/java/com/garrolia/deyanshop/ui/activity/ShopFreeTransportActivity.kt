/*
 * Shows a two-column grid of goods fetched from the FreeMail endpoint, ten per request. The first
 * load and swipe-to-refresh request page 1, and scrolling until the last item is fully visible
 * requests pageCurrent+1. initData builds the URL and parses the nested "data" field out of the
 * response. It then replaces the adapter's list for page 1 or appends to it for later pages.
 * pageCurrent, isLoadMore and isLoading are shared between the scroll listener and the request
 * callbacks, and tapping an item opens ProductDetailActivity.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.ShopListFreeTransportAdapter
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl

class ShopFreeTransportActivity : BaseActivity() {
    /**
     * Created in init with an empty list; initData later replaces or extends its contents, and the
     * item click listener reads goods from it.
     */
    private var adapter: ShopListFreeTransportAdapter?=null
    /**
     * Last page that returned at least one item. The scroll listener asks for pageCurrent+1, so if
     * a page comes back empty this stays put and the same page is asked for again next time.
     */
    private var pageCurrent=1
    /**
     * Becomes false once a page returns fewer than 10 items, which stops the scroll listener from
     * requesting more; a refresh sets it back to true.
     */
    private var isLoadMore=true
    /**
     * Set while a next-page request is in flight so that further scrolls do not repeat it.
     */
    private var isLoading=false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_free_transport_list)
        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))

        init()
    }

    fun init(){
        //返回
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_title).apply {
            text="全场9块9"
        }

        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            TitleActivity.startTitleActivity(this@ShopFreeTransportActivity)
        }

        val mLayoutManager = GridLayoutManager(this, 2)
        mLayoutManager.orientation = GridLayoutManager.VERTICAL

        adapter=ShopListFreeTransportAdapter(this@ShopFreeTransportActivity, ArrayList())

        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager=mLayoutManager
            adapter=this@ShopFreeTransportActivity.adapter
        }

        findViewById<SwipeRefreshLayout>(R.id.refresh_view).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                initData(1)
                isLoadMore=true
                // The spinner is hidden after a fixed 200 ms, whether or not the page-1 request
                // has finished.
                Handler().postDelayed({
                    findViewById<SwipeRefreshLayout>(R.id.refresh_view).isRefreshing=false
                }, 200)
            }
        })

        findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lastCompletelyVisibleItemPosition = mLayoutManager.findLastCompletelyVisibleItemPosition()

                if (lastCompletelyVisibleItemPosition == mLayoutManager.itemCount - 2) {
                    if (mLayoutManager.findFirstCompletelyVisibleItemPosition() ==0) {
                    }
                    val lastView: View? = mLayoutManager.findViewByPosition(lastCompletelyVisibleItemPosition)
                    val lastViewBottom = lastView!!.bottom
                    if (lastViewBottom > recyclerView.bottom-recyclerView.paddingBottom)
                    {
                    }

                } else if (lastCompletelyVisibleItemPosition == mLayoutManager.itemCount-1) {
                    // 滑到最后一项时加载下一页
                    if(isLoadMore && !isLoading) {
                        // onScrolled fires many times during one scroll, so this is set before the
                        // request to keep the same page from being sent again. It is cleared in
                        // onSuccess, onFailure and onError.
                        isLoading=true
                        Toast.makeText(this@ShopFreeTransportActivity, "加载下一页！", Toast.LENGTH_SHORT).show()
                        // Example: after page 2 has loaded, pageCurrent is 2 and this asks for
                        // page 3.
                        initData(pageCurrent+1)
                    }
                }

            }
        })

        adapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                // pos is the adapter position of the tapped cell; its id and object fields go to
                // the detail screen under goodid and goodobject.
                val mode=adapter?.getItem(pos)
                val bundle = Bundle()
                bundle.putInt("goodid", mode!!.id)
                bundle.putInt("goodobject", mode!!.`object`)
                openActivity(ProductDetailActivity::class.java, bundle)
            }
        })

        initData(1)
    }

    /**
     * Has the (View) signature that a layout's onClick attribute needs, and ends the activity
     * through doFinish.
     */
    fun close(view: View) {
        doFinish()
    }

    /**
     * Requests one page and updates the adapter on the UI thread. Page 1 replaces the list and any
     * other page is appended.
     */
    private fun initData(page:Int){
        // The pagesize of 10 sent here is the same threshold onSuccess uses to decide whether more
        // pages exist.
        val urlBuilder = HttpUrl.parse(HttpUtils.BASE_URL+"/"+HttpUtils.BASE_URL_VER_V3+"/goods/FreeMail")!!.newBuilder()
            .addQueryParameter("pagesize","10")
            .addQueryParameter("page",page.toString())
        val url = urlBuilder.build().toString()

        ResultModel.getResultBeanByGet(url, object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    // When data.data is missing or one of these empty forms, the list is left
                    // unchanged and only isLoading is cleared below.
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        val parseObject = JSONObject.parseObject(data.data)
                        if (parseObject != null && parseObject.get("data") != null && parseObject.get("data") != "" && parseObject.get("data") != "[]") {
                            // The inner data value is turned back into text through string
                            // interpolation and parsed as a list of GoodsBean.
                            val mFloatMineList= JSONObject.parseArray("${parseObject.get("data")}", GoodsBean::class.java)
                            runOnUiThread {
                                // Example: a page of 10 items keeps paging on, while a page of 7
                                // turns it off.
                                isLoadMore=mFloatMineList != null && mFloatMineList.size>=10
                                if(mFloatMineList!=null && mFloatMineList!!.size>0){
                                    pageCurrent=page
                                }
                                if(page==1){
                                    adapter?.setData(mFloatMineList)
                                }else{
                                    adapter?.appendToList(mFloatMineList)
                                }
                            }
                        }
                    }
                } else {
                    showToast(data.message!!)
                }
                // Runs for every response code, so the loading guard is released even when the
                // list was not changed.
                runOnUiThread { isLoading=false }
            }

            override fun onFailure(msg: String) {
                runOnUiThread { isLoading=false }
                // A msg equal to "login" is treated as a request to sign in and opens the login
                // flow instead of a toast.
                if(msg=="login"){
                    runOnMain { showUserLogin() }
                }else{
                    showToast(msg)
                }
            }

            override fun onComplete() {

            }

            override fun onError() {
                runOnUiThread { isLoading=false }
                showErr()
            }

        })
    }
}
