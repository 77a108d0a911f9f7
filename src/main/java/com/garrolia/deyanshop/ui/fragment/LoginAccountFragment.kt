/*
 * Runs an account-and-password login form. The layout is inflated once and kept, and a
 * LoginPresenter is attached to this fragment. Text watchers show the clear and reveal icons only
 * while their field holds text. Every tap goes through a single onClick dispatch keyed on view id.
 * Two flags hold state that the widgets mirror: whether the agreement is accepted, which enables
 * login, and whether the password is shown as plain text. Credentials and the "login" preferences
 * go to the presenter. Agreement reading and the qqlogin and wxlogin calls go to the hosting
 * LoginActivity.
 */
package com.garrolia.deyanshop.ui.fragment

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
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

class LoginAccountFragment : BaseFragment(), View.OnClickListener {
    private var presenter: LoginPresenter? = null
    private var userNameEdt: EditText? = null
    private var passwordEdt: EditText? = null
    private var userNameCleanImv: ImageView? = null
    private var passwordCleanImv: ImageView? = null
    private var passwordLookImv: ImageView? = null
    private var agreementRbtn: RadioButton? = null
    private var agreementTxt: TextView? = null
    private var forgetPasswordTxt: TextView? = null
    private var loginBtn: Button? = null
    private var qqLL: LinearLayout? = null
    private var wxLL: LinearLayout? = null
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Starts true, so the first tap on the agreement button unchecks it and disables login. The
     * flag, not the button's own checked state, decides each toggle.
     */
    var agreementFlag = true
    /**
     * False means the password is masked, so the first tap on the eye icon switches the field to a
     * visible password.
     */
    var passwordLookFlag = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflation, presenter attachment and listener wiring happen only on the first call. Later
        // calls reuse the cached mRootView, so typed text, flags and listeners survive view
        // recreation.
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.fragment_login_account, container, false)
            presenter = LoginPresenter()
            presenter!!.attachView(this)
            init()
        }
        // A reused root view may still be attached to its previous container. Detaching it here
        // avoids the exception Android throws when a view that already has a parent is added
        // again.
        val parent = mRootView!!.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(mRootView)
        }
        return mRootView
    }

    fun init() {
        // This private "login" preferences file is not read here. It is only handed to
        // loginAccount when the login button is tapped.
        sharedPreferences =
            requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
        userNameEdt = mRootView!!.findViewById(R.id.username)
        userNameCleanImv = mRootView!!.findViewById(R.id.username_cleanIc)
        passwordEdt = mRootView!!.findViewById(R.id.password)
        passwordCleanImv = mRootView!!.findViewById(R.id.password_cleanIc)
        passwordLookImv = mRootView!!.findViewById(R.id.password_lookIc)
        agreementRbtn = mRootView!!.findViewById(R.id.agreement_rbtn)
        agreementTxt = mRootView!!.findViewById(R.id.agreement_text)
        forgetPasswordTxt = mRootView!!.findViewById(R.id.forget_password)
        loginBtn = mRootView!!.findViewById(R.id.login)
        qqLL = mRootView!!.findViewById(R.id.login_qq)
        wxLL = mRootView!!.findViewById(R.id.login_wx)

        userNameEdt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty text hides the icon with INVISIBLE rather than GONE, so it keeps its place
                // in the layout.
                if (userNameEdt!!.text.toString() != "") {
                    userNameCleanImv!!.visibility = View.VISIBLE
                } else {
                    userNameCleanImv!!.visibility = View.INVISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        passwordEdt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The reveal icon follows the same rule as the clear icon, so both appear and
                // vanish together with the password text.
                if (passwordEdt!!.text.toString() != "") {
                    passwordCleanImv!!.visibility = View.VISIBLE
                    passwordLookImv!!.visibility = View.VISIBLE
                } else {
                    passwordCleanImv!!.visibility = View.INVISIBLE
                    passwordLookImv!!.visibility = View.INVISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        userNameCleanImv!!.setOnClickListener(this)
        passwordCleanImv!!.setOnClickListener(this)
        passwordLookImv!!.setOnClickListener(this)
        agreementRbtn!!.setOnClickListener(this)
        agreementTxt!!.setOnClickListener(this)
        forgetPasswordTxt!!.setOnClickListener(this)
        loginBtn!!.setOnClickListener(this)
        qqLL!!.setOnClickListener(this)
        wxLL!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.username_cleanIc -> {
                // Clearing the text also fires the watcher, which hides the icon. The explicit
                // hide below repeats that.
                userNameEdt!!.setText("")
                userNameCleanImv!!.visibility = View.INVISIBLE
            }
            R.id.password_cleanIc -> {
                passwordEdt!!.setText("")
                passwordCleanImv!!.visibility = View.INVISIBLE
            }
            R.id.password_lookIc -> {
                // Worked trace: the flag is false, so the field becomes
                // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD with the password_look image, and the flag
                // flips to true. The next tap masks the field again.
                if (passwordLookFlag) {
                    val img = view!!.findViewById<ImageView>(R.id.password_lookIc)
                    img.setImageResource(R.mipmap.password_unlook)
                    passwordEdt!!.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    val img = view!!.findViewById<ImageView>(R.id.password_lookIc)
                    img.setImageResource(R.mipmap.password_look)
                    passwordEdt!!.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                }
                passwordLookFlag = !passwordLookFlag
            }
            R.id.agreement_rbtn -> {
                // A RadioButton stays checked when it is tapped again, so checked state is set
                // from the flag to make it act as a toggle.
                if (agreementFlag) {
                    agreementRbtn!!.isChecked = false
                    loginBtn!!.isEnabled = false
                    // A grey background marks the disabled login button, and red marks it enabled
                    // again.
                    loginBtn!!.setBackgroundColor(Color.parseColor("#cccccc"))
                } else {
                    agreementRbtn!!.isChecked = true
                    loginBtn!!.isEnabled = true
                    loginBtn!!.setBackgroundColor(Color.parseColor("#F23030"))
                }
                agreementFlag = !agreementFlag
            }
            R.id.agreement_text -> {
                // If no activity is attached, the nullable cast gives null and nothing happens. A
                // host of any other type would throw ClassCastException.
                val loginActivity = activity as LoginActivity?
                loginActivity?.read()
            }
            R.id.forget_password ->
                presenter!!.forgetPassword()
            // Both fields are read again by id from the fragment view, and their raw strings,
            // empty ones included, go straight to the presenter with no checks here.
            R.id.login ->
                presenter!!.loginAccount(
                    sharedPreferences!!, view!!.findViewById<EditText>(R.id.username).text.toString(),
                    view!!.findViewById<EditText>(R.id.password).text.toString()
                )
            R.id.login_qq -> {
                val loginActivity = activity as LoginActivity?
                loginActivity?.qqlogin()
            }
            R.id.login_wx -> {
                val loginActivity = activity as LoginActivity?
                loginActivity?.wxlogin()
            }
        }
    }
}
