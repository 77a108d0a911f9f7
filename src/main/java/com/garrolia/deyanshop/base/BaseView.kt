/*
 * Contract that a screen implements so a presenter can drive it without touching Android classes
 * directly. It covers setting view text, enabled state, click listeners and images from a url. It
 * also covers opening activities, optionally with a Bundle or a launch mode, and showing toasts,
 * errors, login prompts and dialogs. Finishing, running code on the main thread and supplying a
 * Context are part of it too.
 */
package com.garrolia.deyanshop.base

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView

interface BaseView {
    fun setImageViewUrlImage(url: Any, view: ImageView)

    open fun setViewText(view: View, text: String, type: String)

    open fun setViewEnable(view: View, flag: Boolean)

    open fun setViewClickListener(view: View, type: String, lister: View.OnClickListener)

    open fun openActivity(cls: Class<*>)

    open fun openActivityBySingleTop(cls: Class<*>)

    open fun openActivityBySingleTop(cls: Class<*>, datas: Bundle)

    open fun openActivityBySingleTask(cls: Class<*>)

    open fun openActivity(cls: Class<*>, datas: Bundle)

    open fun showToast(msg: String)

    open fun showUserLogin()

    open fun showErr()

    open fun doFinish()

    /**
     * Backs the context extension property that BasePresenter defines on BaseView.
     */
    open fun getContext(): Context

    open fun runOnMain(run: Runnable)

    open fun showAlertDialog(title: String, message: String)

    open fun showDiyAlertDialog(title: String, message: String, canelString: String?, canelListener: DialogInterface.OnClickListener?, okString: String?, okListener: DialogInterface.OnClickListener?)

    open fun showDiyAlertMustDialog(title: String, message: String, okString: String?, okListener: DialogInterface.OnClickListener?)
}
