/*
 * Shows an enterprise certification form, marks required labels with a red asterisk, validates the
 * input and hands submission to PeopleSettingPresenter, which is attached in onCreate and detached
 * in onDestroy. On submit, a stored user whose flag is 0 goes through presenter.goPay; once
 * payment succeeds, the PayView callback paySuccess forwards the fields to presenter.paySuc. Any
 * other user submits directly. A single PopupWindow hosts a three-level address picker that calls
 * CitiesUtils.init when it opens, and every place that dismisses the popup also calls
 * CitiesUtils.close.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.PopupWindow

import androidx.core.content.ContextCompat

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.presenter.PeopleSettingPresenter
import com.garrolia.deyanshop.utils.CitiesUtils
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.view.PayView
import com.yiguo.adressselectorlib.AddressSelector

import kotlinx.android.synthetic.main.activity_status.*

import java.util.regex.Pattern

class StatusActivity : BaseActivity(), PayView, View.OnClickListener {

    private var presenter: PeopleSettingPresenter? = null
    private var popupWindow: PopupWindow? = null
    override var payDialog: Dialog? = null
    var payType: Int = 0
    /**
     * The presenter must be attached before initViews, because initViews calls it; while it is
     * null, the safe calls there would silently do nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))
        presenter = PeopleSettingPresenter()
        presenter?.attachView(this)
        initViews()
    }

    private fun initViews() {
        // These strings become the spinner rows in this order, so the first row shown is "其他".
        val list = arrayListOf("其他", "礼品公司", "会销团队")

        val adapter = ArrayAdapter(context, R.layout.item_status_spinner, list)

        people_status_nature_enterprise.adapter = adapter

        var string = SpannableString("*商会名称:")

        // The span covers only index 0 to 1, so just the leading asterisk turns red and the rest
        // of the label keeps its normal colour.
        string.setSpan(ForegroundColorSpan(Color.parseColor("#FF0000")), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        status_portalname.text = string

        string = SpannableString("*企业性质:")

        string.setSpan(ForegroundColorSpan(Color.parseColor("#FF0000")), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        status_character.text = string

        string = SpannableString("*负责人姓名:")

        string.setSpan(ForegroundColorSpan(Color.parseColor("#FF0000")), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        status_name.text = string

        string = SpannableString("*联系电话:")

        string.setSpan(ForegroundColorSpan(Color.parseColor("#FF0000")), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        status_phone.text = string

        presenter?.initStatus(
            people_status_state, people_status_commerce_chamber,
            people_status_nature_enterprise, people_status_name_person, people_status_contact_number,
            people_status_location, people_status_detailed_address, people_status_btn
        )

        // The click listener below and the locking logic both use this one user value, which is
        // read once when the views are set up.
        val userBean = DataUtils.getUserBean()

        people_status_btn.setBackgroundResource(R.color.base_color_red)
        people_status_btn.setOnClickListener(object : View.OnClickListener { // 提交信息
            override fun onClick(view: View?) {
                // The checks run in order and only the first failing one shows its toast. The
                // empty-phone check comes before the pattern check, so a blank number gets the
                // "不能为空" message.
                when {
                    people_status_name_person.text == null || people_status_name_person.text.toString() == "" -> {
                        showToast("负责人名称不能为空！")
                    }
                    people_status_commerce_chamber.text == null || people_status_commerce_chamber.text.toString() == "" -> {
                        showToast("商会名称不能为空！")
                    }
                    people_status_contact_number.text == null || people_status_contact_number.text.toString() == "" -> {
                        showToast("联系电话不能为空！")
                    }
                    // The number must be exactly 11 digits: a 3-digit prefix from the listed
                    // ranges plus 8 more. For example, "13812345678" matches, while "12012345678"
                    // fails on its prefix.
                    !Pattern.compile("^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}$").matcher(
                        people_status_contact_number.text
                    ).matches() -> {
                        showToast("请输正确的手机号码")
                    }
                    else -> {
                        when {
                            // Only a non-null user with flag 0 goes to payment. A null user or any
                            // other flag submits at once with "微信" as the type.
                            userBean != null && userBean.flag == 0 -> presenter?.goPay()
                            else -> presenter?.paySuc(
                                people_status_btn, people_status_commerce_chamber,
                                people_status_nature_enterprise, people_status_name_person, people_status_contact_number,
                                people_status_location, people_status_detailed_address
                            ,"微信")
                        }

                    }

                }
            }
        })


        // A null user counts as flag 0 here, so the form stays editable. Any positive flag locks
        // every field and the button and shows the status line.
        if ((userBean?.flag ?: 0) > 0) {
            people_status_commerce_chamber.isClickable = false
            people_status_nature_enterprise.isClickable = false
            people_status_name_person.isClickable = false
            people_status_contact_number.isClickable = false
            people_status_location.isClickable = false
            people_status_detailed_address.isClickable = false
            people_status_btn.isClickable = false
            status_state.visibility = View.VISIBLE
        }

        // Flag 2 replaces the status text. Flag 1 keeps the layout's own text. Flag -1 shows a
        // rejection message while leaving the fields editable, so the user can resubmit.
        if (userBean?.flag == 2)
            status_state.text = "您已成功通过企业认证，请安心选购"
        else if (userBean?.flag == -1) {
            status_state.visibility = View.VISIBLE
            status_state.text = "您的企业认证审核未通过，请重新提交审核资料或联系客服"
        }

        // One popup is created here and reused each time the picker opens; showAddressPickerPop
        // only swaps its content view.
        popupWindow = PopupWindow(this)
        people_status_location.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showAddressPickerPop()
            }
        })

    }

    fun close(view: View) {
        doFinish()
    }

    /**
     * Only the payment type is passed on to the presenter; the amount is not used.
     */
    override fun paySuccess(totalAmount: Double, type: String) {
        presenter?.paySuc(
            people_status_btn, people_status_commerce_chamber,
            people_status_nature_enterprise, people_status_name_person, people_status_contact_number,
            people_status_location, people_status_detailed_address, type
        )
    }

    override fun payCancel(str: String) {
    }

    /**
     * The popup is dismissed before super.onDestroy, and CitiesUtils.close runs only if the popup
     * was still showing.
     */
    override fun onDestroy() {
        if (popupWindow?.isShowing == true) {
            popupWindow?.dismiss()
            CitiesUtils.close()
        }
        super.onDestroy()
        presenter?.detachView()
    }

    /**
     * 地址选择器
     */
    private fun showAddressPickerPop() {
        // init must run before the find queries below.
        CitiesUtils.init(this)
        val list = CitiesUtils.findProvince()
        val contentView = LayoutInflater.from(this).inflate(R.layout.pop_address_picker, null, false)
        val addressSelector = contentView.findViewById<AddressSelector>(R.id.address)
        addressSelector.setTabAmount(3)
        addressSelector.setCities(list)
        // These locals belong to this one opening of the picker and are captured by both
        // listeners, so the choices made on earlier tabs survive until the last tab is picked.
        var se_province = ""
        var se_city = ""
        var citi = ""

        // position is the tab level: 0 province, 1 city, 2 district. Each pick loads the next
        // level's list. Picking a district joins all three names with spaces, for example "A B C",
        // writes that text into the location field and closes the popup.
        addressSelector.setOnItemClickListener { selector, item, position ->
            when (position) {
                0 -> {
                    se_province = item.cityName
                    selector.setCities(CitiesUtils.findCity(se_province))
                }
                1 -> {
                    se_city = item.cityName
                    selector.setCities(CitiesUtils.findNames(se_city))
                }
                2 -> {
                    citi =  "$se_province $se_city ${item.cityName}"
                    people_status_location.text = citi
                    popupWindow!!.dismiss()
                    CitiesUtils.close()
                }
            }
        }
        addressSelector.setOnTabSelectedListener(object : AddressSelector.OnTabSelectedListener {
            override fun onTabSelected(selector: AddressSelector?, tab: AddressSelector.Tab?) {
                // Returning to tab 0 or tab 1 reloads that level's list; tab 2 has no branch, so
                // its current list stays.
                when (tab!!.index) {
                    0 -> addressSelector.setCities(list)
                    1 -> addressSelector.setCities(CitiesUtils.findCity(se_province))
                }
            }

            override fun onTabReselected(selector: AddressSelector?, tab: AddressSelector.Tab?) {
            }
        })
        this.popupWindow!!.contentView = contentView
        this.popupWindow!!.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.popupWindow!!.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.popupWindow!!.showAsDropDown(people_status_location)
    }

    /**
     * As this activity's click handler, it only dismisses an open picker and releases CitiesUtils.
     */
    override fun onClick(v: View?) {
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
                CitiesUtils.close()
            }
        }
    }

    /**
     * Touches that reach the activity close an open picker first, then fall through to the default
     * handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
                CitiesUtils.close()
            }
        }
        return super.onTouchEvent(event)
    }

}
