/*
 * Shows a pull-to-refresh list of orders filtered by state and type and hands loading and order
 * actions to OrderPresenter. onCreateView inflates the layout, creates and attaches the presenter,
 * then initViews reads the arguments, gives the presenter the list and empty view, and loads the
 * first page. As the OrderView and PayView callback target, it reloads through selectStatus after
 * updateList or a successful payment, and it opens the payment-success or comment screen with a
 * Bundle. The fragment must be built with newInstance, because initViews needs the arguments it
 * sets.
 */
package com.garrolia.deyanshop.ui.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.presenter.OrderPresenter
import com.garrolia.deyanshop.ui.activity.PaySuccessActivity
import com.garrolia.deyanshop.ui.activity.PublishCommentActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.view.OrderView
import com.garrolia.deyanshop.view.PayView
import com.handmark.pulltorefresh.library.PullToRefreshListView

class AllOrderFragment : BaseFragment(), OrderView, PayView {
    /**
     * These defaults are replaced from arguments in initViews. Every selectStatus reload reuses
     * them.
     */
    private var state = 0
    private var type = 1
    private var presenter: OrderPresenter? = null
    override var payDialog: Dialog? = null

    override fun paySuccess(totalAmount: Double, type: String) {
        // The list reloads before the success screen opens. this.type is needed because the
        // parameter type hides the field.
        presenter?.selectStatus(state, this.type, mRootView!!.findViewById(R.id.empty_null_img))
        var bundle = Bundle()
        bundle.putDouble("totalAmount", totalAmount)
        openActivity(PaySuccessActivity::class.java, bundle)
    }

    override fun payCancel(str: String) {
        showToast(str)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(
            R.layout.fragment_order, container, false
        )
        // The presenter must exist and be attached before initViews, since initViews calls
        // presenter.init and selectStatus.
        presenter = OrderPresenter()
        presenter?.attachView(this)
        initViews()
        return mRootView
    }


    private fun initViews() {
        // arguments!! throws if the fragment was made without newInstance.
        state = arguments!!.getInt("state", 0)
        type = arguments!!.getInt("type", 1)
        val list = mRootView!!.findViewById<PullToRefreshListView>(R.id.order_list)
        presenter?.init(list, mRootView!!.findViewById(R.id.empty))
        presenter?.selectStatus(state, type, mRootView!!.findViewById(R.id.empty_null_img))
    }

    override fun itemClick(no: String) {
        presenter?.itemClick(no)
    }

    override fun toPay(orderBean: OrderBean) { //订单转支付
        try {
            // modify == 0 pays through the presenter. Any other value pays directly with the id as
            // text and pay_money. Any exception on either path only shows a toast.
            if (orderBean.modify == 0) presenter?.toPay(orderBean) //多单合并支付
            else orderNoPay(orderBean.id.toString(), orderBean.pay_money)
        } catch (e: Exception) {
            Toast.makeText(requireActivity(), "订单支付异常", Toast.LENGTH_SHORT).show()
        }
    }

    override fun toCanle(orderBean: OrderBean) { //取消订单
        presenter?.toCanle(orderBean)
    }

    override fun toAfterSale(orderBean: OrderDetails) {

    }

    /**
     * Only shows a confirmation toast; nothing is sent.
     */
    override fun toRemind(orderBean: OrderBean) {
        Toast.makeText(requireActivity(), "提醒成功！请耐心等待", Toast.LENGTH_SHORT).show()
    }

    override fun toRecivied(orderBean: OrderBean) { //确认收货
        presenter?.toRecivied(orderBean)
    }

    override fun updateList() {
        presenter?.selectStatus(state, type, mRootView!!.findViewById(R.id.empty_null_img))
    }

    override fun toEvaluate(orderBean: OrderBean) { //评价
        var bundle = Bundle()
        bundle.putSerializable("details", orderBean)
        openActivity(PublishCommentActivity::class.java, bundle)
    }

    override fun toInvitationMiandan(orderBean: OrderBean) {
        TODO("not implemented")
    }


    override fun toInvitation(orderBean: OrderBean) {
    }

    companion object {
        /**
         * The state and type put in the arguments here are what initViews reads back.
         */
        fun newInstance(state: Int, type: Int): Fragment {
            val fragment = AllOrderFragment()
            val bundle = Bundle()
            bundle.putInt("state", state)
            bundle.putInt("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }
}
