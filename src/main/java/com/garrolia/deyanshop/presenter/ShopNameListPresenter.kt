/*
 * Loads goods for a pull-to-refresh grid, page by page, for one of three queries: a parent type
 * id, a type id or a keyword. Each initBy method stores a base URL in queryUrl and calls initData.
 * initData adds the page, pagesize, type and flag parameters, fetches the first page, replaces
 * tempDatas and builds a new ShopListAdapter with an item-click handler. initRefreshView fetches
 * the next page from the same queryUrl, appends the results to tempDatas and refreshes the
 * adapter. The caller must set pulltoRefreshListView and call an initBy method first, because a
 * null queryUrl makes both loaders return without a request.
 */
package com.garrolia.deyanshop.presenter

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.adapter.ShopListAdapter
import com.garrolia.deyanshop.utils.HttpUtils
import com.handmark.pulltorefresh.library.PullToRefreshGridView
import okhttp3.HttpUrl

/**
 *
 * 商品类型列表P
 */

class ShopNameListPresenter : BasePresenter<BaseView>() {

    /**
     * This adapter is rebuilt on each successful first-page load in initData; initRefreshView only
     * calls notifyDataSetChanged on it after appending to tempDatas.
     */
    var adapter: ShopListAdapter? = null
    var pulltoRefreshListView: PullToRefreshGridView? = null// 下拉刷新对象

    /**
     * Holds only tid or key, plus object. The page, pagesize, type and flag parameters are added
     * for each request, so the stored URL can be reused for every page.
     */
    var queryUrl: HttpUrl? = null//请求路径
    var queryObject: Int = 0   //展示类型

    var totalCount: Int=0     //总条数
    /**
     * Set from last_page in each successful response. Paging continues only while it exceeds page;
     * for example, with last_page 3 and page 3, no further request is made.
     */
    var totalPage = 0       //商品总页数
    var page = 1            //当前页数
    var pageSize = 10           //每页显示条数
    var queryId: Int = 0
    var queryIdType: Int = 0
    var queryKey: String = ""

    var queryType: Int = 1      //查询类型
    var queryFlag: Int = 1      //升序降序

    /**
     * Replaced by the first-page list in initData and appended to by initRefreshView.
     */
    var tempDatas: MutableList<GoodsBean> = ArrayList()  // 商品数据集合

    var TAG="TAG=ShopListP"


    //加载下一页
    fun initRefreshView() {
        // 刷新一次，page就加1
        if (totalPage > page) {
            // page goes up before the request. onError lowers it again, so the next pull asks for
            // the same page.
            page += 1
            // queryUrl never holds these four parameters, so setQueryParameter gives each of them
            // exactly one value per request.
            val url = queryUrl?.newBuilder()
                ?.setQueryParameter("page", page.toString())
                ?.setQueryParameter("pagesize", pageSize.toString())
                ?.setQueryParameter("type", queryType.toString())
                ?.setQueryParameter("flag", queryFlag.toString())
                ?.build()

            if (url==null)return
            ResultModel.getResultBeanByGet(url.toString(),object :BaseContract<ResultBean>{
                override fun onSuccess(data: ResultBean) {
                    when(data.code){
                        "1" ->{
                            // Data counts as empty when it is null, blank or the literal [].
                            // Otherwise it must be a JSON object with last_page and a data array
                            // of goods.
                            if (data.data!=null&&data.data!=""&&data.data!="[]"){
                                val js= JSONObject.parseObject(data.data)
                                totalPage = js.getIntValue("last_page")
                                for (bean in JSONObject.parseArray(js.getString("data"), GoodsBean::class.java)) {
                                    tempDatas.add(bean)
                                }

                                // Adapter and refresh-indicator changes go through runOnMain so
                                // that they run on the UI thread.
                                getView()!!.runOnMain(Runnable {
                                    adapter?.notifyDataSetChanged()
                                    pulltoRefreshListView?.onRefreshComplete()
                                })
                            }else{
                                getView()?.runOnMain(Runnable { pulltoRefreshListView?.onRefreshComplete() })
                                getView()?.showToast("数据错误")
                            }
                        }
                        else ->{
                            getView()?.runOnMain(Runnable { pulltoRefreshListView?.onRefreshComplete() })
                            getView()?.showToast(data.message!!)
                        }
                    }
                }
    
                override fun onFailure(msg: String) {
                    getView()?.runOnMain(Runnable { pulltoRefreshListView?.onRefreshComplete() })
                    // The message login makes the view open the user login screen instead of
                    // showing a toast.
                    if (msg=="login"){
                        getView()!!.runOnMain(Runnable {
                            getView()?.runOnMain(Runnable {
                                getView()?.showUserLogin()
                            })
                        })
                    }else{
                        getView()?.showToast(msg)
                    }
                }
    
                override fun onError() {
                    // Undoes the increment made before the request, keeping page in step with the
                    // pages actually loaded.
                    page -= 1
                    getView()?.runOnMain(Runnable { pulltoRefreshListView?.onRefreshComplete() })
                    getView()?.showErr()
                }
    
                override fun onComplete() {
                    TODO("not implemented")
                }
            })
        } else {
            // No request is made once page has reached totalPage, but the refresh indicator is
            // still closed, through runOnMain from a background task.
            AsyncTask.execute {
                getView()!!.runOnMain(Runnable {
                   pulltoRefreshListView?.onRefreshComplete()
                })
            }
            getView()?.showToast("没有更多数据")
        }
    }

