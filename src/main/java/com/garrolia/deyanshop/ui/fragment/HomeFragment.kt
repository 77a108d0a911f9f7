/*
 * The home screen fragment builds its view once, attaches a HomePresenter to it, and fills several
 * sections: a banner that can swap with a video player, a category grid, a hot products grid, a
 * shop list and a recommended goods list that pages on scroll. onCreateView creates and attaches
 * the presenter before initViews runs, because initViews calls presenter methods through non-null
 * assertions. initViews finds the views and sets up adapters with empty lists, then initNet asks
 * the presenter for data and pushes each successful result into its adapter. Pull-to-refresh runs
 * the whole of initViews again. The presenter is detached in onDestroy.
 */
package com.garrolia.deyanshop.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.bingoogolapple.bgabanner.BGABanner

import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.presenter.HomePresenter
import com.garrolia.deyanshop.ui.activity.CompanyBuyActivity
import com.garrolia.deyanshop.ui.activity.FreeBuyActivity
import com.garrolia.deyanshop.ui.activity.FreePickGoodsActivity
import com.garrolia.deyanshop.ui.activity.MessageActivity
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.SearchActivity
import com.garrolia.deyanshop.ui.activity.SelectGoodShopActivity
import com.garrolia.deyanshop.ui.activity.ShopFreeTransportActivity
import com.garrolia.deyanshop.ui.activity.ShopProductHotActivity
import com.garrolia.deyanshop.ui.activity.WealDivisionActivity
import com.garrolia.deyanshop.ui.adapter.HomeHotProductAdapter
import com.garrolia.deyanshop.ui.adapter.HomeShopTypeAdapter
import com.garrolia.deyanshop.ui.adapter.ShopNameListAdapter
import com.garrolia.deyanshop.ui.widget.InScrollGrid
import com.garrolia.deyanshop.ui.widget.java.MyJZVideoPlayerStandard
import com.garrolia.deyanshop.utils.ViewUtils
import com.garrolia.deyanshop.view.BannerVideoView

class HomeFragment : BaseFragment(), BannerVideoView {

