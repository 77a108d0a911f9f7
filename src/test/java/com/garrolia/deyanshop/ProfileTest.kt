/*
 * Drives the profile settings screen, the certification form and the QQ and WeChat binding
 * callbacks under Robolectric, and checks each result both on screen and in the rows of the test
 * server. Each test makes its own user through user(), which logs in by phone and then sets that
 * user's flag. Because of that, the certification tests can start from flag -1, 0 or 2 and expect
 * 1 after a submit that goes through. The helpers act as a finger would: settings() builds
 * PeopleSettingActivity, status() reaches StatusActivity through the settings entry, pick() drives
 * a wheel dialog, and fill() submits the form.
 */
package com.garrolia.deyanshop

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garrolia.deyanshop.ui.activity.PeopleSettingActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.StatusActivity
import com.garrolia.deyanshop.ui.activity.wxapi.WXEntryActivity
import com.garrolia.deyanshop.ui.activity.wxapi.WXPayEntryActivity
import com.garrolia.deyanshop.ui.widget.java.WheelView
import com.garrolia.deyanshop.utils.DataUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.time.Duration

class ProfileTest : AppTest() {
    /** A fresh user (flag 0) with this phone, logged in; [flag] set on the server first. */
    private fun user(phone: String, flag: Int = 0) {
        // Calling the login endpoint with this phone makes the server hold a row for it, so
        // server.user(phone) on the next line has a row to change; the response body is read only
        // so the request completes, and is then dropped.
        URL("${server.baseUrl()}/api/v1/user/loginByPhoneIdentity?phone=$phone").readText()
        server.user(phone).put("flag", flag)
        loginAs(phone)
    }

    /**
     * Builds a new PeopleSettingActivity through its full setup on each call, so a second call
     * shows what the screen loads afresh rather than what was typed earlier.
     */
    private fun settings() = Robolectric.buildActivity(PeopleSettingActivity::class.java).setup().get()

    private fun clickText(a: Activity, text: String) {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT also matches views whose text only contains the string, so the next
        // line keeps the view whose text equals it; first() throws NoSuchElementException when
        // none does.
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first { (it as TextView).text.toString() == text }.performClick()
    }

    /** Opens the wheel behind [field], scrolls it [rows] rows down as a finger would, and confirms. */
    private fun pick(a: Activity, field: Int, rows: Int) {
        a.findViewById<View>(field).performClick()
        // Runs the queued main-thread work so the wheel dialog that the click opens is showing
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        val wheel = dialog.findViewById<WheelView>(R.id.whellview)
        // The height of one row is read from the first row inside the wheel's first child; the
        // scroll then moves rows times that height, so in the first test 27 rows is expected to
        // leave the age at 28.
        val row = (wheel.getChildAt(0) as LinearLayout).getChildAt(0).measuredHeight
        wheel.scrollTo(0, row * rows)
        // The lifted finger lets the wheel settle on the row under its offset, and the 200 ms idle
        // after it lets that settling run before OK is pressed.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        dialog.findViewById<View>(R.id.whellview_ok).performClick()
    }

    private fun status(): StatusActivity {
        val s = settings()
        // The settings entry with exactly this text starts StatusActivity, and launch brings up
        // the Intent it started.
        clickText(s, "企业认证")
        return launch(nextStarted(s))
    }

    private fun StatusActivity.fill(person: String, chamber: String, phone: String) {
        findViewById<EditText>(R.id.people_status_name_person).setText(person)
        findViewById<EditText>(R.id.people_status_commerce_chamber).setText(chamber)
        findViewById<EditText>(R.id.people_status_contact_number).setText(phone)
        // The address is the same in every call, since no test here checks it.
        findViewById<EditText>(R.id.people_status_detailed_address).setText("示例路1号")
        findViewById<View>(R.id.people_status_btn).performClick()
    }

    @Test
    fun editNameAgeAndSexThenSeeThemOnReopening() {
        val phone = "13600136010"
        user(phone)
        val s = settings()
        s.findViewById<EditText>(R.id.people_name).setText("小明")
        // Age is scrolled 27 rows and sex 1 row; the asserts below expect these to show 28 and 女,
        // and to be stored as age 28 and sex 2.
        pick(s, R.id.people_age, 27)
        pick(s, R.id.people_sex, 1)
        assertEquals("28", s.findViewById<TextView>(R.id.people_age).text.toString())
        clickText(s, "保存")
        // Saving is asynchronous, so the test waits for the success toast before it reads the
        // server row.
        waitFor { lastToast() == "保存成功" }
        val row = server.user(phone)
        assertEquals(listOf("小明", 28, 2), listOf(row["name"], row["age"], row["sex"]))
        // A new screen must read the saved values back from the server, not keep them from the
        // first screen.
        val again = settings()
        assertEquals("小明", again.findViewById<EditText>(R.id.people_name).text.toString())
        assertEquals("28", again.findViewById<TextView>(R.id.people_age).text.toString())
        assertEquals("女", again.findViewById<TextView>(R.id.people_sex).text.toString())
        // The login record cached in the preferences named login also carries the new name.
        assertTrue(again.getSharedPreferences("login", 0).getString("login", "")!!.contains("小明"))
    }

