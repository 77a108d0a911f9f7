/*
 * Drives a goods detail screen: it fetches a goods record and fills a two-page ViewPager, binds
 * the banner, video, prices and seller info, tracks whether the user has collected the goods,
 * builds the spec picker, prepares a direct purchase or a server cart entry, and loads the goods'
 * comments. Each request goes through ResultModel with a BaseContract callback that treats only
 * code "1" as success, and most widget changes made from callbacks go through the view's
 * runOnMain. The state shared across calls is goods, the 0/1 collection flag, mUiData and mId. So
 * initGoods or initGoodsView must run before the methods that read goods, initSkuModel before
 * postShop and postCar, and showComment before toCommentMain.
 */
package com.garrolia.deyanshop.presenter

import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import cn.bingoogolapple.bgabanner.BGABanner

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.model.bean.CommentBean
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.GoodsSpecBean
import com.garrolia.deyanshop.model.bean.ProductModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.BusinessActivity
import com.garrolia.deyanshop.ui.activity.CommentMainActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.adapter.CommentAdapter
import com.garrolia.deyanshop.ui.adapter.SkuAdapters
import com.garrolia.deyanshop.ui.adapter.java.CommonViewPagerAdapter
import com.garrolia.deyanshop.ui.data.SkuData
import com.garrolia.deyanshop.ui.fragment.ShopShowDetailsFragment
import com.garrolia.deyanshop.ui.fragment.ShopShowFragment
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ImgViewPageUtils
import com.garrolia.deyanshop.utils.SkuUtils
import com.garrolia.deyanshop.view.ShopView

import java.text.DecimalFormat
import java.util.Date

import okhttp3.HttpUrl

class GoodsPresenter : BasePresenter<ShopView>() {
    /**
     * Current goods record, filled by the initGoods response or by initGoodsView. Most methods
     * below read it with !!, so one of those two must run first.
     */
    @JvmField
    var goods: GoodsBean? = null

    /**
     * Collection state: 1 when the goods is in the user's collection, 0 otherwise. initCollection
     * only ever raises it to 1, and shopCollection flips it between the two values.
     */
    @JvmField
    var flag = 0
    /**
     * Read at construction and read again in initGoodsView. shopCollection takes its api_token
     * from here, whereas initCollection and postCar read the token from DataUtils.datas.
     */
    private  var userBean: UserBean = DataUtils.userBean as UserBean
    /**
     * Both fragments are created once per presenter and get their arguments in initGoods;
     * activityShowBuy talks to the first one directly.
     */
    @JvmField
    val shopShowFragment = ShopShowFragment()
    @JvmField
    val shopShowDetailsFragment = ShopShowDetailsFragment()
    /**
     * Holds the spec attributes and the in-stock spec map built by initSkuModel.
     */
    private val skuModel = ProductModel()