    private var presenter: HomePresenter? = null
    /**
     * Public and reassigned on every initViews pass, so after a refresh they point at the views
     * found again in the same cached root.
     */
    var banner: BGABanner? = null
    var videoPlayer: MyJZVideoPlayerStandard? = null
    private var adapterShop: ShopNameListAdapter? = null
    private var adapterHot: HomeHotProductAdapter? = null
    private var rewHotProduct: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // mRootView is cached, so inflation, presenter creation and listener setup happen only the
        // first time; later view recreations reuse the same tree and presenter.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_home, container, false)
            presenter = HomePresenter()
            presenter!!.attachView(this)
            val layout =
                mRootView?.findViewById<SwipeRefreshLayout>(R.id.main_refresh_layout)
            // A refresh rebuilds every adapter with empty lists and requests the data again. The
            // spinner is cleared after a fixed 1000 ms, whether or not the requests have returned.
            layout?.setOnRefreshListener {
                initViews()
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        layout.isRefreshing = false
                    }
                }, 1000)
            }
            initViews()
            initBar()
        }
        // The cached root may still be attached to the previous container. It is detached first
        // because Android throws IllegalStateException when a view that already has a parent is
        // added to another one.
        val parent = mRootView!!.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(mRootView)
        }
        return mRootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is detached in onDestroy rather than onDestroyView, so it stays attached
        // for as long as the cached view is kept.
        presenter!!.detachView()
    }

    /**
     * This acts only in one state, banner GONE and player VISIBLE. It swaps the two back and
     * pauses, then releases the player. Every other combination does nothing.
     */
    override fun showBanner() {
        if (banner != null) {
            if (banner!!.visibility == View.GONE) {
                if (videoPlayer != null && videoPlayer!!.visibility == View.VISIBLE) {
                    banner?.visibility = View.VISIBLE
                    videoPlayer?.visibility = View.GONE
                    videoPlayer?.onStatePause()
                    videoPlayer?.release()
                }
            }
        }
    }

    /**
     * This is the reverse swap, done only when the player is GONE and the banner is VISIBLE. It
     * changes visibility only and starts no playback here.
     */
    override fun hideBanner() {
        if (videoPlayer != null) {
            if (videoPlayer!!.visibility == View.GONE) {
                if (banner != null && banner!!.visibility == View.VISIBLE) {
                    videoPlayer?.visibility = View.VISIBLE
                    banner?.visibility = View.GONE
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        // Because this runs inside initViews, the dialog ad setup is also repeated on every
        // pull-to-refresh.
        presenter?.initDialogAd(requireActivity())

        banner =
            mRootView!!.findViewById(R.id.home_banner)
        videoPlayer =
            mRootView!!.findViewById(R.id.banner_video_player)
        // The fragment passes itself, as its BannerVideoView, to the player before the presenter
        // loads banner data into both views.
        videoPlayer!!.init(this)
        // The banner is sized through ViewUtils with factor 0.25 before initBannerData fills it.
        ViewUtils.setViewHeightOnScreen(
            banner!!,
            activity!!,
            0.25
        )
        presenter!!.initBannerData(banner!!, videoPlayer!!)

        val bar_tv =
            mRootView!!.findViewById<TextView>(R.id.home_info_tv)
        val showGrid =
            mRootView!!.findViewById<GridView>(R.id.home_shop_show_grid)
        val showList: InScrollGrid =
            mRootView!!.findViewById(R.id.home_shop_show_list) as InScrollGrid
        presenter!!.initReGoods(showList)
        val scroll =
            mRootView!!.findViewById(R.id.home_scroll) as NestedScrollView
        val childView = scroll.getChildAt(0)
        // Load more recommended goods when the touch is released at the bottom of the scroll view
        scroll.setOnTouchListener { v, event ->
            when (event!!.action) {
                MotionEvent.ACTION_UP -> {
                    // This tests for the bottom by exact equality. For example, a 2400 px child in
                    // an 800 px viewport loads more only when scrollY is exactly 1600. The check
                    // runs only on ACTION_UP, so one release triggers at most one nextReGoods
                    // call.
                    if (childView != null && childView.measuredHeight == scroll.scrollY + scroll.height) {
                        presenter?.nextReGoods()
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the NestedScrollView still scrolls
            // and flings normally.
            false
        }
        val homeTypeTitle =
            mRootView!!.findViewById(R.id.rew_type) as RecyclerView
        val adapterType: HomeShopTypeAdapter =
            HomeShopTypeAdapter(
                requireContext(),
                ArrayList<String>()
            )
        val gridLayoutManager = GridLayoutManager(
            requireContext(),
            3
        )
        gridLayoutManager.orientation = RecyclerView.VERTICAL
        homeTypeTitle.layoutManager = gridLayoutManager
        homeTypeTitle.adapter = adapterType
        adapterType.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                // The menu is a fixed mapping from positions 0 to 5 onto activities. A click on
                // any other position is ignored.
                when (pos) {
                    0 -> openActivity(CompanyBuyActivity::class.java)
                    1 -> openActivity(FreeBuyActivity::class.java)
                    2 -> openActivity(SelectGoodShopActivity::class.java)
                    3 -> openActivity(ShopFreeTransportActivity::class.java)
                    4 -> openActivity(WealDivisionActivity::class.java)
                    5 -> openActivity(FreePickGoodsActivity::class.java)
                }
            }
        })

        rewHotProduct =
            mRootView!!.findViewById(R.id.rew_hot_product) as RecyclerView?
        adapterHot =
            HomeHotProductAdapter(requireContext(), ArrayList<GoodsBean>())
        val gridHotLayoutManager = GridLayoutManager(
            requireContext(),
            3
        )
        gridHotLayoutManager.orientation = RecyclerView.VERTICAL
        rewHotProduct?.layoutManager = gridHotLayoutManager
        rewHotProduct?.adapter = adapterHot
        adapterHot?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                // getItem is asserted non-null on the next line, so a position without an item
                // would throw here.
                val item = adapterHot?.getItem(pos)
                val b = Bundle()
                // The product detail screen receives the goods id and object value under the keys
                // "goodid" and "goodobject".
                b.putInt("goodid", item!!.id)
                b.putInt("goodobject", item.`object`)
                openActivity(ProductDetailActivity::class.java, b)
            }
        })
        mRootView?.findViewById<RelativeLayout>(R.id.rl_home_hot_product)
            ?.setOnClickListener {
                openActivity(ShopProductHotActivity::class.java)
            }

        val powerShop =
            mRootView!!.findViewById(R.id.rew_power_shop) as RecyclerView
        adapterShop =
            ShopNameListAdapter(
                requireContext(),
                ArrayList<SellerBean>(),
                1
            )
        val linearLayoutManager = LinearLayoutManager(
            requireContext()
        )
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        powerShop.layoutManager = linearLayoutManager
        powerShop.adapter = adapterShop

        initNet()
    }

    private fun initBar() {
        val tv_search =
            mRootView!!.findViewById<LinearLayout>(R.id.home_search_llayout)
        mRootView!!.findViewById<ImageView>(R.id.go_message)
            .setOnClickListener {
                openActivity(MessageActivity::class.java)
            }
        tv_search.setOnClickListener {
            val b = Bundle()
            // The search screen is opened with keytype 0 under the key "keytype".
            b.putInt("keytype", 0)
            openActivity(SearchActivity::class.java, b)
        }
    }

    private fun initNet() {
        // Only onSuccess does anything. On an error or failure the hot grid keeps whatever the
        // adapter last held, which is an empty list right after initViews.
        presenter?.getHotGoods(object : BaseContract<List<GoodsBean>> {
            override fun onComplete() {
            }

            override fun onError() {
            }

            override fun onSuccess(data: List<GoodsBean>) {
                adapterHot?.setData(data)
            }

            override fun onFailure(msg: String) {
            }

        })
        presenter!!.getHotShop(object :
            BaseContract<List<SellerBean>> {
            override fun onComplete() {
            }

            override fun onError() {
            }

            override fun onSuccess(data: List<SellerBean>) {
                // The shop list is filled only when the first seller exists and has non-null
                // goods. For example, a response of two sellers whose first has null goods leaves
                // the list empty.
                if (data.size > 0 && data[0] != null && data[0].goods != null) {
                    adapterShop?.setData(data)
                }
            }

            override fun onFailure(msg: String) {
            }

        })
    }
}