    @Test
    fun changeTheAvatarFromTheGallery() {
        val phone = "13600136011"
        user(phone)
        // The gallery helper leaves one picture for the avatar click to pick up, and its bytes are
        // later compared with what the server stored.
        val photo = galleryWithOnePicture(".png", byteArrayOf(1, 2, 3, 4))
        settings().findViewById<View>(R.id.home_shop_show_grid_item_ico).performClick()
        waitFor { lastToast() == "头像修改成功" }
        val key = server.user(phone).getString("avatar")
        // The upload is stored under a key that begins with avatar/ and keeps the picture's .png
        // extension.
        assertTrue(key.startsWith("avatar/") && key.endsWith(".png"))
        assertTrue(server.`object`(key)!!.contentEquals(photo.readBytes()))
        assertEquals(key, DataUtils.userBean!!.avatar)
    }

    @Test
    fun certificationWhenNoFeeIsDueAfterTheFormChecks() {
        val phone = "13600136012"
        // Flag -1 is a user with no fee due, so the form goes straight to certification once it
        // passes its checks.
        user(phone, -1)
        val st = status()
        // An empty person name is refused first with a toast, and a 7-digit phone number next,
        // before the valid submit.
        st.fill("", "示例商会", "13600136012")
        assertEquals("负责人名称不能为空！", lastToast())
        st.fill("赵六", "示例商会", "1234567")
        assertEquals("请输正确的手机号码", lastToast())
        st.fill("赵六", "示例商会", "13600136012")
        // A submit that passes moves the flag to 1, stores the chamber as portalname and stores
        // the person as teachername.
        waitFor { server.user(phone).getIntValue("flag") == 1 }
        assertEquals("示例商会", server.user(phone).getString("portalname"))
        assertEquals("赵六", server.user(phone).getString("teachername"))
        waitFor { st.findViewById<Button>(R.id.people_status_btn).text == "审核中" }
        // Once the form is under review it is locked, which shows here as the chamber field being
        // disabled.
        assertFalse(st.findViewById<View>(R.id.people_status_commerce_chamber).isEnabled)
    }

    @Test
    fun uncertifiedUserStopsAtTheUnpaidFeeUntilPaid() {
        val phone = "13600136013"
        // Flag 0 is an uncertified user with the fee unpaid, so the submit stops at a prompt
        // instead of certifying.
        user(phone)
        val st = status()
        st.fill("钱七", "示例商会", "13600136013")
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button of that prompt opens the pay dialog that the activity keeps in
        // payDialog, and its WeChat Pay option posts to the pay endpoint.
        waitFor { st.payDialog?.isShowing == true }
        st.payDialog!!.findViewById<View>(R.id.wx_pay).performClick()
        waitFor { server.requests().any { it.startsWith("POST /api/v3/wxpay/pay") } }
        // Until payment is reported, the flag stays 0 and no certification request has been sent.
        assertEquals(0, server.user(phone).getIntValue("flag"))
        assertTrue(server.requests().none { it.contains("/user/certification") })
        // WeChat Pay answering paid (test only) lets the submit go through.
        Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().onResp(PayResp().apply { errCode = 0 })
        waitFor { server.user(phone).getIntValue("flag") == 1 }
        // The certification that follows the payment records Wx as the payment method.
        assertEquals("Wx", server.user(phone).getString("payment_method"))
    }

    @Test
    fun certifiedUserSeesTheFormReadOnly() {
        // Flag 2 is a user who is already certified.
        user("13600136014", 2)
        val st = status()
        waitFor { st.findViewById<Button>(R.id.people_status_btn).text == "已认证" }
        assertEquals("您已成功通过企业认证，请安心选购", st.findViewById<TextView>(R.id.status_state).text.toString())
        assertEquals(View.VISIBLE, st.findViewById<View>(R.id.status_state).visibility)
        assertFalse(st.findViewById<View>(R.id.people_status_name_person).isEnabled)
        // Both the fields and the submit button are disabled, so the form cannot be sent again.
        assertFalse(st.findViewById<View>(R.id.people_status_btn).isEnabled)
    }

    @Test
    fun bindQqAndWeChatFromTheProfile() {
        val phone = "13600136015"
        user(phone)
        val s = settings()
        s.findViewById<View>(R.id.people_qq).performClick()
        // The QQ result comes back as an activity result with request code 11101 and an openid
        // extra, which the screen sends to the server as qqid.
        shadowOf(s).callOnActivityResult(11101, Activity.RESULT_OK, Intent().putExtra("openid", "qq-profile-b"))
        waitFor { server.user(phone).getString("qqid") == "qq-profile-b" }
        waitFor { s.findViewById<TextView>(R.id.people_qq).text == "已绑定" }
        val wx = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // A successful WeChat auth response with code profile-b; the test then waits for the
        // static WXEntryActivity.openid to become wx-openid-profile-b.
        wx.onResp(SendAuth.Resp().apply { errCode = 0; code = "profile-b" })
        waitFor { WXEntryActivity.openid == "wx-openid-profile-b" }
        shadowOf(Looper.getMainLooper()).idle()
        // A settings screen built after the openid is set binds it to the user as wxid.
        Robolectric.buildActivity(PeopleSettingActivity::class.java).setup()
        waitFor { server.user(phone).getString("wxid") == "wx-openid-profile-b" }
        // The openid is static, so it is cleared here to keep it from reaching the tests that run
        // after this one.
        WXEntryActivity.openid = ""
    }
}
