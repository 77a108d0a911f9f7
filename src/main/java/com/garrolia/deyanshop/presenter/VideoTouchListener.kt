/*
 * Tracks horizontal swipes on the video through two shared FloatRefs: a down event records the
 * start x, each move updates the current x, and the up event compares the two. A swipe longer than
 * 25 pixels in either direction hides the video and shows the banner.
 */
package com.garrolia.deyanshop.presenter

import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import cn.bingoogolapple.bgabanner.BGABanner
import kotlin.jvm.internal.Ref

internal class VideoTouchListener(private val mPosX: Ref.FloatRef, private val mCurPosX: Ref.FloatRef, private val video: VideoView, private val img: BGABanner) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                /**
                 * 设置触摸的起始位置
                 */
                mPosX.element = event.x
                mCurPosX.element = event.x
            }
            MotionEvent.ACTION_UP -> {
                /**
                 * 滑动距离足够时隐藏视频，显示轮播图
                 */
                if (mCurPosX.element - mPosX.element > 0
                        && Math.abs(mCurPosX.element - mPosX.element) > 25) {
                    video.visibility = View.GONE
                    img.visibility = View.VISIBLE
                    video.stopPlayback()
                }
                // A leftward swipe hides the video but does not call stopPlayback.
                if (mCurPosX.element - mPosX.element < 0
                        && Math.abs(mCurPosX.element - mPosX.element) > 25) {
                    video.visibility = View.GONE
                    img.visibility = View.VISIBLE
                }
            }
            MotionEvent.ACTION_MOVE -> {
                /**
                 * 设置触摸的移动位置
                 */
                mCurPosX.element = event.x
            }
        }
        // Returning true consumes every event, so the move and up events keep arriving after the
        // down event.
        return true
    }
}
