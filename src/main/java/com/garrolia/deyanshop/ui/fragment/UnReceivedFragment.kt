/*
 * Lists orders of status 3 with the shared order layout and presenter. onCreateView inflates
 * fragment_order, builds an OrderPresenter, attaches this fragment and then gives it the list, the
 * empty view and the empty image. Clicks and order actions are forwarded to the presenter, and
 * updateList reloads with the same status and second argument 1.
 */
package com.garrolia.deyanshop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.presenter.OrderPresenter
import com.garrolia.deyanshop.ui.activity.PublishCommentActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.view.OrderView
import com.handmark.pulltorefresh.library.PullToRefreshListView

class UnReceivedFragment : BaseFragment(), OrderView {
	/**
	 * Null until onCreateView; each ?. call before then does nothing.
	 */
	private var presenter: OrderPresenter? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		mRootView = inflater.inflate(R.layout.fragment_order, container, false)
		presenter = OrderPresenter()
		// Attaching precedes initViews, so the presenter holds this view once init and
		// selectStatus run.
		presenter?.attachView(this)
		initViews()
		return mRootView
	}

	private fun initViews() {
		val listview = mRootView!!.findViewById<PullToRefreshListView>(R.id.order_list)
		presenter?.init(listview, mRootView!!.findViewById(R.id.empty))
		// order status listed by this tab
		presenter?.selectStatus(3, 1, mRootView!!.findViewById<ImageView>(R.id.empty_null_img))
	}

	override fun itemClick(no: String) {presenter?.itemClick(no)}
	override fun toPay(orderBean: OrderBean) {presenter?.toPay(orderBean)}
	override fun toCanle(orderBean: OrderBean) {presenter?.toCanle(orderBean)}
	override fun toRecivied(orderBean: OrderBean) {presenter?.toRecivied(orderBean)}
	// The rest of OrderView, as AllOrderFragment answers it.
	override fun updateList() {presenter?.selectStatus(3, 1, mRootView!!.findViewById(R.id.empty_null_img))}
	override fun toRemind(orderBean: OrderBean) {showToast("提醒成功！请耐心等待")}
	/**
	 * Opens PublishCommentActivity with the whole OrderBean serialized under "details".
	 */
	override fun toEvaluate(orderBean: OrderBean) {openActivity(PublishCommentActivity::class.java, Bundle().apply { putSerializable("details", orderBean) })}
	override fun toInvitation(orderBean: OrderBean) {}
	override fun toInvitationMiandan(orderBean: OrderBean) {}
	override fun toAfterSale(orderBean: OrderDetails) {}
}
