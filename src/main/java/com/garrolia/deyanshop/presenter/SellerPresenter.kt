/*
 * Runs a shop page: it loads one seller's profile into header views, lists that seller's goods in
 * a two-column pull-to-refresh grid, and handles collecting the shop and sharing it. initSeller
 * fetches the seller, fills the views, then asks whether the logged-in user has collected the shop
 * and keeps the answer in flag, which shopCollection later toggles. initSeller should run before
 * initById, because the object id it stores goes into queryUrl; initRefreshView must also run
 * first, since initData attaches the adapter to the grid it stores. initData loads page one and
 * replaces tempDatas, and each pull-up appends the next page to that list. Server callbacks post
 * their view changes through runOnMain.
 */
package com.garrolia.deyanshop.presenter

import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.model.bean.ShareBean
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.adapter.ShopListAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ShareUtils
import com.handmark.pulltorefresh.library.LoadingLayoutProxy
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshGridView
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import de.hdodenhof.circleimageview.CircleImageView
import okhttp3.HttpUrl

/**
 * 商家
 */

class SellerPresenter : BasePresenter<BaseView>() {
    /**
     * Filled by the first request in initSeller; showWindow and shopCollection do nothing useful
     * until it is set.
     */
    var seller: SellerBean? = null
    var queryId: Int = 0
    var queryUrl: HttpUrl? = null
    private var dialog: Dialog? = null
    /**
     * 1 while the current user has collected this shop, otherwise 0; it starts at 0 and changes
     * only after a server reply.
     */
    var flag = 0
    var adapter: ShopListAdapter? = null
    /**
     * Copied from initSeller and reused as the "object" query parameter, the adapter argument and
     * the "goodobject" extra for the detail screen.
     */
    var mSelleridobject: Int = 0
    var totalCount: Int = 0//总条数
    /**
     * Taken from "last_page" on every page load; pull-up stops asking once page reaches it.
     */
    var totalPage: Int = 0//总页数
    /**
     * One-based page index; pull-up increments it before requesting, and failure or error
     * decrements it so the same page is asked again on the next pull.
     */
    var page = 1//当前页
    var pageSize = 10//每页条数
    var queryObject = 1
    var queryType = 1
    var queryFlag = 1
    var TAG = "TAG=SellerP"

