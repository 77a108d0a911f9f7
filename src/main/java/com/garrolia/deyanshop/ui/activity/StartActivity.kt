/*
 * Runs the guide screen shown on first launch. It records "start" as true in the "history"
 * preferences, then shows three full-screen image pages in a BGABanner. Tapping enter or skip
 * opens MainActivity and finishes this screen.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import cn.bingoogolapple.bgabanner.BGABanner
import com.garrolia.deyanshop.base.BaseActivity
import kotlinx.android.synthetic.main.activity_start.*

class StartActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fullscreen flag is set before the layout is inflated, so the guide covers the status
        // bar.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_start)
        initViews()
    }

    fun initViews() {
        // The flag is written as soon as the guide opens, before the user taps enter or skip.
        this.getSharedPreferences("history", Context.MODE_PRIVATE)?.edit()?.putBoolean("start", true)?.apply()

        val views = listOf(getPageView(R.mipmap.yd1),
                getPageView(R.mipmap.yd2),
                getPageView(R.mipmap.yd3))

        banner_guide_content.setEnterSkipViewIdAndDelegate(R.id.btn_guide_enter, R.id.tv_guide_skip,
                object : BGABanner.GuideDelegate {
                    override fun onClickEnterOrSkip() {
                        openActivity(MainActivity::class.java)
                        finish()
                    }
                })
        // The banner watches the enter and skip views only if they are set before its pages.
        banner_guide_content.setData(views)
    }

    private fun getPageView(resid: Int): View {
        val imageView = ImageView(this)
        // CENTER_CROP fills the whole page and crops any part of the image that overflows.
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageResource(resid)
        return imageView
    }
}
