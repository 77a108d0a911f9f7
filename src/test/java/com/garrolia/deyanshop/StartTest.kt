/*
 * Follows a first run from BootActivity through the guide to the home tab of MainActivity. It then
 * boots again to check that the guide is skipped and that the version query request was sent.
 */
package com.garrolia.deyanshop

import android.widget.TabHost
import cn.bingoogolapple.bgabanner.BGABanner
import com.garrolia.deyanshop.ui.activity.BootActivity
import com.garrolia.deyanshop.ui.activity.MainActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.StartActivity
import com.garrolia.deyanshop.ui.fragment.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test
    fun firstRunShowsTheGuideThenTheHomeTab() {
        val boot = Robolectric.buildActivity(BootActivity::class.java).setup().get()
        val guideIntent = nextStarted(boot)
        assertEquals(StartActivity::class.java.name, guideIntent.component!!.className)
        val guide = launch<StartActivity>(guideIntent)
        // The guide is paged by hand; the last page shows 立即体验, which leads on.
        val enter = guide.findViewById<android.view.View>(R.id.btn_guide_enter)
        // The enter button stays hidden until the banner reaches its third page, index 2.
        assertEquals(android.view.View.GONE, enter.visibility)
        guide.findViewById<BGABanner>(R.id.banner_guide_content).currentItem = 2
        waitFor { enter.visibility == android.view.View.VISIBLE }
        enter.performClick()
        val main = launch<MainActivity>(nextStarted(guide))
        // Entering finishes the guide, so it does not stay behind MainActivity.
        assertTrue(guide.isFinishing)
        // A resumed HomeFragment on tab 0 is the home tab.
        waitFor { main.supportFragmentManager.fragments.any { it is HomeFragment && it.isResumed } }
        assertEquals(0, main.findViewById<TabHost>(R.id.main_tabHost).currentTab)
        // The guide is shown once: the next start goes straight to the main screen.
        val again = Robolectric.buildActivity(BootActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted(again).component!!.className)
        // The server must have seen a version query during these starts.
        assertTrue(server.requests().any { it.contains("/api/v1/versions/query") })
    }
}
