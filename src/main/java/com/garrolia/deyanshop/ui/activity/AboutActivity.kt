/*
 * Shows the company introduction screen. A video player loads about.mp4 from
 * HttpUtils.BASE_MED_URL and is resized to part of the screen height, and a title-bar button opens
 * TitleActivity.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import cn.jzvd.JZVideoPlayerStandard

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.utils.HttpUtils

import kotlinx.android.synthetic.main.activity_about.*

/**
 * 备注:     公司简介
 */
class AboutActivity : BaseActivity() {

    private var videoPlayer: JZVideoPlayerStandard? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases every JZVideo player so playback stops when this screen goes away.
        JZVideoPlayerStandard.releaseAllVideos()
    }

    private fun initViews() {
        tv_right.setOnClickListener {
            TitleActivity.startTitleActivity(this@AboutActivity)
        }

        videoPlayer = findViewById(R.id.videoplayer)
        videoPlayer!!.setUp(HttpUtils.BASE_MED_URL + "/about.mp4", 0, "公司简介")

        //设置高度
        val videoPlayerParam = videoPlayer!!.layoutParams
        val manager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        manager.defaultDisplay.getMetrics(metrics)
        // The height is 40% of the display's pixel height, truncated; a 1920 px tall display gives
        // 768 px.
        videoPlayerParam.height = (metrics.heightPixels * 0.4).toInt()
        videoPlayer!!.layoutParams = videoPlayerParam

    }

    fun close(view: View) {
        // Closes through BaseActivity.doFinish rather than calling finish directly.
        doFinish()
    }
}
