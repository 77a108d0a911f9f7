/*
 * Builds a phone-number-and-code login screen that passes user actions either to a LoginPresenter
 * or to the hosting LoginActivity. onCreateView inflates the layout once into mRootView. On that
 * first pass only, it creates the presenter, attaches this fragment as the presenter's view and
 * runs init. init looks up the widgets, opens the "login" preferences and registers this fragment
 * as the one click listener for every control. onClick routes by view id: code requests and phone
 * login go to the presenter, while QQ, WeChat and agreement reading go to the activity. onDestroy
 * cancels the presenter's timer.
 */
package com.garrolia.deyanshop.ui.fragment

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.presenter.LoginPresenter
import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.ui.activity.R

/**
 * 手机登录
 */
class LoginPhoneFragment : BaseFragment(), View.OnClickListener{
    private var sharedPreferences: SharedPreferences? = null

    private var codeBtn: Button? = null  // 验证码按钮
    private var userNameEdt: EditText? = null
    private var userNameCleanImv:ImageView? = null  // 清除账号
    private var codeTextEdt: EditText? = null  // 验证码
    private var agreementRbtn: RadioButton? = null
    private var agreementTxt: TextView? = null // 协议
    private var loginBtn: Button? = null  // 登录按钮
    private var qqLL:LinearLayout? = null
    private var wxLL:LinearLayout? = null
    private var presenter: LoginPresenter?=null
    /**
     * Holds whether the agreement is accepted, starting at true. Each agreement click flips it,
     * and the click handler sets the radio button's checked state from it, since a RadioButton
     * does not uncheck itself on a second click.
     */
    var agreementFlag = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root view survives view recreation, so the presenter is created and the listeners
        // are wired only once per fragment instance.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_login_phone, container, false)
            presenter = LoginPresenter()
            presenter!!.attachView(this)
            init()
        }
        // A reused root may still sit in the old container. Detaching it here prevents the "child
        // already has a parent" error when the framework adds it again.
        val parent = mRootView!!.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(mRootView)
        }
        return mRootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tolerates a missing presenter or timer through safe calls, and stops the countdown once
        // the fragment is destroyed.
        presenter?.timer?.cancel()
    }

    fun init(){
        // requireActivity throws if the fragment is not attached. The preferences are only read
        // here and are handed to the presenter at login.
        sharedPreferences = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
        userNameEdt = mRootView!!.findViewById(R.id.username)
        userNameCleanImv = mRootView!!.findViewById(R.id.username_cleanIc)
        codeTextEdt = mRootView!!.findViewById(R.id.codeText)
        codeBtn = mRootView!!.findViewById(R.id.code_btn)
        agreementRbtn = mRootView!!.findViewById(R.id.agreement_rbtn)
        agreementTxt = mRootView!!.findViewById(R.id.agreement_text)
        loginBtn = mRootView!!.findViewById(R.id.login)
        qqLL = mRootView!!.findViewById(R.id.login_qq)
        wxLL = mRootView!!.findViewById(R.id.login_wx)

        userNameEdt!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Shows the clear icon only while the field holds text. Typing one digit shows it and
            // deleting that digit hides it. INVISIBLE keeps the icon's layout space.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (userNameEdt!!.text.toString() !=""){
                    userNameCleanImv!!.visibility = View.VISIBLE
                }else{
                    userNameCleanImv!!.visibility = View.INVISIBLE
                }
            }

        })

        userNameCleanImv!!.setOnClickListener(this)
        codeBtn!!.setOnClickListener(this)
        agreementRbtn!!.setOnClickListener(this)
        agreementTxt!!.setOnClickListener(this)
        loginBtn!!.setOnClickListener(this)
        qqLL!!.setOnClickListener(this)
        wxLL!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.code_btn->{
                // Passes the clicked button together with the number exactly as typed. No
                // validation happens in this class.
                presenter!!.getCode(v,userNameEdt!!.text.toString())
            }
            R.id.login->{
                // Sends the number, the typed code and the preferences to the presenter. The
                // number is looked up again by id from the fragment's view.
                presenter!!.loginPhone(view!!.findViewById<EditText>(R.id.username).text.toString(),codeTextEdt!!.text.toString(),sharedPreferences!!)
            }
            R.id.login_qq->{
                // These casts assume the host is LoginActivity; any other host throws
                // ClassCastException.
                if(activity !=null){
                    (activity as LoginActivity).qqlogin()
                }
            }
            R.id.login_wx->{
                if(activity !=null){
                    (activity as LoginActivity).wxlogin()
                }
            }
            R.id.username_cleanIc->{
                // Setting empty text also fires the watcher, which hides the icon as well.
                userNameEdt!!.setText("")
                userNameCleanImv!!.visibility = View.INVISIBLE
            }
            R.id.agreement_text->{
                if(activity !=null){
                    (activity as LoginActivity).read()
                }
            }
            R.id.agreement_rbtn->{
                // A true flag means the agreement is currently accepted, so this click revokes it:
                // login is disabled and recoloured. Otherwise login is re-enabled. Starting from
                // true, one click disables login and a second click restores it.
                if(agreementFlag){
                    loginBtn!!.isEnabled = false
                    loginBtn!!.setBackgroundColor(Color.parseColor("#cccccc"))
                    agreementRbtn!!.isChecked = false
                }else{
                    loginBtn!!.isEnabled = true
                    loginBtn!!.setBackgroundColor(Color.parseColor("#F23030"))
                    agreementRbtn!!.isChecked = true
                }
                agreementFlag = !agreementFlag
            }
        }
    }

}
