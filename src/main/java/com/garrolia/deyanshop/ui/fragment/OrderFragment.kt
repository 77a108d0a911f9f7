/*
 * Shows three order lists (group-buy, regular, purchase) as pages of a ViewPager, under a
 * three-part header of text-and-image tabs. Swiping fires the page listener, and tapping a header
 * moves the pager; both paths restyle the headers through selectItem. The page indexes 0, 1 and 2
 * tie together the adapter's fragment order, the TAB constants and the index checks in selectItem.
 * An optional "tag" argument, counted from 1, picks the starting page.
 */
package com.garrolia.deyanshop.ui.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.adapter.java.CommonViewPagerAdapter

class OrderFragment : BaseFragment(), View.OnClickListener {
    private lateinit var listViews: List<View>
    private val TAB_1 = 1
    private val TAB_2 = 2
    private var TAB_0 = 0
    var ll_group: LinearLayout? = null
    var tv_group: TextView? = null
    var img_group: ImageView? = null
    var ll_com: LinearLayout? = null
    var tv_com: TextView? = null
    var img_com: ImageView? = null
    var ll_purchase: LinearLayout? = null
    var tv_purchase: TextView? = null
    var img_purchase: ImageView? = null
    private var viewPager: ViewPager? = null
    private var cursorIv // 动画图片
            : ImageView? = null
    /**
     * Value of the "tag" argument, or null when there are no arguments, read once in initUI.
     */
    private var tag:Int?=null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.e("TAG=", "startMy")
        // The inflated root is kept in mRootView, so on a later onCreateView the views, listeners
        // and pager are not built again.
        if (mRootView == null) {
            mRootView =
                inflater.inflate(R.layout.fragment_root_order, container, false)
            initUI()
        }
        // A reused root may still be attached to its old container; a view with a parent cannot be
        // added to another one, so it is detached first.
        val parent = mRootView!!.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(mRootView)
        }
        return mRootView
    }

    private fun initUI() {
        tag= arguments?.getInt("tag")
        viewPager = mRootView?.findViewById(R.id.vPager)
        cursorIv = mRootView?.findViewById(R.id.iv_tab_bottom_img)
        ll_group = mRootView?.findViewById(R.id.ll_group)
        tv_group = mRootView?.findViewById(R.id.tv_group)
        img_group = mRootView?.findViewById(R.id.img_group)
        ll_com = mRootView?.findViewById(R.id.ll_com)
        tv_com = mRootView?.findViewById(R.id.tv_com)
        img_com = mRootView?.findViewById(R.id.img_com)
        ll_purchase = mRootView?.findViewById(R.id.ll_purchase)
        tv_purchase = mRootView?.findViewById(R.id.tv_purchase)
        img_purchase = mRootView?.findViewById(R.id.img_purchase)

        // The pager is built before the header listeners are set, because onClick uses viewPager
        // without a null check.
        initVPager()
        ll_group?.setOnClickListener(this)
        ll_com?.setOnClickListener(this)
        ll_purchase?.setOnClickListener(this)
    }

    private fun initVPager() {
        listViews = ArrayList()
        val titleIds = arrayOf("团购订单", "普通订单", "采购订单")
        val adapter = CommonViewPagerAdapter(
            childFragmentManager, titleIds
        )
        // The order in which fragments are added sets page indexes 0 to 2 and must match titleIds.
        adapter.addFragment(OrderGroupFragment())
        adapter.addFragment(OrderComFragment())
        adapter.addFragment(OrderPurchaseFragment())
        viewPager!!.adapter = adapter
        viewPager!!.currentItem = 0 // 初始位置,即默认加载位置
        // With three pages, a limit of 3 keeps all three fragments alive, so swiping does not
        // recreate them.
        viewPager!!.offscreenPageLimit = 3
        //注册页面切换监听
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}
            override fun onPageSelected(arg0: Int) {
                selectItem(arg0)
            }

            override fun onPageScrollStateChanged(arg0: Int) {}
        })
        // ViewPager calls onPageSelected only when the page actually changes. With no tag, or a
        // tag of 1, selectItem is not run here, and the first header keeps whatever styling the
        // layout gives it. A tag of 3 moves to index 2 and highlights the purchase header.
        if (tag==null){
            viewPager!!.currentItem = 0
        }else{
            // tag 从 1 开始计数
            viewPager!!.currentItem = tag!!-1
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_group ->{
                // Tapping the header of the page already shown does nothing.
                if (viewPager!!.currentItem != TAB_0) {
                    viewPager!!.currentItem = TAB_0
                    selectItem(0)
                }
            }
            R.id.ll_com -> {
                if (viewPager!!.currentItem != TAB_1) {
                    viewPager!!.currentItem = TAB_1
                    selectItem(1)
                }
            }
            R.id.ll_purchase -> {
                if (viewPager!!.currentItem != TAB_2) {
                    viewPager!!.currentItem = TAB_2
                    selectItem(2)
                }
            }
        }
    }
    /**
     * Gives only the header at index i the highlight color and a visible image; the others get the
     * grey color and an INVISIBLE image, which still keeps its layout space. Any i outside 0 to 2
     * turns every header grey.
     */
    private fun selectItem(i: Int) {
        tv_group?.setTextColor(
            if (i == 0) ContextCompat.getColor(requireActivity(), R.color.text_f460c)
            else ContextCompat.getColor(requireActivity(), R.color.text_9b9b9b))
        img_group?.visibility = if (i == 0) View.VISIBLE else View.INVISIBLE

        tv_com?.setTextColor(
            if (i == 1) ContextCompat.getColor(requireActivity(), R.color.text_f460c)
            else ContextCompat.getColor(requireActivity(), R.color.text_9b9b9b))
        img_com?.visibility = if (i == 1) View.VISIBLE else View.INVISIBLE
        tv_purchase?.setTextColor(
            if (i == 2) ContextCompat.getColor(requireActivity(), R.color.text_f460c)
            else ContextCompat.getColor(requireActivity(), R.color.text_9b9b9b))
        img_purchase?.visibility = if (i == 2) View.VISIBLE else View.INVISIBLE

    }

    /**
     * Takes a View so the layout can bind it as a click handler.
     */
    fun close(v:View){
        doFinish()
    }
}
