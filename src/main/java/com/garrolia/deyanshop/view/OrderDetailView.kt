/*
 * Extends BaseView with setters for an OrderDetails list, an OrderBean and a PeopleBean list, plus
 * the argument-free overActivity call.
 */
package com.garrolia.deyanshop.view

import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.model.bean.PeopleBean

interface OrderDetailView : BaseView {

    fun setItems(datas: List<OrderDetails>)
    fun overActivity()
    fun setOrder(orderBean: OrderBean)
    /**
     * Only this list is nullable, so implementations must accept null here.
     */
    fun setTuanPeople(datas: List<PeopleBean>?)
}
