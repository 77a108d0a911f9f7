/*
 * Shows one product's detail page and runs the quantity-and-spec dialog used to buy it, add it to
 * the cart or join a group order. onCreateView reads the "goods" argument once and creates a
 * ProductDetailPresenter. initViews and initBottom then wire the page and the bottom bar, choosing
 * labels and prices from the goods' object code (0 and 1, 2, 4, other). Each buy, cart or spec tap
 * calls runOnFragment, which records the mode in mType and the parent order in parent_id, inflates
 * a fresh bottom dialog and hands the dialog model and spec list to the presenter. The ShopView
 * callbacks onItemConfig, onItemUpdata and setDialogShopInfo update the dialog fields bound there,
 * and the dialog's confirm button reads mType and the amount field to post an order or cart
 * request.
 */
package com.garrolia.deyanshop.ui.fragment

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.bgabanner.BGABanner

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.GoodsSpecBean
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.presenter.ProductDetailPresenter
import com.garrolia.deyanshop.ui.activity.BusinessActivity
import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.ui.activity.OrderPayActivity
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.ShopCarActivity
import com.garrolia.deyanshop.ui.adapter.ShareBillDetailSpellIngAdapter
import com.garrolia.deyanshop.ui.adapter.ShareBillDetailTipsAdapter
import com.garrolia.deyanshop.ui.data.SkuData
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ViewUtils
import com.garrolia.deyanshop.view.ShopView
import com.google.android.material.snackbar.Snackbar

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable
import java.math.BigDecimal
import java.util.ArrayList

