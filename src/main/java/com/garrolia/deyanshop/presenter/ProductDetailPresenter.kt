/*
 * Drives a product detail screen: it fetches a product by id, fills the banner, video, price and
 * seller views, and keeps the product in goods, which the collection, spec, cart, checkout and
 * shop methods then read. Each request goes through ResultModel with a callback object that is
 * handed this presenter, so responses come back here through those callbacks. initSkuModel must
 * run before postShop or postCar, because both build an underscore-joined key from the chosen spec
 * item ids and look it up in the map that initSkuModel stores in mUiData. Comment paging state and
 * a lazily built group-order dialog are kept here as well.
 */
package com.garrolia.deyanshop.presenter

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.bgabanner.BGABanner
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.model.bean.CommentBean
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.GoodsSpecBean
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.ProductModel
import com.garrolia.deyanshop.model.bean.SpecBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.model.bean.UserIntrestsBean
import com.garrolia.deyanshop.ui.activity.BusinessActivity
import com.garrolia.deyanshop.ui.activity.CommentMainActivity
import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.adapter.CommentAdapter
import com.garrolia.deyanshop.ui.adapter.ShareBillDetailSpellIngAdapter
import com.garrolia.deyanshop.ui.adapter.SkuAdapters
import com.garrolia.deyanshop.ui.data.SkuData
import com.garrolia.deyanshop.ui.fragment.ProductDetailFragment
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ImgViewPageUtils
import com.garrolia.deyanshop.utils.SkuUtils
import com.garrolia.deyanshop.view.ShopView
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshListView
import java.io.Serializable
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import okhttp3.HttpUrl

class ProductDetailPresenter : BasePresenter<ShopView>() {
    var adapter: CommentAdapter? = null
    private val skuModel = ProductModel()
    @JvmField
    var flag = 0
    @JvmField
    var goods: GoodsBean? = null
    var pullToRefreshListView: PullToRefreshListView? = null
    /**
     * The pull-up listener raises page only while page < totalPage. With totalPage 3, page goes 1,
     * 2, 3, and every pull after that shows the no-more-data toast.
     */
    var totalPage = 0
    var page = 1
    var pageSize = 10
    var tempDatas: MutableList<CommentBean> = ArrayList()
    var queryUrl: HttpUrl? = null
    /**
     * Stored by showComment and sent as "commentid" by toCommentMain. It stays 0 until showComment
     * runs.
     */
    private var mId = 0
    /**
     * Shared with SkuAdapters by initSkuModel. Its selectedEntities and result map are read by
     * postShop and postCar.
     */
    var mUiData: SkuData? = null
    /**
     * Read-only view of the dialog adapter. It is null until showShareBillListDialog first builds
     * the dialog.
     */
    public val shareDialogAdapter: ShareBillDetailSpellIngAdapter?
        get() = shareBillDialogAdapter
    private var shareBillDialog: Dialog? = null
    private var shareBillDialogAdapter: ShareBillDetailSpellIngAdapter? = null

