/*
 * Binds FreeBean items into image-only cells, using the same layout as the GoodsBean picture list.
 * bindData builds the URL from item.image, not src, at the 600 config. The image gets a loading
 * placeholder, an error picture and no fade.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.FreeBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

class FreePickGoodsAdapter(context: Context, data: MutableList<FreeBean>) : BaseRecyclerAdapter<FreeBean, FreePickGoodsAdapter.MyHolder>(context, data) {

    /**
     * Tells BaseRecyclerAdapter which holder type this list uses.
     */
    override fun createHolderClass(): Class<MyHolder> = MyHolder::class.java

    override fun bindData(holder: MyHolder, position: Int, item: FreeBean) {
        // For item.image "e.jpg" the request is BASE_IMG_URL + "/e.jpg?" + BASE_IMG_CONFIG_600.
        // The source is kept in the disk cache.
        Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + item.image + "?" + HttpUtils.BASE_IMG_CONFIG_600)
                .placeholder(R.mipmap.ic_loading)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(holder.img)
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.adapter_free_pick_item


    /**
     * Holds only the image view, looked up once per holder. It stays null when the id is absent.
     */
    class MyHolder(v: View) : BaseViewHolder(v) {

        var img: ImageView? = null

        init {
            img = v.findViewById<ImageView>(R.id.shop_list_item_img)
        }
    }
}
