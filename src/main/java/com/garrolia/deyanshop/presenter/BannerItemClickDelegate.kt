/*
 * Swaps the product banner for its video when the first banner item is tapped and the goods have a
 * non-empty video_detail; taps on other positions, or an empty video_detail, leave visibility
 * unchanged.
 */
package com.garrolia.deyanshop.presenter

import android.view.View
import android.widget.VideoView
import cn.bingoogolapple.bgabanner.BGABanner
import com.garrolia.deyanshop.model.bean.GoodsBean

internal class BannerItemClickDelegate(private val goods: GoodsBean, private val video: VideoView, private val img: BGABanner) : BGABanner.Delegate<View, Any> {
    override fun onBannerItemClick(banner: BGABanner?, itemView: View?, model: Any?, position: Int) {
        if (position == 0) {
            if (goods.video_detail != "") {
                video.visibility = View.VISIBLE
                img.visibility = View.GONE
            }
        }
    }
}
