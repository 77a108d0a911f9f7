package com.garrolia.deyanshop.base

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

import com.bumptech.glide.Glide
import com.garrolia.deyanshop.ui.activity.LoginActivity

/**
 * Base of every screen. Presenters call the BaseView members from OkHttp and timer threads, so
 * everything that touches a view or shows something is posted to the main thread.
 */
abstract class BaseActivity : AppCompatActivity(), BaseView {

    /**
     * Screens read `context` like a property. The JVM getter is renamed so it does not clash with
     * getContext() from BaseView.
     */
    @get:JvmName("getContextValue")
    val context: Context
        get() = this

    override fun setImageViewUrlImage(url: Any, view: ImageView) {
        runOnUiThread { Glide.with(this).load(url).into(view) }
    }

    /**
     * type "edit" fills an EditText and puts the cursor at the end; "text" and "button" set the
     * label of any TextView.
     */
    override fun setViewText(view: View, text: String, type: String) {
        runOnUiThread {
            if (type == "edit") {
                (view as EditText).setText(text)
                view.setSelection(text.length)
            } else {
                (view as TextView).text = text
            }
        }
    }

    /**
     * Lets a screen write `someTextView.setViewText(text, type)`.
     */
    @JvmName("setViewTextOf")
    fun View.setViewText(text: String, type: String) = setViewText(this, text, type)

    override fun setViewEnable(view: View, flag: Boolean) {
        runOnUiThread { view.isEnabled = flag }
    }

    override fun setViewClickListener(view: View, type: String, lister: View.OnClickListener) {
        view.setOnClickListener(lister)
    }

    override fun openActivity(cls: Class<*>) {
        startActivity(Intent(this, cls))
    }

    override fun openActivity(cls: Class<*>, datas: Bundle) {
        startActivity(Intent(this, cls).putExtras(datas))
    }

    /**
     * Reuses the screen when it is already on top of the stack.
     */
    override fun openActivityBySingleTop(cls: Class<*>) {
        startActivity(Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    override fun openActivityBySingleTop(cls: Class<*>, datas: Bundle) {
        startActivity(Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(datas))
    }

    /**
     * Brings an existing instance forward and closes every screen above it, as singleTask does.
     */
    override fun openActivityBySingleTask(cls: Class<*>) {
        startActivity(Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    override fun showToast(msg: String) {
        runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }

    override fun showUserLogin() {
        openActivityBySingleTop(LoginActivity::class.java)
    }

    override fun showErr() {
        showToast("网络异常，请检查网络连接")
    }

    override fun doFinish() {
        finish()
    }

    /**
     * Older spelling still used by PasswdActivity and RegisterActivity.
     */
    fun doFinsh() = doFinish()

    override fun getContext(): Context = this

    override fun runOnMain(run: Runnable) {
        runOnUiThread(run)
    }

    override fun showAlertDialog(title: String, message: String) {
        runOnUiThread {
            AlertDialog.Builder(this).setTitle(title).setMessage(message)
                    .setPositiveButton("确定", null).show()
        }
    }

    /**
     * A null button text leaves that button out.
     */
    override fun showDiyAlertDialog(title: String, message: String, canelString: String?, canelListener: DialogInterface.OnClickListener?, okString: String?, okListener: DialogInterface.OnClickListener?) {
        runOnUiThread {
            AlertDialog.Builder(this).setTitle(title).setMessage(message)
                    .setNegativeButton(canelString, canelListener)
                    .setPositiveButton(okString, okListener).show()
        }
    }

    /**
     * Only the OK button closes it: back and outside taps are ignored.
     */
    override fun showDiyAlertMustDialog(title: String, message: String, okString: String?, okListener: DialogInterface.OnClickListener?) {
        runOnUiThread {
            AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(okString, okListener).show()
        }
    }

    /**
     * Shows a spinner until the caller dismisses it; back closes it too. Call on the main thread.
     */
    fun showLoadingDialog(): AlertDialog {
        val dialog = AlertDialog.Builder(this).setView(ProgressBar(this)).create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        return dialog
    }

    fun isOnMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Colours the status bar; on a light colour the status icons turn dark.
     */
    fun setStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val flags = window.decorView.systemUiVisibility
            window.decorView.systemUiVisibility = if (ColorUtils.calculateLuminance(color) > 0.5) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }
}
