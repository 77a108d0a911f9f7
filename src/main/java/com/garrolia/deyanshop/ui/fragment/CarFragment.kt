/*
 * Runs the shopping-cart screen: CarPresenter builds the cart rows into the layout's list and
 * handles selection, quantity edits, deletion and ordering, while this fragment answers the
 * CarView callbacks that refresh the total, open goods pages and start checkout. Shared state is
 * split between selectAllFlag, which drives the select-all icon, and presenter.choosing together
 * with the edit button's selected flag, which switch between checkout mode and edit/delete mode.
 * showWindow puts the chosen on-sale or wholesale group in DataUtils.datas under "postCar" before
 * opening OrderPayActivity.
 */
package com.garrolia.deyanshop.ui.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.presenter.CarPresenter
import com.garrolia.deyanshop.ui.activity.OrderPayActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.ShopShowActivity
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.view.CarView

import java.text.DecimalFormat

/**
 * A simple [Fragment] subclass.
 */
class CarFragment : BaseFragment(), CarView {

    var presenter: CarPresenter? = null
    private var mContainer: ViewGroup? = null
    private var mInflater: LayoutInflater? = null
    /**
     * True while the select-all icon shows checked; onResume and choosing both reset it to false
     * along with the unchecked icon.
     */
    var selectAllFlag = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mInflater = inflater
        mContainer = container
        // Clearing the root first means the branch below always runs, so every onCreateView
        // inflates a fresh view and swaps in a new presenter, detaching the old one first.
        mRootView = null
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_car, container, false)
            presenter?.detachView()
            presenter = CarPresenter()
            presenter?.attachView(this)
            initViews()
        }
        (mRootView!!.parent as ViewGroup?)?.removeView(mRootView)
        initCar()
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        selectAllFlag = false
        // The true, false, true sequence ends on selectAll(true), the same call a select-all click
        // makes when it unchecks, so presenter state matches the unchecked icon set next.
        presenter?.selectAll(true)
        presenter?.selectAll(false)
        presenter?.selectAll(true)
        runOnMain {
            mRootView!!.findViewById<TextView>(R.id.car_select_all).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_car_ucheck, 0, 0, 0)
        }
    }

    private fun initViews() {
        mRootView!!.findViewById<TextView>(R.id.car_calc).setOnClickListener {
            // This button's label switches between "去结算" and "删除" in choosing, so order() is
            // reached in both modes.
            presenter!!.order()
        }
    }

    private fun initCar() {
        val carList = mRootView!!.findViewById<LinearLayout>(R.id.car_list)
        val carListNullImg = mRootView!!.findViewById<ImageView>(R.id.car_list_null_img)
        val selectAll = mRootView!!.findViewById<TextView>(R.id.car_select_all)
        val cartEdit = mRootView!!.findViewById<TextView>(R.id.cart_edit)
        cartEdit.setOnClickListener {
            // Passes the button's current selected state; choosing then inverts it, so each tap
            // toggles the mode.
            choosing(it.isSelected)
        }
        presenter?.initCar(carList, carListNullImg)
        selectAll.setOnClickListener {
            var imgid = R.mipmap.ic_car_ucheck
            if (!selectAllFlag) {
                selectAllFlag = true
                imgid = R.mipmap.ic_car_check
            } else {
                selectAllFlag = false
            }
            // The argument is inverted: checking (flag becomes true) calls selectAll(false),
            // unchecking calls selectAll(true).
            presenter?.selectAll(!selectAllFlag)
            runOnMain {
                selectAll.setCompoundDrawablesWithIntrinsicBounds(imgid, 0, 0, 0)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detachView()
    }

    override fun addNum(view: View, carBean: CarBean) {
        view as TextView
        // Reads the count from the row's text, e.g. "3" is sent to editCarNum as 4.
        presenter!!.editCarNum(view, view.text.toString().toInt() + 1, carBean)
    }

    override fun reduNum(view: View, carBean: CarBean) {
        view as TextView
        val txtNum = view.text.toString().toInt()
        // At "1" nothing is sent, so this button never takes a quantity below 1.
        if (txtNum > 1) presenter!!.editCarNum(view, txtNum - 1, carBean)
    }

    override fun selectOne(view: ImageView, carBean: CarBean, flag: Boolean) {
        // A row's selection goes to addPostCar only in edit mode (presenter.choosing) or when flag
        // is true.
        if (presenter!!.choosing || flag) presenter!!.addPostCar(view, carBean)
    }

    override fun selectAll(view: View, carBean: CarBean) {
        TODO("not implemented")
    }

    override fun unSelectOne(view: View, carBean: CarBean) {
        TODO("not implemented")
    }

    override fun unSelectAll(view: View, carBean: CarBean) {
        TODO("not implemented")
    }

    override fun setTotalPrice(num: Double) {
        val txtTotal = mRootView!!.findViewById<TextView>(R.id.car_total)
        // Two decimals with at least one integer digit: 12.5 shows as "12.50", 0.5 as "0.50".
        val df = DecimalFormat("#0.00")
        // Posted to the UI thread so the text can be set whatever thread the presenter calls from.
        activity!!.runOnUiThread(Runnable {
            txtTotal.text = "合计:￥" + df.format(num)
        })

    }

    override fun openGoods(carBean: CarBean) {
        val map = Bundle()
        map.putInt("goodid", carBean.goodsid)
        map.putInt("goodobject", carBean.`object`)
        openActivityBySingleTop(ShopShowActivity::class.java, map)
    }

    // As ShopCarFragment: one group with items goes straight to checkout; with both, a chooser sends one group at a time.
    override fun showWindow(onSalePostCar: MutableMap<Int, CarBean>?, wholeSalePostCar: MutableMap<Int, CarBean>?,
                            onSalePrice: Double, wholeSalePrice: Double, onSaleNum: Int, wholeSaleNum: Int) {
        // Stores the chosen group in the shared DataUtils.datas map under "postCar", then opens
        // OrderPayActivity with buytype "car".
        val pay = { group: MutableMap<Int, CarBean> ->
            DataUtils.datas["postCar"] = group
            openActivityBySingleTop(OrderPayActivity::class.java, Bundle().apply { putString("buytype", "car") })
        }
        // E.g. on-sale empty and wholesale holding 2 items pays the wholesale group at once; if
        // both are null or empty nothing opens.
        if (onSalePostCar.isNullOrEmpty() || wholeSalePostCar.isNullOrEmpty()) {
            (if (onSalePostCar.isNullOrEmpty()) wholeSalePostCar else onSalePostCar)?.takeIf { it.isNotEmpty() }?.let(pay)
            return
        }
        val df = DecimalFormat("#0.00")
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_car_choose, null)
        // The dialog uses the layout above and is anchored to the bottom of the screen.
        val dialog = Dialog(requireContext(), R.style.Theme_Light_Dialog).apply { setContentView(view); window?.setGravity(Gravity.BOTTOM) }
        view.findViewById<TextView>(R.id.car_choose_on_num).text = "共计 $onSaleNum 件"
        view.findViewById<TextView>(R.id.car_choose_on_price).text = "总结: " + df.format(onSalePrice) + "元"
        view.findViewById<TextView>(R.id.car_choose_whole_num).text = "共计 $wholeSaleNum 件"
        view.findViewById<TextView>(R.id.car_choose_whole_price).text = "总结: " + df.format(wholeSalePrice) + "元"
        view.findViewById<TextView>(R.id.car_choose_on_btn).setOnClickListener { pay(onSalePostCar) }
        view.findViewById<TextView>(R.id.car_choose_whole_btn).setOnClickListener { pay(wholeSalePostCar) }
        view.findViewById<TextView>(R.id.car_choose_cancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    override fun onItemLongClickListener(id: Int, view: View) {
        // A long press on a row deletes that cart entry by id with no confirmation step here.
        presenter!!.delete(id)
    }

    /**
     * choose is the edit button's selected state before the tap: true returns to checkout mode
     * ("编辑", "去结算"), false enters edit mode ("完成", "删除").
     */
    override fun choosing(choose: Boolean) {
        runOnMain {
            val tv = mRootView!!.findViewById<TextView>(R.id.cart_edit)
            var result = ""
            selectAllFlag = false
            presenter?.selectAll(true)
            presenter?.selectAll(false)
            presenter?.selectAll(true)
            runOnMain {
                mRootView!!.findViewById<TextView>(R.id.car_select_all).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_car_ucheck, 0, 0, 0)
            }
            if (choose) {
                result = "编辑"
            } else {
                result = "完成"
            }
            tv.text = result
            val txt = view!!.findViewById<TextView>(R.id.car_calc)
            if (choose) result = "去结算" else result = "删除"
            txt.text = result
            if (!choose) { //完成
                // Leaving checkout mode drops any group stored for OrderPayActivity and clears
                // every row's selection.
                DataUtils.datas.remove("postCar")
                presenter!!.selectAllToFalse()
            }
            // Both flags take the new mode together; the next edit tap reads isSelected back as
            // choose.
            tv.isSelected = !choose
            presenter?.choosing = !choose
        }

    }
}
