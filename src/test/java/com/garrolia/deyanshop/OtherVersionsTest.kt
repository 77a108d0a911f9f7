/*
 * Robolectric test that starts, one by one, activities that no click path in the current flow
 * reaches, and checks that each comes up shown and not finishing. Before opening them it signs in
 * and loads the user from the test server's /user/userInfo endpoint into DataUtils.userBean, since
 * these screens read that shared user. ConfirmationOrderActivity needs DataUtils.datas["postCar"]
 * set before it starts, because it prices the order from that map. The test then waits and idles
 * the main looper so that answers to the screens' server calls run inside this test.
 */
package com.garrolia.deyanshop

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.*
import com.garrolia.deyanshop.utils.DataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** Screens of other versions: nothing in the current flow opens them, but each opens when started. */
class OtherVersionsTest : AppTest() {
    /**
     * Builds an explicit intent, drives the activity through setup() to resumed, and asserts it is
     * alive and its decor view is shown, using the class's simple name as the failure message.
     */
    private fun open(cls: Class<out Activity>, vararg extras: Pair<String, Any>): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        // Int values stay ints so screens reading them with getIntExtra get them; any other value
        // is put as its string form.
        for ((k, v) in extras) if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString())
        val a = Robolectric.buildActivity(cls, intent).setup().get()
        assertFalse(cls.simpleName, a.isFinishing)
        assertTrue(cls.simpleName, a.window.decorView.isShown)
        return a
    }

    @Test
    fun screensFromOtherVersionsOpenWhenStartedDirectly() {
        // Signed in as login leaves it: the user as /user/userInfo gives it, with its member level.
        val token = loginAs("13800138000").api_token
        val info = JSON.parseObject(URL("${server.baseUrl()}/api/v1/user/userInfo?api_token=$token").readText())
        DataUtils.userBean = info.getObject("data", UserBean::class.java)
        open(CollectionActivity::class.java)
        open(EnterpriseActivity::class.java)
        open(OrderActivity::class.java, "tag" to 2)
        open(OrderToActivity::class.java)
        open(TestActivity::class.java)
        open(RegisterActivity::class.java)
        open(PasswdActivity::class.java)
        open(InvitationPostCoverActivity::class.java)
        open(ShopShowActivity::class.java, "goodid" to 1, "goodobject" to 1)
        // One cart row keyed by its id 7, priced 10.0 with num 2, so the confirmation total should
        // read 10.0 × 2 = 20.00.
        DataUtils.datas["postCar"] = mutableMapOf(7 to CarBean(id = 7, goodsid = 1, goods_name = "g", sellerid = 1, price = 10.0, num = 2, `object` = 1))
        val confirm = open(ConfirmationOrderActivity::class.java, "buytype" to "car")
        assertEquals("￥20.00元", confirm.findViewById<TextView>(R.id.order_to_price_item1).text.toString())
        // The screens' server calls answer on the main looper without harm.
        Thread.sleep(1500)
        // Idling runs the callbacks queued on the main looper, so an exception in any of them
        // fails this test.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
