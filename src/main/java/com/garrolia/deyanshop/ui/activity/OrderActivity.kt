/*
 * Shows five order pages in a ViewPager, with five title TextViews above them and an underline
 * image that slides beneath the selected title. onCreate must call initUI, initImageView and
 * initVPager in that order. initUI finds the views and reads the tag extra. initImageView finds
 * the cursor's starting offset, and initVPager turns that offset into the distance between tabs.
 * The page-change listener keeps the previous page in currentIndex, so it can slide the cursor
 * away from that page and turn its title back to black.
 */
package com.garrolia.deyanshop.ui.activity

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.ui.adapter.java.CommonViewPagerAdapter
import com.garrolia.deyanshop.ui.fragment.AllOrderFragment
import com.garrolia.deyanshop.ui.fragment.PaidFragment
import com.garrolia.deyanshop.ui.fragment.PayOrderFragment
import com.garrolia.deyanshop.ui.fragment.ReceivedFragment
import com.garrolia.deyanshop.ui.fragment.UnReceivedFragment

class OrderActivity : BaseActivity() {

    private var cursorIv: ImageView? = null
    private var currentIndex = 0
    /**
     * Distance in pixels from one tab's cursor position to the next, set in initVPager.
     */
    private var one: Int = 0
    private var offset: Int = 0
    /**
     * 1-based tab number from the tag extra; stays null when the intent has no extras.
     */
    private var tag: Int? = null
    private var viewPager: ViewPager? = null

    private val TAB_COUNT = 5
    private val TAB_0 = 0
    private val TAB_1 = 1
    private val TAB_2 = 2
    private val TAB_3 = 3
    private val TAB_4 = 4
    private var listViews: MutableList<View>? = null
    private var lineWidth = 0
    private var titles: Array<TextView>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))
        initUI()
        initImageView()
        initVPager()
    }

    private fun initUI() {
        val bundle = intent.extras
        if (bundle != null) {
            tag = bundle.getInt("tag")
        }
        viewPager = findViewById(R.id.vPager)
        cursorIv = findViewById(R.id.iv_tab_bottom_img)
    }

    private fun initImageView() {
        // Decodes the cursor bitmap only to read its natural width.
        val bmpW = BitmapFactory.decodeResource(resources, R.mipmap.ic_orange_line).width
        lineWidth = bmpW
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // Centers the line in the first of five equal cells: a 1080px screen and a 100px line give
        // (216 - 100) / 2 = 58.
        offset = (dm.widthPixels / TAB_COUNT - lineWidth) / 2
        val matrix = Matrix()
        matrix.postTranslate(offset.toFloat(), 0f)
        cursorIv!!.imageMatrix = matrix
    }

    private fun initVPager() {
        listViews = ArrayList()
        val titleList = arrayOf("待付款", "待发货", "待收货", "已完成", "全部订单")
        val adapter = CommonViewPagerAdapter(supportFragmentManager, titleList)
        adapter.addFragment(PayOrderFragment())
        adapter.addFragment(PaidFragment())
        adapter.addFragment(UnReceivedFragment())
        adapter.addFragment(ReceivedFragment())
        adapter.addFragment(AllOrderFragment.newInstance(0, 1))
        viewPager!!.adapter = adapter
        viewPager!!.currentItem = 0
        titles = arrayOf<TextView>(
                findViewById(R.id.order_title_btn1),
                findViewById(R.id.order_title_btn2),
                findViewById(R.id.order_title_btn3),
                findViewById(R.id.order_title_btn4),
                findViewById(R.id.order_title_btn5))
        // Keeps every page's fragment alive, so switching tabs does not recreate them.
        viewPager!!.offscreenPageLimit = titles!!.size
        // One whole cell width, 58 * 2 + 100 = 216, so page n's cursor is one * n past its start.
        one = offset * 2 + lineWidth
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(p0: Int) {

            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

            }

            override fun onPageSelected(position: Int) {
                val animation = TranslateAnimation(
                        (one * currentIndex).toFloat(),
                        (one * position).toFloat(), 0f, 0f)
                // The view never really moves, so fillAfter keeps the drawn end position for the
                // next animation to start from.
                animation.fillAfter = true
                animation.duration = 500

                cursorIv!!.startAnimation(animation)
                titles!![position].setTextColor(Color.RED)
                titles!![currentIndex].setTextColor(Color.BLACK)
                // Updated last, so the animation and the color reset above use the previous page.
                currentIndex = position
            }

        })
        if (tag != null) {
            // Turns the 1-based tag into a page index. Selecting page 0 again fires no
            // onPageSelected, so the first title is colored red here.
            viewPager!!.currentItem = tag!! - 1
            if (viewPager!!.currentItem == TAB_0) titles!![TAB_0].setTextColor(Color.RED)
        } else {
            // Without a tag, the all-orders page opens and the listener moves the cursor to it.
            viewPager!!.currentItem = TAB_4
        }
    }

    fun onClick(view: View) {
        when (view.id) {
            // Each title selects its page only if that page isn't already shown; the listener then
            // moves the cursor and colors.
            R.id.order_title_btn1 -> if (viewPager!!.currentItem != TAB_0) {
                viewPager!!.currentItem = TAB_0
            }
            R.id.order_title_btn2 -> if (viewPager!!.currentItem != TAB_1) {
                viewPager!!.currentItem = TAB_1
            }
            R.id.order_title_btn3 -> if (viewPager!!.currentItem != TAB_2) {
                viewPager!!.currentItem = TAB_2
            }
            R.id.order_title_btn4 -> if (viewPager!!.currentItem != TAB_3) {
                viewPager!!.currentItem = TAB_3
            }
            R.id.order_title_btn5 -> if (viewPager!!.currentItem != TAB_4) {
                viewPager!!.currentItem = TAB_4
            }
        }
    }

    fun close(view: View) {
        doFinish()
    }
}
