/*
 * Shows orders on six swipeable pages of AllOrderFragment, each paired with a header text tab.
 * onCreateView inflates the layout only once into mRootView. onViewCreated, which runs after every
 * onCreateView, reads the "tag" argument and builds the pager. A page-change listener recolours
 * the headers so the selected one stands out, and header clicks move the pager to the matching
 * page. The starting page is the one-based tag minus one.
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

class OrderComFragment :BaseFragment(),View.OnClickListener{
    /**
     * These are page indices for headers 1 to 5, with TAB_0 covering the first header. They must
     * match the order in which fragments are added to the adapter.
     */
    private val TAB_1 = 1
    private val TAB_2 = 2
    private val TAB_3 = 3
    private val TAB_4 = 4
    private val TAB_5 = 5

    private var TAB_0 = 0
    private var cursorIv:ImageView? = null// 动画图片
    private var viewPager: androidx.viewpager.widget.ViewPager? = null
    private  var listViews:List<View>? = null
    private var titles:Array<TextView>? = null// 页卡标题


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.e("TAG=","startMy")
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.activity_order, container, false)
        }
        val parent = mRootView!!.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(mRootView)
        }
        return mRootView
    }

    /**
     * One-based page choice taken from the arguments, which must be read before initVPager uses
     * it.
     */
    private var tag:Int? = null

    private fun initUI(){
        // If no arguments bundle exists, this is null. A bundle that lacks "tag" yields 0 instead.
        tag = arguments?.getInt("tag")
        viewPager =  mRootView?.findViewById(R.id.vPager)
        cursorIv =mRootView?.findViewById(R.id.iv_tab_bottom_img)
        initVPager()
    }


    /**
     * By this point onCreateView has returned, so both mRootView and view are set for the widget
     * lookups.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    // 初始化viewpager
    private fun initVPager(){
        listViews = ArrayList()
        //页卡标题集合
        val title0 = "全部订单"
        val title1 = "待付款"
        val title2 = "待发货"
        val title3 = "待收货"
        val title4 = "待评价"
        val title5 = "售后"
        // Titles and fragments are added in matching order, and the order of adding sets each
        // page's position. The first newInstance argument runs 0 to 4 and then 6. The headers
        // switch between adapter positions, not between these numbers.
        val adapter = CommonViewPagerAdapter(childFragmentManager, arrayOf(title0,title1,title2,title3,title4,title5))
        adapter!!.addFragment(AllOrderFragment.newInstance(0, 1))
        adapter!!.addFragment(AllOrderFragment.newInstance(1, 1))
        adapter!!.addFragment(AllOrderFragment.newInstance(2, 1))
        adapter!!.addFragment(AllOrderFragment.newInstance(3, 1))
        adapter!!.addFragment(AllOrderFragment.newInstance(4, 1))
        adapter!!.addFragment(AllOrderFragment.newInstance(6, 1))

        viewPager!!.adapter = adapter
        // The page listener is attached after this line. The later selection therefore recolours
        // headers only when it moves away from page 0; otherwise the layout's initial colours
        // remain.
        viewPager!!.currentItem = 0


         // 头部title
        val title_0 = view!!.findViewById<TextView>(R.id.order_title_btn0)
        val title_1 = view!!.findViewById<TextView>(R.id.order_title_btn1)
        val title_2 = view!!.findViewById<TextView>(R.id.order_title_btn2)
        val title_3 = view!!.findViewById<TextView>(R.id.order_title_btn3)
        val title_4 = view!!.findViewById<TextView>(R.id.order_title_btn4)
        val title_5 = view!!.findViewById<TextView>(R.id.order_title_btn5)
        // Header order must equal page order, so titles[i] controls page i.
        titles = arrayOf(title_0,title_1,title_2,title_3,title_4,title_5)
        for( title in titles!!){
            title.setOnClickListener(this)
        }

        // 保留全部页卡
        viewPager!!.offscreenPageLimit = titles!!.size
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // 当滑动状态改变时调用
            override fun onPageScrollStateChanged(state: Int) {
            }
            override fun onPageScrolled(position: Int, positionOffset: Float,
                                        positionOffsetPixels: Int) {
            }
            // Gives the selected header text_303030 and the other five text_9b9b9b. For example,
            // position 2 darkens order_title_btn2 only.
            override fun onPageSelected(position: Int) {
                titles!!.get(position).setTextColor(ContextCompat.getColor(requireActivity(), R.color.
                    text_303030))
                for(i in titles!!.indices){
                    if(i!=position){
                        titles!!.get(i).setTextColor(ContextCompat.getColor(requireActivity(), R.color.
                            text_9b9b9b))
                    }
                }
            }
        })
        // Converts the one-based tag to a page index: tag 3 opens index 2, the third header.
        if(tag!=null){
            viewPager!!.currentItem = tag!!-1
        }else{
            viewPager!!.currentItem = 0
        }
    }

    //点击头标回调
    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.order_title_btn0 ->{
                // Each branch moves the pager only when it is not already on the target page,
                // which avoids a redundant page change.
                if (viewPager!!.getCurrentItem() != TAB_0) {
                    viewPager!!.setCurrentItem(TAB_0)
                }
            }
            R.id.order_title_btn1 ->{
                if (viewPager!!.getCurrentItem() != TAB_1) {
                    viewPager!!.setCurrentItem(TAB_1)
                }
            }
            R.id.order_title_btn2 ->{
                if (viewPager!!.getCurrentItem() != TAB_2) {
                    viewPager!!.setCurrentItem(TAB_2)
                }
            }
            R.id.order_title_btn3 ->{
                if (viewPager!!.getCurrentItem() != TAB_3) {
                    viewPager!!.setCurrentItem(TAB_3)
                }
            }
            R.id.order_title_btn4 ->{
                if (viewPager!!.getCurrentItem() != TAB_4) {
                    viewPager!!.setCurrentItem(TAB_4)
                }
            }
            R.id.order_title_btn5 ->{
                if (viewPager!!.getCurrentItem() != TAB_5) {
                    viewPager!!.setCurrentItem(TAB_5)
                }
            }
        }
    }

    fun close(view: View){
        doFinish()
    }
}
