/*
 * Implements BaseView for fragments by routing every call through the host activity. View changes,
 * toasts and dialogs are posted with the activity's runOnUiThread, and screens are started from
 * the fragment with an Intent built on the activity. Subclasses inflate their layout into
 * mRootView, which onCreateView hands back, so a kept root survives the view being recreated. Most
 * members call requireActivity and so throw IllegalStateException when the fragment is not
 * attached; showToast instead quietly does nothing then.
 */
package com.garrolia.deyanshop.base

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.garrolia.deyanshop.ui.activity.LoginActivity

/**
 * Base of every fragment. The BaseView members act on the host activity and, like BaseActivity,
 * post anything that touches a view to the main thread.
 */
abstract class BaseFragment : Fragment(), BaseView {

    /**
     * The inflated root. Subclasses keep it across view recreation and return it from
     * onCreateView. A plain field, so getMRootView/setMRootView can sit beside it.
     */
    @JvmField
    var mRootView: View? = null

    fun getMRootView(): View? = mRootView

    fun setMRootView(view: View?) {
        mRootView = view
    }

    /**
     * Returns whatever a subclass stored beforehand; if nothing was stored it returns null and the
     * fragment has no view, so subclasses assign mRootView before calling through or override
     * this.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = mRootView

    override fun setImageViewUrlImage(url: Any, view: ImageView) {
        val activity = requireActivity()
        // The activity is fetched once on the calling thread, so the posted block and Glide use
        // the same host even if the fragment detaches before the block runs.
        activity.runOnUiThread { Glide.with(activity).load(url).into(view) }
    }

    override fun setViewText(view: View, text: String, type: String) {
        requireActivity().runOnUiThread {
            // Any type other than "edit" takes the TextView branch, which is how Button labels are
            // set; "edit" on a view that is not an EditText fails the cast inside the posted
            // block.
            if (type == "edit") {
                (view as EditText).setText(text)
                view.setSelection(text.length)
            } else {
                (view as TextView).text = text
            }
        }
    }

    override fun setViewEnable(view: View, flag: Boolean) {
        requireActivity().runOnUiThread { view.isEnabled = flag }
    }

    override fun setViewClickListener(view: View, type: String, lister: View.OnClickListener) {
        // Set directly on the calling thread, unlike the other view setters.
        view.setOnClickListener(lister)
    }

    override fun openActivity(cls: Class<*>) {
        startActivity(Intent(requireActivity(), cls))
    }

    override fun openActivity(cls: Class<*>, datas: Bundle) {
        startActivity(Intent(requireActivity(), cls).putExtras(datas))
    }

    override fun openActivityBySingleTop(cls: Class<*>) {
        startActivity(Intent(requireActivity(), cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    override fun openActivityBySingleTop(cls: Class<*>, datas: Bundle) {
        startActivity(Intent(requireActivity(), cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(datas))
    }

    override fun openActivityBySingleTask(cls: Class<*>) {
        // CLEAR_TOP with SINGLE_TOP reuses a running instance and closes every screen above it
        // instead of creating a new one.
        startActivity(Intent(requireActivity(), cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    override fun showToast(msg: String) {
        // Reading activity instead of requireActivity lets a network callback that arrives after
        // detaching drop its toast rather than throw.
        val activity = this.activity ?: return
        activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
    }

    override fun showUserLogin() {
        openActivityBySingleTop(LoginActivity::class.java)
    }

    override fun showErr() {
        showToast("网络异常，请检查网络连接")
    }

    override fun doFinish() {
        // Closes the whole host activity, not only this fragment.
        requireActivity().finish()
    }

    /**
     * Never null while the fragment is attached; detached, it throws like requireActivity().
     */
    override fun getContext(): Context = super.getContext() ?: requireActivity()

    override fun runOnMain(run: Runnable) {
        requireActivity().runOnUiThread(run)
    }

    override fun showAlertDialog(title: String, message: String) {
        val activity = requireActivity()
        activity.runOnUiThread {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setPositiveButton("确定", null).show()
        }
    }

    override fun showDiyAlertDialog(title: String, message: String, canelString: String?, canelListener: DialogInterface.OnClickListener?, okString: String?, okListener: DialogInterface.OnClickListener?) {
        val activity = requireActivity()
        activity.runOnUiThread {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setNegativeButton(canelString, canelListener)
                    .setPositiveButton(okString, okListener).show()
        }
    }

    override fun showDiyAlertMustDialog(title: String, message: String, okString: String?, okListener: DialogInterface.OnClickListener?) {
        val activity = requireActivity()
        activity.runOnUiThread {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(okString, okListener).show()
        }
    }
}
