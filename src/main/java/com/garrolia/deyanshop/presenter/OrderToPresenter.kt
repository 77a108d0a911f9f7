/*
 * Empty presenter typed to OrderToView; all behaviour comes from BasePresenter.
 */
package com.garrolia.deyanshop.presenter

import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.view.OrderToView

class OrderToPresenter: BasePresenter<OrderToView>() {}
