package com.garrolia.deyanshop.ui.widget.java

import android.content.Context
import android.util.AttributeSet

import cn.jzvd.JZVideoPlayerStandard

import com.garrolia.deyanshop.ui.fragment.HomeFragment

/**
 * The home banner's video player. When a video has played to the end, the home page swaps the
 * banner back in.
 */
class MyJZVideoPlayerStandard : JZVideoPlayerStandard {

    private var homeFragment: HomeFragment? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    fun init(fragment: HomeFragment) {
        homeFragment = fragment
    }

    override fun onAutoCompletion() {
        super.onAutoCompletion()
        homeFragment?.showBanner()
    }
}
