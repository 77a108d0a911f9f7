/*
 * Runs the shopping cart screen as the CarView side of a CarPresenter: the presenter fills the
 * cart list, the recommended goods grid and the totals, and the fragment passes quantity,
 * selection, delete and edit-mode events back to it. The root view and the presenter are created
 * once and reused each time the view is recreated, while initCar rebinds the cart on every
 * onCreateView. Checkout goes through showWindow, which stores the chosen cart map under "postCar"
 * in DataUtils.datas before opening OrderPayActivity. selectAllFlag here and presenter.choosing
 * hold the select-all and edit-mode state that several handlers reset together.
 */
package com.garrolia.deyanshop.ui.fragment

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.presenter.CarPresenter
import com.garrolia.deyanshop.ui.activity.OrderPayActivity
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.widget.InScrollGrid
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.view.CarView
import java.text.DecimalFormat

class ShopCarFragment : BaseFragment(), CarView {

    internal var presenter: CarPresenter? = null
    private var dialog: Dialog? = null
    /**
     * True while the select-all button shows the checked icon; the click handler toggles it, and
     * onResume and choosing reset it to false.
     */
    internal var selectAllFlag = false

    override fun onResume() {
        super.onResume()
        // Closes a checkout dialog still open from before, so returning from the order screen does
        // not show it again.
        dialog?.dismiss()
        selectAllFlag = false
        // The same true, false, true sequence runs in choosing; it ends on selectAll(true), which
        // the select-all handler pairs with the unchecked icon and selectAllFlag false.
        presenter?.selectAll(true)
        presenter?.selectAll(false)
        presenter?.selectAll(true)
        runOnMain(Runnable { mRootView!!.run { findViewById<TextView>(R.id.car_select_all).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_car_ucheck, 0, 0, 0) } })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates and attaches the presenter only once; later calls reuse the cached root and
        // presenter.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_shop_car, container, false)
            presenter = CarPresenter()
            presenter?.attachView(this)
            initViews()
        }
        val parent = mRootView!!.parent
        // The cached root may still belong to the old container, and a view with a parent cannot
        // be added to another one, so it is detached first.
        if (parent != null) {
            (parent as ViewGroup).removeView(mRootView)
        }
        // Runs on every onCreateView, so the cart list is rebuilt and its listeners rebound even
        // when the root is reused.
        initCar()
        return mRootView
    }


    private fun initViews() {
        val grid = mRootView!!.findViewById<InScrollGrid>(R.id.car_recommend_list)

        mRootView!!.findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val activity = requireActivity()
                activity.finish()
            }
        })


        // Hands the recommended goods grid to the presenter to fill.
        presenter!!.initReGoods(grid as GridView)
        mRootView!!.findViewById<TextView>(R.id.toBuy).setOnClickListener { presenter!!.order() }
    }

    override fun showWindow(onSalePostCar: MutableMap<Int, CarBean>?,
                            wholeSalePostCar: MutableMap<Int, CarBean>?, onSalePrice: Double,
                            wholeSalePrice: Double, onSaleNum: Int, wholeSaleNum: Int) {
        Log.e("TAG=", "1")
        // Nothing happens when both carts are null or empty.
        if ((onSalePostCar == null || onSalePostCar.size == 0)
                && (wholeSalePostCar == null || wholeSalePostCar.size == 0)) {
            return
        }
        Log.e("TAG=", "2")
        // The dialog window is set up once: anchored to the bottom, full width, sized to its
        // content, with no decor padding.
        if (dialog == null) {
            dialog = Dialog(context, R.style.Theme_Light_Dialog)
            val window = dialog?.window
            window?.setGravity(Gravity.BOTTOM)
            window?.setWindowAnimations(R.style.dialogStyle)
            window?.decorView?.setPadding(0, 0, 0, 0)
            val lp = window?.attributes
            lp?.width = WindowManager.LayoutParams.MATCH_PARENT
            lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
            window?.attributes = lp
        }
        Log.e("TAG=", "3")
        // Fresh content is inflated on each call, so the buttons are bound to the maps from this
        // call.
        val view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_car_choose, null)
        val cancel = view.findViewById<TextView>(R.id.car_choose_cancel)
        val wholeFather = view
                .findViewById<LinearLayout>(R.id.car_choose_whole_father)
        val wholeNum = view.findViewById<TextView>(R.id.car_choose_whole_num)
        val wholePrice = view
                .findViewById<TextView>(R.id.car_choose_whole_price)
        val wholeGo = view.findViewById<TextView>(R.id.car_choose_whole_btn)
        val onFather = view
                .findViewById<LinearLayout>(R.id.car_choose_on_father)
        val onNum = view.findViewById<TextView>(R.id.car_choose_on_num)
        val onPrice = view.findViewById<TextView>(R.id.car_choose_on_price)
        val onGo = view.findViewById<TextView>(R.id.car_choose_on_btn)
        dialog!!.setContentView(view)
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog?.run {
                    dismiss()
                }

            }
        })
        val df = DecimalFormat("#0.00")
        // With only wholesale goods there is nothing to choose, so checkout opens directly; the
        // early return guarantees wholeSalePostCar is non-null and non-empty here.
        if (onSalePostCar == null || onSalePostCar.size == 0) {
            Bundle().also {
                it.putString("buytype", "car")
                DataUtils.datas.put("postCar", wholeSalePostCar!!)
                openActivityBySingleTop(OrderPayActivity::class.java, it)
            }

        } else {
            // Only on-sale goods are selected, so they go straight to checkout.
            if (wholeSalePostCar == null || wholeSalePostCar.size == 0) {
                Bundle().also {
                    it.putString("buytype", "car")
                    DataUtils.datas.put("postCar", onSalePostCar)
                    openActivityBySingleTop(OrderPayActivity::class.java, it)
                }
            } else {
                // Both kinds are selected, so the dialog lets the user check out one of them; for
                // example an on-sale price of 12.5 shows as "12.50".
                onNum.text = "共计 $onSaleNum 件"
                onPrice.text = "总结: " + df.format(onSalePrice.toDouble()) + "元"
                onGo.setOnClickListener {
                    Bundle().also {
                        it.putString("buytype", "car")
                        DataUtils.datas.put("postCar", onSalePostCar)
                        openActivityBySingleTop(
                                OrderPayActivity::class.java, it)
                    }

                }

                wholeNum.text = "共计 $wholeSaleNum 件"
                wholePrice.text = "总结: " + df.format(wholeSalePrice.toDouble()) + "元"
                wholeGo.setOnClickListener {
                    Bundle().also {
                        it.putString("buytype", "car")
                        DataUtils.datas.put("postCar", wholeSalePostCar)
                        openActivityBySingleTop(
                                OrderPayActivity::class.java, it)
                    }
                }
                // The dialog is shown only in this branch; the other two branches open
                // OrderPayActivity without it.
                dialog?.run { show() }


            }
        }
    }

    private fun initCar() {
        val carList = mRootView!!.findViewById<LinearLayout>(R.id.car_list)
        val carNullImg = mRootView!!.findViewById<ImageView>(R.id.car_list_null_img)
        val selectAll = mRootView!!.findViewById<TextView>(R.id.car_select_all)
        // The edit button passes its current selected state, and choosing sets it to the opposite,
        // so each click toggles edit mode.
        mRootView!!.findViewById<TextView>(R.id.cart_edit).setOnClickListener { v -> choosing(v.isSelected) }
        presenter?.initCar(carList, carNullImg)
        // For example, with selectAllFlag false a click sets it true, shows the checked icon and
        // calls selectAll(false); the presenter always receives the opposite of the new flag.
        selectAll.setOnClickListener { v ->
            var id = R.mipmap.ic_car_ucheck
            if (!selectAllFlag) {
                selectAllFlag = true
                id = R.mipmap.ic_car_check
            } else {
                selectAllFlag = false
            }
            presenter?.selectAll(!selectAllFlag)
            runOnMain(Runnable { selectAll.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0) })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detached in onDestroy rather than with the view, because the root view and presenter
        // outlive each view recreation.
        presenter?.detachView()
    }

    override fun selectAll(view: View, carBean: CarBean) {

    }

    /**
     * The view is the quantity TextView; its current number plus one is sent to the presenter.
     */
    override fun addNum(view: View, carBean: CarBean) {
        val num = view as TextView
        val n = Integer.parseInt(num.text.toString())
        presenter!!.editCarNum(num, n + 1, carBean)
    }

    override fun reduNum(view: View, carBean: CarBean) {
        val num = view as TextView
        val n = Integer.parseInt(num.text.toString())
        // A quantity of 1 is never reduced, so an item cannot drop to zero this way.
        if (n > 1) {
            presenter!!.editCarNum(num, n - 1, carBean)

        }
    }

    override fun unSelectAll(view: View, carBean: CarBean) {

    }

    /**
     * An item joins the checkout selection only in edit mode or when the caller sets addOnFirst.
     */
    override fun selectOne(view: ImageView, carBean: CarBean, addOnFirst: Boolean) {
        if (presenter!!.choosing || addOnFirst) {
            presenter!!.addPostCar(view, carBean)
        }
    }

    override fun unSelectOne(view: View, carBean: CarBean) {

    }

    override fun setTotalPrice(num: Double) {
        val totalV = mRootView!!.findViewById<TextView>(R.id.car_total)
        val df = DecimalFormat("#0.00")
        // The total is posted to the UI thread with two decimals, so 8.0 shows as "8.00".
        activity!!.runOnUiThread { totalV.text = "合计:￥" + df.format(num) }
    }

    override fun openGoods(carBean: CarBean) {
        val data = Bundle()
        data.putInt("goodid", carBean.goodsid)
        data.putInt("goodobject", carBean.`object`)
        openActivityBySingleTop(ProductDetailActivity::class.java, data)
    }

    /**
     * A long click deletes the item with the given id through the presenter.
     */
    override fun onItemLongClickListener(id: Int, view: View) {
        presenter!!.delete(id)
    }


    /**
     * choose is the edit button's selected state before the click; false enters edit mode, true
     * leaves it.
     */
    override fun choosing(choose: Boolean) {
        runOnMain(Runnable {
            run {
                val cartEdit = mRootView!!.findViewById<TextView>(R.id.cart_edit)
                selectAllFlag = false
                this.presenter?.selectAll(true)
                this.presenter?.selectAll(false)
                this.presenter?.selectAll(true)
                runOnMain(Runnable { mRootView!!.findViewById<TextView>(R.id.car_select_all).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_car_ucheck, 0, 0, 0) })
                // For example, entering edit mode (choose false) shows "完成" on the edit button and
                // "删除" on the action button, then clears the stored checkout cart and all
                // selections.
                cartEdit.text = if (choose) "编辑" else "完成"
                view!!.findViewById<TextView>(R.id.car_calc).text = if (choose) "去结算" else "删除"
                if (!choose) {
                    DataUtils.datas.remove("postCar")
                    presenter!!.selectAllToFalse()
                }
                cartEdit.isSelected = !choose

                // Selections in selectOne are only recorded while this flag is true.
                this.presenter?.choosing = !choose
            }
        })


    }

}
