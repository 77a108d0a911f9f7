/*
 * Collection centre with two tabs, goods and sellers, each shown as a fragment in a ViewPager. An
 * underline cursor image slides under the selected title. onCreate runs initUI, initImageView and
 * initVPager in that order. initImageView needs cursorIv, and the page listener reads offset and
 * lineWidth when it is built.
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

import androidx.viewpager.widget.ViewPager

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.ui.adapter.java.CommonViewPagerAdapter
import com.garrolia.deyanshop.ui.fragment.CollectionSellerFragment
import com.garrolia.deyanshop.ui.fragment.CollectionShopFragment

import androidx.core.content.ContextCompat

/**
 * 收藏中心
 */

class CollectionActivity : BaseActivity() {

    private var cursorIv: ImageView? = null
    private var viewPager: ViewPager? = null
    private var offset = 0
    private var listViews: MutableList<View>? = null
    private var current_index: Int = 0
    private var TAB_0 = 0
    private val TAB_COUNT = 2
    private val TAB_1 = 1
    private var titles: Array<TextView>? = null

    private var lineWidth: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection)
        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))
        initUI()
        initImageView()
        initVPager()
    }

    private fun initUI() {
        viewPager = findViewById(R.id.vPager)
        cursorIv = findViewById(R.id.iv_tab_bottom_img) as ImageView
    }

    // 初始化动画
    private fun initImageView() {
        val bitmap = BitmapFactory.decodeResource(resources,
                R.mipmap.ic_orange_line)
        lineWidth = bitmap.width
        // 获取显示屏 的分辨率
        val displayMetrics = DisplayMetrics()
        windowManager!!.defaultDisplay.getMetrics(displayMetrics)
        val widthPixels = displayMetrics.widthPixels
        // 游标的初始偏移量
        offset = (widthPixels / TAB_COUNT - lineWidth) / 2
        val matrix = Matrix()
        matrix.postTranslate(offset.toFloat(), 0f)
        cursorIv!!.imageMatrix = matrix
    }

    private fun initVPager() {
        listViews = ArrayList()
        val tabs = arrayOf("商品", "商家")
        val adapter = CommonViewPagerAdapter(supportFragmentManager, tabs)
        adapter.addFragment(CollectionShopFragment())
        adapter.addFragment(CollectionSellerFragment())
        viewPager!!.adapter = adapter
        viewPager!!.currentItem = 0
        titles = arrayOf(findViewById(R.id.order_title_btn1) as TextView, findViewById(R.id.order_title_btn2) as TextView)
        viewPager!!.offscreenPageLimit = titles!!.size // 防止viewpager再次初始化，fragment才不会销毁,
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // This is the step from one tab's line to the next: 220 * 2 + 100 = 540 px, half the
            // screen in the example above. It is computed once, when the listener is created.
            var one = offset * TAB_COUNT + lineWidth

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {
            }

            override fun onPageSelected(position: Int) {
                // The animation moves from the old tab's step to the new one's, relative to the
                // matrix offset. fillAfter keeps the cursor at the end position.
                val animation = TranslateAnimation(
                        (one * current_index).toFloat(),
                        (one * position).toFloat(), 0f, 0f)
                animation.fillAfter = true// True:图片停在动画结束位置
                animation.duration = 500
                cursorIv!!.startAnimation(animation)
                // The old title takes the new title's colour before the new title is set to white,
                // so the old tab gets the unselected colour.
                titles!![current_index].setTextColor(titles!![position].currentTextColor)
                titles!![position].setTextColor(Color.WHITE)
                current_index = position
            }
        })
    }

    /**
     * These taps only change the page. The cursor and colours are updated in onPageSelected, and a
     * tap on the current tab does nothing.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.order_title_btn1 -> if (viewPager!!.currentItem != TAB_0) {
                viewPager!!.currentItem = TAB_0
            }
            R.id.order_title_btn2 -> if (viewPager!!.currentItem != TAB_1) {
                viewPager!!.currentItem = TAB_1
            }
        }
    }

    fun close(view: View){
        doFinish()
    }

}
