/*
 * Shows a seven-tab order list in which a ViewPager holds one OrderGroupChildFragment per tab and
 * seven TextViews act as the tab strip. onCreateView supplies the root view, and onViewCreated
 * runs initUI, which reads the "tag" argument and finds the pager before initVPager builds the
 * adapter, wires the titles and picks the opening page. Title taps move the pager through onClick,
 * and page changes come back through the page-change listener, which recolours the titles. Because
 * of this loop, the strip and the pager stay in step whether the user taps or swipes.
 */
package com.garrolia.deyanshop.ui.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.adapter.java.CommonViewPagerAdapter

class OrderGroupFragment : BaseFragment(), View.OnClickListener {
    private var viewPager: ViewPager? = null
    private var cursorIv //横线cursor
            : ImageView? = null
    private var listViews
            : MutableList<View>? = null
    /**
     * Tab title views in page order, so index i is the title for pager page i; both onClick and
     * onPageSelected rely on this match.
     */
    private var titles: Array<TextView>? = null
    /**
     * Kept so that a listener added by an earlier initVPager run can be removed before a new one
     * is added.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null
    /**
     * One-based page number taken from the arguments; it is null only when the fragment has no
     * arguments Bundle.
     */
    private var tag // 上一个fragment传过来的 tag
            : Int? = null
    /**
     * Pager page indexes used by onClick, where TAB_n is page n.
     */
    private var TAB_0 = 0
    private val TAB_1 = 1
    private val TAB_2 = 2
    private val TAB_3 = 3
    private val TAB_4 = 4
    private val TAB_5 = 5
    private val TAB_6 = 6

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.e("TAG=", "startMy")
        // The root view is inflated once and reused whenever the view is created again.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_group_order, container, false)
        }
        // A reused root may still be attached to its old container, and a View can have only one
        // parent, so it is detached before being returned.
        val parent = mRootView!!.parent
        if (parent != null) {
            val viewGroup = parent as ViewGroup
            viewGroup.removeView(mRootView)
        }
        return mRootView
    }

    private fun initUI() {
        // Bundle.getInt returns 0 for a missing key, so if arguments exist but hold no "tag", tag
        // becomes 0 rather than null.
        tag = arguments?.getInt("tag")
        viewPager =
            mRootView?.findViewById(R.id.vPager)
        cursorIv =
            mRootView?.findViewById(R.id.iv_tab_bottom_img)
        initVPager()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    /**
     * 初始化ViewPager
     */
    private fun initVPager() {
        listViews = ArrayList()
        val tabNames = arrayOf("全部", "待付款", "拼单中", "待发货", "待收货", "待评价", "售后")
        val adapter: CommonViewPagerAdapter =
            CommonViewPagerAdapter(childFragmentManager, tabNames)
        // Pages are added in tab order, but the values passed to getInstance (0, 1, 2, 5, 6, 7, 9)
        // are not the page indexes, so this list must be kept aligned with tabNames by hand.
        adapter.addFragment(OrderGroupChildFragment.getInstance(0))
        adapter.addFragment(OrderGroupChildFragment.getInstance(1))
        adapter.addFragment(OrderGroupChildFragment.getInstance(2))
        adapter.addFragment(OrderGroupChildFragment.getInstance(5))
        adapter.addFragment(OrderGroupChildFragment.getInstance(6))
        adapter.addFragment(OrderGroupChildFragment.getInstance(7))
        adapter.addFragment(OrderGroupChildFragment.getInstance(9))
        viewPager!!.setAdapter(adapter)
        viewPager!!.setCurrentItem(0)
        titles = arrayOf<TextView>(
            view!!.findViewById(R.id.order_title_btn1),
            view!!.findViewById(R.id.order_title_btn2),
            view!!.findViewById(R.id.order_title_btn3),
            view!!.findViewById(R.id.order_title_btn4),
            view!!.findViewById(R.id.order_title_btn5),
            view!!.findViewById(R.id.order_title_btn6),
            view!!.findViewById(R.id.order_title_btn7)
        )
        for (i in titles!!.indices) {
            titles!![i].setOnClickListener(this)
        }
        // A limit of seven keeps every other page alive around the current one, so switching tabs
        // does not recreate the child fragments.
        viewPager!!.setOffscreenPageLimit(titles!!.size)
        // initVPager runs on each onViewCreated against the same reused pager, so the old listener
        // is dropped to stop handlers piling up.
        pageChangeListener?.let { viewPager!!.removeOnPageChangeListener(it) }
        pageChangeListener = object : ViewPager.OnPageChangeListener {
            // Colours the selected title text_303030 and every other title text_9b9b9b; for
            // example, selecting page 2 darkens order_title_btn3 and greys the other six.
            override fun onPageSelected(position: Int) {
                titles!![position].setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.text_303030
                    )
                )
                for (i in titles!!.indices) {
                    if (i != position) {
                        titles!![i].setTextColor(
                            ContextCompat.getColor(
                                requireActivity(),
                                R.color.text_9b9b9b
                            )
                        )
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        }
        viewPager!!.addOnPageChangeListener(pageChangeListener!!)
        // tag is one-based, so tag 4 opens page 3 (待发货); a tag of 0 gives -1, which ViewPager
        // clamps to the first page.
        if (tag != null) {
            viewPager!!.setCurrentItem(tag!! - 1)
        } else {
            viewPager!!.setCurrentItem(0)
        }
    }

    override fun onClick(v: View) {
        // Here order_title_btn1 maps to TAB_0, so button n opens page n-1. Each branch moves the
        // pager only when another page is showing, and onPageSelected then recolours the titles.
        when (v.id) {
            R.id.order_title_btn1 -> {
                if (viewPager == null || viewPager!!.currentItem != TAB_0) {
                    viewPager!!.setCurrentItem(TAB_0)
                }
            }
            R.id.order_title_btn2 -> if (viewPager!!.currentItem != TAB_1) {
                viewPager!!.setCurrentItem(TAB_1)
            }
            R.id.order_title_btn3 -> if (viewPager!!.currentItem != TAB_2) {
                viewPager!!.setCurrentItem(TAB_2)
            }
            R.id.order_title_btn4 -> if (viewPager!!.currentItem != TAB_3) {
                viewPager!!.setCurrentItem(TAB_3)
            }
            R.id.order_title_btn5 -> if (viewPager!!.currentItem != TAB_4) {
                viewPager!!.setCurrentItem(TAB_4)
            }
            R.id.order_title_btn6 -> if (viewPager!!.currentItem != TAB_5) {
                viewPager!!.setCurrentItem(TAB_5)
            }
            R.id.order_title_btn7 -> if (viewPager!!.currentItem != TAB_6) {
                viewPager!!.setCurrentItem(TAB_6)
            }
        }
    }

    /**
     * Forwards to doFinish; the view parameter is not read.
     */
    fun close(view: View) {
        doFinish()
    }
}
