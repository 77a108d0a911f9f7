/*
 * Shows one type of order as a paged list with per-row actions. The type comes from the fragment
 * arguments. The presenter is attached to this fragment as its view, and its initData call fills
 * the shared adapter. Page 1 is loaded on creation, on pull-to-refresh, on updateList and after a
 * payment succeeds. Further pages load when scrolling reaches the end while presenter.isLoadMore
 * is true. Row actions come back through the OrderView callbacks and are handed to the presenter,
 * to the PayView payment flow, to other activities or to share dialogs.
 */
package com.garrolia.deyanshop.ui.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.model.bean.ShareBean
import com.garrolia.deyanshop.presenter.OrderGroupChildPresenter
import com.garrolia.deyanshop.ui.activity.ApplySaleActivity
import com.garrolia.deyanshop.ui.activity.PaySuccessActivity
import com.garrolia.deyanshop.ui.activity.PublishCommentActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.adapter.OrderGroupChildAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ShareUtils
import com.garrolia.deyanshop.view.OrderView
import com.garrolia.deyanshop.view.PayView
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

class OrderGroupChildFragment : BaseFragment(), OrderView, PayView {
    /**
     * Replaced in initViews by the argument value. If the fragment has no arguments it becomes
     * null, and the later type!! calls then throw.
     */
    var type: Int? = 0
    var presenter: OrderGroupChildPresenter? = null
    var adapter: OrderGroupChildAdapter? = null
    private var shareDialog: Dialog? = null
    private var shareDialog1: Dialog? = null
    override var payDialog:Dialog?=null
    companion object {
        /**
         * Putting the type in arguments under the key "type" lets initViews read it back, and
         * arguments are kept when the system recreates the fragment.
         */
        fun getInstance(type: Int): OrderGroupChildFragment {
            val fragment = OrderGroupChildFragment()
            val bundle = Bundle()
            bundle.putInt("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout, the presenter and the listeners are created only on the first call. Later
        // calls reuse mRootView, so listeners are not registered twice and the presenter is not
        // replaced.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_group_child_order, container, false)
            presenter = OrderGroupChildPresenter()
            presenter?.attachView(this)
            initViews()
        }
        // A cached root can still be attached to its previous container. Android rejects returning
        // a view that already has a parent, so it is detached first.
        val parent = mRootView!!.parent
        if (parent != null) {
            val parent1 = parent as ViewGroup?
            parent1!!.removeView(mRootView)
        }
        return mRootView
    }

    private fun initViews() {
        type = arguments?.getInt("type")
        val swipeRefreshLayout = mRootView!!.findViewById<SwipeRefreshLayout>(R.id.order_freshlayout)
        val orderList = mRootView!!.findViewById<RecyclerView>(R.id.order_list)
        // Keeps an adapter that already exists, so its loaded rows are not lost.
        if (adapter == null) {
            adapter= OrderGroupChildAdapter(requireActivity(), ArrayList<OrderBean>(), this)
        }
        val linearLayoutManager=LinearLayoutManager(requireActivity())
        linearLayoutManager.orientation=RecyclerView.VERTICAL
        orderList.layoutManager=linearLayoutManager
        orderList.adapter=adapter
        // A refresh requests page 1 and turns loading more back on. The spinner is hidden after
        // 200 ms whether or not the request has finished.
        swipeRefreshLayout.setOnRefreshListener {
            presenter?.initData(type!!, 1, requireActivity(),adapter)
            presenter?.isLoadMore = true
            Handler().postDelayed({
                swipeRefreshLayout.isRefreshing = false
            }, 200)
        }
        // Loads the next page once the last item is fully visible
        orderList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    val lastCompletelyVisibleItemPosition =
                        linearLayoutManager.findLastCompletelyVisibleItemPosition()
                    // With itemCount 10, a last fully visible position of 8 takes this branch,
                    // which loads nothing. Position 9 reaches the branch below and may load the
                    // next page.
                    if (lastCompletelyVisibleItemPosition == linearLayoutManager.itemCount - 2) {
                        val findFirstCompletelyVisibleItemPosition =
                            linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                        val lastChild =
                            linearLayoutManager.findViewByPosition(lastCompletelyVisibleItemPosition)!!.bottom
                        val containerHeight = recyclerView.bottom - recyclerView.paddingBottom
                    } else {
                        if (lastCompletelyVisibleItemPosition == linearLayoutManager.itemCount - 1) {
                            // If the presenter is null, the !! throws, and the catch around this
                            // block swallows the error.
                            if (presenter?.isLoadMore!!) {
                                Toast.makeText(
                                    requireActivity(),
                                    "加载下一页！",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // The page number is whatever presenter.pageCurrent holds at this
                                // moment. This callback never changes it.
                                presenter?.initData(
                                    type!!,
                                    presenter?.pageCurrent!!.toInt(),
                                    requireActivity(),
                                    adapter
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        })
        presenter?.initData(type!!, 1, requireActivity(),adapter)
    }

    override fun itemClick(no: String) {
        presenter?.itemClick(no)
    }

    override fun toPay(orderBean: OrderBean) {
        try {
            // Sends the order id as a string and pay_money to the PayView payment flow. Any
            // exception thrown here is shown to the user as a toast instead of crashing.
            orderNoPay(orderId = orderBean.id.toString(),totalAmount = orderBean.pay_money)
        } catch (e: Exception) {
            Toast.makeText(requireActivity(), "订单支付异常", Toast.LENGTH_SHORT).show()
        }
    }

    override fun toCanle(orderBean: OrderBean) {
        presenter?.toCanle(orderBean)
    }

    override fun toRemind(orderBean: OrderBean) {
        // Only shows a confirmation toast. No request is sent for the reminder.
        Toast.makeText(requireActivity(), "提醒成功！请耐心等待", Toast.LENGTH_SHORT).show()
    }

    override fun toRecivied(orderBean: OrderBean) {
        presenter?.toRecivied(orderBean)
    }

    override fun toEvaluate(orderBean: OrderBean) {
        val bundle = Bundle()
        // The whole order is passed to the comment screen as a Serializable under the key
        // "details".
        bundle.putSerializable("details",orderBean)
        openActivity(PublishCommentActivity::class.java,bundle)
    }

    override fun toAfterSale(orderBean: OrderDetails) {
        val bundle = Bundle()
        // Unlike the other actions, this one receives an OrderDetails and passes it under the key
        // "order".
        bundle.putSerializable("order",orderBean)
        openActivity(ApplySaleActivity::class.java,bundle)
    }

    override fun toInvitation(orderBean: OrderBean) {
        // Any earlier dialog is dismissed and a new one is built from this order's image and
        // name. details!![0] needs at least one detail
        // item.
        shareDialog?.dismiss()
        shareDialog = null
        if (shareDialog==null){
            shareDialog =ShareUtils.showWindow(
                requireActivity(),
                ShareBean("${HttpUtils.BASE_IMG_URL}/${orderBean.details!![0].img}",
                "分享是美徳，${orderBean.details!![0].goods_name}",
                "最好的东西当然要分享给最爱的你,买日用，赚零钱，就在星河优选",
                "http://download.shop.example/"
            )
            ,loginListener)
        }else{
            shareDialog?.show()
        }

    }
    override fun toInvitationMiandan(orderBean: OrderBean) {
        // The invitation link carries this order's id and the current user's phone. Like the
        // dialog above, it is rebuilt for each order.
        shareDialog1?.dismiss()
        shareDialog1 = null
        if (shareDialog1==null){
            shareDialog1 =ShareUtils.showWindow(
                requireActivity(),
                ShareBean("${HttpUtils.BASE_IMG_URL}/${orderBean.details!![0].img}",
                    "宝贝儿，快帮我点一下好不好嘛",
                    "这是星河优选的订单福利，只要邀请好友注册成功，就能获得免单资格啦",
                    "http://api.shop.example/api/v3/user/invitation?uid=203&tel=${DataUtils.userBean?.phone}&order_id=${orderBean.id}"
                )
                ,loginListener)
        }else{
            shareDialog1?.show()
        }
    }
    /**
     * Receives the outcome from the Tencent share SDK for both share dialogs. Each outcome is
     * shown as a toast, and errors show the UiError's text.
     */
    private val loginListener = object : IUiListener {
        override fun onComplete(p0: Any?) {
            showToast("分享成功")
        }

        override fun onCancel() {
            showToast("分享取消")
        }

        override fun onError(p0: UiError?) {
            showToast(p0.toString())
        }
    }

    override fun updateList() {
        // Called back through OrderView so that the list reloads from page 1 after a change.
        presenter?.initData(type!!, 1, requireActivity(),adapter)
    }
    /**
     * The parameter named type hides the field, so this.type is needed to reach the order type.
     * The list reloads before the success screen opens with the paid amount.
     */
    override fun paySuccess(totalAmount: Double,type:String) {
        presenter?.initData(this.type!!, 1, requireActivity(),adapter)
        val bundle = Bundle()
        bundle.putDouble("totalAmount",totalAmount)
        openActivity(PaySuccessActivity::class.java,bundle)
    }
    override fun payCancel(error: String) {
        // The error text is shown as-is. The list is not reloaded on a cancelled payment.
        showToast(error)
    }
}
