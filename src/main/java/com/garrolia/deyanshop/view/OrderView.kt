/*
 * Extends BaseView with a list update, an item click keyed by a String, and action calls that each
 * take one OrderBean.
 */
package com.garrolia.deyanshop.view

import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.OrderDetails

interface OrderView : BaseView {

    fun updateList()

    fun itemClick(no: String)

    fun toPay(orderBean: OrderBean)

    fun toCanle(orderBean: OrderBean)

    fun toRemind(orderBean: OrderBean)

    fun toRecivied(orderBean: OrderBean)

    fun toEvaluate(orderBean: OrderBean)

     fun toInvitation(orderBean: OrderBean)

    fun toInvitationMiandan(orderBean: OrderBean)

     /**
      * Unlike the other actions, this one takes a single OrderDetails item rather than a whole
      * OrderBean.
      */
     fun toAfterSale(orderBean: OrderDetails)
}
