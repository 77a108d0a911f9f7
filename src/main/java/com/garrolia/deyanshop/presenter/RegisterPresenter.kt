package com.garrolia.deyanshop.presenter

import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView

/**
 * Holds no logic of its own, only the BaseView binding inherited from BasePresenter.
 */
class RegisterPresenter : BasePresenter<BaseView>() {
}
