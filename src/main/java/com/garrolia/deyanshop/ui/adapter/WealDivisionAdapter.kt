/*
 * Shows a list of goods rows, each with a loaded image, name, formatted minimum price and sales
 * count. createHolderClass gives the base adapter the holder type, getItemLayoutId gives the row
 * layout, and bindData fills one MyHolder from one GoodsBean.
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
import com.garrolia.deyanshop.utils.StrinngUtils

class WealDivisionAdapter(context: Context, data: MutableList<GoodsBean>) :
    BaseRecyclerAdapter<GoodsBean, WealDivisionAdapter.MyHolder>(context, data) {
    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    override fun bindData(holder: MyHolder, position: Int, item: GoodsBean) {
        // The image URL is the base image address, then "/", item.src, "?" and the size setting.
        // ic_loading shows while the image loads, ic_load_error shows if it fails, and the source
        // file stays in the disk cache.
        Glide.with(mContext)
            .load(HttpUtils.BASE_IMG_URL + "/" + item.src + "?" + HttpUtils.BASE_IMG_CONFIG_600)
            .placeholder(R.mipmap.ic_loading)
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .error(R.mipmap.ic_load_error)
            .centerCrop()
            .dontAnimate()
            .into(holder.img)
        holder.name?.setText(item.name)
        holder.price?.setText(StrinngUtils.format(item.min_price))
        holder.count?.setText("已售" + item.sales_volume + "件")
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.adapter_weal_division_item
    }

    class MyHolder(view: View) : BaseViewHolder(view) {
        /**
         * Views are looked up once for each holder. They are nullable, so bindData's ?. calls skip
         * any row view the layout lacks.
         */
        var img: ImageView? = view.findViewById(R.id.shop_list_item_img) as ImageView?
        var name: TextView? = view.findViewById<TextView>(R.id.shop_list_item_title)
        var price: TextView? = view.findViewById<TextView>(R.id.shop_list_item_price)
        var count: TextView? = view.findViewById<TextView>(R.id.shop_list_item_sale_count)
    }
}
