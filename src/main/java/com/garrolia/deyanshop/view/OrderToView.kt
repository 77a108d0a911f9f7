/*
 * Extends BaseView to set a chosen address, report that there is none, and store or fetch Views by
 * Int id.
 */
package com.garrolia.deyanshop.view

import android.view.View
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.bean.AddrBean

interface OrderToView : BaseView {

    fun setChoiseAddr(addr: AddrBean)

    fun noAddress()

    fun putView(id: Int, view: View)

    /**
     * The return type is nullable, so callers must handle a lookup that finds no View.
     */
    fun getView(id: Int): View?
}
