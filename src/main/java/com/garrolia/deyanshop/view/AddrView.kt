/*
 * Extends BaseView with one argument-free refresh call and three calls that each take a single
 * AddrBean.
 */
package com.garrolia.deyanshop.view

import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.bean.AddrBean

interface AddrView : BaseView {

    fun setRefresh()

    fun setDefault(addr: AddrBean)

    fun setDelete(addr: AddrBean)

    fun setEdit(addr: AddrBean)

}
