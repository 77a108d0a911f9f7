/*
 * Shows the user's collected goods in a list by handing the list and its empty-state image to a
 * CollectionPresenter, which fills and manages them. The presenter is created and attached in
 * onCreateView and detached in onDestroy, and the CollectionView callback for un-collecting a good
 * is forwarded to it unchanged.
 */
package com.garrolia.deyanshop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView

import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.presenter.CollectionPresenter
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.view.CollectionView

class CollectionShopFragment : BaseFragment(), CollectionView {

    private var presenter: CollectionPresenter? = null

    /**
     * Each call inflates a new root and builds a new presenter, so the list and presenter are set
     * up again whenever the view is recreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_collection, container, false)
        presenter = CollectionPresenter()
        // The presenter is attached before initGood is called, so it already holds this fragment
        // as its CollectionView when loading starts.
        presenter?.attachView(this)
        val lv = mRootView!!.findViewById<ListView>(R.id.collection_list)
        val img = mRootView!!.findViewById<ImageView>(R.id.collection_null_img)
        // The empty-state image gets its icon here, and the presenter then receives both views.
        img.setImageResource(R.mipmap.default_collection_good_icon)
        presenter?.initGood(lv, img)
        return mRootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching on destroy stops the presenter from keeping a reference to this fragment.
        presenter?.detachView()
    }

    override fun goodNotCollection(view: View, data: GoodsBean) {
        presenter?.goodNotCollection(view, data)
    }

    override fun sellerNotCollection(view: View, data: SellerBean) {
        TODO("not implemented")
    }
}
