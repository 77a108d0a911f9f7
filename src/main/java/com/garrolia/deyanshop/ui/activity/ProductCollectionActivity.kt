/*
 * Shows the user's collected goods as a vertical list, loaded ten items per page from
 * goodscollection/queryByUid. Pull-to-refresh reloads page 1, and scrolling to the last item
 * requests the next page. The title-bar right text switches an edit mode that shows a bottom bar
 * and adapter selection; the cancel button posts the selected ids to editByUid and then reloads
 * page 1. The scroll listener and the request callbacks share pageCurrent, isLoadMore and
 * isLoading: isLoading blocks duplicate page requests until a callback clears it, and isLoadMore
 * turns off after a page returns fewer than ten items.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.ui.adapter.ProductCollectionListAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils

import okhttp3.HttpUrl

class ProductCollectionActivity:BaseActivity() {

    /**
     * The layout must be set before init(), because init looks up every view by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_collection)
        init()
    }

    /**
     * The adapter is created here before any listener can use it, and page 1 is requested only
     * after all listeners are wired.
     */
    private fun init(){
        val tvTitle=findViewById<TextView>(R.id.tv_title)
        tvTitle.text="商品收藏"

        val tvRight=findViewById<TextView>(R.id.tv_right)
        tvRight.text="编辑"

        findViewById<ImageView>(R.id.back).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        // The label text itself holds the edit-mode state. Leaving edit mode also clears every
        // selection and the select-all icon, so the next entry starts with nothing selected.
        findViewById<TextView>(R.id.tv_right).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if(findViewById<TextView>(R.id.tv_right).text.toString()=="编辑"){
                    findViewById<TextView>(R.id.tv_right).text="完成"
                    findViewById<LinearLayout>(R.id.ll_bottom).visibility=View.VISIBLE
                    adapter?.setEdit(true)

                }else{
                    findViewById<LinearLayout>(R.id.ll_bottom).visibility=View.GONE
                    findViewById<TextView>(R.id.tv_right).text="编辑"
                    adapter?.setEdit(false)
                    adapter?.setSelectAll(false)
                    findViewById<ImageView>(R.id.img_select).isSelected=false
                }
            }

        })
        var linearLayoutManager= LinearLayoutManager(this)
        linearLayoutManager.orientation= LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recycler).layoutManager=linearLayoutManager


        // The adapter starts empty; initData fills it with setData for page 1 or appendToList for
        // later pages.
        adapter= ProductCollectionListAdapter(this, ArrayList())
        findViewById<RecyclerView>(R.id.recycler).adapter=adapter



        //下拉刷新
        findViewById<SwipeRefreshLayout>(R.id.refresh_view).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {

                // Refresh reloads the first page and re-enables paging, because a short page may
                // have turned isLoadMore off.
                initData(1)
                isLoadMore=true//加载更多开始总是下拉刷新之后

                // The spinner is hidden after a fixed 200 ms, not when the request ends, so it can
                // disappear before the data arrives.
                Handler().postDelayed(object :Runnable{
                    override fun run() {
                        findViewById<SwipeRefreshLayout>(R.id.refresh_view).isRefreshing=false
                    }
                }
                    ,200)
            }

        })

        findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    // Only completely visible rows count, so with 10 rows loaded a page request
                    // fires once position 9 (itemCount-1) is fully shown.
                    var index=linearLayoutManager.findLastCompletelyVisibleItemPosition()


                    if(index==linearLayoutManager.itemCount-2){

                        var findFirstCompletelyVisibleItemPosition=linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                        var view=linearLayoutManager.findViewByPosition(index)
                        val viewheight=recyclerView.bottom-recyclerView.paddingBottom
                        val lastViewBottom=view?.bottom ?: null
                        if(lastViewBottom==null){
                            throw NullPointerException()
                        }else{

                        }
                    }else if(index==linearLayoutManager.itemCount-1 && isLoadMore && !isLoading){
                        // isLoading is set before the request so that further scroll events during
                        // the fetch start no second request; each initData callback except
                        // onComplete resets it.
                        isLoading=true
                        // pageCurrent advances only when a page returns items, so a failed or
                        // empty response lets a later scroll ask for the same page again.
                        initData(pageCurrent+1)
                    }
                }catch (exception:Exception){
                    //出现异常 不做处理
                }
            }
        })
        adapter?.setOnItemClickListener(object :BaseRecyclerAdapter.OnItemClickListener{
            override fun onItemClick(itemView: View, pos: Int) {
                // The tapped row's id and object value go to ProductDetailActivity under the keys
                // "goodid" and "goodobject".
                var data=adapter?.getItem(pos)

                val bundle = Bundle();
                bundle.putInt("goodid", data?.id ?: null!!)
                bundle.putInt("goodobject",data?.`object` ?: null!!)
                openActivity(ProductDetailActivity::class.java,bundle)
            }

        })

        findViewById<Button>(R.id.btn_cancel_collection).setOnClickListener {
            // The ids come as one comma-separated string, which cancelCollection splits; an empty
            // string means nothing is selected, so only a toast is shown.
            var cancelIds=adapter?.getSelectIds() ?: null!!

            if(TextUtils.isEmpty(cancelIds)){
                Toast.makeText(this,"请选择一个商品!", Toast.LENGTH_SHORT).show()
            }else{

                // Edit mode is left and the selections are reset before the request, using the
                // same steps as the Done branch.
                findViewById<LinearLayout>(R.id.ll_bottom).visibility=View.GONE
                findViewById<TextView>(R.id.tv_right).text="编辑"
                adapter?.setEdit(false)
                adapter?.setSelectAll(false)
                findViewById<ImageView>(R.id.img_select).isSelected=false

                cancelCollection(cancelIds)
            }



        }

        findViewById<ImageView>(R.id.img_select).setOnClickListener {
            // The icon's selected state serves as the select-all flag: each tap flips it and
            // applies the new value to every adapter item.
            val isCur=findViewById<ImageView>(R.id.img_select).isSelected

            adapter?.setSelectAll(!isCur)

            findViewById<ImageView>(R.id.img_select).isSelected=!isCur
        }
        initData(1)
    }

    /**
     * This is the last page that returned items; the next scroll request asks for pageCurrent+1.
     */
    private var pageCurrent=1
    private var adapter:ProductCollectionListAdapter?=null
    /**
     * This flag decides whether reaching the end may request another page.
     */
    private var isLoadMore=true
    /**
     * It is volatile because it is written directly in the request callbacks as well as inside
     * UI-thread runnables.
     */
    @Volatile
    private var isLoading=false
    private fun initData(page:Int){


        // Builds a GET URL on the v1 path with api_token, pagesize=10 and page; for example, page
        // 2 adds "&pagesize=10&page=2".
        var apiUrl= HttpUrl.parse(HttpUtils.BASE_URL+"/"+ HttpUtils.BASE_URL_VER_V1+"/goodscollection/queryByUid")
        var apiUrlBuilder=apiUrl?.newBuilder() ?: null!!

        var httpUrl = apiUrlBuilder
                .addQueryParameter("api_token", DataUtils.api_token)
                .addQueryParameter("pagesize", "10")
                .addQueryParameter("page", page.toString())
                .build()

        //返回Json
        ResultModel.getResultBeanByGet(httpUrl.toString() ,object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // A code other than "1" shows the server message and unlocks paging, leaving the
                // list unchanged.
                if(data?.code!="1"){
                    isLoading=false
                    showToast(data?.message ?: null!!)
                }
                else if(data?.data!=null && data?.data != "" && data?.data != "[]"&& data?.data != "{}"){



                    // The data field is parsed as a JSON array of GoodsBean; null, "", "[]" and
                    // "{}" were already sent to the empty branch.
                    var goodsBean=JSONObject.parseArray(data?.data  ?: null!!, GoodsBean::class.java)
                    runOnUiThread(object :Runnable{
                        override fun run() {
                            isLoading=false

                            // Only a full page of 10 allows more loading; for example, 7 items
                            // stops load-more until the next refresh.
                            isLoadMore = (goodsBean != null && goodsBean.size  >= 10)
                            if(goodsBean!=null && goodsBean?.size ?: 0>0 ){
                                // Page 1 replaces the list and later pages append to it.
                                pageCurrent=page
                                if(pageCurrent==1){
                                    adapter?.setData(goodsBean)
                                }else{
                                    adapter?.appendToList(goodsBean)
                                }
                            }else if(goodsBean == null || goodsBean?.size  == 0 ){
                                // An empty later page leaves the rows already shown in place.
                                if(pageCurrent==1){
                                    adapter?.clear()
                                }

                            }
                        }
                    })


                }else{//data为空
                    runOnUiThread(object :Runnable{
                        override fun run() {

                            isLoading=false
                            // Empty data on page 1 clears the list, for example after the last
                            // collected item is cancelled. Later pages keep the list, and
                            // isLoadMore is left as it was.
                            if(page==1){
                                adapter?.clear()

                            }
                        }
                    })
                }
            }

            override fun onError() {
                isLoading=false
                showErr()
            }

            override fun onFailure(msg: String) {
                isLoading=false
                // A "login" failure opens the login prompt on the main thread; any other message
                // is shown as a toast.
                if(msg=="login"){
                    runOnMain(object : Runnable {
                        override fun run() {
                            showUserLogin()
                        }
                    })

                }else{
                    showToast(msg)
                }
            }


            override fun onComplete() {
            }
        })
    }
    /**
     * 取消收藏
     */
    private fun cancelCollection(gid:String){
        // This uses the v3 path with no query parameters; the token travels in the JSON body
        // instead.
        var apiUrl= HttpUrl.parse(HttpUtils.BASE_URL+"/"+ HttpUtils.BASE_URL_VER_V3+"/goodscollection/editByUid")
        var apiUrlBuilder=apiUrl?.newBuilder() ?: null!!


        var httpUrl = apiUrlBuilder

                .build()

        // For example, "12,15" becomes ["12","15"] and is sent as a JSON array under gid, next to
        // api_token.
        var idS=gid.split(",")

        var params=JSONObject()
        params.put("api_token",DataUtils.api_token)
        params.put("gid",idS)
        //返回Json
        ResultModel.getResultPostBeanByPost(httpUrl.toString(),params.toString() ,object : BaseContract<ResultPostBean> {
            override fun onSuccess(data: ResultPostBean) {
                if(data?.code!="1"){
                    showToast(data?.message ?: null!!)
                }
                else{
                   // On success, the server message is shown and page 1 is reloaded so the
                   // cancelled items drop out of the list.
                   runOnUiThread(object :Runnable{
                       override fun run() {
                           showToast(data?.message ?: null!!)

                           initData(1)
                       }
                   })
                }
            }

            override fun onError() {
                showErr()
            }

            override fun onFailure(msg: String) {
                if(msg=="login"){
                    runOnMain(object :Runnable{
                        override fun run() {
                            showUserLogin()
                        }
                    })

                }else{
                    showToast(msg)
                }
            }


            override fun onComplete() {
            }
        })
    }
    /**
     * It has the public (View) signature that an android:onClick layout attribute requires, and it
     * delegates to doFinish.
     */
    fun close(view: View){
        this.doFinish()
    }
}
