/*
 * Lists the user's addresses through AddrPresenter, which fills addr_list and the empty-state
 * image, and the add button opens AddrEditActivity. When started with the extra type "order",
 * tapping a row returns its position instead. The firstFlag counter lets onResume re-run
 * onCreate(null) on later resumes, which skips setup and only reloads the list.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.AddrBean
import com.garrolia.deyanshop.presenter.AddrPresenter
import com.garrolia.deyanshop.view.AddrView

import kotlinx.android.synthetic.main.activity_addr.*

class AddrActivity : BaseActivity(), AddrView {

    // Counts onResume calls; onCreate does full setup only while this is 0.
    private var firstFlag = 0
    private var presenter: AddrPresenter? = null
    private val REQ_ADDRESS_SEL = 2


    override fun onResume() {
        super.onResume()
        firstFlag++
        if (firstFlag < 2) {
            Log.e("TAG=onResume", firstFlag.toString() + "")
        } else {
            Log.e("TAG=onResume", firstFlag.toString() + "")
            // On the second and later resumes (firstFlag 2, 3, ...) this re-enters onCreate.
            // Because firstFlag is no longer 0, only initViews runs, which refreshes the list.
            onCreate(null)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (firstFlag == 0) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_addr)
            Log.e("TAG=onCreate", firstFlag.toString() + "")
            setStatusBarColor(ContextCompat.getColor(this, R.color.text_default_white))
            presenter = AddrPresenter()
            presenter!!.attachView(this)
        } else {
            Log.e("TAG=onCreate", "null")
        }

        initViews()
    }

    private fun initViews() {
        presenter!!.show(addr_list, addr_null_img)

        addr_add_btn.setOnClickListener {
            openActivity(AddrEditActivity::class.java)
        }
        val intent = intent
        if (intent.extras != null) {
            val strType = intent.extras?.getString("type")
            if (strType != null && strType == "order") {
                Log.e("TAG=", "REQ_ADDRESS_SEL")
                addr_list.setOnItemClickListener { parent, view, position, id ->
                    Log.e("TAG=", position.toString() + "")
                    val intent = Intent()
                    intent.putExtra("addrselect", position)
                    // The position goes back under "addrselect" with result code REQ_ADDRESS_SEL
                    // (2), then the screen closes.
                    this.setResult(REQ_ADDRESS_SEL, intent)
                    this.finish()
                }
            }
        }
    }

    fun close(view: View) {
        doFinish()
    }

    override fun setRefresh() {
        // Presenter callback after a change; it rebuilds the list and its listeners.
        initViews()
    }

    override fun setDefault(addr: AddrBean) {
        presenter!!.setDefault(addr)
    }

    override fun setEdit(addr: AddrBean) {
        presenter!!.setEdit(addr)
    }

    override fun setDelete(addr: AddrBean) {
        presenter!!.setDelete(addr)
    }


}
