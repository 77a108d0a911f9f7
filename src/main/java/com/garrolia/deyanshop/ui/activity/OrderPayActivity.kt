/*
 * Drives the order confirmation and payment screen. It takes the pending cart map that another
 * screen left in DataUtils.datas under "postCar", removes it, and hands it with the price and
 * input views to OrderPayPresenter, which fills in the totals, reward and address. The "buytype"
 * extra picks how the cart is read and which extra inputs appear. A coupon card chosen in the
 * bottom dialog comes back as a CardBean over EventBus and adjusts the cached "lastPrice".
 * Submitting checks the typed amounts against the user's reward and balance before the presenter
 * posts the order, and the PayView callbacks then leave the screen.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.AddrBean
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.model.bean.CardBean
import com.garrolia.deyanshop.presenter.OrderPayPresenter
import com.garrolia.deyanshop.ui.fragment.CardFragment
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.StrinngUtils
import com.garrolia.deyanshop.view.OrderToView
import com.garrolia.deyanshop.view.PayView

import kotlinx.android.synthetic.main.activity_share_bill_order_pay.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements both OrderToView and PayView, so the one attached presenter drives the address
 * display and the payment outcome.
 */
class OrderPayActivity : BaseActivity(), OrderToView, PayView {

    /**
     * The two request codes tell returns apart in onActivityResult: 1 reloads addresses after
     * adding one, and 2 applies a picked address.
     */
    val REQ_ADDRESS_ADD = 1
    val REQ_ADDRESS_SEL = 2
    private var presenter: OrderPayPresenter? = null
    /**
     * True while the first radio option is chosen; the value is sent as-is to presenter.post.
     */
    private var confirmationRadioFlag = true
    private var buyType = ""
    /**
     * Holds the card last received in onGetMessage; while it is null, post sends card id -1.
     */
    private var carbean: CardBean? = null
    /**
     * Only the "paylist" branch sets this.
     */
    private var payListOid: Int? = null
    /**
     * Product type from the first cart entry, or 2 for cart purchases; 3 shows the consumption
     * input and 4 shows the delivery-code input.
     */
    private var goodsObject = 0
    /**
     * Goods id of the first cart entry, passed to the card dialog as "gid"; it stays 0 for "car"
     * and "paylist".
     */
    private var goodsIs = 0
    var dialog: MyDialogFragment?=null
    var codeGuideDialog:CodeGuideDialog?=null
    override var payDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_bill_order_pay)
        // The presenter must be attached before initView, because initView calls it straight away.
        presenter = OrderPayPresenter()
        presenter!!.attachView(this)
        initView()
    }

    private fun initView() {
        // Registered here so card selections reach onGetMessage while the screen is open;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this)
        // Both shared amounts are reset so a coupon from an earlier order is not added back in
        // onGetMessage.
        DataUtils.intrestsMoney = 0.00
        DataUtils.carMoney = 0.00
        var postCar: MutableMap<Any, Any>? = mutableMapOf()
        // The !! means a missing "buytype" extra throws here.
        buyType = intent.extras?.getString("buytype")!!
        when (buyType) {
            //普通商品购买方式
            "shop" -> {
                // The cart map is removed right after it is read, so each pending cart is used
                // only once.
                postCar = DataUtils.datas["postCar"] as MutableMap<Any, Any>?
                DataUtils.datas.remove("postCar")
                if (postCar != null) {
                    // Looks up key 0, so the map is keyed by index and the first entry decides the
                    // goods id and type.
                    val car = postCar[0] as CarBean
                    goodsIs = car.goodsid!!
                    var `object` = car.`object`
                    initCentralView(`object`)
                }
            }
            //购物车购买方式
            "car" -> {
                // Cart purchases always use type 2 and never show the extra inputs.
                goodsObject = 2
                postCar = DataUtils.datas["postCar"] as MutableMap<Any, Any>?
                DataUtils.datas.remove("postCar")
            }
            //拼团
            "shopGroup" -> {
                postCar = DataUtils.datas["postCar"] as MutableMap<Any, Any>?
                DataUtils.datas.remove("postCar")
                if (postCar != null) {
                    val car = postCar[0] as CarBean
                    goodsIs = car.goodsid!!
                    var `object` = car.`object`
                    initCentralView(`object`)
                }
            }
            //多单合并支付的订单重新支付
            "paylist" -> {
                // getInt gives 0 when "oid" is absent but the extras exist.
                payListOid = intent.extras?.getInt("oid")
                postCar = DataUtils.datas["postCar"] as MutableMap<Any, Any>?
                DataUtils.datas.remove("postCar")
            }
        }
        //初始化提成等信息
        if (presenter != null) {
            presenter!!.initReward(goodsObject, order_to_user_item1, tv_xiao_fei_all)
        }

        //初始化金额等基本信息
        if (presenter != null) {
            // A known buy type with no "postCar" entry makes the !! throw; an unknown buy type
            // passes the empty map created above.
            presenter!!.init(
                postCar!! as MutableMap<Int, CarBean>,
                tv_pay_last_money,
                order_to_list,
                order_to_price,
                order_to_price_item1,
                order_to_price_item2,
                order_to_price_item4,
                confirmation_order_member_txt,
                ll_first_order,
                order_to_price_item5,
                confirmation_edit,
                order_to_user_item2,
                tv_xiao_fei_max,
                et_xiao_fei
            )
        }

        // The two images act as a radio pair: icons swap only when the choice really changes, and
        // the flag is set every time.
        confirmation_radio1.setOnClickListener {
            if (!confirmationRadioFlag) {
                confirmation_radio1.setImageResource(R.mipmap.round_check_fill)
                confirmation_radio2.setImageResource(R.mipmap.round_check)
            }
            confirmationRadioFlag = true
        }
        confirmation_radio2.setOnClickListener {
            if (confirmationRadioFlag) {
                confirmation_radio1.setImageResource(R.mipmap.round_check)
                confirmation_radio2.setImageResource(R.mipmap.round_check_fill)
            }
            confirmationRadioFlag = false
        }
        //立即使用优惠卡
        img_card_money_s.setOnClickListener {
            showCardSelect(goodsIs)
        }
        //立即使用优惠卡
        tv_card_money.setOnClickListener {
            showCardSelect(goodsIs)
        }
        // One guide dialog is created lazily and reused on later taps.
        img_code_guide.setOnClickListener {
            if (codeGuideDialog == null){
                codeGuideDialog = CodeGuideDialog()
            }
            codeGuideDialog?.show(supportFragmentManager,"codeGuideDialog")
        }

        if (presenter != null) {
            presenter!!.initAddr()
        }

    }

    /**
     * Records the product type; only types 3 and 4 reveal an input, and nothing hides it again.
     */
    private fun initCentralView(`object`: Int) {
        goodsObject = `object`!!
        //按商品类型显示消费金或提货码输入
        if (`object` == 3) {
            rl_xiaofei.visibility = View.VISIBLE
        }
        if (`object` == 4) {
            ll_get_sale_card_code.visibility = View.VISIBLE
        }
    }


    fun post(view: View) {
        // Orders go ahead only while the address tip is hidden, which setChoiseAddr does once an
        // address is shown.
        if (order_address_tips.visibility == View.GONE) {
            val deliveryCode = et_get_sale_card_code.text.toString().trim()
            val edit_ye = confirmation_edit.text.toString().trim()
            val edit_xiao = et_xiao_fei.text.toString().trim()
            //使用了营销卡
            if (ll_get_sale_card_code.visibility == View.VISIBLE && TextUtils.isEmpty(deliveryCode)) {
                Toast.makeText(this, "请输入提货码", Toast.LENGTH_SHORT).show()
                return
            }
            //判断总计价格不能小于0
            if (DataUtils.datas["allFare"] as Double + (DataUtils.datas["lastPrice"] as Double) < 0) {
                Toast.makeText(this, "总价不能小于0", Toast.LENGTH_SHORT).show()
                return
            }
            val edit_ye_double = if (edit_ye != "") edit_ye.toDouble() else 0.00
            val edit_xiao_double = if (edit_xiao != "") edit_xiao.toDouble() else 0.00
            // For example, with a reward of 5.0 a typed 6 is refused.
            if (!TextUtils.isEmpty(edit_xiao) && edit_xiao_double > DataUtils.userBean!!.reward!!) {
                Toast.makeText(this, "输入的消费金不能大于总消费金", Toast.LENGTH_SHORT).show()
                return
            }
            if (edit_ye_double > DataUtils.userBean!!.balance!!) {
                Toast.makeText(this, "余额抵扣不能大于总余额", Toast.LENGTH_SHORT).show()
                return
            }
            //使用了优惠券则强转类型，没有使用则为空，默认-1
            val carid = if (carbean != null) carbean!!.id!! else -1
            //用优惠卡或没用都会走
            if (presenter != null) {
                presenter!!.post(
                    buyType,
                    confirmationRadioFlag,
                    edit_ye_double,
                    edit_xiao_double,
                    payListOid,
                    deliveryCode,
                    carid
                )
            }
        } else {
            showToast(getString(R.string.address_no_tips_toast))
        }
    }

    fun choiseAddr(view: View) {
        val bundle = Bundle()
        bundle.putString("type", "order")
        val intent = Intent(this, AddrActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, REQ_ADDRESS_SEL)
    }

    override fun putView(i: Int, view: View) {
        presenter?.putView(i, view)
    }

    override fun getView(i: Int): View? = presenter?.getView(i)

    override fun setChoiseAddr(addr: AddrBean) {
        // Collects the address UI updates so they run directly on the main thread or are posted to
        // it from a background callback.
        val setAddress = {
            order_name.text = "收货人：${addr.consignee}"
            order_phone.text = addr.phone
            order_addr.text = "收货地址：${addr.province} ${addr.city} ${addr.area} ${addr.address}"
            order_address_layout.visibility = View.VISIBLE
            order_address_tips.visibility = View.GONE
        }
        if (isOnMainThread()) {
            setAddress()
        } else {
            runOnUiThread {
                setAddress()
            }
        }
    }

    /**
     * Shows the empty-address tip; tapping it opens AddrEditActivity, and its REQ_ADDRESS_ADD
     * result reloads addresses.
     */
    override fun noAddress() {
        runOnUiThread {
            order_address_layout.visibility = View.GONE
            order_address_tips.visibility = View.VISIBLE
            order_address_tips.setOnClickListener {
                startActivityForResult(
                    Intent(this, AddrEditActivity::class.java),
                    REQ_ADDRESS_ADD
                )
            }
        }

    }

    /**
     * Passes the paid total to PaySuccessActivity under "totalAmount" and closes this screen.
     */
    override fun paySuccess(totalAmount: Double, type: String) {
        showToast("支付成功，请前往全部订单中查看")
        val bundle = Bundle()
        bundle.putDouble("totalAmount", totalAmount)
        openActivity(PaySuccessActivity::class.java, bundle)
        doFinish()
    }

    override fun payCancel(str: String) {
        showToast("支付已取消，请前往待付款中查看")
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and removes the
        // activities above it, and "flag" 1 is put in its extras.
        var intent = Intent(context as Activity, com.garrolia.deyanshop.ui.activity.MainActivity::class.java)
        var bundle = Bundle()
        //跳转至追踪订单
        bundle.putInt("flag", 1)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(bundle)
        startActivity(intent)
        doFinish()
    }

    /**
     * resultCode is not checked; a selection return with no extras leaves the current address as
     * it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_ADDRESS_ADD) {
            if (presenter != null) {
                presenter!!.initAddr()
            }
        } else if (requestCode == REQ_ADDRESS_SEL) {
            // When the extras exist but lack "addrselect", getInt gives 0 and that index is
            // applied.
            val i = data?.extras?.getInt("addrselect")
            if (i != null) {
                if (presenter != null) {
                    presenter!!.setAddr(i)
                }
            }
        }
    }

    override fun onDestroy() {
        // Also drops the "order_msg" and "order_logistics" entries that are cached in
        // DataUtils.datas.
        EventBus.getDefault().unregister(this)
        DataUtils.datas.remove("order_msg")
        DataUtils.datas.remove("order_logistics")
        presenter?.detachView()
        super.onDestroy()
    }

    /**
     * 显示共享码对话（俗称优惠卡）
     */
    private fun showCardSelect(goodsIs: Int) {
        // A new dialog is made on each call, and the reference is kept so onGetMessage can dismiss
        // it after a pick.
        dialog = MyDialogFragment()
        val intent = Bundle()
        intent.putInt("gid", goodsIs)
        dialog?.setArguments(intent)
        dialog?.show(supportFragmentManager, "dialog")
    }

     /**
      * Swaps the applied card. With lastPrice 100 and no card, a 20 card gives 100 + 0 - 20 = 80;
      * switching to a 30 card then gives 80 + 20 - 30 = 70.
      */
     @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(cardBean : CardBean){
        tv_card_money.text = "-￥ ${StrinngUtils.format(cardBean.amount!!)}"
        this.carbean = cardBean
        //加回之前用过的优惠券金额，再减去现在使用的金额
        var lastMoney = DataUtils.datas["lastPrice"] as Double + DataUtils.carMoney - cardBean.amount!!
        //缓存当前使用的共享码金额
        DataUtils.carMoney = cardBean.amount!!
        // The new price is stored as the formatted string read back as a Double, so later sums
        // start from the rounded value.
        DataUtils.datas["lastPrice"] = StrinngUtils.format(lastMoney).toDouble()
        //运费
        var allFare = DataUtils.datas["allFare"] as Double
        // Both totals show the goods price plus freight.
        tv_pay_last_money.text = "￥ ${StrinngUtils.format(lastMoney + allFare)}"
        order_to_price.text = "￥ ${StrinngUtils.format(lastMoney + allFare)}"
        dialog?.dismissAllowingStateLoss()
     }

    /**
     * 显示共享码选择对话框（俗称优惠卡）
     */
    class MyDialogFragment : DialogFragment() {
        /**
         * The window is styled in onStart, once the dialog exists, as a full-width sheet with a
         * transparent background at the bottom of the screen.
         */
        override fun onStart() {
            super.onStart()
            val dialog = dialog
            val window = dialog!!.window
            window?.setWindowAnimations(R.style.dialogStyle)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val dm = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(dm)
            val attributes = window?.attributes
            attributes?.gravity = Gravity.BOTTOM
            attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes?.height = WindowManager.LayoutParams.WRAP_CONTENT
            window?.attributes = attributes
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view =
                LayoutInflater.from(context).inflate(R.layout.dialog_order_pay_card_select, container, false)
            val gid = arguments?.getInt("gid")
            // Embeds CardFragment with arguments 1 and the goods id; the !! needs "gid" to be set,
            // which showCardSelect does.
            childFragmentManager.beginTransaction()
                .add(R.id.dialog_card_content, CardFragment.newInstance(1,gid!!))
                .commitAllowingStateLoss()
            val text = view.findViewById<TextView>(R.id.cancel)
            text.setOnClickListener {
                dismiss()
            }
            return view
        }
    }
    /**
     * 显示提货码指引对话框
     */
    class CodeGuideDialog : DialogFragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view =
                LayoutInflater.from(context).inflate(R.layout.dialog_order_pay_card_guide, container, false)
            val text = view.findViewById<ImageView>(R.id.cancel)
            text.setOnClickListener {
                dismiss()
            }
            // Clears the window background so only the inflated layout shows.
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(0))
            return view
        }
    }


    /**
     * The View parameter fits the signature that XML onClick handlers need.
     */
    fun close(view: View) {
        doFinish()
    }

}
