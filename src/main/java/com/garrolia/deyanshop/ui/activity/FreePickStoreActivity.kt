/*
 * Shows a vertically scrolling list of partner stores fetched 10 per page from the
 * cooperations/queryStores endpoint. Pull-to-refresh reloads page 1. Scrolling until the last
 * item's bottom meets the list's bottom edge requests the next page. isLoadMore is the only paging
 * guard: the scroll listener clears it before each request, and the response decides whether it is
 * turned back on. pageCurrent tracks the last page that returned stores and decides whether
 * results replace or extend the list.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.FreeStoreBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.FreePickStoreAdapter
import com.garrolia.deyanshop.utils.HttpUtils

import kotlinx.android.synthetic.main.activity_free_goods_store.*

import okhttp3.HttpUrl

class FreePickStoreActivity : BaseActivity() {
    private var adapter: FreePickStoreAdapter? = null
    private var pageCurrent = 1
    /**
     * Starts true, so the first scroll to the bottom can load page 2. After that, onSuccess sets
     * it from the page size, and failures on later pages restore it.
     */
    private var isLoadMore=true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_goods_store)
        setStatusBarColor(ContextCompat.getColor(this,
                R.color.base_color_red)
        )
        init()
    }

    fun init () {
        (findViewById<TextView>(R.id.tv_title)).text="合作门店"
        back.setOnClickListener {
            finish()
        }
        var  linearLayoutManager=LinearLayoutManager(this)
        linearLayoutManager.orientation=LinearLayoutManager.VERTICAL
        adapter= FreePickStoreAdapter(this,ArrayList())
        recycler.layoutManager=linearLayoutManager
        recycler.adapter=adapter

        refresh_view.setOnRefreshListener {
            initData(1)
            isLoadMore=true
            Handler().postDelayed({  refresh_view.isRefreshing=false}, 500)
        }

        //RecyclerView滚动监听器
        recycler.addOnScrollListener (object:RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx:Int,dy: Int) {
                // Uses the last attached child: loading fires only when that child's bottom sits
                // exactly at the list's inner bottom edge and it is the adapter's final item.
                val lastChild = recyclerView.layoutManager?.getChildAt(recyclerView.layoutManager!!.childCount - 1)!!
                val height = lastChild.bottom
                val thum = recyclerView.bottom - recyclerView.paddingBottom
                val position = recyclerView.layoutManager!!.getPosition(lastChild)
                if (height == thum && position == recyclerView.layoutManager!!.itemCount - 1&&isLoadMore) {
                    Toast.makeText(this@FreePickStoreActivity,"加载下一页！",Toast.LENGTH_SHORT).show()
                    // Paging stays off until the response decides whether more pages follow.
                    isLoadMore=false
                    initData(pageCurrent+1)
                }
            }
        }
        )
        initData(1)
    }

    fun initData(page: Int) {
        // The pagesize of 10 must match the threshold in onSuccess that decides whether more pages
        // may follow.
        var builder: HttpUrl.Builder = HttpUrl.parse(HttpUtils.BASE_URL+"/"+ HttpUtils.BASE_URL_VER_V3+"/cooperations/queryStores")!!
                .newBuilder()
                .addQueryParameter("pagesize", "10")
                .addQueryParameter("page", page.toString())
        val url: HttpUrl = builder.build()
        ResultModel.getResultBeanByGet(url.toString(),object: BaseContract<ResultBean>{
            override fun onSuccess(it: ResultBean) {
                if (!it.code.equals("1")){
                    showToast(it.message!!)
                    return
                }
                // Returning here, as with the nested "data" check below, leaves isLoadMore false.
                // An empty later page therefore stops paging until a pull-to-refresh.
                if (it.data==null||it.data==""||it.data=="[]"||it.data=="{}"){
                    return
                }
                // The payload is an object whose "data" field carries the store array.
                var storeListBean: JSONObject? =JSONObject.parseObject(it.data)
                if ( storeListBean?.get("data")==null || storeListBean?.get("data") ==""|| storeListBean?.get("data") =="[]"){
                    return
                }
                var freeStoreBeans: MutableList<FreeStoreBean> =JSONObject.parseArray(storeListBean?.get("data").toString(),FreeStoreBean::class.java)
                runOnUiThread {
                    // A full page means more may follow: 10 items → true, while 7 items → false
                    // and scroll loading stops.
                    isLoadMore=freeStoreBeans?.size?:0 >= 10
                    // pageCurrent advances only when stores came back, so page 1 replaces the list
                    // and later pages append to it.
                    if (freeStoreBeans?.size ?: 0 > 0) pageCurrent = page
                    if (pageCurrent == 1) {
                        adapter?.setData(freeStoreBeans)
                    }else{
                        adapter?.appendToList(freeStoreBeans)
                    }
                }
            }

            override fun onFailure(msg: String) {
                // Only a failed next-page request turns paging back on so the user can scroll to
                // retry. A page 1 failure leaves the flag unchanged.
                if (page > 1) isLoadMore=true
                if (msg.equals("login")) {
                    runOnMain(Runnable{
                        showUserLogin()
                    })
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                if (page > 1) isLoadMore=true
                showErr()
            }

            override fun onComplete() {

            }
        })
    }
}
