package com.garrolia.deyanshop

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSON
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.utils.DataUtils
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import stubs.server.ShopServer
import java.io.File

/**
 * Runs the app under Robolectric against one shop API stand-in per test JVM; the app reaches it through the
 * shop.server setting, read once when HttpUtils first loads.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: ShopServer by lazy { ShopServer.start().also { System.setProperty("shop.server", it.baseUrl()) } }
    }

    @Before
    fun startServer() {
        server
        // SqlLiteUtils keeps info.db at a fixed path, so each test starts without a saved login.
        File("/data/data/com.garrolia.deyanshop.ui.activity/databases").deleteRecursively()
    }

    /**
     * DataUtils outlives each test's application, so what one test leaves there is cleared. Calls still
     * answering (OkHttp names their threads by URL) post to the main looper, so they end in this test.
     */
    @After
    fun clearShared() {
        val end = System.currentTimeMillis() + 5000
        while (callsAnswering() && System.currentTimeMillis() < end) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        DataUtils.datas.clear()
    }

    fun callsAnswering() = Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }

    /** Robolectric draws no frames, so the spinner's settle animation never ends: hand [layout]'s pull on as its end would. */
    fun endPull(layout: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Logs [phone] in the way LoginPresenter leaves a session: the server's user and its token in DataUtils. */
    fun loginAs(phone: String = "13800138000"): UserBean {
        val user = JSON.parseObject(server.user(phone).toJSONString(), UserBean::class.java)
        DataUtils.userBean = user
        DataUtils.api_token = user.api_token
        return user
    }

    /** Idles the main looper until [done] holds, giving OkHttp's threads time to answer. */
    fun waitFor(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The next activity [from] starts, waited for. */
    fun nextStarted(from: Activity): Intent {
        var next: Intent? = null
        waitFor { shadowOf(from).nextStartedActivity.also { next = it } != null }
        return next!!
    }

    /** Starts the activity that [intent] names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** The device gallery holding one picture of [bytes], as GalleryPick's picker queries it, with storage allowed. */
    fun galleryWithOnePicture(suffix: String, bytes: ByteArray): File {
        val picture = File.createTempFile("picture", suffix).apply { writeBytes(bytes); deleteOnExit() }
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(picture.path)) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return picture
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
