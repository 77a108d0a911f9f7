/*
 * Hosts the category screen: a banner, a list/grid category menu under a title, and a search bar
 * that opens SearchActivity. The root view and ClassifyPresenter are built once, on the first
 * onCreateView, and reused afterwards. initViews passes the views to the presenter, which fills
 * the banner and the category menu. The "type" argument decides whether root_view is shown and is
 * forwarded to the presenter.
 */
package com.garrolia.deyanshop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import cn.bingoogolapple.bgabanner.BGABanner
import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.presenter.ClassifyPresenter
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.SearchActivity
import com.garrolia.deyanshop.utils.ViewUtils

class ClassifyFragment : BaseFragment(){

    private var type: Int? = 0

    private var presenter:ClassifyPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is cached across view recreation, so inflation, presenter creation and
        // click wiring happen only once per fragment instance.
        if(getMRootView() == null){
            setMRootView(inflater.inflate(R.layout.fragment_classify, container, false))
            presenter = ClassifyPresenter()
            presenter?.attachView(this)
            initViews()
            initBar()
        }
        (getMRootView() ?: throw NullPointerException()).parent?.let {
            (it as ViewGroup).removeView(getMRootView())
        }
        return getMRootView()
    }

    private fun initViews() {
        // When there are no arguments, type becomes 0. With arguments, a missing key also yields
        // 0.
        type = if(arguments == null) 0 else arguments?.getInt("type", 0)
        val root = getMRootView() ?: throw NullPointerException()
        val rootView = root.findViewById<View>(R.id.root_view) as LinearLayout
        // root_view is hidden only when type is exactly 2. Every other value, including null,
        // shows it.
        if (type == null || type != 2) {
            rootView.setVisibility(View.VISIBLE)
        } else {
            rootView.setVisibility(View.GONE)
        }
        //初始化轮播图
        val banner = (getMRootView()?: throw NullPointerException()).findViewById<View>(R.id.banner_guide_content) as BGABanner
        ViewUtils.setViewHeightOnScreen(banner,
            getActivity() ?: throw NullPointerException(), 0.2)
        presenter?.initBannerData(banner)
        //显示分类菜单
        val title = (getMRootView() ?: throw NullPointerException()).findViewById<View>(R.id.home_two_shop_title) as TextView
        title.text = "选择分类"
        // The presenter receives the list, the grid, the title and the type. A null type throws
        // here.
        presenter?.initClassify( getMRootView()?.findViewById<View>(R.id.home_two_shop_list) as ListView
                , getMRootView()?.findViewById<View>(R.id.home_two_shop_grid) as GridView
                , title, type ?: throw NullPointerException())
    }

    private fun initBar(){
        (getMRootView() ?: throw NullPointerException()).findViewById<LinearLayout>(R.id.bar_main_seek_linear).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val bundle = Bundle()
                    // keytype 0 is passed to SearchActivity in the bundle; its handling there is
                    // not part of this fragment.
                    bundle.putInt("keytype", 0)
                    openActivity(SearchActivity::class.java, bundle)
                }
            }
        )
    }

    companion object {
        fun newInstance(type: Int): ClassifyFragment {
            val bundle = Bundle()
            bundle.putInt("type", type)
            val fragment = ClassifyFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
