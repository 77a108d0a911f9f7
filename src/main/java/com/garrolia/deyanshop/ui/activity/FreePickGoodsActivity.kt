/*
 * Shows a vertically scrolling list of items fetched page by page from the configgrades/Grade
 * endpoint, replacing the list for page 1 and appending later pages. Pull-to-refresh reloads page
 * 1. Reaching the last fully visible item requests the next page, guarded by isLoadMore and
 * isLoading. Tapping an item opens DivisionActivity with its id and name, and the arrow opens
 * FreePickStoreActivity. pageCurrent, isLoadMore and isLoading are shared between the scroll
 * listener and the network callbacks in initData.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.FreeBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.FreePickGoodsAdapter
import com.garrolia.deyanshop.utils.HttpUtils

import kotlinx.android.synthetic.main.activity_free_pic_goods.*

import okhttp3.HttpUrl

class FreePickGoodsActivity : BaseActivity() {
    private var adapter: FreePickGoodsAdapter? = null
    /**
     * Last page that returned items. It starts at 1 and only advances in onSuccess, so a failed or
     * empty next-page request leaves the next scroll asking for the same page again.
     */
    private var pageCurrent = 1
    /**
     * Gates scroll paging. It starts false and only the refresh listener sets it true, so
     * bottom-of-list loading does not run until the user has pulled to refresh once.
     */
    private var isLoadMore=false
    /**
     * Set when a next-page request starts and cleared on every outcome path, so repeated
     * onScrolled calls at the bottom send only one request at a time. It is volatile because the
     * network callbacks write it.
     */
    @Volatile
    private var isLoading=false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_pic_goods)
        setStatusBarColor(ContextCompat.getColor(this,
                R.color.base_color_red)
        )
        init()
    }


    fun init() {
        back.setOnClickListener {
            finish()
        }
        tv_right.setOnClickListener {
            TitleActivity.startTitleActivity(this)

        }
        var linearLayoutManager=LinearLayoutManager(this)
        linearLayoutManager.orientation=LinearLayoutManager.VERTICAL
        adapter= FreePickGoodsAdapter(this,ArrayList())
        recycler.layoutManager=linearLayoutManager
        recycler.adapter=adapter
        refresh_view.setOnRefreshListener {
            initData(1)
            isLoadMore=true
            // Hides the spinner after a fixed 500 ms instead of on response, so it can disappear
            // before page 1 has arrived.
            Handler().postDelayed({  refresh_view.isRefreshing=false}, 500)
        }
        //RecyclerView滚动监听器
        recycler.addOnScrollListener (object:RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView:RecyclerView, dx:Int,dy: Int) {
                var lm=linearLayoutManager
                var lastVisiblePosition: Int = lm.findLastCompletelyVisibleItemPosition()

                if (lastVisiblePosition == lm.getItemCount() - 2) {
                    var firstVisiblePosition: Int = lm.findFirstCompletelyVisibleItemPosition()
                    val lastItemView: View? = lm.findViewByPosition(lastVisiblePosition)
                    var thuml=recyclerView.bottom-recyclerView.paddingBottom
                    val lastItemViewHeight=lastItemView?.bottom!!//列表可见的最后一个item到顶部的举例，不加item高度
                } else if (lastVisiblePosition == lm.getItemCount() - 1) {
                    //到底的处理
                    if (isLoadMore && !isLoading){
                        isLoading=true
                        Toast.makeText(this@FreePickGoodsActivity,"加载下一页！",Toast.LENGTH_SHORT).show()
                        // Requests the page after the last one that returned items, e.g.
                        // pageCurrent 2 → page 3.
                        initData(pageCurrent+1)
                    }
                } else return
            }
        }
        )


        adapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener{
            override fun onItemClick(itemView: View, pos: Int) {
                var freeBean = adapter?.getItem(pos)
                var bundle=Bundle()
                // The item's id is passed as "type" and its name as "title" to DivisionActivity.
                bundle.putString("type",freeBean!!.id.toString())
                bundle.putString("title",freeBean!!.name)
                openActivity(DivisionActivity::class.java,bundle)
            }

        })
        tv_arrow_more.setOnClickListener {
            openActivity(FreePickStoreActivity::class.java)
        }
        // First load of page 1, which replaces the empty list the adapter was created with.
        initData(1)
    }

    /**
     * page is sent with the request, and decides whether the result replaces the list (page 1) or
     * is appended to it.
     */
    fun initData(page: Int) {
        var builder: HttpUrl.Builder = HttpUrl.parse(HttpUtils.BASE_URL+"/"+ HttpUtils.BASE_URL_VER_V3+"/configgrades/Grade")!!
                .newBuilder().addQueryParameter("page", page.toString())
        val url: HttpUrl = builder.build()
        ResultModel.getResultBeanByGet(url.toString(),object: BaseContract<ResultBean>{
            override fun onSuccess(it: ResultBean) {
                if (!it.code.equals("1")){
                    isLoading=false
                    showToast(it.message!!)
                    return
                }
                // An empty payload ends the request without changing the list. isLoading is
                // cleared so that a later scroll can retry.
                if (it.data==null||it.data==""||it.data=="[]"||it.data=="{}"){
                    isLoading=false
                    return
                }
                var freeBeans: List<FreeBean> =JSONObject.parseArray(it.data,FreeBean::class.java)
                runOnUiThread {
                    // pageCurrent moves to the requested page only when items came back. E.g.
                    // pageCurrent 2 and page 3 returns 5 items → pageCurrent becomes 3 and the
                    // items are appended, while a refresh returns page 1 and replaces the list.
                    if (freeBeans?.size ?: 0 > 0) pageCurrent = page
                    if (pageCurrent == 1 ) adapter?.setData(freeBeans)
                    else adapter?.appendToList(freeBeans)
                    isLoading=false
                }
            }

            override fun onFailure(msg: String) {
                isLoading=false
                if (msg.equals("login")) {
                    runOnMain(Runnable{
                        showUserLogin()
                    })
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                isLoading=false
                showErr()
            }

            override fun onComplete() {

            }
        })
    }
}