    fun initGoods(view: ViewPager, id: Int, obj: Int, supportFragmentManager: FragmentManager) {
        val url = HttpUrl.parse(HttpUtils.BASE_NEW_URL + "/goods/queryById")!!.newBuilder()
                .addQueryParameter("gid", id.toString())
                .addQueryParameter("object", obj.toString())
                .build()
        Log.e("TAG==url", url.toString())
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // Any code other than "1" shows the server message as a toast and leaves the pager
                // untouched.
                if (data.code != "1") {
                    this@GoodsPresenter.view?.showToast(data.message!!)
                } else {
                    Log.e("TAG==initGoods", data.data.toString())

                    // An absent, empty or "[]" payload leaves the pager untouched, which also
                    // keeps list[0] from running on an empty array.
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val list = JSONObject.parseArray(data.data, GoodsBean::class.java)
                        if (list != null) {
                            goods = list[0]
                            Log.e("TAG==goods", goods.toString())
                            val jsonTemp = JSONObject.parseArray(data.data).getJSONObject(0)
                            // A record whose object field is 0 takes the object value the caller
                            // passed, so later calls such as postShop, postCar and shop use that
                            // value.
                            if (goods!!.`object` == 0) {
                                goods!!.`object` = obj
                            }
                            val title = arrayOf("商品", "详情")
                            val adapter = CommonViewPagerAdapter(supportFragmentManager, title)
                            // A single Bundle instance is handed to both fragments, so both read
                            // the same serialized goods under the key goods.
                            val bundle = Bundle()
                            bundle.putSerializable("goods", goods)
                            shopShowFragment.arguments = bundle
                            shopShowDetailsFragment.arguments = bundle
                            adapter.addFragment(shopShowFragment)
                            adapter.addFragment(shopShowDetailsFragment)
                            // The pager adapter is assigned inside runOnMain rather than straight
                            // from the network callback.
                            this@GoodsPresenter.view?.runOnMain {
                                view.adapter = adapter
                            }
                        }

                    }
                }
            }

            override fun onFailure(msg: String) {
                this@GoodsPresenter.view?.showToast(msg)
            }

            override fun onError() {
                this@GoodsPresenter.view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }
        })
    }

    /**
     * Fills the goods header: banner images with an optional leading video frame, name, member
     * discount, price, fees, sales and stock, plus the seller's logo and name from a second
     * request. It also replaces goods with the given record, so it can run without initGoods.
     */
    fun initGoodsView(img: BGABanner, video: VideoView, name: TextView, price: TextView, userRank: TextView, marketPrice: TextView, expressFee: TextView, salesVolume: TextView, stock: TextView, shopLogo: ImageView, shopName: TextView, shopInto: TextView, goods: GoodsBean, goodobject: Int) {
        this.goods = goods
        userBean = DataUtils.userBean as UserBean
        // Banner items in display order. When a video exists, its first-frame image from
        // ImgViewPageUtils.videoFirstImage is added first, so banner position 0 stands for the
        // video.
        var list = ArrayList<Any?>()
        // An empty video_detail hides the player, and the banner then holds only slide images.
        if (goods.video_detail == "") {
            video.setVisibility(View.GONE)
        } else {
            val videoUrl = HttpUtils.BASE_IMG_URL + "/" + goods.video_detail
            list.add(ImgViewPageUtils.videoFirstImage(videoUrl, view!!.context))
            video.setVideoPath(videoUrl)
            video.setMediaController(MediaController(view!!.context))
            video.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(p0: MediaPlayer?) {
                    video.start()
                }
            })
            video.setOnCompletionListener(object :MediaPlayer.OnCompletionListener {
                override fun onCompletion(p0: MediaPlayer?) {

                }
            })

            // Shared by the touch callback below: downX is set on press, and upX follows each
            // move.
            var upX:Float =0.0F
            var downX:Float=0.0F
            // The listener returns true for every event, so every touch on the video is consumed
            // here.
            video.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(p0: View?, event: MotionEvent?): Boolean {
                    when (event!!.action) {
                        MotionEvent.ACTION_DOWN -> { downX = event.getX(); upX = downX }
                        MotionEvent.ACTION_UP -> {
                            // upX is the x of the last ACTION_MOVE, or of ACTION_DOWN when none
                            // followed. A horizontal travel over 25
                            // pixels to the right hides the video and stops playback.
                            if ((upX - downX > 0) && (Math.abs(upX - downX) > 25)){//向右滑动
                                video.setVisibility(View.GONE)
                                img.setVisibility(View.VISIBLE)
                                video.stopPlayback()//释放
                            }

                            // A swipe to the left also returns to the banner, but this branch
                            // leaves playback running.
                            if ((upX - downX < 0) && (Math.abs(upX - downX) > 25))//向左滑动
                            {
                                video.setVisibility(View.GONE)
                                img.setVisibility(View.VISIBLE)
                            }
                        }
                        MotionEvent.ACTION_MOVE -> upX = event.getX()
                    }

                    return true
                }
            })

        }

        var slide = goods!!.slide
        // slide arrives as a JSON-style array string. Cutting two characters from each end removes
        // the leading [" and trailing "]. For example ["img\/a.jpg","img\/b.jpg"] becomes
        // img\/a.jpg","img\/b.jpg. A string shorter than four characters is treated as empty.
        slide = if (slide!!.length >= 4) slide!!.substring(2, slide!!.length - 2) else ""
        // Splitting on "," separates the image paths; with the example above this gives img\/a.jpg
        // and img\/b.jpg. Empty pieces, such as the one an empty slide yields, are skipped.
        for (data in slide!!.split("\",\"")) {
            if (data != "") {
                var temp = ""
                // Every backslash is dropped, so img\/a.jpg becomes img/a.jpg before BASE_IMG_URL
                // and a slash are put in front.
                for (i in data.indices) {
                    val tempChar = data[i]
                    if (tempChar == '\\') {
                        //                        彻底明白呀：charAt是获取指定位置的char字符，只能这样才能获取转义字符\
                    } else {
                        temp += tempChar
                    }
                }
                list.add(HttpUtils.BASE_IMG_URL + "/" + temp)
            }
        }


        // The banner adapter and data are set through runOnMain. Glide loads each item, a URL or
        // the video frame, into the item's ImageView with a loading placeholder and an error
        // image.
        view!!.runOnMain{
            img.setAdapter(object : BGABanner.Adapter<View, Any?> {
                override fun fillBannerItem(banner: BGABanner?, view: View?, item: Any?, position: Int) {
                    Glide.with(this@GoodsPresenter.view!!.context)
                            .load(item)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.mipmap.ic_loading)
                            .error(R.mipmap.ic_load_error)
                            .centerCrop()
                            .dontAnimate()
                            .into(view as ImageView?)
                }
            })

            img.setData(list, null)
        }

        // Tapping item 0 brings the video back only when the goods has a video, which matches the
        // first-frame item put at the front of list.
        img.setDelegate(object : BGABanner.Delegate<View, Any?> {
            override fun onBannerItemClick(banner: BGABanner?, view: View?, item: Any?, position: Int) {
                if (position == 0  && goods!!.video_detail!="") {
                    video.setVisibility(View.VISIBLE)
                    img.setVisibility(View.GONE)
                }
            }
        })

        view!!.setViewText(name, goods!!.name, "text")
        // Two fixed decimals with at least one integer digit: 12.5 shows as 12.50 and 0.3 as 0.30.
        val fm = DecimalFormat("#0.00")
        if (userBean.userIntrests != null) {
            val userIntrests = userBean.userIntrests
            val discount = userIntrests!!.discount
            // The level and member label come first, then discount divided by 10, so a stored 95
            // reads as 9.5 and 80 as 8.0.
            view!!.setViewText(userRank, userIntrests.lv.toString() + "会员" + (userIntrests.discount.toFloat() / 10) + "折", "text")
        }
        val user = DataUtils.userBean as UserBean
        // The price is set unless goodobject is 2 and the current user's flag is not 2; in that
        // case the price text keeps whatever it held. For goodobject 2 cost_price is shown,
        // otherwise price.
        if (user.flag == 2 || goodobject != 2) {
            if (goodobject == 2) {
                view!!.setViewText(price, "￥" + fm.format(goods!!.cost_price), "text")
            } else {
                view!!.setViewText(price, "￥" + fm.format(goods!!.price), "text")
            }
        }
        view!!.setViewText(marketPrice, "市场价:￥" + fm.format(goods!!.market_price), "text")
        view!!.setViewText(expressFee, "快递: " + goods!!.expressFee + " 元", "text")
        view!!.setViewText(salesVolume, "销量: " + goods!!.snum + " 件", "text")
        view!!.setViewText(stock, "库存: " + goods!!.num + " 件", "text")

        // Second request: the seller is looked up by the goods' sellerid. Its data is a single
        // object parsed as SellerBean, not an array.
        val url = HttpUrl.parse(HttpUtils.BASE_NEW_URL + "/seller/queryById")!!.newBuilder()
                .addQueryParameter("sid", goods!!.sellerid.toString())
                .build()
        Log.e("TAG=", url.toString())
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    view?.showToast(data.message!!)
                } else {
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val bean = JSONObject.parseObject(data.data, SellerBean::class.java)
                        view!!.runOnMain {
                            // The logo path is joined to BASE_IMG_URL in the same way as the slide
                            // images.
                            Glide.with(this@GoodsPresenter.view!!.context)
                                    .load(HttpUtils.BASE_IMG_URL + "/" + bean.logo)
                                    .centerCrop()
                                    .into(shopLogo)
                            view!!.setViewText(shopName, bean.name.toString(), "text")
                        }

                    }
                }
            }

            override fun onFailure(msg: String) {
                view?.showToast(msg)
            }

            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }
        })
    }

    /**
     * Asks whether the user has collected goodsId; when the answer is 1 it sets flag to 1 and
     * shows the filled icon. Without a non-empty api_token in DataUtils.datas no request is made
     * and flag keeps its value.
     */
    fun initCollection(cimg: ImageView, goodsId: Int) {
        val api_token = DataUtils.datas["api_token"] as? String
        if (api_token != null && api_token != "") {
            val url = HttpUrl.parse(HttpUtils.BASE_NEW_URL + "/goodscollection/queryByUidGid")!!.newBuilder()
                    .addQueryParameter("api_token", api_token)
                    .addQueryParameter("gid", goodsId.toString())
                    .build()
            ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
                override fun onSuccess(data: ResultBean) {
                    if (data.code != "1") {
                        view?.showToast(data.message!!)
                    } else {
                        val result = data.data
                        // data is read as an integer, and any value other than 1 leaves flag and
                        // the icon unchanged.
                        if (result != null && result.toInt() == 1) {
                            //                            如果存在返回1
                            flag = 1
                            view!!.runOnMain{cimg.setImageResource(R.mipmap.ic_like_fill)}

                        }
                    }
                }

                override fun onFailure(msg: String) {
                    view?.showToast(msg)
                }

                override fun onError() {
                    view?.showErr()
                }

                override fun onComplete() {
                    TODO("not implemented")
                }
            })
        }
    }

    /**
     * Toggles collection. flag is flipped before the request so that its new value is what gets
     * sent. A non-"1" code, a failure or an error flips it back with 1 - flag, so flag stays 0 or
     * 1. The ImageView parameter named view shadows the presenter's view.
     */
    fun shopCollection(view: ImageView) {
        if (flag == 1) {
            flag = 0
        } else {
            flag = 1
        }
        if (goods == null)
            return
        val url = HttpUrl.parse(HttpUtils.BASE_NEW_URL + "/goodscollection/editByUid")!!.newBuilder().build()
        val `object` = JSONObject()
        `object`["api_token"] = userBean.api_token.toString()
        `object`["gid"] = goods!!.id.toString()
        // flag is sent as the text 0 or 1, together with the token and the goods id.
        `object`["flag"] = flag.toString()
        ResultModel.getResultPostBeanByPost(url.toString(), `object`.toString(), object : BaseContract<ResultPostBean> {
            override fun onSuccess(data: ResultPostBean) {
                if (data.code != "1") {
                    flag = 1 - flag
                    this@GoodsPresenter.view?.showToast(data.message!!)
                } else {
                    //                    收藏图标
                    var id = R.mipmap.ic_like_fill
                    // The icon follows the confirmed flag: 1 shows the filled icon and 0 the
                    // outline.
                    if (flag == 0)
                        id = R.mipmap.ic_like
                    this@GoodsPresenter.view!!.runOnMain{view.setImageResource(id)}
                }


            }

            override fun onFailure(msg: String) {
                flag = 1 - flag
                this@GoodsPresenter.view?.showToast(msg)
            }

            override fun onError() {
                flag = 1 - flag
                this@GoodsPresenter.view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }
        })
    }

    /**
     * Prepares a direct purchase. The selected spec ids form a key into mUiData.result, and a
     * one-item cart is stored in DataUtils.datas under postCar for the next screen to read.
     * Returns true only when a stock entry is found, and initSkuModel must have set mUiData first.
     */
    fun postShop(num: Int): Boolean {
        val skuKeyStringBuilder = StringBuffer()
        if (mUiData!!.selectedEntities.size == 0) {
            view?.showToast("未选择规格！")
        } else {
            for (entity in mUiData!!.selectedEntities) skuKeyStringBuilder.append(entity.id.toString() + "_")
            // Selected entity ids are joined with underscores in selection order and the trailing
            // underscore is cut: ids 12 and 30 give 12_30_ and then the key 12_30. A key missing
            // from result means the choice is incomplete or has no stock.
            val goodsSpec = mUiData!!.result[skuKeyStringBuilder.substring(0, skuKeyStringBuilder.length - 1)]
            if (goodsSpec == null) {
                view?.showToast("规格选择错误，或者规格未选择完全！")
            } else {
                val car = CarBean()
                val postCar: MutableMap<Int, CarBean> = LinkedHashMap()
                //唯一id
                car.id = 0
                //所属商品id
                car.goodsid = goods!!.id
                car.`object` = goods!!.`object`
                car.num = num
                car.created_at = Date()
                car.img = goods!!.src
                car.goods_name = goods!!.name
                car.key_id = goodsSpec.key
                car.key_name = goodsSpec.key_name
                car.price = goodsSpec.price
                car.seller_name = goods?.goodsseller?.name!!
                car.sellerid = goods?.goodsseller?.id!!
                // The map holds exactly one entry, stored at key 0.
                postCar[0] = car
                DataUtils.datas["postCar"] = postCar
                return true
            }
        }
        return false
    }

    /**
     * Adds the selected spec to the server cart, building the key the same way as postShop.
     * Returns true once the request is sent, before the server answers. Returns false when nothing
     * is selected or the key has no stock entry, each with a toast, and also when no api_token is
     * stored, without a toast.
     */
    fun postCar(num: Int): Boolean {
        val skuKeyStringBuilder = StringBuffer()
        if (mUiData!!.selectedEntities.size == 0) {
            view?.showToast("未选择规格！")
        } else {
            for (entity in mUiData!!.selectedEntities) skuKeyStringBuilder.append(entity.id.toString() + "_")
            val goodsSpec = mUiData!!.result[skuKeyStringBuilder.substring(0, skuKeyStringBuilder.length - 1)]
            if (goodsSpec == null) {
                view?.showToast("规格选择错误，或者规格未选择完全！")
            } else {
                val api_token = DataUtils.datas["api_token"] as? String ?: return false
                val jsonObject = JSONObject()
                jsonObject["api_token"] = api_token
                jsonObject["goodsid"] = goods!!.id
                jsonObject["goods_name"] = goods?.name
                jsonObject["sellerid"] = goods?.goodsseller?.id
                jsonObject["seller_name"] = goods?.goodsseller?.name
                jsonObject["key_id"] = goodsSpec.key
                jsonObject["key_name"] = goodsSpec.key_name
                jsonObject["price"] = goodsSpec.price
                jsonObject["num"] = num
                jsonObject["img"] = goods?.src
                jsonObject["object"] = goods!!.`object`
                // the token is left out of the log
                Log.e("TAG==/car/add", JSONObject(jsonObject.filterKeys { it != "api_token" }).toString())
                ResultModel.getResultPostBeanByPost(HttpUtils.BASE_NEW_URL + "/car/add", jsonObject.toString(), object : BaseContract<ResultPostBean> {

                    override fun onSuccess(data: ResultPostBean) {
                        if (data.code != "1") {
                            view?.showToast(data.message!!)
                        } else {
                            view?.showToast("添加购物车成功！")
                            // On success the bottom sheet held in mUiData is closed.
                            mUiData!!.bottomSheetDialog!!.cancel()
                        }
                    }

                    override fun onFailure(msg: String) {
                        view?.showToast(msg)
                    }

                    override fun onError() {
                        view?.showErr()
                    }

                    override fun onComplete() {
                    }

                })
                return true
            }
        }
        return false
    }

    /**
     * Shows a dialog with the service number. Its dial button opens the dialer with the number
     * filled in through ACTION_DIAL, which does not place the call, and sets
     * FLAG_ACTIVITY_NEW_TASK on the intent.
     */
    fun customer() {
        view!!.showDiyAlertDialog("客服电话", "400-000-0000", "取消",
                DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() },
                "拨打电话",
                DialogInterface.OnClickListener { dialog, i ->
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    this@GoodsPresenter.view!!.context.startActivity(intent)
                })
    }

    /**
     * Same dialog pattern with a second number; here the intent is started without
     * FLAG_ACTIVITY_NEW_TASK.
     */
    fun boss() {
        view!!.showDiyAlertDialog("老板电话", "13900000000", "取消",
                DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() },
                "拨打电话",
                DialogInterface.OnClickListener { dialog, i ->
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:13900000000"))
                    this@GoodsPresenter.view!!.context.startActivity(intent)
                })

    }

    /**
     * Opens the seller's page as single-top, passing sellerid and the goods' object under
     * selleridobject, then finishes this screen.
     */
    fun shop() {
        val bundle = Bundle()
        bundle.putInt("sellerid", goods!!.sellerid)
        bundle.putInt("selleridobject", goods!!.`object`)
        view!!.openActivityBySingleTop(BusinessActivity::class.java, bundle)
        view!!.doFinish()
    }

    /**
     * Passes type straight to the goods fragment's runOnFragment.
     */
    fun activityShowBuy(type: String) {
        shopShowFragment.runOnFragment(type)
    }

    /**
     * Set by initSkuModel and read with !! by postShop and postCar. Its result maps
     * underscore-joined spec id keys to stock entries.
     */
    var mUiData: SkuData? = null
    /**
     * Builds the spec picker: it resets item states, keeps only the spec entries in stock, builds
     * the lookup in result and binds SkuAdapters to recyclerView. mUiData is stored before the
     * null-spec check, so it is set even when the method stops early.
     */
    fun initSkuModel(uiData: SkuData, recyclerView: RecyclerView) {
        mUiData = uiData
        if (goods!!.spec == null) {
            view!!.showToast("商品规格为空")
            return
        }

        val map: MutableMap<String, GoodsSpecBean> = LinkedHashMap()

        //循环将至规格状态为0
        for (specBean in goods!!.spec!!) {
            for (specItem in specBean.items!!) {
                for (goodsSpec in goods!!.goodsspec!!) {
                    // For each item the scan stops at the first goodsspec entry whose key has an
                    // underscore after its first character, or whose key equals the item id;
                    // either case sets the item's state to 0. Items with no such entry keep their
                    // state.
                    if (goodsSpec.key.indexOf('_') > 0 && goodsSpec.key.indexOf('_') < goodsSpec.key.length) {
                        specItem.state = 0
                        break
                    } else if (goodsSpec.key == specItem.id.toString()) {
                        specItem.state = 0
                        break
                    }


                }
            }

        }
        // Only entries with num above 0 enter the stock map, keyed by their key. A later entry
        // with the same key replaces the earlier one's value but keeps its place in insertion
        // order.
        goods?.goodsspec?.forEach {
            if (it.num > 0) map[it.key] = it
        }
        Log.e("TAG=attributes", goods!!.spec!!.toString())
        skuModel.attributes = goods!!.spec!!
        skuModel.productStocks = map
        // SkuUtils.skuCollection turns the stock map into the lookup that postShop and postCar
        // query.
        mUiData!!.result = SkuUtils.skuCollection(skuModel.productStocks)
        Log.e("TAG=productStocks", skuModel.productStocks.toString())
        Log.e("TAG=attributes", skuModel.attributes.toString())
        // The adapter gets the attributes, the screen and the shared SkuData, and the list is laid
        // out vertically.
        recyclerView.adapter = SkuAdapters(skuModel.attributes, view!!, mUiData!!)
        recyclerView.layoutManager = LinearLayoutManager(view!!.context, LinearLayoutManager.VERTICAL, false)
    }

    /**
     * Requires goods to be loaded.
     */
    fun setDialogShopInfo() {
        view!!.setDialogShopInfo(goods!!)
    }

    /**
     * Goods id from the last showComment call; it stays 0 until then, and toCommentMain passes it
     * on.
     */
    private var mId: Int = 0
    /**
     * Loads the first page of comments, num per page, into the ListView. The parameter named view
     * is that ListView and shadows the presenter's view.
     */
    fun showComment(view: ListView, comment_null_img: ImageView, num: Int, id: Int) {
        mId = id
        val url = HttpUrl.parse(HttpUtils.BASE_NEW_URL + "/goodsevals/ByGid")!!.newBuilder()
                .addQueryParameter("gid", mId.toString())
                .addQueryParameter("pagesize", num.toString())
                .addQueryParameter("page", "1")
                .build()
        Log.e("TAG=url", url.toString())
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    this@GoodsPresenter.view?.showToast(data.message!!)
                } else {
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        // The payload is an object whose data field holds the comment array.
                        val jsonTemp = JSONObject.parseObject(data.data)
                        Log.e("TAG=jsonTemp", jsonTemp.toString())
                        Log.e("TAG=jsonTemp.data", jsonTemp.getString("data").toString())
                        val list = jsonTemp.getString("data").toString()
                        val list_temp = JSONObject.parseArray(list, CommentBean::class.java)
                        Log.e("TAG=list", list_temp.toString())
                        this@GoodsPresenter.view!!.runOnMain {
                            // An empty comment array shows the placeholder image and leaves the
                            // list without a new adapter.
                            if (list_temp.size == 0) {
                                comment_null_img.visibility = View.VISIBLE
                            } else {
                                comment_null_img.visibility = View.GONE
                                view.adapter = CommentAdapter(this@GoodsPresenter.view!!.context, list_temp)
                            }
                        }
                    }
                }
            }

            override fun onFailure(msg: String) {
                this@GoodsPresenter.view?.showToast(msg)
            }

            override fun onError() {
                this@GoodsPresenter.view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }
        })
    }

    //全部评论
    fun toCommentMain() {
        // Opens the full comment list with the id from showComment and the current goods.
        val bundle = Bundle()
        bundle.putInt("commentid", mId)
        bundle.putSerializable("goodcomment", goods)
        view!!.openActivity(CommentMainActivity::class.java, bundle)
    }
}
