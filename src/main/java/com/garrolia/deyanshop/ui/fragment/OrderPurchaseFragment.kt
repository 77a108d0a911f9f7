/*
 * Shows a six-tab order list in which a ViewPager holds one AllOrderFragment per tab and six
 * TextViews act as the tab strip. onViewCreated runs initUI, which reads the "tag" argument and
 * finds the pager, then initVPager builds the adapter, wires the titles and chooses the opening
 * page. Title taps change the page through onClick, and the page-change listener recolours the
 * titles after every page switch, whether it came from a tap or a swipe.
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

class OrderPurchaseFragment : BaseFragment(), View.OnClickListener {
    private var viewPager: ViewPager? = null
    private var cursorIv //横线cursor
            : ImageView? = null
    private var listViews
            : MutableList<View>? = null
    /**
     * Title views in page order; the index of each title equals its pager page, which onClick and
     * onPageSelected both rely on.
     */
    private var titles: Array<TextView>? = null
    /**
     * One-based page number from the arguments, or null when no arguments Bundle was set.
     */
    private var tag // 上一个fragment传过来的 tag
            : Int? = null
    /**
     * Page indexes for onClick: TAB_n is page n.
     */
    private var TAB_0 = 0
    private val TAB_1 = 1
    private val TAB_2 = 2
    private val TAB_3 = 3
    private val TAB_4 = 4
    private val TAB_5 = 5
    /**
     * Held so initVPager can remove the listener it added on an earlier run.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.e("TAG=", "startMy")
        // Inflates the root view only once and hands back the same view on later calls.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.activity_order, container, false)
        }
        // The reused root view is detached from its previous parent, since a View cannot be added
        // to a second parent.
        val parent = mRootView!!.parent
        if (parent != null) {
            val viewGroup = parent as ViewGroup
            viewGroup.removeView(mRootView)
        }
        return mRootView
    }

    private fun initUI() {
        // A Bundle without a "tag" key yields 0 here, not null.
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
        val tabNames = arrayOf("全部订单", "待付款", "待发货", "待收货", "待评价", "售后")
        val adapter: CommonViewPagerAdapter =
            CommonViewPagerAdapter(childFragmentManager, tabNames)
        // Six pages in tab order. The first argument runs 0, 1, 2, 3, 4, 6, so the last page (售后)
        // receives 6 instead of its index 5, and every page passes 2 as the second argument.
        adapter.addFragment(AllOrderFragment.newInstance(0, 2))
        adapter.addFragment(AllOrderFragment.newInstance(1, 2))
        adapter.addFragment(AllOrderFragment.newInstance(2, 2))
        adapter.addFragment(AllOrderFragment.newInstance(3, 2))
        adapter.addFragment(AllOrderFragment.newInstance(4, 2))
        adapter.addFragment(AllOrderFragment.newInstance(6, 2))
        viewPager!!.setAdapter(adapter)
        viewPager!!.setCurrentItem(0)
        titles = arrayOf<TextView>(
            view!!.findViewById(R.id.order_title_btn0),
            view!!.findViewById(R.id.order_title_btn1),
            view!!.findViewById(R.id.order_title_btn2),
            view!!.findViewById(R.id.order_title_btn3),
            view!!.findViewById(R.id.order_title_btn4),
            view!!.findViewById(R.id.order_title_btn5)
        )
        for (i in titles!!.indices) {
            titles!![i].setOnClickListener(this)
        }
        // Keeps all six pages in memory so switching tabs never recreates them.
        viewPager!!.setOffscreenPageLimit(titles!!.size)
        // Without this removal, each onViewCreated would stack another listener on the same reused
        // pager.
        pageChangeListener?.let { viewPager!!.removeOnPageChangeListener(it) }
        pageChangeListener = object : ViewPager.OnPageChangeListener {
            // Sets the chosen title to text_303030 and every other title to text_9b9b9b; for
            // example, page 0 darkens order_title_btn0 only.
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
        // tag counts from 1: tag 3 opens page 2 (待发货), and tag 0 gives -1, which ViewPager clamps
        // to page 0.
        if (tag != null) {
            viewPager!!.setCurrentItem(tag!! - 1)
        } else {
            viewPager!!.setCurrentItem(0)
        }
    }

    override fun onClick(v: View) {
        // Button ids start at order_title_btn0, so button n opens page n, and nothing happens when
        // that page is already current.
        when (v.id) {
            R.id.order_title_btn0 -> if (viewPager!!.currentItem != TAB_0) {
                viewPager!!.setCurrentItem(TAB_0)
            }
            R.id.order_title_btn1 -> if (viewPager!!.currentItem != TAB_1) {
                viewPager!!.setCurrentItem(TAB_1)
            }
            R.id.order_title_btn2 -> if (viewPager!!.currentItem != TAB_2) {
                viewPager!!.setCurrentItem(TAB_2)
            }
            R.id.order_title_btn3 -> if (viewPager!!.currentItem != TAB_3) {
                viewPager!!.setCurrentItem(TAB_3)
            }
            R.id.order_title_btn4 -> if (viewPager!!.currentItem != TAB_4) {
                viewPager!!.setCurrentItem(TAB_4)
            }
            R.id.order_title_btn5 -> if (viewPager!!.currentItem != TAB_5) {
                viewPager!!.setCurrentItem(TAB_5)
            }
        }
    }

    /**
     * Passes straight to doFinish without using the view argument.
     */
    fun close(view: View) {
        doFinish()
    }
}
