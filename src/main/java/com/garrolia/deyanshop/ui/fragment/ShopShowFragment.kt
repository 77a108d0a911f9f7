/*
 * Shows one goods item inside ShopShowActivity. The fragment reads a GoodsBean from its arguments,
 * inflates its layout once and passes the views it finds to a GoodsPresenter, which is attached
 * here and detached in onDestroy. A bottom dialog for choosing specs and an amount is built on the
 * first runOnFragment call and reused after that. setDialogShopInfo wires the dialog's buttons,
 * and onItemConfig and onItemUpdata update its text as specs change. The mType value from the
 * latest runOnFragment call decides what the dialog's confirm area does.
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.bgabanner.BGABanner

import com.bumptech.glide.Glide
import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.GoodsSpecBean
import com.garrolia.deyanshop.presenter.GoodsPresenter
import com.garrolia.deyanshop.ui.activity.ConfirmationOrderActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.ShopShowActivity
import com.garrolia.deyanshop.ui.data.SkuData
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ViewUtils
import com.garrolia.deyanshop.view.ShopView
import com.google.android.material.snackbar.Snackbar

import de.hdodenhof.circleimageview.CircleImageView

import java.math.BigDecimal
import java.text.DecimalFormat

/**
 * Implements ShopView so the presenter can call back, and GoodsRunOnFragment so the activity can
 * open the spec dialog through runOnFragment.
 */
class ShopShowFragment : BaseFragment(), ShopView, ShopShowActivity.GoodsRunOnFragment {
    /**
     * Copied from goods.`object` when the view is first created and passed unchanged to
     * initGoodsView.
     */
    var goodobject=0

    /**
     * The root view is cached, so arguments are read, the presenter is attached and the views are
     * filled only on the first call; later calls reuse the same view tree.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRootView == null) {
            this.goods = arguments?.getSerializable("goods") as GoodsBean
            this.goodobject=goods!!.`object`
            mRootView = inflater.inflate(R.layout.fragment_shop_show, container, false)
            presenter = GoodsPresenter()
            presenter?.attachView(this)
            if (activity != null) {
                val activity = activity as ShopShowActivity
                // Skipped when the fragment has no activity; otherwise the activity gets the goods
                // id.
                activity.initCollection(goods!!.id)
            }
            initViews()
        }
        // A cached root view may still be attached to the previous container, and adding a view
        // that already has a parent throws IllegalStateException, so it is detached first.
        val parent = mRootView!!.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(mRootView)
        }
        return mRootView
    }

    /**
     * Every view lookup is asserted non-null when used, so the layout must contain all of these
     * ids.
     */
    private fun initViews() {
        val img = mRootView?.findViewById(R.id.good_show_img) as BGABanner?
        val video = mRootView?.findViewById(R.id.good_show_video) as VideoView?
        val name = mRootView?.findViewById(R.id.good_show_name) as TextView?
        val price = mRootView?.findViewById(R.id.good_show_price) as TextView?
        val userRank = mRootView?.findViewById(R.id.good_show_user_rank) as TextView?
        val marketPrice = mRootView?.findViewById(R.id.good_show_market_price) as TextView?
        val expressFee = mRootView?.findViewById(R.id.express_fee) as TextView?
        val salesVolume = mRootView?.findViewById(R.id.sales_volume) as TextView?
        val stock = mRootView?.findViewById(R.id.stock) as TextView?
        val skubtn = mRootView?.findViewById(R.id.sku_btn) as TextView?

        //评价部分
        val evaluateScore = mRootView?.findViewById(R.id.shop_show_evaluate_score) as TextView?
        val evaluateRat = mRootView?.findViewById(R.id.shop_show_evaluate_rat) as RatingBar?
        val evaluateGood = mRootView?.findViewById(R.id.shop_show_evaluate_good) as TextView?
        val evaluateMedium = mRootView?.findViewById(R.id.shop_show_evaluate_medium) as TextView?
        val evaluateBad = mRootView?.findViewById(R.id.shop_show_evaluate_bad) as TextView?
        val evaluateMainBtn = mRootView?.findViewById(R.id.shop_show_content_main) as LinearLayout?
        val mListView = mRootView?.findViewById(R.id.shop_show_comment_list) as ListView?
        val cast = mRootView?.findViewById(R.id.cast_shop_info) as ImageView?
        //店铺部分
        val shopLogo = mRootView?.findViewById(R.id.shop_show_logo) as CircleImageView?
        val shopName = mRootView?.findViewById(R.id.shop_show_name) as TextView?
        val shopEnter = mRootView?.findViewById(R.id.shop_show_into) as TextView?


        presenter!!.showComment(mListView!!, cast!!, 1, goods!!.id)

        // Always shows two decimals: an average of 4.5 becomes "4.50" and 4 becomes "4.00".
        val f = DecimalFormat("#0.00")

        val evalsnumName = goods!!.evalsnum
        // The score text uses the formatted average, while the rating bar gets the raw value as a
        // float.
        evaluateScore!!.text = f.format(evalsnumName!!.avg.toDouble())
        evaluateRat!!.rating = evalsnumName.avg.toFloat()
        setViewText(evaluateGood!!, "好评(" + evalsnumName.good + ")", "text")
        setViewText(evaluateMedium!!, "中评(" + evalsnumName.middle + ")", "text")
        setViewText(evaluateBad!!, "差评(" + evalsnumName.bad + ")", "text")

        // Both click handlers assert that the presenter is present; it is set in onCreateView
        // before initViews runs.
        evaluateMainBtn!!.setOnClickListener {
            presenter!!.toCommentMain()
        }

        shopEnter!!.setOnClickListener {
            presenter!!.shop()
        }

        // This is the same view as skubtn. It is kept in a field so that onItemConfig can change
        // its summary text later.
        this.skuShow = mRootView?.findViewById(R.id.sku_btn) as TextView?
        ViewUtils.setViewHeightOnScreen(img!!, activity!!, 0.5)
        if (goods != null) {
            presenter?.initGoodsView(img, video!!, name!!, price!!, userRank!!, marketPrice!!, expressFee!!, salesVolume!!, stock!!
                    , shopLogo!! as ImageView , shopName!!, shopEnter, goods!!,goodobject)
        }
        // Tapping the spec row on the page opens the dialog in "choose" mode.
        skubtn?.setOnClickListener {
            this.runOnFragment("choose")
        }

    }

