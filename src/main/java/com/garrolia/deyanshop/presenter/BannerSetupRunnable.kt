/*
 * Installs an adapter on a BGABanner that loads each item's model into its ImageView with Glide,
 * then hands the banner its image list.
 */
package com.garrolia.deyanshop.presenter

import android.view.View
import android.widget.ImageView
import cn.bingoogolapple.bgabanner.BGABanner
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.ui.activity.R

internal class BannerSetupRunnable(private val presenter: ProductDetailPresenter, private val img: BGABanner, private val images: List<*>) : Runnable {

    override fun run() {
        img.setAdapter(object : BGABanner.Adapter<View, Any> {
            override fun fillBannerItem(banner: BGABanner?, itemView: View?, model: Any?, position: Int) {
                // Each item's model is passed straight to Glide as the load source, with a loading
                // placeholder, an error image and disk caching; presenter.view!! throws if the
                // view is null when an item is filled.
                Glide.with(presenter.view!!.getContext()).load(model).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.mipmap.ic_loading)
                        .error(R.mipmap.ic_load_error)
                        .centerCrop()
                        .dontAnimate()
                        .into(itemView as ImageView?)
            }
        })
        // Data is set after the adapter so that fillBannerItem is in place when the items are
        // bound.
        img.setData(images, null)
    }
}
