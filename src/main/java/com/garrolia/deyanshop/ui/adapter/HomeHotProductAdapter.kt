/*
 * Binds goods to hot-product cells in a RecyclerView list built on BaseRecyclerAdapter. The base
 * class gets the holder class and the layout id, and bindData fills each cell with the item's
 * image and minimum price.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

class HomeHotProductAdapter(context: Context, list: List<GoodsBean>) : BaseRecyclerAdapter<GoodsBean, HomeHotProductAdapter.TypeHolder>(context, list) {
    override fun createHolderClass(): Class<TypeHolder> {
        return TypeHolder::class.java
    }

    override fun bindData(holder: TypeHolder, position: Int, item: GoodsBean) {
        // The image URL is BASE_IMG_URL, a slash, then item.src, so src "a.jpg" loads BASE_IMG_URL
        // + "/a.jpg". The loading mipmap shows until the image arrives, and the error mipmap
        // replaces it if the load fails.
        Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + item.src)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(holder.img)
        // The price gets a "￥" prefix, so min_price 9.9 shows "￥9.9".
        holder.tv?.text = "￥" + item.min_price.toString()

    }
    class TypeHolder(item: View) : BaseViewHolder(item) {
        var tv: TextView? = item.findViewById(R.id.tv_hot_product)
        var img: ImageView? = item.findViewById(R.id.img_hot_product)
    }
    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.adapter_home_hot_product
    }
}