    /**
     * The dialog views below stay null until runOnFragment inflates the dialog, so any method that
     * touches them must run after that.
     */
    var dimcfMoney: TextView? = null
    var rlConfirm: RelativeLayout? = null
    var dimcfChooseText: TextView? = null
    var skuShow: TextView? = null
    var dimcfIv: ImageView? = null
    var ivMinus: ImageView? = null
    var ivPlus: ImageView? = null
    var tvAmount: EditText? = null
    private var goods: GoodsBean? = null
    private var presenter: GoodsPresenter? = null
    // ui data
    val mUiData = SkuData()

    /**
     * Dismissing the dialog here keeps its window from outliving the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter!!.detachView()
        mUiData.bottomSheetDialog?.dismiss()
    }

    /**
     * mType is updated on every call, even when the dialog already exists. Reopening the dialog
     * from another entry point therefore changes what confirm does without rebuilding anything.
     */
    override fun runOnFragment(type: String) {
        mType = type
        if (mUiData.bottomSheetDialog == null) {
            mUiData.bottomSheetDialog = Dialog(context, R.style.Theme_Light_Dialog)
            val view = LayoutInflater.from(context).inflate(R.layout.shop_buy_new, null)
            // The views are looked up in the dialog layout, not in mRootView, and only once, when
            // the dialog is first created.
            val dimcfRecyler = view.findViewById(R.id.dimcfRecyler) as RecyclerView?
            dimcfChooseText = view.findViewById(R.id.dimcfChooseText) as TextView?
            dimcfMoney = view.findViewById(R.id.dimcfMoney) as TextView?
            dimcfIv = view.findViewById(R.id.dimcfIv) as ImageView?
            ivMinus = view.findViewById(R.id.ivMinus) as ImageView?
            ivPlus = view.findViewById(R.id.ivPlus) as ImageView?
            tvAmount = view.findViewById(R.id.tvAmount) as EditText?
            rlConfirm = view.findViewById(R.id.rlConfirm) as RelativeLayout?
            presenter?.setDialogShopInfo()
            presenter?.initSkuModel(mUiData, dimcfRecyler!!)
            //初始化dialog窗口
            mUiData.bottomSheetDialog!!.window.run {
                setGravity(Gravity.BOTTOM)
                setWindowAnimations(R.style.dialogStyle)
                decorView.setPadding(0, 0, 0, 0)
                val lp = attributes
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                // The attributes are assigned back so that the changed width and height are
                // applied to the window.
                attributes = lp
            }

            mUiData.bottomSheetDialog!!.setContentView(view)
        }
        mUiData.bottomSheetDialog!!.show()
    }

