/*
 * Builds a tabbed pager of card lists whose pages depend on type. Type 0 gives three pages:
 * unused, used and expired. Any other type gives two: usable and unusable. Each page is a
 * CardListFragment made from its page index, a group flag of 0 or 1, and gid. type and gid come
 * from the arguments newInstance sets.
 */
package com.garrolia.deyanshop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.ui.adapter.java.CommonViewPagerAdapter
import com.garrolia.deyanshop.ui.activity.R
import com.google.android.material.tabs.TabLayout

class CardFragment : BaseFragment() {
    private var type = 0
    private var gid = 0
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_card, container, false)
        initViews()
        return mRootView
    }

    private fun initViews() {
        gid = arguments!!.getInt("gid", 0)
        type = arguments!!.getInt("type", 0)
        val viewPager = mRootView!!.findViewById<ViewPager>(R.id.view_pager)
        val layout = mRootView!!.findViewById<TabLayout>(R.id.tab)
        // Titles go to the adapter in this order, so they must match the order the fragments are
        // added below.
        val ss: Array<String>
        if (type == 0) {
            ss = arrayOf("未使用", "已使用", "已过期")
        } else {
            ss = arrayOf("可用", "不可用")
        }
        val adapter = CommonViewPagerAdapter(childFragmentManager, ss)
        if (type == 0) {
            layout.addTab(layout.newTab().setText("未使用"))
            layout.addTab(layout.newTab().setText("已使用"))
            layout.addTab(layout.newTab().setText("已过期"))
            // The first argument is the page index (0, 1, 2), the second is group 0 for type 0,
            // and gid passes through unchanged.
            adapter.addFragment(CardListFragment.newInstance(0, 0, gid))
            adapter.addFragment(CardListFragment.newInstance(1, 0, gid))
            adapter.addFragment(CardListFragment.newInstance(2, 0, gid))
        } else {
            layout.addTab(layout.newTab().setText("可用"))
            layout.addTab(layout.newTab().setText("不可用"))
            // Any non-zero type becomes group 1 here; for example, type 2 still passes 1.
            adapter.addFragment(CardListFragment.newInstance(0, 1, gid))
            adapter.addFragment(CardListFragment.newInstance(1, 1, gid))
        }
        layout.setupWithViewPager(viewPager)
        viewPager.adapter = adapter
        viewPager.currentItem = 0
        if (type == 0) {
            // The limit is set to the page count (3 here, 2 below), so every page stays alive
            // after it is first created.
            viewPager.offscreenPageLimit = 3
        } else {
            viewPager.offscreenPageLimit = 2
        }

    }

    companion object {
        /**
         * Stores type and gid for initViews, which reads them with getInt and defaults of 0.
         */
        fun newInstance(type: Int, gid: Int): Fragment {
            val fragment = CardFragment()
            val bundle = Bundle()
            bundle.putInt("type", type)
            bundle.putInt("gid", gid)
            fragment.arguments = bundle
            return fragment
        }
    }
}
