/*
 * Extends BaseView with two calls, one for a GoodsBean and one for a SellerBean, each passed with
 * the View involved.
 */
package com.garrolia.deyanshop.view

import android.view.View
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.SellerBean

interface CollectionView : BaseView{

    fun goodNotCollection(view: View, data: GoodsBean)

    fun sellerNotCollection(view: View, data: SellerBean)
}
