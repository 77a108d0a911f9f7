/*
 * Creates or edits an address. If the launching intent carries a serializable AddrBean under
 * "addr", the presenter prefills the fields and the bean's flag becomes the default state. Saving
 * hands the fields, that bean and the flag to AddrPresenter.saveOrEdit. The region field opens a
 * full-screen popup with a three-tab province, city and third-level picker backed by CitiesUtils.
 * Every place in this class that dismisses the popup also calls CitiesUtils.close, pairing with
 * the init done when the popup opens.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.core.content.ContextCompat

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.AddrBean
import com.garrolia.deyanshop.presenter.AddrPresenter
import com.garrolia.deyanshop.utils.CitiesUtils
import com.garrolia.deyanshop.view.AddrView
import com.yiguo.adressselectorlib.AddressSelector

import kotlinx.android.synthetic.main.activity_addr_edit.*

class AddrEditActivity : BaseActivity(), AddrView, View.OnClickListener {
    private var presenter: AddrPresenter? = null
    private var addrBean: AddrBean? = null
    // Default-address flag, 1 for default and 0 otherwise; the toggle flips it and swaps the check
    // icon.
    private var defaultFlag = 0
    private var popupWindow: PopupWindow? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addr_edit)
        setStatusBarColor(ContextCompat.getColor(this, R.color.text_default_white))
        presenter = AddrPresenter()
        presenter!!.attachView(this)
        initViews()
    }

    override fun onDestroy() {
        // CitiesUtils is closed only if the picker is still open, since close pairs with the init
        // done in showAddressPickerPop.
        if (popupWindow != null && popupWindow!!.isShowing) {
            popupWindow!!.dismiss()
            CitiesUtils?.close()
        }
        super.onDestroy()
        presenter!!.detachView()
    }

    fun initViews() {
        //修改地址，加载默认地址信息
        val intent = intent
        addrBean = intent?.extras?.getSerializable("addr") as AddrBean?
        if (addrBean != null) {
            presenter!!.setDefaultValue(addrBean!!, addr_name, addr_phone, addr_info, addr_more_addr, addr_default)
            defaultFlag = addrBean!!.flag
        }

        // Created once here and reused each time the picker opens; later code relies on it being
        // non-null.
        popupWindow = PopupWindow(this)

        addr_default.setOnClickListener {
            if (defaultFlag == 1) {
                defaultFlag = 0
                addr_default.setImageResource(R.mipmap.ic_car_ucheck)
            } else {
                defaultFlag = 1
                addr_default.setImageResource(R.mipmap.ic_car_check)
            }
        }
        addr_info.setOnClickListener {
            showAddressPickerPop()
        }
        addr_name.setOnClickListener(this)
        addr_phone.setOnClickListener(this)
        addr_more_addr.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Tapping the name, phone or detail fields dismisses an open picker instead of leaving it
        // over the form.
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
                CitiesUtils?.close()
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
                CitiesUtils?.close()
            }
        }
        return super.onTouchEvent(event)
    }


    private fun showAddressPickerPop() {
        CitiesUtils.init(this)
        val provinces = CitiesUtils.findProvince()

        val view = LayoutInflater.from(this).inflate(R.layout.pop_address_picker, null, false)

        val addressSelector = view.findViewById<AddressSelector>(R.id.address)
        addressSelector.setTabAmount(3)
        addressSelector.setCities(provinces)

        // Local picker state shared by both listeners. seProvince and seCity are kept so later
        // tabs can reload the lists that depend on them.
        var resultCity: String = ""
        var seProvince: String = ""
        var seCity: String = ""
        addressSelector.setOnTabSelectedListener(object : AddressSelector.OnTabSelectedListener {
            override fun onTabSelected(selector: AddressSelector?, tab: AddressSelector.Tab?) {
                // Switching back to tab 0 reloads all provinces, and tab 1 reloads the cities of
                // the stored province. Tab 2 has no case, so its list stays as it is.
                when (tab!!.index) {
                    0 -> addressSelector.setCities(provinces)
                    1 -> addressSelector.setCities(CitiesUtils.findCity(seProvince))
                }
            }

            override fun onTabReselected(selector: AddressSelector?, tab: AddressSelector.Tab?) {

            }
        })

        addressSelector.setOnItemClickListener { addressSelector, city, index ->
            when (index) {
                0 -> {
                    seProvince = city.getCityName()
                    addressSelector.setCities(CitiesUtils.findCity(seProvince))
                }
                1 -> {
                    seCity = city.getCityName()
                    addressSelector.setCities(CitiesUtils.findNames(seCity))
                }
                2 -> {
                    // With province P, city C and a third-level pick D, the field reads "P C D",
                    // separated by single spaces.
                    resultCity = seProvince +" "+ seCity +" "+ city.getCityName()
                    addr_info.setText(resultCity)
                    popupWindow!!.dismiss()
                    CitiesUtils?.close()
                }
            }
        }



        popupWindow!!.contentView = view
        popupWindow!!.width = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow!!.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Shown below addr_info but sized MATCH_PARENT in both directions.
        popupWindow!!.showAsDropDown(addr_info)
    }

    fun save(view: View) {
        // addrBean is null when no "addr" extra was passed.
        presenter!!.saveOrEdit(addr_name, addr_phone, addr_info, addr_more_addr, addrBean, defaultFlag)
    }


    fun close(view: View) {
        doFinish()
    }

    // The AddrView callbacks have no work on this screen and are left empty.
    override fun setRefresh() {

    }

    override fun setDefault(addr: AddrBean) {

    }

    override fun setEdit(addr: AddrBean) {

    }

    override fun setDelete(addr: AddrBean) {

    }
}
