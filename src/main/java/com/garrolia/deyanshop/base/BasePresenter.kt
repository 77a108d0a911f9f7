package com.garrolia.deyanshop.base

import android.content.Context

/**
 * Holds at most one view; after detachView, view is null, so check isViewAttached before use.
 */
abstract class BasePresenter<V : BaseView> {
    private var mvpView: V? = null

    /**
     * 关联View
     *
     * @param mvpView
     */
    fun attachView(mvpView: V?) {
        this.mvpView = mvpView
    }

    /**
     * 解关联View
     */
    fun detachView() {
        this.mvpView = null
    }

    /**
     * @return 判断是否关联
     */
    fun isViewAttached(): Boolean = mvpView != null

    /**
     * @return 获取View
     */
    val view: V?
        @JvmName("view") get() = mvpView

    fun getView(): V? = mvpView

    /**
     * Presenters read their view's context as a property.
     */
    val BaseView.context: Context
        get() = getContext()
}
