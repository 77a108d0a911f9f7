/*
 * Loads the home screen's data and binds it to views: the banner, a notice dialog, a grid of
 * recommended sellers, paged recommended goods, hot goods and hot shops. Each request method
 * builds a GET URL from the HttpUtils base parts, sends it through ResultModel.getResultBeanByGet
 * and treats code "1" as success. On success it parses the data string with fastjson into beans
 * and hands the UI work to view?.runOnMain. A "login" failure leads to showUserLogin and other
 * failures to a toast. The dialog, grid, adapter, page counter and goods lists are kept between
 * calls, so initReGoods or setView must run before nextReGoods.
 */
package com.garrolia.deyanshop.presenter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import cn.bingoogolapple.bgabanner.BGABanner
import cn.jzvd.JZVideoPlayerStandard
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.BannerBean
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.NoticeBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.ui.activity.BannerMessageActivity
import com.garrolia.deyanshop.ui.activity.BusinessActivity
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.WebViewActivity
import com.garrolia.deyanshop.ui.adapter.HomeGoodsAdapter
import com.garrolia.deyanshop.ui.adapter.HomeGridAdapter
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ImgViewPageUtils
import okhttp3.HttpUrl

/**
 * Presenter attached to a BaseView; the `view` used throughout comes from BasePresenter and may be
 * null, so every UI call goes through `view?`.
 */
