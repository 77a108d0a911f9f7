/*
 * Presenter bound to a BaseView with initBannerData for a BGABanner and initClassify for list,
 * grid and title views; neither body changes its arguments.
 */
package com.garrolia.deyanshop.presenter

import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import cn.bingoogolapple.bgabanner.BGABanner
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView

class HighBackPresenter : BasePresenter<BaseView>() {

    //初始化广告轮播图数据
    fun initBannerData(banner: BGABanner) {

    }

    //初始化分类
    fun initClassify(view: ListView, sview: GridView, titleView: TextView) {

    }
}