    /**
     * 商品类型获取列表
     *p pid 获取类型id
     *p idType 展示类型
     */
    fun initByPid(pid:Int,idType:Int) {
        queryObject=idType
        // With pid 5 and idType 2, this builds
        // BASE_URL/BASE_URL_VER_V2/goods/queryAllTypeId?tid=5&object=2. The !! throws if the
        // joined string cannot be parsed as a URL.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V2 + "/goods/queryAllTypeId")!!
            .newBuilder()
            .addQueryParameter("tid", pid.toString())
            .addQueryParameter("object", idType.toString())
            .build()
        Log.e("TAG=1",url.toString())
        queryUrl=url

        initData()
    }

    /**
     * 商品类型获取列表
     * @id 类型id
     * idType 展示类型
     */
    fun initById(id:Int,idType:Int) {
        queryObject=idType
        // Same as initByPid except for the endpoint; tid carries the type id directly.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V2 +"/goods/queryByTypeId")!!
            .newBuilder()
            .addQueryParameter("tid",id.toString())
            .addQueryParameter("object", idType.toString())
            .build()
        queryUrl=url

        initData()
    }

    /**
     * 商品类型获取列表
     * @key 关键词
     * idType 展示类型
     */
    fun initByKey(key:String,idType:Int) {
        queryObject=idType
        // addQueryParameter encodes the keyword, so spaces and non-ASCII text are sent safely in
        // the query string.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V2 + "/goods/queryByKey")!!
            .newBuilder()
            .addQueryParameter("key",key)
            .addQueryParameter("object", idType.toString())
            .build()
        queryUrl=url

        initData()
    }

    /**
     *查询类型区别
     *p type 查询类型
     *p flag 升序降序
     */
    fun setTypeFlag(type:Int,flag:Int){
        this.queryType=type
        this.queryFlag=flag
        // A new sort order starts again at page 1, and initData replaces the list instead of
        // appending to it.
        this.page=1
        this.initData()
    }



    private fun initData() {
        // With the defaults, this appends page=1&pagesize=10&type=1&flag=1 to the stored base URL.
        val url=queryUrl?.newBuilder()
            ?.addQueryParameter("page",page.toString())
            ?.addQueryParameter("pagesize",pageSize.toString())
            ?.addQueryParameter("type", queryType.toString())
            ?.addQueryParameter("flag", queryFlag.toString())?.build()
        if (url==null)return
        // No request is sent while no view is attached.
        if (getView()==null)return
        Log.e(TAG,url.toString())

        ResultModel.getResultBeanByGet(url.toString(),object :BaseContract<ResultBean>{
            override fun onSuccess(data: ResultBean) {
                when(data.code){
                    "1" ->{
                        if (data.data!=null && data.data!="" &&data.data!="[]"){
                            val js=JSONObject.parseObject(data.data)
                            totalPage = js.getIntValue("last_page")
                            val list = JSONObject.parseArray(js.getString("data"), GoodsBean::class.java)
                            // An empty first page shows a toast and returns, leaving the previous
                            // list and adapter in place.
                            if (list.isEmpty()) {
                                getView()?.showToast("数据为空")
                                return
                            }
                            // The list is replaced with the new page, and a new adapter is built
                            // over it with queryObject as the display type.
                            tempDatas = list
                            adapter = ShopListAdapter(getView()!!.getContext(), tempDatas,queryObject)

                            getView()!!.runOnMain(Runnable {
                                pulltoRefreshListView?.refreshableView?.adapter = adapter
                            })

                            // The row id from the adapter is sent as goodid and queryObject as
                            // goodobject to ProductDetailActivity, which is opened single-top.
                            pulltoRefreshListView?.refreshableView?.onItemClickListener = object : AdapterView.OnItemClickListener {
                                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                    val intent = Bundle()
                                    intent.putInt("goodid", id.toInt())
                                    intent.putInt("goodobject",queryObject)
                                    getView()!!.openActivityBySingleTop(ProductDetailActivity::class.java, intent)
                                }
                            }
                        }else{
                            // No data for the first page means nothing can be shown, so the screen
                            // is closed after the toast.
                            getView()?.showToast("未收录商品")
                            getView()!!.doFinish()
                        }
                    }
                    else ->{
                        getView()?.showToast(data.message!!)
                    }
                }
            }

            override fun onFailure(msg: String) {
                if (msg=="login"){
                    getView()!!.runOnMain(Runnable {
                        getView()?.runOnMain(Runnable {
                            getView()?.showUserLogin()
                        })
                    })
                }else{
                    getView()?.showToast(msg)
                }
            }

            override fun onError() {
                // Failure on the first load only shows the error view, and page is left unchanged.
                getView()?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }
        })
    }

}
