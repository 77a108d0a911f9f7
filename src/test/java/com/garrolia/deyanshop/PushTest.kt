/*
 * Hands each push receiver the Intent its service would deliver and checks what follows: token
 * rows uploaded to the test server, an activity started, the launcher badge counter raised, or a
 * notification posted. The server's db is read under synchronized(server), as elsewhere in these
 * tests. Badge counts are compared with the count read at the start of the test, because BadgeUtil
 * keeps a single count across receivers.
 */
package com.garrolia.deyanshop

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import cn.jpush.android.api.JPushInterface
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.service.DemoMessageReceiver
import com.garrolia.deyanshop.service.HWReciver
import com.garrolia.deyanshop.service.MZPushReceiver
import com.garrolia.deyanshop.ui.activity.MainActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.java.BadgeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties

/** The push services' handlers, each handed a message as its service would. */
class PushTest : AppTest() {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the token rows uploaded for one phone_brand; a db without a tokens array gives an
     * empty list.
     */
    private fun tokens(brand: String): List<JSONObject> = synchronized(server) {
        (server.db().getJSONArray("tokens") ?: emptyList<Any>()).map { it as JSONObject }.filter { it["phone_brand"] == brand }
    }

    @Test
    fun appStartRegistersJPushAndUploadsItsToken() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val id = JPushInterface.getRegistrationID(app)
        assertTrue(id.isNotEmpty())
        // Exactly one row carries this id after the first start, and the second start must add
        // another.
        waitFor { tokens("Android").count { it["mark_token"] == id } == 1 }
        assertTrue(ShadowLog.getLogsForTag("TAG=MyJ").any { it.msg == "推送注册成功" })
        // The next start (a new process, so DataUtils holds no "first" mark) uploads the same registration id.
        DataUtils.datas.remove("first")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // JPushInterface.init writes an id only when none is stored, so the second start reports
        // the same one.
        assertEquals(id, JPushInterface.getRegistrationID(app))
        // The upload is not de-duplicated, so the same id now sits in two rows.
        waitFor { tokens("Android").count { it["mark_token"] == id } == 2 }
    }

    @Test
    fun xiaomiNotificationClickOpensTheMainScreen() {
        DemoMessageReceiver().onReceive(app, Intent().putExtra("clicked", true).putExtra("notified", true)
            .putExtra("content", "sale").putExtra("topic", "XiaoMi"))
        // A click on a notification starts MainActivity from the application context; launching
        // that Intent checks the screen comes up from it.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        launch<MainActivity>(next)
    }

    /** A launcher that keeps the count the app tells it. */
    class Launcher : ContentProvider() {
        /**
         * Stays -1 until the app calls change_badge, so a badge never set can be told apart from
         * 0.
         */
        var badge = -1
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
            // Keeps the badgenumber extra of each change_badge call; extras!! throws if such a
            // call comes without extras, and all other calls are ignored.
            if (method == "change_badge") badge = extras!!.getInt("badgenumber")
            return null
        }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun xiaomiAndHuaweiArrivalsRaiseTheBadge() {
        // With this build property set, the count is expected to reach the provider registered
        // under the launcher settings authority on the next lines.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1.0")
        val launcher = Launcher()
        ShadowContentResolver.registerProviderInternal("com.huawei.android.launcher.settings", launcher)
        val n = BadgeUtil.getmCount()
        DemoMessageReceiver().onReceive(app, Intent().putExtra("notified", true).putExtra("content", "new order"))
        // Each arrival adds one: n+1 after the first receiver and n+2 after the second, which is
        // also the number the provider was sent.
        assertEquals(n + 1, BadgeUtil.getmCount())
        HWReciver().onReceive(app, Intent().putExtra("push_msg", "新消息".toByteArray()))
        assertEquals(n + 2, BadgeUtil.getmCount())
        assertEquals(n + 2, launcher.badge)
    }

    @Test
    fun huaweiTokenIsUploaded() {
        // A device_token extra is uploaded as a token row with phone_brand HuaWei.
        HWReciver().onReceive(app, Intent().putExtra("device_token", "hw-token-push-test"))
        waitFor { tokens("HuaWei").any { it["mark_token"] == "hw-token-push-test" } }
    }

    @Test
    fun meizuCallbacksRunAndNotificationsShowTheAppIcon() {
        val receiver = MZPushReceiver()
        receiver.onReceive(app, Intent().putExtra("message", "pass-through-mz"))
        receiver.onReceive(app, Intent().putExtra("notification", "arrived").putExtra("title", "德元").putExtra("content", "到货"))
        assertTrue(ShadowLog.getLogsForTag("TAG=meizu").any { it.msg == "pass-through-mz" })
        assertTrue(ShadowLog.getLogsForTag("TAG=meizu").any { it.msg.contains("到货") })
        // single() fails unless exactly one notification was posted, so only the notification
        // Intent shows one and the pass-through message does not.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(R.mipmap.ic_launcher, shown.smallIcon.resId)
    }
}