    /**
     * Handed to the share dialog in showWindow so that share success, cancel and error each show a
     * toast.
     */
    private val loginListener = object : IUiListener {
        override fun onError(e: UiError?) {
            getView()?.showToast(e.toString())
        }

        override fun onComplete(response: Any?) {
            getView()?.showToast("分享成功")
        }

        override fun onCancel() {
            getView()?.showToast("分享取消")
        }
    }
    /**
     * Sets up the grid for loading further pages only, by pulling up from the end, and keeps the
     * list scrollable while a load runs.
     */
    fun initRefreshView(list: PullToRefreshGridView, view: View) {
        this.pulltoRefreshListView = list
        this.pulltoRefreshListView?.refreshableView?.numColumns = 2
        list.setEmptyView(view)
        list.mode = PullToRefreshBase.Mode.PULL_FROM_END
        list.isScrollingWhileRefreshingEnabled = true
        list.getLoadingLayoutProxy(true, true) as LoadingLayoutProxy
        this.pulltoRefreshListView?.isScrollingWhileRefreshingEnabled = true
        this.pulltoRefreshListView?.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<GridView> {
            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<GridView>?) {
                // With totalPage 3 and page 1, this asks for page 2; once page is 3, the else
                // branch only ends the refresh.
                if (totalPage > page) {

                    this@SellerPresenter.page++
                    //刷新url参数
                    val url = queryUrl!!.newBuilder()
                            .setQueryParameter("page", page.toString())
                            .setQueryParameter("pagesize", pageSize.toString())
                            .setQueryParameter("type", queryType.toString())
                            .setQueryParameter("flag", queryFlag.toString())
                            .build()
                    Log.e(TAG + "->RefreshView", url.toString())
                    ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
                        override fun onSuccess(data: ResultBean) {
                            if (data.code != "1") {
                                getView()?.showToast(data.message!!)
                                return
                            }

                            if (data.data == null || data.data == "" || data.data == "[]") {
                                getView()?.showToast("数据错误")
                                return
                            }

                            val jsonObject = com.alibaba.fastjson.JSONObject.parseObject(data.data)
                            totalPage = jsonObject.getIntValue("last_page")

                            // The goods array sits under "data" inside the paged object, next to
                            // "last_page".
                            val datas = JSONObject.parseArray(jsonObject.getString("data"), GoodsBean::class.java)

                            // New goods are appended to the list the adapter was built with in
                            // initData, so notifyDataSetChanged is enough to show them.
                            datas.forEach {
                                tempDatas.add(it)
                            }

                            getView()!!.runOnMain(Runnable {
                                //刷新数据
                                adapter?.notifyDataSetChanged()
                                pulltoRefreshListView?.onRefreshComplete()
                            })
                        }

                        override fun onFailure(msg: String) {
                            this@SellerPresenter.page--
                            getView()?.runOnMain(Runnable { pulltoRefreshListView?.onRefreshComplete() })
                            if (msg == "login") {
                                getView()!!.runOnMain(Runnable {
                                    getView()?.runOnMain(Runnable {
                                        getView()?.showUserLogin()
                                    })

                                })
                                return
                            }
                            getView()?.showToast(msg)
                        }

                        override fun onError() {
                            this@SellerPresenter.page--
                            getView()?.runOnMain(Runnable { pulltoRefreshListView?.onRefreshComplete() })
                            getView()?.showErr()
                        }

                        override fun onComplete() {
                            TODO("not implemented")
                        }
                    })


                } else {
                    //没有更多数据暂停刷新
                    AsyncTask.execute {
                        getView()!!.runOnMain(Runnable {
                            pulltoRefreshListView?.onRefreshComplete()
                        })
                    }

                    getView()?.showToast("没有更多数据")
                }
            }
            // Left empty because the grid mode only allows pulling from the end.
            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<GridView>?) {

            }
        })


    }

    //TODO 实例化商铺
    fun initSeller(view: ImageView, id: Int, selleridobject: Int, headerView: CircleImageView, nameView: TextView, cimg: TextView, seller_goods_num: TextView, seller_fan_num: TextView) {
        // Stored before any request so that initById, called afterwards, can put it into the goods
        // query.
        mSelleridobject = selleridobject
        // Builds, for example, BASE_URL/V3/seller/queryById?sid=5 from id 5.
        var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/seller/queryById")
                ?.newBuilder()
                ?.addQueryParameter("sid", id.toString())
                ?.build()!!
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                    return
                }

                // An empty payload leaves the header views unchanged without a message.
                if (data.data == null || data.data == "" || data.data == "[]") {
                    return
                }

                seller = com.alibaba.fastjson.JSONObject.parseObject(data.data, SellerBean::class.java)

                if (seller == null || getView() == null) return
                // Image URLs are base, then '/', then the stored path, then '?' and a size config:
                // a 1200x400 banner for src and a 200 config for the logo.
                getView()!!.setImageViewUrlImage(HttpUtils.BASE_IMG_URL + '/' + seller!!.src + '?' + HttpUtils.BASE_IMG_CONFIG_1200_400, view)
                getView()!!.setImageViewUrlImage(HttpUtils.BASE_IMG_URL + '/' + seller!!.logo + '?' + HttpUtils.BASE_IMG_CONFIG_200, headerView)
                getView()!!.setViewText(nameView, seller!!.name!!, "text")
                getView()!!.setViewText(seller_goods_num, "商品数" + seller?.goods_num!!, "text")
                getView()!!.setViewText(seller_fan_num, "粉丝" + seller?.sellers_num!!, "text")

                // The collection check runs only with a non-empty token; without one, flag stays 0
                // and the button text is left as it is.
                val api_token = DataUtils.api_token
                if (api_token == null || api_token == "") return
                var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/sellercollection/queryByUidGid")
                        ?.newBuilder()
                        ?.addQueryParameter("api_token", api_token)
                        ?.addQueryParameter("sid", seller!!.id.toString())
                        ?.build()!!
                ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
                    override fun onSuccess(data: ResultBean) {
                        if (data.code != "1") {
                            getView()?.showToast(data.message!!)
                            return
                        }
                        //已收藏该商铺
                        if (data.data?.toInt() == 1) {
                            flag = 1
                            getView()!!.runOnMain(Runnable {
                                cimg.text = "取消收藏"
                            })
                        }
                    }

                    // A "login" failure opens the login prompt on the main thread; other messages
                    // are shown as a toast.
                    override fun onFailure(msg: String) {
                        if (msg == "login") {
                            getView()!!.runOnMain(Runnable {
                                getView()?.runOnMain(Runnable {
                                    getView()?.showUserLogin()
                                })

                            })
                            return
                        }
                        getView()?.showToast(msg)
                    }

                    override fun onError() {
                        getView()?.showErr()
                    }

                    override fun onComplete() {
                    }
                })
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    getView()!!.runOnMain(Runnable {
                        getView()?.runOnMain(Runnable {
                            getView()?.showUserLogin()
                        })

                    })
                    return
                }
                getView()?.showToast(msg)
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {
            }
        })
    }


    fun showWindow(context: Context) {
        // The share dialog is built once and then reused; if the seller has not loaded and no
        // dialog exists, nothing happens.
        if (dialog != null || seller == null) {
            dialog?.show()
            return
        }
        // Shares the seller banner image and a title holding the seller name, linking to
        // BASE_SHARE_URL.
        dialog = ShareUtils.showWindow(context, ShareBean(HttpUtils.BASE_IMG_URL + '/' + seller?.src, "我在徳元商城发现了一家好店铺[" + seller?.name + ']', "件件精品，低价好货，快来瞧一瞧，看一看", HttpUtils.BASE_SHARE_URL), loginListener)

    }

    //TODO 收藏 取消收藏 商铺
    fun shopCollection(view: TextView) {
        // The inverse of flag is sent as the wanted state, 1 to collect and 0 to cancel; flag
        // takes it once the server accepts.
        val newFlag: Int
        if (flag == 1) {
            newFlag = 0
        } else {
            newFlag = 1
        }
        // Nothing is sent until initSeller has loaded the seller, because its id is needed as
        // "sid".
        if (seller == null) return

        var postData = JSONObject()
        postData.put("api_token", DataUtils.api_token)
        postData.put("sid", seller!!.id.toString())
        postData.put("flag", newFlag.toString())

        // Unlike the reads, this call posts a JSON body built from token, sid and the wanted flag.
        var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/sellercollection/editByUid")
                ?.newBuilder()
                ?.build()!!
        ResultModel.getResultPostBeanByPost(url.toString(), postData.toString(), object : BaseContract<ResultPostBean> {
            override fun onSuccess(data: ResultPostBean) {
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                    return
                }
                // flag and the label change only when the server accepts with code "1"; a refusal
                // or failure leaves both as they were.
                flag = newFlag
                var text = "取消收藏"
                if (flag == 0) {
                    text = "收藏商家"
                }
                getView()!!.runOnMain(Runnable { view.text = text })
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    getView()!!.runOnMain(Runnable {
                        getView()?.runOnMain(Runnable {
                            getView()?.showUserLogin()
                        })

                    })
                    return
                }
                getView()?.showToast(msg)
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }

        })
    }
    /**
     * Set by initRefreshView; initData and the pull-up handler reach the grid through it.
     */
    var pulltoRefreshListView: PullToRefreshGridView? = null
    /**
     * Backing list of the adapter: initData replaces it with page one, and pull-up appends later
     * pages to it.
     */
    var tempDatas: MutableList<GoodsBean> = mutableListOf()
    fun initById(id: Int) {
        val userBean = DataUtils.getUserBean()
        var queryState = if (userBean == null || userBean.flag == null || userBean.flag != -1) {
            1
        } else {
            1
        }
        if (userBean != null && userBean.flag != null && userBean.flag == 2) queryState = 1
        // Holds only sid and object; paging and filter parameters are added for each request from
        // it.
        queryUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/queryBySellerId")
                ?.newBuilder()
                ?.addQueryParameter("sid", id.toString())
                ?.addQueryParameter("object", mSelleridobject.toString())
                ?.build()!!
        initData()
    }

    //TODO 分类
    fun setTypeFlag(type: Int, flag: Int) {
        this.queryType = type
        this.queryFlag = flag
        this.page = 1
        initData()
    }

    /**
     * Loads the first page for the current filters and rebuilds the adapter from it.
     */
    private fun initData() {
        //刷新url参数
        val url = queryUrl?.newBuilder()
                ?.addQueryParameter("page", page.toString())
                ?.addQueryParameter("pagesize", pageSize.toString())
                ?.addQueryParameter("type", queryType.toString())
                ?.addQueryParameter("flag", queryFlag.toString())
                ?.build()!!
        // Logged at error level with the full query URL.
        Log.e("TAG=initData", url.toString())
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                    return
                }
                // A shop with no goods at all shows a toast and closes the screen through
                // doFinish.
                if (data.data == null || data.data == "" || data.data == "[]") {
                    getView()?.showToast("未收录商品")
                    getView()!!.doFinish()
                    return
                }
                var jsonObject = JSONObject.parseObject(data.data)
                totalPage = jsonObject.getIntValue("last_page") //总页数
                // Replaces the list rather than appending, so an earlier filter's goods are
                // dropped.
                tempDatas = JSONObject.parseArray(jsonObject.getString("data"), GoodsBean::class.java) //数据

                // An empty page keeps the previous adapter and its items on screen.
                if (tempDatas.isEmpty()) {
                    getView()?.showToast("数据为空")
                    return
                }
                if (getView() == null) return
                //适配器
                adapter = ShopListAdapter(getView()!!.getContext(), tempDatas,mSelleridobject)
                getView()!!.runOnMain(Runnable { pulltoRefreshListView?.refreshableView?.setAdapter(adapter) })
                //点击跳转
                pulltoRefreshListView?.refreshableView?.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                        val bundl = Bundle()
                        // The row id that the AdapterView reports, taken from the adapter's
                        // getItemId, is sent as "goodid", narrowed from Long to Int.
                        bundl.putInt("goodid", id.toInt())
                        bundl.putInt("goodobject", mSelleridobject)
                        getView()!!.openActivityBySingleTop(ProductDetailActivity::class.java, bundl)

                    }
                }
            }

            // Same handling as the other requests: a "login" failure shows the login prompt on the
            // main thread, and any other message becomes a toast.
            override fun onFailure(msg: String) {
                if (msg == "login") {
                    getView()!!.runOnMain(Runnable {
                        getView()?.runOnMain(Runnable {
                            getView()?.showUserLogin()
                        })

                    })
                    return
                }
                getView()?.showToast(msg)
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }

        })
    }
}