    /**
     * Builds "¥" plus the price rounded to two places, and sets size 20 on the last two
     * characters. For 12.5 the text is "¥12.50" and the span covers "50".
     */
    private fun getPrice(srt: Double): SpannableStringBuilder {
        val price = "¥${getBigDecimal(srt)}"
        val priceSb = SpannableStringBuilder(price)
        val priceSizeSpan = TextAppearanceSpan(null, 0, 20, null, null)
        priceSb.setSpan(priceSizeSpan, price.length - 2, price.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        return priceSb
    }

    /**
     * BigDecimal.valueOf starts from the double's shortest decimal text, so 2.345 rounds half-up
     * to "2.35"; setScale also pads 3.0 to "3.00".
     */
    private fun getBigDecimal(d: Double): String = BigDecimal.valueOf(d).setScale(2, BigDecimal.ROUND_HALF_UP).toString()


    /**
     * Keeps the amount buttons consistent with the range 1..999. At n=1 minus is greyed out and
     * unclickable, at n=999 plus is, and in between both are active.
     */
    private fun setDialogIv(n: Int) {
        if (n <= 1) {
            ivMinus?.isClickable = false
            ivMinus?.setImageResource(R.mipmap.jianhao_d)
            ivPlus?.isClickable = true
            ivPlus?.setImageResource(R.mipmap.jiahao)
        } else if (n >= 999) {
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
     * Holds "choose", "car" or "shop" and is read by the confirm handler.
     */
    var mType = "choose"
    /**
     * Relies on runOnFragment having created the dialog views, because dimcfMoney is asserted
     * non-null.
     */
    override fun setDialogShopInfo(goods: GoodsBean) {
        dimcfMoney!!.text = "请选择"
        // The image URL is BASE_IMG_URL, a slash, then goods.src. A loading image is shown while
        // it loads and an error image if the load fails.
        Glide.with(context).load(HttpUtils.BASE_IMG_URL + "/" + goods.src).placeholder(R.mipmap.ic_loading).error(R.mipmap.ic_load_error)
                .centerCrop().dontAnimate().into(dimcfIv)
        ivPlus?.setOnClickListener {
            // A blank field is left alone because toInt would fail on it. The 999 cap comes from
            // setDialogIv turning this button off, not from this handler.
            if (tvAmount?.text.toString().isBlank()) return@setOnClickListener
            val i = tvAmount?.text.toString().toInt() + 1
            tvAmount?.setText(i.toString())
            tvAmount?.setSelection(tvAmount?.text.toString().length)
            setDialogIv(i)
        }
        ivMinus?.setOnClickListener {
            if (tvAmount?.text!!.toString().isBlank()) return@setOnClickListener
            // Stops at 1, so the amount never drops below one through this button.
            if (tvAmount?.text.toString().toInt() <= 1) return@setOnClickListener
            val i = tvAmount?.text.toString().toInt() - 1
            tvAmount?.setText(i.toString())
            tvAmount?.setSelection(tvAmount?.text.toString().length)
            setDialogIv(i)
        }

        // Enter clamps typed amounts into 1..999: 0 becomes 1, 1500 becomes 999 and 42 stays 42.
        // Returning true consumes the key-down event.
        tvAmount?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event != null && event.action == KeyEvent.ACTION_DOWN) {
                // A blank amount only shows the prompt and leaves the buttons unchanged.
                if (tvAmount?.text.toString().isBlank()) Snackbar.make(view!!, "请输入购买数量", Snackbar.LENGTH_LONG).show()
                else {
                    val i = tvAmount?.text.toString().toInt()
                    val i2 = if (i <= 1) 1 else if (i >= 999) 999 else i
                    tvAmount?.setText(i2.toString())
                    setDialogIv(i2)
                }
                true
            } else false
        }

        rlConfirm?.setOnClickListener {
            // "choose" mode skips the amount check because it only closes the dialog.
            if (mType != "choose" && tvAmount?.text.toString().isBlank()) {
                Snackbar.make(view!!, "请输入购买数量", Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            }
            when (mType) {
                "car" -> presenter?.postCar(tvAmount?.text.toString().toInt())
                "shop" -> {
                    // Posts the amount, then opens the order confirmation screen with buytype
                    // "shop" in the bundle.
                    presenter?.postShop(tvAmount?.text.toString().toInt())
                    val bundle = Bundle()
                    bundle.putString("buytype", "shop")
                    openActivityBySingleTop(ConfirmationOrderActivity::class.java, bundle)
                }
                "choose" -> mUiData.bottomSheetDialog!!.cancel()
            }
        }
    }

    /**
     * 商品属性选择回调
     */
    override fun onItemConfig(config: String, i: Int, old: Int) {
        // Confirm is red and clickable only when i equals old. Otherwise it turns the line colour
        // and is made unclickable; for example, i=3 and old=3 enables it.
        if (i == old) {
            rlConfirm?.setBackgroundColor(ContextCompat.getColor(context, R.color.base_color_red))
            rlConfirm?.isClickable = true
        } else {
            rlConfirm?.setBackgroundColor(ContextCompat.getColor(context, R.color.line))
            rlConfirm?.isClickable = false
        }
        // The dialog label and the spec row on the page always get the same text: a prompt when
        // nothing is chosen, otherwise the chosen config after a prefix.
        if (config.isEmpty()) {
            dimcfChooseText?.text = "请选择"
            skuShow?.text="请选择"
        } else {
            dimcfChooseText?.text = "已选择$config"
            skuShow?.text="已选择$config"
        }
    }

    /**
     * 商品属性选择回调
     */
    override fun onItemUpdata(goodsSpecBean: GoodsSpecBean, config: String) {
        // Shows the chosen spec's price through getPrice, replacing the prompt that
        // setDialogShopInfo put there.
        dimcfMoney?.text = getPrice(goodsSpecBean.price)
    }


}
