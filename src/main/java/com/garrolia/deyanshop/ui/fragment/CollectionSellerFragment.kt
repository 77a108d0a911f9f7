/*
 * Lists the shops the user has collected. onCreateView inflates the collection layout, attaches a
 * CollectionPresenter, and hands it the ListView plus an empty-state image set to the shop icon.
 * The presenter fills the list, and un-collect actions for sellers come back through
 * CollectionView to the presenter.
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

class CollectionSellerFragment : BaseFragment(), CollectionView {

    private var presenter:CollectionPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setMRootView(inflater.inflate(R.layout.fragment_collection, container, false))
        presenter = CollectionPresenter()
        presenter?.attachView(this)
        val listView = (getMRootView()?: throw NullPointerException())
            .findViewById<View>(R.id.collection_list) as ListView
        val nul = (getMRootView() ?: throw NullPointerException()).
            findViewById<View>(R.id.collection_null_img) as ImageView
        nul.setImageResource(R.mipmap.default_collection_shop_icon)
        // The presenter fills the list and is given the placeholder image for the empty case.
        presenter?.initSeller(listView, nul)
        return getMRootView()
    }

    /**
     * This callback has no body here. Only the seller variant is forwarded to the presenter.
     */
    override fun goodNotCollection(view: View, data: GoodsBean) {

    }

    override fun sellerNotCollection(view: View, data: SellerBean) {
        presenter?.sellerNotCollection(view, data)
    }
}
