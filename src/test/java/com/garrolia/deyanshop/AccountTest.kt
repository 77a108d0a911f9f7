/*
 * Robolectric tests of signing in and out against a stub shop server. Each test drives the real
 * login, bind, find-password, boot and settings screens by typing and clicking. It then checks
 * which activity was started, the user and token held in DataUtils, and what the server recorded.
 * SMS codes are read back from the stub's record of sent messages, and QQ and WeChat answers are
 * injected as activity results or SendAuth responses. Much of the flow is asynchronous, so steps
 * wait for fragments, toasts or server state before asserting.
 */
package com.garrolia.deyanshop

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TabHost
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garrolia.deyanshop.ui.activity.BindActivity
import com.garrolia.deyanshop.ui.activity.BootActivity
import com.garrolia.deyanshop.ui.activity.FindActivity
import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.ui.activity.MainActivity
import com.garrolia.deyanshop.ui.activity.PeopleSettingActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.wxapi.WXEntryActivity
import com.garrolia.deyanshop.ui.fragment.LoginAccountFragment
import com.garrolia.deyanshop.ui.fragment.LoginPhoneFragment
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.ShopServer
import java.net.ServerSocket
import java.net.URL

class AccountTest : AppTest() {
    /**
     * setup() takes the activity through create, start and resume, so its tab fragments get
     * attached.
     */
    private fun loginScreen(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private inline fun <reified F : Fragment> page(login: LoginActivity): View {
        // The page fragments may build their views after setup, so this waits until a fragment of
        // type F has a view before returning it.
        waitFor { login.supportFragmentManager.fragments.any { it is F && it.view != null } }
        return login.supportFragmentManager.fragments.first { it is F }.view!!
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun clickText(a: Activity, text: String) {
        val found = ArrayList<View>()
        // findViewsWithText also matches views whose text only contains the string, so the exact
        // comparison picks the view whose text equals it. first throws if there is none.
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first { (it as TextView).text.toString() == text }.performClick()
    }

    /** A user the server has never seen before, registered as a passwordless login would. */
    private fun newUser(phone: String): String {
        // readText sends the GET and blocks until the reply has been read; the body is dropped.
        URL("${server.baseUrl()}/api/v1/user/loginByPhoneIdentity?phone=$phone").readText()
        return phone
    }

    /** Password login on the account tab; returns the screen. */
    private fun passwordLogin(phone: String, password: String): LoginActivity {
        val login = loginScreen()
        val page = page<LoginAccountFragment>(login)
        page.type(R.id.username, phone)
        page.type(R.id.password, password)
        page.findViewById<View>(R.id.login).performClick()
        return login
    }

    /**
     * component!! throws when nothing was started, which fails the test.
     */
    private fun startedClass(a: Activity) = nextStarted(a).component!!.className

    @Test
    fun passwordLoginSavesTheUserAndOpensMain() {
        // A wrong password must only toast. The last assert checks that this screen started
        // nothing.
        val bad = passwordLogin("13900139000", "wrong1")
        waitFor { lastToast() == "账号或密码错误" }
        val login = passwordLogin("13900139000", "654321")
        assertEquals(MainActivity::class.java.name, startedClass(login))
        assertEquals("tok-13900139000", DataUtils.api_token)
        // Only the presence of the phone in the saved value is checked, not its format.
        assertTrue(login.getSharedPreferences("login", 0).getString("login", "")!!.contains("13900139000"))
        assertTrue(shadowOf(bad).nextStartedActivity == null)
    }

    @Test
    fun accountFormChecksPhonePasswordAndAgreement() {
        val login = loginScreen()
        val page = page<LoginAccountFragment>(login)
        page.type(R.id.username, "12345")
        page.type(R.id.password, "x")
        // The checks fire in order: the five-digit phone fails before the password is looked at,
        // and then the empty password fails on its own.
        page.findViewById<View>(R.id.login).performClick()
        assertEquals("请输正确的手机号码", lastToast())
        page.type(R.id.password, "")
        page.findViewById<View>(R.id.login).performClick()
        assertEquals("密码不能为空", lastToast())
        page.findViewById<View>(R.id.agreement_rbtn).performClick()
        // Toggling the agreement must disable login, and none of these attempts may reach the
        // server's /user/login.
        assertFalse(page.findViewById<View>(R.id.login).isEnabled)
        assertTrue(server.requests().none { it.contains("/user/login?") })
    }

    @Test
    fun smsCodeLoginWithTheCodeTheGatewayGot() {
        val phone = "13600136000"
        val login = loginScreen()
        val page = page<LoginPhoneFragment>(login)
        page.type(R.id.username, phone)
        page.findViewById<View>(R.id.code_btn).performClick()
        waitFor { ShopServer.lastSms(phone) != null }
        val code = ShopServer.lastSms(phone)!!
        // Any code other than the one sent must fail: 000000, unless that was the real code, in
        // which case 111111.
        page.type(R.id.codeText, if (code == "000000") "111111" else "000000")
        page.findViewById<View>(R.id.login).performClick()
        assertEquals("验证码错误", lastToast())
        page.type(R.id.codeText, code)
        page.findViewById<View>(R.id.login).performClick()
        assertEquals(MainActivity::class.java.name, startedClass(login))
        assertEquals(phone, DataUtils.userBean!!.phone)
        // The token must be the one the server issued for this phone.
        assertEquals(server.token(phone), DataUtils.api_token)
    }

    @Test
    fun qqLoginKnownOpensMainUnknownOpensBind() {
        val known = loginScreen()
        page<LoginAccountFragment>(known).findViewById<View>(R.id.login_qq).performClick()
        // The openid comes back as an activity result. An openid the server knows maps to an
        // existing account and opens the main screen directly.
        shadowOf(known).callOnActivityResult(11101, Activity.RESULT_OK, Intent().putExtra("openid", "qq-openid-wangwu"))
        assertEquals(MainActivity::class.java.name, startedClass(known))
        assertEquals("13700137000", DataUtils.userBean!!.phone)

        val unknown = loginScreen()
        // An unknown openid must lead to BindActivity with the type and openid as extras, even
        // without clicking login_qq on this screen.
        shadowOf(unknown).callOnActivityResult(11101, Activity.RESULT_OK, Intent().putExtra("openid", "qq-new-b"))
        val bind = nextStarted(unknown)
        assertEquals(BindActivity::class.java.name, bind.component!!.className)
        assertEquals("qq", bind.getStringExtra("type"))
        assertEquals("qq-new-b", bind.getStringExtra("openid"))
    }

    @Test
    fun weChatLoginThroughWxEntryActivity() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // The auth code is handed to WXEntryActivity, which must publish the resulting openid in
        // its static field. The login screen acts on it only after pause and resume, and the
        // openid must then be cleared to "".
        entry.onResp(SendAuth.Resp().apply { errCode = 0; code = "lisi" })
        waitFor { WXEntryActivity.openid == "wx-openid-lisi" }
        login.pause().resume()
        assertEquals(MainActivity::class.java.name, startedClass(login.get()))
        assertEquals("13900139000", DataUtils.userBean!!.phone)
        assertEquals("", WXEntryActivity.openid)
    }

    @Test
    fun bindPhoneToQqWithTheSmsCode() {
        val phone = "13600136002"
        val intent = Intent().setClassName("com.garrolia.deyanshop.ui.activity", BindActivity::class.java.name)
            .putExtra("openid", "qq-bind-b").putExtra("type", "qq")
        val bind = launch<BindActivity>(intent)
        bind.findViewById<EditText>(R.id.phone).setText(phone)
        clickText(bind, "获取验证码")
        waitFor { ShopServer.lastSms(phone) != null }
        bind.findViewById<EditText>(R.id.code_text).setText(ShopServer.lastSms(phone))
        clickText(bind, "绑定")
        assertEquals(MainActivity::class.java.name, startedClass(bind))
        assertEquals("qq-bind-b", server.user(phone).getString("qqid"))
        // The bind screen must finish with result code 1.
        assertEquals(1, shadowOf(bind).resultCode)
    }

    @Test
    fun forgotPasswordThenLogInWithTheNewOne() {
        val phone = newUser("13600136003")
        val login = loginScreen()
        page<LoginAccountFragment>(login).findViewById<View>(R.id.forget_password).performClick()
        // The forget-password link starts FindActivity, and launch opens it from that very intent.
        val find = launch<FindActivity>(nextStarted(login))
        find.findViewById<EditText>(R.id.find_phone).setText(phone)
        clickText(find, "获取验证码")
        waitFor { ShopServer.lastSms(phone) != null }
        find.findViewById<EditText>(R.id.find_codetext).setText(ShopServer.lastSms(phone))
        find.findViewById<EditText>(R.id.find_passwd).setText("newpass1")
        find.findViewById<EditText>(R.id.find_repasswd).setText("newpass2")
        clickText(find, "确定")
        // A mismatched confirmation must be refused before any new password is sent.
        assertEquals("密码入不一致，请重新输入", lastToast())
        find.findViewById<EditText>(R.id.find_repasswd).setText("newpass1")
        clickText(find, "确定")
        waitFor { lastToast() == "密码修改成功" }
        assertEquals("newpass1", server.user(phone).getString("password"))
        assertEquals(MainActivity::class.java.name, startedClass(passwordLogin(phone, "newpass1")))
    }

    @Test
    fun restartWithASavedLoginLogsInAgain() {
        assertEquals(MainActivity::class.java.name, startedClass(passwordLogin("13900139000", "654321")))
        // Clearing the in-memory login leaves only the saved one, so BootActivity must rebuild the
        // user and token from storage.
        DataUtils.userBean = null
        DataUtils.api_token = ""
        val boot = Robolectric.buildActivity(BootActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, startedClass(boot))
        assertEquals("13900139000", DataUtils.userBean!!.phone)
        assertEquals("tok-13900139000", DataUtils.api_token)
        // The new login goes through the passwordless endpoint with just the phone, not with the
        // password.
        assertTrue(server.requests().last { it.contains("/user/loginByPhoneIdentity") }.endsWith("phone=13900139000"))
        // With the server out of reach, the start still leads on to the main screen.
        val address = HttpUtils::class.java.getDeclaredField("BASE_URL").apply { isAccessible = true }
        // ServerSocket(0) takes a free port and use closes it at once, so BASE_URL now points at a
        // port where nothing listens. The field is set through reflection with isAccessible.
        address.set(null, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try {
            assertEquals(MainActivity::class.java.name, startedClass(Robolectric.buildActivity(BootActivity::class.java).setup().get()))
        } finally {
            // The address is restored in finally so the later tests reach the stub again.
            address.set(null, server.baseUrl())
        }
    }

    @Test
    fun logOutReturnsToAGuest() {
        loginAs("13800138000")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val settings = Robolectric.buildActivity(PeopleSettingActivity::class.java).setup().get()
        clickText(settings, "退出登录")
        main.newIntent(nextStarted(settings))
        // After logout, DataUtils holds a user with flag -10 and an empty token rather than null.
        assertEquals(-10, DataUtils.userBean!!.flag)
        assertEquals("", DataUtils.api_token)
        // Tapping the tab at index 4 as a guest must open LoginActivity.
        main.get().findViewById<TabHost>(R.id.main_tabHost).tabWidget.getChildTabViewAt(4).performClick()
        assertEquals(LoginActivity::class.java.name, startedClass(main.get()))
    }

    @Test
    fun logOutLastsOverARestartAndTheLoginScreen() {
        val phone = "13600136008"
        val login = loginScreen()
        val page = page<LoginPhoneFragment>(login)
        page.type(R.id.username, phone)
        page.findViewById<View>(R.id.code_btn).performClick()
        waitFor { ShopServer.lastSms(phone) != null }
        page.type(R.id.codeText, ShopServer.lastSms(phone)!!)
        page.findViewById<View>(R.id.login).performClick()
        assertEquals(MainActivity::class.java.name, startedClass(login))
        // Binding WeChat while logged in leaves an openid in WXEntryActivity. The logout below
        // then happens with that openid still present.
        Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().onResp(SendAuth.Resp().apply { errCode = 0; code = "logout-b" })
        waitFor { WXEntryActivity.openid == "wx-openid-logout-b" }
        val settings = Robolectric.buildActivity(PeopleSettingActivity::class.java).setup().get()
        // The test waits until the server has stored the openid as this user's wxid.
        waitFor { server.user(phone).getString("wxid") == "wx-openid-logout-b" }
        clickText(settings, "退出登录")
        nextStarted(settings)
        // The guide was seen on the first run, so a start without a saved login opens the main screen.
        login.getSharedPreferences("history", 0).edit().putBoolean("start", true).apply()
        assertEquals(MainActivity::class.java.name, startedClass(Robolectric.buildActivity(BootActivity::class.java).setup().get()))
        assertEquals(-10 to "", DataUtils.userBean!!.flag to DataUtils.api_token)
        val again = loginScreen()
        // Sleeping and then draining the main looper gives any pending login a chance to run. A
        // fresh login screen must still start nothing and leave the guest flag, so the leftover
        // openid does not sign the user back in.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(again).nextStartedActivity == null)
        assertEquals(-10, DataUtils.userBean!!.flag)
    }
}
