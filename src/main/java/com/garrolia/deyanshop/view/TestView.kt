/*
 * View contract with one required callback that hands the implementer a string.
 */
package com.garrolia.deyanshop.view

import com.garrolia.deyanshop.base.BaseView

interface TestView : BaseView {
    fun showData(data: String)
}