    /**
     * 获取商品信息，并且设置到界面
     */
    fun initGoods(id: Int, obj: Int, baseContract: BaseContract<GoodsBean>) {
        // Builds the v3 goods/queryById URL with the product id as "gid". GoodsCallback receives
        // this presenter together with obj and baseContract and handles the response.
        val baseUrl = HttpUrl.parse(
                HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/queryById")
        val builder = baseUrl!!.newBuilder()
        val url = builder.addQueryParameter("gid", id.toString()).build()
        Log.e("TAG==url", url.toString())
        ResultModel.getResultBeanByGet(url.toString(), GoodsCallback(this, obj, baseContract))
    }

    /**
     * Fills the detail views from one product and keeps that product in goods. When the product
     * has a video, the video's first-frame image becomes banner slide 0, and taps on the banner
     * and the video switch between the two views.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initGoodsView(img: BGABanner, video: VideoView, name: TextView, price: TextView, userRank: TextView, marketPrice: TextView, shopLogo: ImageView, shopName: TextView, shopInto: TextView, goods: GoodsBean, goodobject: Int, isShowPrice: Boolean) {
        this.goods = goods
        val userBean: UserBean? = DataUtils.userBean
        // Banner data. A video thumbnail, if any, is added before the slides, so it always sits at
        // position 0, which the banner delegate treats as the video slot.
        val paths: MutableList<Any?> = ArrayList()
        // An empty video_detail means the product has no video, so the video view is hidden and no
        // thumbnail is added.
        if (goods.video_detail == "") {
            video.visibility = View.GONE
        } else {
            val videosrc: String = HttpUtils.BASE_IMG_URL + "/" + goods.video_detail
            val `object`: Any? = ImgViewPageUtils.videoFirstImage(videosrc, getView()!!.getContext())
            paths.add(`object`)
            video.setVideoPath(videosrc)
            val controller: MediaController = MediaController(getView()!!.getContext())
            video.setMediaController(controller)
            // The video view becomes visible only once the player is prepared.
            video.setOnPreparedListener(MediaPlayer.OnPreparedListener {
                video.setVisibility(View.VISIBLE)
            })
            video.setOnCompletionListener(MediaPlayer.OnCompletionListener { })

            //判断点击事件
            var mEvaX = 0f
            var mEvaY = 0f
            video.setOnTouchListener(View.OnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        mEvaX = event.x
                        mEvaY = event.y
                    }
                    MotionEvent.ACTION_UP -> {
                        //判断点击
                        if (Math.abs(event.x - mEvaX) < 20 && Math.abs(event.y - mEvaY) < 20) {
                            // A tap during playback hides the video and shows the banner again.
                            // Every tap then pauses the video and seeks back to the current
                            // position, so playback can resume from the same point.
                            if (video.isPlaying) {
                                //播放中点击则暂停
                                video.setVisibility(View.GONE)
                                img.setVisibility(View.VISIBLE)
                                video.pause()
                            }
                            //获取当前播放位置 方便恢复时使用
                            val pos = video.currentPosition
                            video.pause()
                            //恢复播放位置
                            video.seekTo(pos)
                        }

                        //重置坐标
                        mEvaX = 0f
                        mEvaY = 0f
                    }
                }
                // Returning false leaves the event unconsumed, so the VideoView and its
                // MediaController still receive it.
                false
            })
        }
        // slide is a JSON array of image paths. Each path becomes a full URL with the 1200 image
        // config as its query, e.g. ["a.jpg"] becomes BASE_IMG_URL + "/a.jpg?" + that config.
        val slides: List<String> = JSONObject.parseArray<String?>(goods.slide, String::class.java) as List<String>
        for (slide in slides) {
            paths.add(HttpUtils.BASE_IMG_URL + "/" + slide + "?" + HttpUtils.BASE_IMG_CONFIG_1200)
        }
        // The banner data is set through the view's runOnMain.
        getView()!!.runOnMain(Runnable { img.setData(paths, null) })
        // Only position 0 reacts, and only when the product has a video. If the banner is showing,
        // the video replaces it and starts; otherwise the video is hidden and paused. Without a
        // video, clicking any slide does nothing.
        img.setDelegate(BGABanner.Delegate<View, Any> { banner, itemView, model, position ->
            if (position == 0) {
                if (goods.video_detail != "") {
                    if (img.getVisibility() == View.VISIBLE) {
                        video.setVisibility(View.VISIBLE)
                        img.setVisibility(View.GONE)
                        video.start()
                    } else {
                        video.setVisibility(View.GONE)
                        img.setVisibility(View.VISIBLE)
                        video.pause()
                    }
                }
            }
        })
        getView()!!.setViewText(name, goods.name, "text")
        // The pattern gives two decimals and at least one integer digit: 5 becomes "5.00" and 0.5
        // becomes "0.50".
        val format = DecimalFormat("#0.00")
        //会员等级与折扣
        if (userBean?.userIntrests != null) {
            val userIntrests: UserIntrestsBean? = userBean.userIntrests
            // The discount is divided by 10 for display, so 85 shows as 8.5 followed by 折. The
            // rank view is then hidden, even though its text was set.
            getView()!!.setViewText(userRank, userIntrests?.lv.toString() + "会员" + (userIntrests?.discount!!.toFloat() / 10) + '折', "text")
            userRank.visibility = View.GONE
        }
        // When isShowPrice is false, both price views show the same text instead of amounts.
        if (isShowPrice) {
            getView()!!.setViewText(price, "￥" + format.format(goods.min_price) + "起", "text")
            getView()!!.setViewText(marketPrice, "￥" + format.format(goods.market_price), "text")
        } else {
            getView()!!.setViewText(price, "认证得底价", "text")
            getView()!!.setViewText(marketPrice, "认证得底价", "text")
        }

        // Assigning flags replaces every paint flag, including anti-aliasing, so anti-aliasing is
        // turned back on in the next step while the strike-through stays.
        val paint = marketPrice.paint
        paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        paint.isAntiAlias = true

        Glide.with(getView()!!.getContext()).load(HttpUtils.BASE_IMG_URL + "/" + goods.goodsseller?.logo + "?" + HttpUtils.BASE_IMG_CONFIG_1200).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().into(shopLogo)
        getView()!!.setViewText(shopName, goods.goodsseller?.name.toString(), "text")
    }

    /**
     * Returns without a request when there is no token. Otherwise it asks whether the user has
     * collected this product, and CollectionCallback receives the icon to update.
     */
    fun initCollection(cimg: ImageView, goodsId: Int) {
        val api_token: String? = DataUtils.api_token
        if (api_token == null || api_token == "") {
            return
        }
        val baseUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/goodscollection/queryByUidGid")
        val builder = baseUrl!!.newBuilder()
        val url = builder.addQueryParameter("api_token", api_token).addQueryParameter("gid", goodsId.toString()).build()
        ResultModel.getResultBeanByGet(url.toString(), CollectionCallback(this, cimg))
    }

    /**
     * Sends the user to login when there is no user or token. Otherwise it toggles flag and posts
     * the new state with the product id.
     */
    fun shopCollection(view: ImageView) {
        val userBean: UserBean? = DataUtils.userBean
        if (userBean != null) {
            if (userBean.flag == -10) {  //返回为-10则代表token认证失败
                getView()?.openActivityBySingleTop(LoginActivity::class.java)
                return
            }
        }
        if (userBean?.api_token == null) {
            getView()?.openActivityBySingleTop(LoginActivity::class.java)
            return
        }
        flag = if (flag == 1) 0 else 1
        //首次点击该按钮，返回的是收藏   flag=1
        //再次点击该按钮，返回的是取消收藏    flag=0
        if (null == goods) return
        val baseUrl = HttpUrl.parse(
                HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/goodscollection/editByUid")
        val builder = baseUrl!!.newBuilder()
        val url = builder.build()
        // The POST body is a JSON object whose values are all strings. ShopCollectionListener gets
        // the icon so it can reflect the result.
        var param = JSONObject()
        param.put("api_token", userBean?.api_token.toString())
        param.put("gid", goods?.id.toString())
        param.put("flag", flag.toString())
        ResultModel.getResultPostBeanByPost(url.toString(), param.toString(), ShopCollectionListener(this, view))
    }

    /**
     * Validates the spec choice and stores a single CarBean for a direct purchase in
     * DataUtils.datas under "postCar".
     */
    fun postShop(goodobject: Int, buyType: String, num: Int, parent_id: Int): Boolean {
        val skuStrBuffer = StringBuffer()
        // Returns false where validation fails, after the toast, so the caller opens no checkout.
        if (mUiData!!.selectedEntities.size == 0) {
            getView()?.showToast("未选择规格！")
            return false
        }
        // Ids are joined with "_" and the trailing "_" is cut, so ids 3 and 7 give "3_7". The join
        // follows the order of selectedEntities, so that order has to match the key order in the
        // result map for the lookup to succeed.
        for (entity in mUiData!!.selectedEntities) {
            skuStrBuffer.append(entity.id.toString() + "_")
        }
        val result = skuStrBuffer.substring(0, skuStrBuffer.length - 1)
        // The key is looked up in the map built in initSkuModel. mUiData is dereferenced with !!,
        // so initSkuModel must run before this method. result also holds keys for partial
        // choices, so a choice missing a spec group is refused by its size.
        var skuBean = mUiData!!.result[result]
        if (null == skuBean || mUiData!!.selectedEntities.size < goods!!.spec!!.size) {
            getView()?.showToast("规格选择错误，或者规格未选择完全！")
            return false
        }
        val beans = LinkedHashMap<Int, CarBean>()
        val bean = CarBean()
        bean.id = 0
        bean.goodsid = goods!!.id
        bean.`object` = (goods!!.`object`)
        bean.num = (num)
        bean.created_at = (Date())
        bean.img = (goods!!.src)
        bean.goods_name = (goods!!.name)
        bean.key_id = (skuBean.key)
        bean.key_name = (skuBean.key_name)
        // Group price is used only when goodobject is 0 or 1 and buyType is "shopGroup". Every
        // other combination uses the regular price.
        if (goodobject == 0 || goodobject == 1) { //判断是否为特价商品
            if (buyType == "shopGroup") { //判断是否为拼团
                bean.price = (skuBean.group_price)
            } else {
                bean.price = (skuBean.price)
            }
        } else {
            bean.price = (skuBean.price)
        }
        bean.seller_name = (goods?.goodsseller?.name!!)
        bean.sellerid = (goods?.goodsseller?.id!!)
        bean.parent_id = parent_id

        //商品id
        val gid: Int = goods!!.id
        bean.gid = gid
        // A null fare makes !! throw. The catch turns that into a fare of 0.0.
        try {
            val fare1 = goods?.fare
            bean.fare = (fare1!!)
        } catch (e: Exception) {
            bean.fare = (0.0)
        }
        // The map holds one entry under key 0. It replaces whatever was stored under "postCar"
        // before.
        beans.put(0, bean)
        DataUtils.datas.put("postCar", beans)
        return true
    }

    //商品加入购物车
    fun postCar(num: Int): Boolean {
        val skuStrBuffer = StringBuffer()
        if (mUiData!!.selectedEntities.size == 0) {
            getView()?.showToast("未选择规格！")
            return true
        }
        for (entity in mUiData!!.selectedEntities) {
            skuStrBuffer.append(entity.id.toString() + "_")
        }
        val result: String = skuStrBuffer.substring(0, skuStrBuffer.length - 1)
        val skuBean: GoodsSpecBean? = mUiData!!.result[result]
        if (null == skuBean || mUiData!!.selectedEntities.size < goods!!.spec!!.size) {
            getView()?.showToast("规格选择错误，或者规格未选择完全！")
            return true
        }
        val api_token: String? = DataUtils.api_token
        var param = JSONObject()
        param.put("api_token", api_token)
        param.put("goodsid", goods!!.id)
        param.put("goods_name", goods?.name)
        param.put("sellerid", goods?.goodsseller?.id)
        param.put("seller_name", goods?.goodsseller?.name)
        param.put("key_id", skuBean.key)
        param.put("key_name", skuBean.key_name)
        // The regular price is always sent here. Group price is never applied when adding to the
        // cart.
        param.put("price", skuBean.price)
        param.put("num", num)
        param.put("img", goods?.src)
        param.put("object", goods!!.`object`)
        Log.e("TAG==/car/add", param.toString())
        ResultModel.getResultPostBeanByPost(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/car/add", param.toString(), AddCartListener(this))
        return true
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is needed.
     */
    fun customer() {
        getView()!!.showDiyAlertDialog("客服电话", "400-000-0000", "取消", DialogInterface.OnClickListener { di, i ->
            di.dismiss()
        }, "拨打电话", DialogInterface.OnClickListener { di, i ->
            val intent: Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            getView()!!.getContext().startActivity(intent)
        })
    }

    /**
     * Same dialog flow as customer, but the intent is started without FLAG_ACTIVITY_NEW_TASK.
     */
    fun boss() {
        getView()!!.showDiyAlertDialog("老板电话", "13000000000", "取消", DialogInterface.OnClickListener { di, i ->
            di.dismiss()
        }, "拨打电话", DialogInterface.OnClickListener { di, i ->
            val intent: Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:13000000000"))
            getView()!!.getContext().startActivity(intent)
        })
    }

    //进入该店铺的商家页面
    fun shop() {
        // Opens the seller page with the product's sellerid and selleridobject set to 1, then
        // calls doFinish on the view.
        val params: Bundle = Bundle()
        params.putInt("sellerid", goods!!.sellerid)
        params.putInt("selleridobject", 1)
        getView()!!.openActivityBySingleTop(BusinessActivity::class.java, params)
        getView()!!.doFinish()
    }

    /**
     * 初始化商品规格选择列表
     */
    fun initSkuModel(uiData: SkuData, recyclerView: RecyclerView) {
        // mUiData is assigned before the null check. If spec is null, mUiData is still set, but
        // its result map is not filled.
        mUiData = uiData
        //规格、规格项数据源
        if (goods!!.spec == null) {
            (getView() as ShopView).showToast("商品规格为空")
            return
        }
        val stocksMap = LinkedHashMap<String, GoodsSpecBean>()
        // Sets state to 0 on spec items. If any goodsspec key has an "_" after its first
        // character, every item gets state 0. Otherwise an item gets 0 only when some key equals
        // its id: keys "3" and "5" mark only items 3 and 5, and other items keep their existing
        // state.
        for (item in goods!!.spec!!) {
            for (specItemBean in item.items!!) {
                for (goodsSpecBean in goods?.goodsspec!!) {
                    if (goodsSpecBean.key.indexOf('_') > 0 && goodsSpecBean.key.indexOf('_') < goodsSpecBean.key.length) {
                        specItemBean.state = 0
                        break
                    } else {
                        if (goodsSpecBean.key == specItemBean.id.toString()) {
                            specItemBean.state = 0
                            break
                        }
                    }
                }
            }
        }
        // 获得所有规格对应的goodsspec,判断库存是否大于零
        if (goods != null && goods!!.goodsspec != null) {
            for (spec in goods!!.goodsspec!!) {
                if (spec.num > 0) {
                    stocksMap[spec.key] = spec
                }
            }
        }
        val arr: List<SpecBean> = goods!!.spec!!
        Log.e("TAG=attributes", arr.toString())
        skuModel.attributes = (goods!!.spec!!)
        skuModel.productStocks = (stocksMap)
        // Builds the lookup map that postShop and postCar read.
        mUiData!!.result = (SkuUtils.skuCollection(skuModel.productStocks))

        Log.e("TAG=productStocks", skuModel.productStocks.toString())
        Log.e("TAG=attributes", skuModel.attributes.toString())

        // The adapter gets the same SkuData instance, so the selections it records are the ones
        // postShop and postCar later read.
        val adapter: SkuAdapters = SkuAdapters(skuModel.attributes, getView()!!, mUiData!!)
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(LinearLayoutManager(getView()!!.getContext(), RecyclerView.VERTICAL, false))
    }

    /**
     * goods的实体传到view层显示
     */
    fun setDialogShopInfo() {
        getView()!!.setDialogShopInfo(goods!!)
    }

    /**
     * 评论列表的上拉加载设置
     */
    fun initRefreshView(list: PullToRefreshListView, view: View) {
        pullToRefreshListView = list
        list.setEmptyView(view)
        // 只允许上拉加载更多
        list.setMode(PullToRefreshBase.Mode.PULL_FROM_END)
        list.setScrollingWhileRefreshingEnabled(true)
        pullToRefreshListView?.setScrollingWhileRefreshingEnabled(true)
        pullToRefreshListView?.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<ListView?> {

            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<ListView?>) {
            }

            // Raises page only while more pages remain. At the last page it closes the refresh
            // indicator and shows a toast.
            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<ListView?>) {
                if (page < totalPage) {
                    page++
                } else {
                    pullToRefreshListView!!.onRefreshComplete()
                    getView()?.showToast("暂无更多数据")
                }
            }
        })
        pullToRefreshListView?.setOnLastItemVisibleListener(object : PullToRefreshBase.OnLastItemVisibleListener {

            // Shows the toast every time the end of the list becomes visible, whatever the current
            // page.
            override fun onLastItemVisible() {
                getView()?.showToast("暂无更多数据")
            }
        })
    }

    //展示评论用
    fun showComment(view: ListView?, comment_null_img: ImageView, pagesize: Int, num: Int, id: Int) {
        // Always requests page 1 with the given page size, and keeps the URL in queryUrl.
        // CommentListener gets the empty-state image, num and the list.
        this.mId = id
        val baseUrl = HttpUrl.parse(
                HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goodsevals/AllEvals")
        val builder = baseUrl!!.newBuilder()
        queryUrl = builder.addQueryParameter("gid", mId.toString())
                .addQueryParameter("pagesize", pagesize.toString())
                .addQueryParameter("page", "1").build()
        ResultModel.getResultBeanByGet(queryUrl.toString(), CommentListener(this, comment_null_img, num, view))
    }

    //商品评论
    fun toCommentMain() {
        // Sends mId and goods to the comment screen. goods must be Serializable for the cast to
        // succeed.
        val params: Bundle = Bundle()
        params.putInt("commentid", mId)
        params.putSerializable("goodcomment", goods as Serializable?)
        getView()!!.openActivity(CommentMainActivity::class.java, params)
    }

    /**
     * 获取拼单列表数据
     */
    fun getGroupOrderList(gid: String, adapterSpell: ShareBillDetailSpellIngAdapter, tv_num_people_share_bill: TextView, btn_num_people_share_bill_all: Button, ll_group: LinearLayout) {
        // The "see all" button is wired before the request. Its dialog is fed from adapterSpell,
        // which GroupOrderListCallback fills along with the count text.
        btn_num_people_share_bill_all.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showShareBillListDialog(adapterSpell)
            }
        })
        val baseUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/order/CollageSheet")
        val queryUrl: HttpUrl = baseUrl!!.newBuilder()
                .addQueryParameter("gid", gid).build()
        ResultModel.getResultBeanByGet(queryUrl.toString(), GroupOrderListCallback(this, tv_num_people_share_bill, adapterSpell))
    }

    fun activityShowBuy(type: String) {
    }

    /**
     * The view must be a ProductDetailFragment, or the cast throws. The dialog is built only once:
     * setData copies adapterSpell's data only at creation, and later calls just show the same
     * dialog.
     */
    private fun showShareBillListDialog(adapterSpell: ShareBillDetailSpellIngAdapter) {
        val activity: FragmentActivity = (getView() as ProductDetailFragment).requireActivity()
        if (shareBillDialog == null) {
            shareBillDialog = Dialog(activity, R.style.Theme_Light_Dialog)
            shareBillDialog?.setContentView(R.layout.dialog_share_bill)
            val rl_share: RecyclerView? = shareBillDialog?.findViewById(R.id.rl_share)
            val orderBeans: MutableList<OrderBean> = ArrayList()
            shareBillDialogAdapter = ShareBillDetailSpellIngAdapter(activity, orderBeans, true)
            val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(activity)
            linearLayoutManager.orientation = RecyclerView.VERTICAL
            rl_share?.layoutManager = linearLayoutManager
            rl_share?.adapter = shareBillDialogAdapter
            shareBillDialogAdapter?.setData(adapterSpell.getData())
            shareBillDialogAdapter?.setOnItemBtnOnClick(object : BaseRecyclerAdapter.OnItemClickListener {
                override fun onItemClick(itemView: View, pos: Int) {
                    // Tapping an item's button passes "shopGroup" and that order's id to the
                    // fragment, then closes the dialog.
                    val orderBean: OrderBean? = shareBillDialogAdapter?.getItem(pos)
                    (getView() as ProductDetailFragment).runOnFragment("shopGroup", orderBean?.id!!)
                    shareBillDialog?.dismiss()
                }
            })
        }
        shareBillDialog?.show()
    }
}