class HomePresenter : BasePresenter<BaseView>() {
    /**
     * Created on the first goods page and kept, so later pages only need notifyDataSetChanged.
     */
    var adapter: HomeGoodsAdapter? = null
    /**
     * Built once by showDialog and reused, so later notice loads show the same dialog and its
     * first pages again.
     */
    private var dialog: Dialog? = null
    /**
     * Grid used by nextReGoods; set by setView or initReGoods and must be non-null before
     * nextReGoods runs.
     */
    var gridView: GridView? = null
        private set
    /**
     * Every goods page loaded so far; the adapter is built on this same list, so appending to it
     * and notifying shows the new items.
     */
    var listTemp = mutableListOf<GoodsBean>()
    /**
     * Only the last parsed page, replaced on each response.
     */
    var list = listOf<GoodsBean>()
    /**
     * Next page to request; starts at 1 and grows only after a non-empty page.
     */
    var page = 1
    /**
     * 初始化Banner
     */
    fun initBannerData(banner: BGABanner, videoPlayer: JZVideoPlayerStandard) {
        // The "!!" throws if the joined base URL cannot be parsed; pos=0 selects the banner
        // position sent to the server.
        val urlBuilder = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/adv/queryByPos")!!.newBuilder()
        val url = urlBuilder
                .addQueryParameter("pos", 0.toString() + "")
                .build()
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {

            override fun onSuccess(data: ResultBean) {
                // Any code other than "1" shows the server message, and the "!!" throws if that
                // message is null.
                if (data.code == "1") {
                    // Null, empty or "[]" data leaves the banner unchanged.
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val list = JSONObject.parseArray(data.data, BannerBean::class.java)
                        // Holds one image source per banner item, in the same order as list, so a
                        // click position indexes both.
                        val Data = ArrayList<Any>()
                        for (item in list) {
                            // No video means the photo is used with the 1200 config; for photo
                            // "a.jpg" the URL is BASE_IMG_URL + "/a.jpg?" + BASE_IMG_CONFIG_1200.
                            if (item.video == null) {
                                Data.add(HttpUtils.BASE_IMG_URL + "/" + item.photo + "?" + HttpUtils.BASE_IMG_CONFIG_1200)
                            } else {
                                // A video item with a photo shows that photo as its cover; without
                                // one, ImgViewPageUtils makes the cover from the video, and the
                                // context "!!" throws if the view is gone.
                                if (item.photo != "") {
                                    Data.add(HttpUtils.BASE_IMG_URL + "/" + item.photo + "?" + HttpUtils.BASE_IMG_CONFIG_1200)
                                } else {
                                    val videoImgUrl = HttpUtils.BASE_IMG_URL + "/" + item.video
                                    Data.add(ImgViewPageUtils.videoFirstImage(videoImgUrl, view?.context!!))
                                }
                            }
                        }
                        // Adapter and data are set together inside runOnMain; each model is loaded
                        // by Glide, centre-cropped, into the page's ImageView.
                        view?.runOnMain(Runnable {
                            banner.setAdapter(BGABanner.Adapter<View, Any> { banner, itemView, model, position ->
                                Glide.with(view?.context)
                                        .load(model)
                                        .skipMemoryCache(false)
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        // 预览图
                                        .placeholder(R.mipmap.ic_loading)
                                        // 显示失败重新加载的图
                                        .error(R.mipmap.ic_load_error)
                                        // 不执行动画
                                        .centerCrop().dontAnimate().into(itemView as ImageView)
                            })
                            // The empty second list gives the pages no tip text.
                            banner.setData(Data, emptyList())
                        })
                        // A click on an item with a null or empty video opens
                        // BannerMessageActivity with "src" set to its linksrc. Otherwise, on the
                        // main thread, it hides the banner, shows the player and sets up the full
                        // video URL with the item name as title.
                        banner.setDelegate(BGABanner.Delegate<View, Any> { banner, itemView, model, position ->
                            if (list[position].video == "" || list[position].video == null) {
                                val bundle = Bundle()
                                bundle.putString("src", list.get(position).linksrc)
                                view?.openActivity(BannerMessageActivity::class.java, bundle)
                            } else {
                                view?.runOnMain(Runnable {
                                    banner.setVisibility(View.GONE)
                                    videoPlayer.setVisibility(View.VISIBLE)
                                    videoPlayer.setUp(HttpUtils.BASE_IMG_URL + "/" + list[position].video,
                                            0, list[position].name)
                                })
                            }
                        })
                    }
                } else {
                    view?.showToast(data.message!!)
                }

            }

            override fun onFailure(msg: String) {
                // "login" means the user must sign in; showUserLogin is reached through two nested
                // runOnMain calls.
                if (msg == "login") {
                    view?.runOnMain(Runnable {
                        view?.runOnMain(Runnable {
                            view?.showUserLogin()
                        })
                    })
                } else {
                    view?.showToast(msg)
                }
            }

            // Errors only show the generic error view; onComplete does nothing.
            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {}
        })
    }
    /*
   * 获取公告信息
   * */
    fun initDialogAd(context: Context) {
        // Asks the v3 notice endpoint for every notice, with no parameters.
        val urlBuilder = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/notice/queryAll")!!.newBuilder()
        val url = urlBuilder
                .build()
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {

            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val list = JSONObject.parseArray(data.data, NoticeBean::class.java)
                        // The dialog appears only when at least one notice was parsed.
                        if (list != null && list.size > 0) {
                            view?.runOnMain(Runnable {
                                showDialog(context, list)
                            })
                        }
                    }
                } else {
                    view?.showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    view?.runOnMain(Runnable {
                        view?.runOnMain(Runnable {
                            view?.showUserLogin()
                        })
                    })
                } else {
                    view?.showToast(msg)
                }
            }

            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {}
        })
    }
    /*
   * 首页弹窗
   * */
    private fun showDialog(context: Context, list: List<NoticeBean>?) {
        // Only the first call builds the dialog and its pages from the list; later calls just show
        // the existing dialog.
        if (dialog == null) {
            dialog = Dialog(context, R.style.Theme_Light_Dialog)
            dialog!!.setContentView(R.layout.dialog_home_ad)
            // Both views are found as nullable, so a layout without them skips the close button or
            // the pages instead of crashing.
            val iv_delete = dialog!!.findViewById<View>(R.id.delete) as ImageView?
            val mBanner = dialog!!.findViewById<View>(R.id.home_recommend_item_content) as BGABanner?
            iv_delete?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog?.dismiss()
                }
            })
            // One page per notice with a non-empty image; notices without an image get no page.
            val banner: MutableList<View> = ArrayList()
            // The "!!" throws on a null list, but initDialogAd passes only non-empty lists.
            for (item in list!!) {
                if (item != null && !TextUtils.isEmpty(item.image)) {
                    banner.add(getPageView(item,context))
                }
            }
            mBanner?.setData(banner)
        }
        dialog?.show()
    }
    /**
     * Makes one dialog page that loads the notice image with the 600 config. A click opens
     * WebViewActivity with the notice title and url, and the "!!" there throws at click time if
     * either is null.
     */
    private fun getPageView(item: NoticeBean,context: Context): View {
        val imageView = ImageView(context)
        imageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                WebViewActivity.startWebViewActivity(context, item.title!!, item.url!!)
            }
        })
        Glide.with(context)
                .load(HttpUtils.BASE_IMG_URL + "/"+ item.image + "?" + HttpUtils.BASE_IMG_CONFIG_600)
                .placeholder(R.mipmap.ic_loading)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                // 显示失败重新加载的图
                .error(R.mipmap.ic_load_error)
                // 不执行动画
                .centerCrop().dontAnimate()
                .into(imageView)
        return imageView!!
    }
    /**
     * 初始化首页商家
     */
    fun initHomeSeller(gridView: GridView, callback: (() -> Unit)? = null) {
        // Asks the v1 endpoint for recommended sellers, with no parameters.
        val urlBuilder = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/seller/queryRecommend")!!.newBuilder()
        val url = urlBuilder.build()
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {

            override fun onSuccess(data: ResultBean) {
                // The callback also runs in onFailure, onError and onComplete, so a caller can get
                // it more than once per request.
                callback?.invoke()
                if (data.code == "1") {
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        var list = JSONObject.parseArray(data.data, SellerBean::class.java)
                        //设置一下最多返回8个元素
                        if (list.size > 8) {
                            list = list.subList(0, 8)
                        }
                        // 以空元素补足格子
                        for (i in list.size until 8) {
                            list.add(null)
                        }

                        view?.runOnMain(Runnable {
                            gridView.adapter = HomeGridAdapter(view?.context!!, list)
                        })
                        gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
                            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                                if (list.get(position) != null) {
                                    val bundle = Bundle()
                                    bundle.putInt("sellerid", list.get(position).id)
                                    bundle.putInt("selleridobject", 1)
                                    this@HomePresenter.view?.openActivity(BusinessActivity::class.java, bundle)
                                } else {
                                    this@HomePresenter.view?.showToast("商家未收录，如需要成为推荐商家,请联系管理员添加！")
                                }

                            }
                        }
                    }
                } else {
                    view?.showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    view?.runOnMain(Runnable {
                        view?.runOnMain(Runnable {
                            view?.showUserLogin()
                        })
                    })
                } else {
                    view?.showToast(msg)
                }
                callback?.invoke()
            }

            override fun onError() {
                view?.showErr()
                callback?.invoke()
            }

            override fun onComplete() {
                callback?.invoke()
            }
        })
    }

    /**
     * 为首页推荐展示页设置当前的view
     */
    fun setView(view: GridView?) {
        // Only stores the grid; no request is sent.
        this.gridView = view
    }

    fun nextReGoods() {
        // The "!!" throws unless setView or initReGoods has stored a grid.
        initReGoods(gridView!!)
    }

    /**
     * 初始化首页推荐动态接口
     */
    fun initReGoods(view: GridView) {
        // The grid is kept so nextReGoods can ask for the following page.
        this.gridView = view
        // Requests 10 goods for the current page; after page 1 returns 10 items the next call asks
        // for page 2.
        val urlBuilder = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/Boutique")!!.newBuilder()
        val url = urlBuilder
                .addQueryParameter("pagesize", 10.toString() + "")
                .addQueryParameter("page", page.toString() + "")
                .build()
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {

            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    if (data.data != null && data.data != "" && data.data != "[]") {

                        // Here the data is an object whose "data" field holds the goods array,
                        // unlike the other endpoints.
                        val jsonObject = org.json.JSONObject(data.data)
                        list = JSONObject.parseArray(jsonObject.get("data").toString(), GoodsBean::class.java)
                        // The page is copied to a local so the runnable uses this response even if
                        // a later one replaces list first.
                        val newGoods = list
                        this@HomePresenter.view?.runOnMain(Runnable {
                            // An empty page leaves page unchanged, so the next call asks for the
                            // same page again.
                            if (newGoods != null && newGoods.size > 0) {
                                page = page + 1
                                listTemp.addAll(newGoods)
                            }
                            // The first response binds a new adapter to listTemp; later ones only
                            // notify it.
                            if (adapter == null) {
                                adapter = HomeGoodsAdapter(this@HomePresenter.view?.context!!, listTemp)
                                view.adapter = adapter
                            } else {
                                adapter?.notifyDataSetChanged()
                            }
                        })
                        // The listener is set again on every response and takes the item from the
                        // adapter; the "!!" throws if the adapter is still null.
                        view.onItemClickListener = object : AdapterView.OnItemClickListener {
                            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                                val item = adapter?.getItem(position)!!
                                var bundle = Bundle()
                                bundle.putInt("goodid",item.id)
                                bundle.putInt("goodobject",item.`object`)
                                // Opens the product detail through openActivityBySingleTop with
                                // the good's id and object value.
                                this@HomePresenter.view?.openActivityBySingleTop(ProductDetailActivity::class.java, bundle)
                            }
                        }
                    }
                } else {
                    this@HomePresenter.view?.showToast(data.message!!)
                }

            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    this@HomePresenter.view?.runOnMain(Runnable {
                        this@HomePresenter.view?.runOnMain(Runnable {
                            this@HomePresenter.view?.showUserLogin()
                        })
                    })
                } else {
                    this@HomePresenter.view?.showToast(msg)
                }
            }

            override fun onError() {
                this@HomePresenter.view?.showErr()
            }

            override fun onComplete() {}
        })
    }

    /**
     * 获取热销产品
     */
    fun getHotGoods(netWorkListener: BaseContract<List<GoodsBean>>) {
        // Hot goods are handed to the caller's listener on the main thread; empty data or a
        // failure never calls it.
        val urlBuilder = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/ThermalPush")!!.newBuilder()
        val url = urlBuilder.build()
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {

            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    if (data.data != null && data.data != "" && data.data != "[]") {

                        // Log line written whenever non-empty hot goods data arrives.
                        Log.e("TAG==data.data", "1")
                        val list = JSONObject.parseArray(data.data, GoodsBean::class.java)
                        view?.runOnMain(Runnable {
                            netWorkListener.onSuccess(list)
                        })
                    }
                } else {
                    // A non-"1" code shows the server message instead; the listener gets no call.
                    view?.showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    view?.runOnMain(Runnable {
                        view?.runOnMain(Runnable {
                            view?.showUserLogin()
                        })
                    })
                } else {
                    view?.showToast(msg)
                }
            }

            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {}
        })
    }
    /**
     * 获取最热店铺展示接口
     */
    fun getHotShop( obj : BaseContract<List<SellerBean>>) {
        // Asks for page 0 with 10 sellers per page.
        val urlBuilder = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/seller/StrengthSellersGoods")!!.newBuilder()
        val url = urlBuilder
                .addQueryParameter("pagesize", 10.toString() + "")
                .addQueryParameter("page", 0.toString() + "")
                .build()
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {

            override fun onSuccess(data: ResultBean) {
                // A non-"1" code is ignored with no toast and no call to obj.
                if (data.code != "1") {

                } else {
                    // Besides null, empty and "[]", "{}" is also treated as no data.
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {

                        val list = JSONObject.parseArray(data.data, SellerBean::class.java)
                        view?.runOnMain(Runnable { obj.onSuccess(list) })
                    }
                }
            }

            // A "login" failure posts an empty runnable; other failures and errors reach neither
            // the user nor obj.
            override fun onFailure(msg: String) {
                if (msg == "login") {
                    view?.runOnMain(Runnable { })
                }
            }

            override fun onComplete() {}

            override fun onError() {}
        })
    }

}
