/*
 * Binds goods to product cells in a RecyclerView list. Each cell shows the item's image, name,
 * minimum price and sold count, using the holder class and layout id given to BaseRecyclerAdapter.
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

class HotProductAdapter(context: Context, data: List<GoodsBean>) : BaseRecyclerAdapter<GoodsBean, HotProductAdapter.MyHolder>(context, data) {
    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    override fun bindData(holder: MyHolder, position: Int, item: GoodsBean) {
        // A query built from BASE_IMG_CONFIG_600 follows the path, so src "a.jpg" loads
        // BASE_IMG_URL + "/a.jpg?" + BASE_IMG_CONFIG_600. The loading and error mipmaps cover the
        // wait and a failed load.
        Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + item.src + "?" + HttpUtils.BASE_IMG_CONFIG_600)
                .placeholder(R.mipmap.ic_loading)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(holder.img)
        holder.name?.text = item.name
        holder.price?.text = item.min_price.toString()
        // sales_volume is wrapped in "已拼…件", so 12 shows "已拼12件". The price above is shown with no
        // currency sign.
        holder.count?.text = "已拼" + item.sales_volume + "件"

    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.adapter_hot_product_item
    }

    class MyHolder(view: View) : BaseViewHolder(view) {
        var img: ImageView? = view.findViewById(R.id.shop_list_item_img)
        var name: TextView? = view.findViewById(R.id.shop_list_item_title)
        var price: TextView? = view.findViewById(R.id.shop_list_item_price)
        var count: TextView? = view.findViewById(R.id.shop_list_item_sale_count)
    }
}