class ProductDetailFragment : BaseFragment(), ShopView, ProductDetailActivity.GoodsRunOnFragment {
    /**
     * Called from the page's buttons, the spec row and the group-order list. mType is expected to
     * be "choose", "shop", "car" or "shopGroup", because the confirm handler in setDialogShopInfo
     * branches only on those; any other value makes confirm do nothing after its login and blank
     * checks. parent_id is -1 except when "shopGroup" is started from a listed order, where it
     * carries that order's id.
     */
    override fun runOnFragment(type: String, parent_id: Int) {
        this.parent_id = parent_id
        mType = type
        // Each call builds a new Dialog and replaces the reference held in mUiData, so the dialog
        // view fields below always point at the newest dialog's views.
        if (mUiData.bottomSheetDialog != null) {
            mUiData.bottomSheetDialog = null
        }
        mUiData.bottomSheetDialog =
            Dialog(context!!, R.style.Theme_Light_Dialog)
        val view =
            LayoutInflater.from(context).inflate(R.layout.shop_buy_new, null)

        // The fields are assigned before the presenter calls because setDialogShopInfo,
        // onItemUpdata and setDialogIv read them, several with !!. Those reads would throw if the
        // fields still held null, or would act on an older dialog's views.
        val dimcfRecyler = view.findViewById<RecyclerView>(R.id.dimcfRecyler)
        dimcfChooseText = view.findViewById(R.id.dimcfChooseText)
        dimcfMoney = view.findViewById<View>(R.id.dimcfMoney) as TextView
        dimcfIv = view.findViewById(R.id.dimcfIv)
        ivMinus = view.findViewById(R.id.ivMinus)
        ivPlus = view.findViewById(R.id.ivPlus)
        tvAmount = view.findViewById(R.id.tvAmount)
        rlConfirm = view.findViewById(R.id.rlConfirm)
        presenter?.setDialogShopInfo()

        // initSkuModel receives mUiData, which now holds the dialog just created, together with
        // the spec RecyclerView from the new layout.
        presenter?.let { it.initSkuModel(mUiData, dimcfRecyler) }

        // Anchors the dialog to the bottom of the screen at full width and content height;
        // clearing the decor padding lets the sheet reach both screen edges.
        val window = mUiData.bottomSheetDialog!!.window
        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.dialogStyle)
        window?.decorView?.setPadding(0, 0, 0, 0)
        val lp = window?.attributes
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = lp
        mUiData.bottomSheetDialog!!.setContentView(view)
        mUiData.bottomSheetDialog!!.show()

    }
    /**
     * Formats a price as "¥" plus two decimals and draws the last two characters, the decimals, at
     * text size 20 through a TextAppearanceSpan with no family and style 0. For 12.5 the text is
     * "¥12.50" and the span covers "50". A span start of length minus 2 works only because
     * getBigDecimal always returns exactly two decimals.
     */
    private fun getPrice(srt: Double): SpannableStringBuilder {
        val sss = "¥" + getBigDecimal(srt)
        val ssb = SpannableStringBuilder(sss)
        ssb.setSpan(
            TextAppearanceSpan(null, 0, 20, null, null), sss.length -2,
            sss.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return ssb

    }
    /**
     * Rounds half up to exactly two decimals, so 3.456 gives "3.46" and 7.0 gives "7.00".
     * BigDecimal(d) starts from the double's exact binary value, and that value is what the
     * rounding sees.
     */
    private fun getBigDecimal(d: Double): String {
        val b = BigDecimal(d)
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
    }

    /**
     * The dialog's confirm button is red and clickable only when i equals old; otherwise it turns
     * grey and clicks are blocked. The same summary goes to both the dialog and the page's spec
     * row (skuShow): the 请选择 prompt when config is empty, and the 已选择 prefix plus config
     * otherwise.
     */
    override fun onItemConfig(config: String, i: Int, old: Int) {
        if (i == old) {
            rlConfirm?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.base_color_red))
            rlConfirm?.isClickable = true
        } else {
            rlConfirm?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.line))
            rlConfirm?.isClickable = false
        }

        if (config.isEmpty()) {
            dimcfChooseText?.text = "请选择"
            skuShow?.text = "请选择"
        } else {
            dimcfChooseText?.text = "已选择$config"
            skuShow?.text = "已选择$config"
        }

    }

    /**
     * The group price is used only when the object code is 0 or 1 and the dialog was opened in
     * "shopGroup" mode; every other case, including "shop" mode for the same goods, shows the
     * single price. The add-to-cart label always gets the single price. Example: group_price 8.5
     * in "shopGroup" mode gives a dialog price of ¥8.50 and a buy label of ￥8.5.
     */
    override fun onItemUpdata(goodsSpecBean: GoodsSpecBean, config: String) {
        if ((goodobject == 0||goodobject==1)&&mType == "shopGroup"){
            shop_now_buy_price?.text="￥"+goodsSpecBean.group_price
            dimcfMoney?.setText(getPrice(goodsSpecBean.group_price))
        } else{
            dimcfMoney?.setText(getPrice(goodsSpecBean.price))
            shop_now_buy_price?.text="￥"+goodsSpecBean.price
        }
        shop_add_car_price?.text="￥"+goodsSpecBean.price

        // The spec image URL is the base, "/", pre_image, "?" and the 600 config. dimcfIv is
        // dereferenced with !!, so runOnFragment must have bound it first.
        val url = HttpUtils.BASE_IMG_URL + "/" + goodsSpecBean.pre_image + "?" + HttpUtils.BASE_IMG_CONFIG_600
        setImageViewUrlImage(url, dimcfIv!!)
    }

    /**
     * Created and attached in onCreateView; onDestroy detaches it through !!.
     */
    var presenter: ProductDetailPresenter? = null
    /**
     * Stays -1 unless the dialog was opened from a listed group order; confirm passes it to
     * postShop with !!.
     */
    var parent_id: Int? = -1
    var dimcfChooseText: TextView? = null
    var dimcfMoney: TextView? = null
    var dimcfIv: ImageView? = null
    var ivMinus: ImageView? = null
    var ivPlus: ImageView? = null
    var tvAmount: EditText? = null
    var rlConfirm: RelativeLayout? = null
    val mUiData = SkuData()
    /**
     * Dialog mode, set by runOnFragment; holds "choose" until the first call.
     */
    var mType = "choose"
    /**
     * Copy of goods.object. Codes 0 and 1 select the group-price layout, 2 the cart layout, 4 the
     * 免费提货 label, and any other value the plain buy label.
     */
    var goodobject =0
    var goodid = 0
    /**
     * Lowest single price and lowest group price across goods.goodsspec, filled in by initBottom.
     * Both stay 0.0 when the spec list is null or empty.
     */
    var com_price=0.00
    var group_price =0.00
    var btn_num_people_share_bill_all : Button? = null
    var tv_num_people_share_bill : TextView? = null
    var ll_group : LinearLayout? = null
    var adapterSpell : ShareBillDetailSpellIngAdapter? = null
    /**
     * Cleared in initViews for object code 2 unless a user is logged in with a flag above 1, then
     * passed to initGoodsView.
     */
    var isShowPrice=true
    private var shop_add_car_price :TextView? = null
    private var shop_now_buy_price :TextView? = null
    var skuShow: TextView?=null
    private var goods: GoodsBean? = null
    /**
     * Lowest amount the minus button allows. setDialogShopInfo raises it to goods.label.spec for
     * object codes 0 and 1.
     */
    var goods_start_num=1
    /**
     * The root view is built once and kept in mRootView, so the arguments are read, the presenter
     * is created and the views are wired only on the first call. The fragment requires a "goods"
     * argument: the cast to GoodsBean and the !! on object and id throw if that argument or those
     * fields are missing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (mRootView == null) {
            goods = arguments?.getSerializable("goods") as GoodsBean
            goodobject = goods?.`object`!!
            goodid = goods?.id!!
            mRootView = inflater.inflate(R.layout.fragment_shop_share_bill_show, container, false)
            // The presenter must exist before initViews runs, because initViews calls it through
            // !!.
            presenter = ProductDetailPresenter()
            presenter?.attachView(this)
            if (activity != null) {
                presenter?.let {
                    val img: ImageView = mRootView?.findViewById<ImageView>(R.id.good_show_cimg)!!
                    it.initCollection(img, goodid)
                }
            }

            initViews()
        }
        //缓存的mRootView需要判断是否已经被加入到parent中，如有则需要移除
        val parent = mRootView!!.parent
        // A View can have only one parent, and handing back a root still attached to its old
        // container would make the framework's addView throw IllegalStateException.
        if (parent != null) {//移除
            (parent as ViewGroup).removeView(mRootView)
        }
        return mRootView
    }

    /**
     * Refreshes the bottom-bar prices from the precomputed minima and reloads the group order
     * list. It dereferences adapterSpell and the group views with !!, so it is valid only after
     * onCreateView has run initViews.
     */
    fun setData(){
        if(goodobject==0||goodobject==1){
            shop_now_buy_price?.text="￥"+group_price
            shop_add_car_price?.text="￥"+com_price
        }
        if(presenter!=null){
            presenter!!.getGroupOrderList(goods?.id.toString(), adapterSpell!!, tv_num_people_share_bill!!, btn_num_people_share_bill_all!!, ll_group!!);
        }

    }
    private fun initViews() {
        // Price visibility must be settled here, before initGoodsView receives isShowPrice below.
        // For object code 2 the price is hidden when there is no user, when the flag is -10 or any
        // value at or below 0, and when the flag is 1; for example, flag 2 keeps the price and
        // flag 0 hides it. Other object codes always keep it.
        val userBean = DataUtils.getUserBean()
        if (userBean == null) {
            if(goodobject ==2){
                isShowPrice = false
            }
        } else {
            if(goodobject ==2) {
                if(userBean.flag==-10){
                    isShowPrice = false
                }
                else if(userBean.flag <=0){
                    isShowPrice = false
                }
                else if(userBean.flag==1){
                    isShowPrice = false
                }
            }

        }
        // The child fragment gets the same goods in its own Bundle under "goods".
        // commitAllowingStateLoss lets the replace go through even after the state has been saved.
        val fragment = ShopShowDetailsFragment()
        val bundle = Bundle()
        bundle.putSerializable("goods", goods as Serializable?)
        fragment.arguments = bundle
        this.childFragmentManager.beginTransaction().replace(R.id.shop_show_detail_pic, fragment).commitAllowingStateLoss()
        // initBottom runs before the group list is set up; it assigns the price TextViews and
        // computes the group_price and com_price minima.
        initBottom()
        val banner = mRootView?.let { it.findViewById<BGABanner>(R.id.good_show_img) }
        val videoView = mRootView?.let { it.findViewById<VideoView>(R.id.good_show_video) }
        val tit = mRootView?.let { it.findViewById<TextView>(R.id.good_show_name) }
        val price = mRootView?.let { it.findViewById<TextView>(R.id.good_show_price) }
        val share_price = mRootView?.let { it.findViewById<TextView>(R.id.good_show_user_rank) }
        val marketPrice = mRootView?.let { it.findViewById<TextView>(R.id.good_show_market_price) }
        val shop_total = mRootView?.let { it.findViewById<TextView>(R.id.shop_show_name_1) }
        val paperNum = mRootView?.let { it.findViewById<TextView>(R.id.shop_show_name_2) }
        val salesVolume = mRootView?.let { it.findViewById<TextView>(R.id.good_show_sale_num) }
        val skuBtn = mRootView?.let { it.findViewById<TextView>(R.id.sku_btn) }
        val comment_num = mRootView?.let { it.findViewById<TextView>(R.id.tv_comment_num) }
        val comment_main = mRootView?.let { it.findViewById<TextView>(R.id.shop_show_content_main) }
        val comment_list = mRootView?.let { it.findViewById<ListView>(R.id.shop_show_comment_list) }
        val comment_null_img = mRootView?.let { it.findViewById<ImageView>(R.id.comment_null_img) }

        val shop_logo = mRootView?.let { it.findViewById<CircleImageView>(R.id.shop_show_logo) }
        val shop_name = mRootView?.let { it.findViewById<TextView>(R.id.shop_show_name) }
        val shop_into = mRootView?.let { it.findViewById<TextView>(R.id.shop_show_into) }
        val recycler_share_bill_ing = mRootView?.let { it.findViewById<RecyclerView>(R.id.recycler_share_bill_ing) }
        val recycler_tips = mRootView?.let { it.findViewById<RecyclerView>(R.id.recycler_tips) }
        tv_num_people_share_bill = mRootView?.let { it.findViewById<TextView>(R.id.tv_num_people_share_bill) }
        btn_num_people_share_bill_all = mRootView?.let { it.findViewById<Button>(R.id.btn_num_people_share_bill_all) }
        ll_group = mRootView?.let { it.findViewById<LinearLayout>(R.id.ll_group) }
        // Loads the comment list for this goods id with the fixed arguments 1 and 1; both the list
        // and the empty-state image are required views.
        presenter!!.showComment(comment_list!!, comment_null_img!!, 1, 1, goods?.id!!)//得到评论，如果没有不显示列表
        val evalsnum = goods?.let { it.evalsnum }
        setViewText(comment_num!!, "(" + evalsnum?.total + ")", "text")

        // Object codes 0 and 1 use the 已拼 label for the sales count, and all others use 已售.
        if (goodobject == 0||goodobject == 1) {
            salesVolume?.text = "已拼" + goods?.sales_volume + "件"
        } else {
            salesVolume?.text = "已售" + goods?.sales_volume + "件"
        }
        comment_main?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                presenter!!.toCommentMain()
            }
        })
        shop_into?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                presenter!!.shop()
            }
        })
        // skuShow and skuBtn are the same sku_btn view; onItemConfig writes the selection summary
        // into it.
        skuShow = mRootView?.let { it.findViewById<TextView>(R.id.sku_btn) }


        // The banner and the activity are both required here, since they are dereferenced with !!;
        // the height is set through ViewUtils with a 0.5 factor.
        ViewUtils.setViewHeightOnScreen(banner!!, activity!!, 0.5)
        if (goods != null) {
            if (shop_total != null) {
                shop_total.text = "商品数" + goods?.goodsseller?.goods_num
            }
            if (paperNum != null) {
                paperNum.text = "粉丝" + goods?.goodsseller?.sellers_num
            }
            // initGoodsView gets isShowPrice as computed at the top of this method, so the
            // visibility rule must run before this call.
            presenter?.let {
                it.initGoodsView(
                    banner!!,
                    videoView!!,
                    tit!!,
                    price!!,
                    share_price!!,
                    marketPrice!!,
                    shop_logo!!,
                    shop_name!!,
                    shop_into!!,
                    goods!!, goodobject, isShowPrice
                )
            }
        }

        // The spec row opens the dialog in "choose" mode, whose confirm only closes it.
        skuBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                runOnFragment("choose", -1)
            }
        })





        //标签列表，先用空的adapter填充
        val adapter1 = ShareBillDetailTipsAdapter(requireActivity(), ArrayList<String>())
        val linearLayoutManage1 = LinearLayoutManager(requireActivity())
        linearLayoutManage1.orientation = RecyclerView.HORIZONTAL
        recycler_tips?.layoutManager = linearLayoutManage1
        recycler_tips?.adapter = adapter1


        // The tips list starts with an empty adapter and is filled and shown only when goods has a
        // label; otherwise it is hidden with GONE.
        if (this.goods != null && goods?.label != null) {
            adapter1.setBean(goods?.label)
            recycler_tips?.visibility = View.VISIBLE
        } else {
            recycler_tips?.visibility = View.GONE
        }

        //正在拼单列表初始化
        adapterSpell = ShareBillDetailSpellIngAdapter(
            requireActivity(),
            ArrayList<OrderBean>(),
            false
        )
        val linearLayoutManage = LinearLayoutManager(requireActivity())
        linearLayoutManage.orientation = RecyclerView.VERTICAL
        recycler_share_bill_ing?.layoutManager = linearLayoutManage
        recycler_share_bill_ing?.adapter = adapterSpell
        // Tapping an order's button opens the dialog in "shopGroup" mode with that order's id as
        // parent_id, which confirm later sends to postShop.
        adapterSpell?.setOnItemBtnOnClick(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                runOnFragment("shopGroup", adapterSpell?.mDataList?.get(pos)?.id!!);
            }
        })

        //后台连接，获取正在拼单的列表
        if (presenter != null) {
            // setData repeats this same call to refresh the list.
            presenter!!.getGroupOrderList(goods?.id.toString(), adapterSpell!!, tv_num_people_share_bill!!, btn_num_people_share_bill_all!!, ll_group!!);
        }
        // The group section is shown only for object codes 0 and 1.
        if ( goodobject == 0||goodobject == 1) {
            ll_group?.visibility = View.VISIBLE
        } else {
            ll_group?.visibility = View.GONE
        }

    }
    /**
     * Both the collection icon and its enclosing layout call shopCollection with the icon, so
     * either tap acts on the same ImageView.
     */
    inner class InitBottomListener1(private val fgt: ProductDetailFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            fgt.presenter?.shopCollection(v as ImageView)
        }
    }
    /**
     * Binds the bottom bar, computes the lowest prices and then sets labels, icon and visibility
     * by object code. The two price fields assigned here are later written by onItemUpdata and
     * setData.
     */
    private fun initBottom() {
        val img = mRootView!!.findViewById<ImageView>(R.id.good_show_cimg)//收藏
        val customer = mRootView!!.findViewById<LinearLayout>(R.id.goods_customer)//客服
        val shop_collection = mRootView!!.findViewById<LinearLayout>(R.id.goods_collection)
        val shop_car = mRootView!!.findViewById<LinearLayout>(R.id.ll_shop_car)

        val shop_car_img = mRootView!!.findViewById<ImageView>(R.id.img_car_)
        val shop_car_tv = mRootView!!.findViewById<TextView>(R.id.tv_car_)


        val add_car = mRootView!!.findViewById<LinearLayout>(R.id.ll_add_car)
        val now_buy = mRootView!!.findViewById<LinearLayout>(R.id.ll_now_buy)
        val shop_add_car = mRootView!!.findViewById<TextView>(R.id.shop_add_car)
        val shop_now_buy = mRootView!!.findViewById<TextView>(R.id.shop_now_buy)
        //价格
         shop_add_car_price = mRootView!!.findViewById<TextView>(R.id.shop_add_car_price)
         shop_now_buy_price = mRootView!!.findViewById<TextView>(R.id.shop_now_buy_price)

        img.setOnClickListener(InitBottomListener1(this))
        customer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                //前往客服
                presenter!!.customer()
            }
        })
        shop_collection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                presenter?.let { it.shopCollection(img) }
            }

        })
        shop_car.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only a logged-in user with flag -10 is sent to login; with no user at all, the
                // tap goes on to the cart or the shop. Object code 2 opens the cart, and other
                // codes open the seller's page with sellerid and selleridobject 1. sellerid is
                // required, because it is read with !!.
                val userBean = DataUtils.getUserBean()
                if (userBean != null&&userBean.flag == -10) {
                    openActivityBySingleTop(LoginActivity::class.java)
                } else{
                    if (goodobject == 2) {
                        openActivity(ShopCarActivity::class.java)
                    } else {
                        val bundle = Bundle()
                        bundle.putInt("sellerid", goods?.sellerid!!)
                        bundle.putInt("selleridobject", 1)
                        openActivityBySingleTop(BusinessActivity::class.java, bundle)
                    }
                }


            }

        })
        // Add-to-cart opens the dialog in "car" mode. For object codes 0 and 1 this button carries
        // the 立即购买 label but still uses "car" mode.
        add_car.setOnClickListener(InitBottomListener5(this))

        // A local class: the main buy button opens the dialog in "shop" mode with parent_id -1.
        class InitBottomListener6(private val fgt: ProductDetailFragment) : View.OnClickListener {
            override fun onClick(v: View) {
                fgt.runOnFragment("shop", -1);
            }
        }

        now_buy.setOnClickListener(InitBottomListener6(this))

        //取各规格中的最低拼单价和最低单买价
        if (goods != null && goods?.goodsspec != null) {
            if (goods?.goodsspec!!.isNotEmpty()) {
                group_price = goods?.goodsspec!![0].group_price
                com_price = goods?.goodsspec!![0].price
                for (bean in goods?.goodsspec!!) {
                    val beanGroupPrice = bean.group_price
                    val beanPrice = bean.price
                    if (beanGroupPrice < group_price) {
                        group_price = beanGroupPrice
                    }
                    if (beanPrice < com_price) {
                        com_price = beanPrice
                    }
                }
            }
        }
        // Object code 2 hides both price labels. Codes 0 and 1 show both prices with the minima.
        // Code 4 and all other codes hide the prices and make add_car INVISIBLE, which, unlike
        // GONE, keeps its space in the layout.
        if (goodobject == 2) {
            shop_add_car.text = "加入购物车"
            shop_car_tv.text="购物车"
            shop_now_buy_price?.setVisibility(View.GONE)
            shop_add_car_price?.setVisibility(View.GONE)
            add_car.visibility = View.VISIBLE
            shop_car_img.setImageResource(R.mipmap.ic_cart_light)
            shop_now_buy.text = "立即购买"
        } else if (goodobject == 0||goodobject == 1) {
            shop_car_tv.text="店铺"
            shop_add_car.text = "立即购买"
            add_car.visibility = View.VISIBLE
            shop_now_buy.text = "发起拼单"
            shop_now_buy.text = "发起拼单"
            shop_car_img.setImageResource(R.mipmap.shop)
            shop_now_buy_price?.setVisibility(View.VISIBLE)
            shop_now_buy_price?.text = "￥"+group_price
            shop_add_car_price?.text="￥"+com_price
        } else {
            shop_car_tv.text="店铺"
            if (goodobject == 4) {
                shop_car_img.setImageResource(R.mipmap.shop)
                shop_now_buy_price?.setVisibility(View.GONE)
                shop_add_car_price?.setVisibility(View.GONE)
                add_car.visibility = View.INVISIBLE
                shop_now_buy.text = "免费提货"
            } else {
                shop_car_img.setImageResource(R.mipmap.shop)
                shop_now_buy_price?.setVisibility(View.GONE)
                shop_add_car_price?.setVisibility(View.GONE)
                add_car.visibility = View.INVISIBLE
                shop_now_buy.text = "立即购买"
            }
        }
    }

    /**
     * Releases the share dialog adapter and the group list adapter, detaches the presenter and
     * dismisses any open dialog. presenter is dereferenced with !!, so onCreateView must have run
     * first.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (presenter != null) {
            if (presenter!!.shareDialogAdapter != null) {
                presenter!!.shareDialogAdapter!!.destory()
            }
        }
        if (adapterSpell != null) {
            adapterSpell!!.destory()
        }
        presenter!!.detachView()
        mUiData.bottomSheetDialog?.dismiss()

    }

    /**
     * Bound to the add-to-cart layout in initBottom; opens the dialog in "car" mode with parent_id
     * -1.
     */
    inner class InitBottomListener5(private val fgt: ProductDetailFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            fgt.runOnFragment("car", -1)

        }
    }

    /**
     * Sets the plus and minus icons and their clickability for an amount, with 1 and 999 as
     * bounds. An amount of 1 or less disables minus, 999 or more disables plus, and anything
     * between, such as 5, enables both. The plus handler adds without its own check, so the 999
     * ceiling for taps is held by disabling ivPlus here.
     */
    private fun setDialogIv(i: Int) {
        if (i <= 1) {
            ivMinus?.isClickable = false
            ivMinus?.setImageResource(R.mipmap.jianhao_d)
            ivPlus?.isClickable = true
            ivPlus?.setImageResource(R.mipmap.jiahao)
        } else if (i >= 999) {
            ivPlus?.isClickable = false
            ivPlus?.setImageResource(R.mipmap.jiahao_d)
            ivMinus?.isClickable = true
            ivMinus?.setImageResource(R.mipmap.jianhao)
        } else {
            ivMinus?.isClickable = true
            ivMinus?.setImageResource(R.mipmap.jianhao)
            ivPlus?.isClickable = true
            ivPlus?.setImageResource(R.mipmap.jiahao)
        }
    }


    /**
     * Resets the dialog for the given goods: the price shows the 请选择 prompt until a spec is
     * chosen. The cover image loads from src with the 450 config through Glide, which caches the
     * source on disk and shows loading and error placeholders.
     */
    override fun setDialogShopInfo(goods:GoodsBean) {
        dimcfMoney!!.setText("请选择")
        val url = HttpUtils.BASE_IMG_URL + "/" + goods.src + "?" + HttpUtils.BASE_IMG_CONFIG_450
        Glide.with(context!!)
            .load(url).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .placeholder(R.mipmap.ic_loading).error(R.mipmap.ic_load_error).centerCrop().dontAnimate().into(dimcfIv!!)

        // The listeners are set on the current dialog's views, so each new dialog gets its own. A
        // blank amount is ignored; otherwise the amount goes up by one, the cursor moves to the
        // end and the icons are refreshed.
        ivPlus?.setOnClickListener {
            if (tvAmount?.text.toString().isBlank()) {
                return@setOnClickListener
            }
            val amount = tvAmount?.text.toString().toInt() + 1
            tvAmount?.setText(amount.toString())
            tvAmount?.setSelection(tvAmount?.text.toString().length)
            setDialogIv(amount)
        }
        // Minus stops at goods_start_num rather than 1: with a start number of 3, an amount of 3
        // is left unchanged and 4 becomes 3.
        ivMinus?.setOnClickListener {
            if (tvAmount?.text!!.toString().isBlank()) {
                return@setOnClickListener
            }
            val amount = tvAmount?.text.toString().toInt()
            if (amount <= goods_start_num) {
                return@setOnClickListener
            }
            val now_amount = amount - 1
            tvAmount?.setText(now_amount.toString())
            tvAmount?.setSelection(tvAmount?.text.toString().length)
            setDialogIv(now_amount)
        }
        // On Enter key-down, a blank field shows a Snackbar, and any number is clamped to 1..999,
        // so 0 becomes 1 and 1500 becomes 999. The event is consumed (true) in both cases, and
        // other keys pass through (false). The floor here is 1, not goods_start_num.
        tvAmount?.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event != null && event.action == KeyEvent.ACTION_DOWN) {
                if (tvAmount?.text.toString().isBlank()) {

                    Snackbar.make(
                        view!!,
                        "请输入购买数量",
                        Snackbar.LENGTH_LONG
                    ).show()
                    return@setOnKeyListener true
                }
                var amount = tvAmount?.text.toString().toInt()
                if (amount <= 1) {
                    amount = 1
                } else if (amount >= 999) {
                    amount = 999
                }
                tvAmount?.setText(amount.toString())
                setDialogIv(amount)
                return@setOnKeyListener true
            }
            false
        }

        // For object codes 0 and 1 with a positive label.spec, the amount is prefilled with spec
        // and spec becomes the minus floor; for example, spec 5 starts the amount at 5.
        if ((goodobject == 0||goodobject == 1) && goods.label != null && goods.label?.spec != null && goods.label?.spec!! > 0) {
            tvAmount?.text.toString().toInt()
            tvAmount?.setText(goods.label?.spec!!.toString())
            goods_start_num = goods.label?.spec!!
        }
        // A user with flag -10 is sent to login after the dialog closes, while having no user at
        // all passes this check. A blank amount is refused in every mode but "choose".
        rlConfirm?.setOnClickListener {
            val userBean = DataUtils.getUserBean()
            if (userBean != null&&userBean.flag == -10) {
                mUiData.bottomSheetDialog?.dismiss()
                openActivity(LoginActivity::class.java)
                return@setOnClickListener
            }
            if (mType != "choose" && tvAmount?.text.toString().isBlank()) {
                Toast.makeText(requireActivity(), "请输入购买数量", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // "choose" only closes the dialog. "shopGroup" and "shop" post the order, close the
            // dialog and open payment with the matching buytype, unless postShop refuses the spec.
            // "car" posts to the cart and leaves the dialog open.
            when (mType) {
                "choose" -> mUiData.bottomSheetDialog!!.cancel()
                    "shopGroup" -> {//拼单
                        // The spec minimum is also enforced for group orders: with spec 5, an
                        // amount of 3 shows the 件起拼 toast and nothing is posted.
                        if ((goodobject == 0||goodobject == 1) && goods.label != null && goods.label?.spec != null && goods.label?.spec!! > 0) {
                            if ((tvAmount?.text.toString().toInt() < goods.label?.spec!!) ) {
                                 Toast.makeText(requireActivity(), "${goods.label?.spec!!}件起拼", Toast.LENGTH_SHORT).show()
                                 return@setOnClickListener
                                }
                            }


                        if (presenter!=null){
                        // postShop receives the object code, the mode, the typed amount and
                        // parent_id. A false result keeps the dialog open and skips payment.
                        if (!presenter!!.postShop(goodobject,mType,tvAmount?.text.toString().toInt(),parent_id!!)) return@setOnClickListener
                            }
                        mUiData.bottomSheetDialog?.dismiss()
                        val bundle=Bundle()
                       bundle.putString("buytype","shopGroup")
                        openActivityBySingleTop(OrderPayActivity::class.java,bundle)
                        }
                "shop" -> {

                    if (presenter!=null){
                       if (!presenter!!.postShop(goodobject,mType,tvAmount?.text.toString().toInt(),parent_id!!)) return@setOnClickListener
                    }
                    mUiData.bottomSheetDialog?.dismiss()
                    val bundle=Bundle()
                    bundle.putString("buytype","shop")
                    openActivityBySingleTop (OrderPayActivity::class.java,bundle)
                }
                "car" -> {if (presenter!=null){
                    // Only the typed amount is passed to postCar.
                    presenter!!.postCar(tvAmount?.text.toString().toInt())
                }
                }
            }
        }
    }

}
