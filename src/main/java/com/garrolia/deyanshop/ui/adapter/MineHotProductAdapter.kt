/*
 * Binds GoodsBean items to rows of a RecyclerView built on BaseRecyclerAdapter. The two overrides
 * supply the row layout and the MyHolder class, and bindData fills one row from its item. MyHolder
 * looks up the image and four text views once per row view, and bindData writes to those
 * references.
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

import java.text.DecimalFormat

/**
 * 热销商品列表适配器
 */
class MineHotProductAdapter(context: Context, data: List<GoodsBean>) : BaseRecyclerAdapter<GoodsBean, MineHotProductAdapter.MyHolder>(context, data) {

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.mine_hot_shop_item
    }

    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    override fun bindData(holder: MyHolder, position: Int, item: GoodsBean) {
        // The image URL is BASE_IMG_URL, a slash, the item's src, then BASE_IMG_CONFIG_600 as the
        // query string. Glide shows ic_loading while loading and ic_load_error on failure, crops
        // to fill and skips the fade animation.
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
        // "#0.00" always gives two decimals and at least one integer digit, so 12.5 becomes
        // "12.50" and 0.5 becomes "0.50".
        val decimalFormat = DecimalFormat("#0.00")
        holder.price?.text = "￥".plus(decimalFormat.format(item.min_price).toString())
        holder.pricePre?.text = "￥".plus(decimalFormat.format(item.market_price).toString())
        // Sales count wraps the number, so a sales_volume of 30 reads "已拼30件".
        holder.num?.text = "已拼".plus(item.sales_volume).plus("件")
    }

    class MyHolder(item: View) : BaseViewHolder(item) {
        /**
         * findViewById results are kept nullable, and bindData writes through ?. so a view missing
         * from the layout is skipped.
         */
        var img: ImageView? = item.findViewById(R.id.home_one_shop_show_item_img)
        var name: TextView? = item.findViewById(R.id.home_one_shop_show_item_txt)
        var price: TextView? = item.findViewById(R.id.home_one_shop_show_item_price_one)
        var pricePre: TextView? = item.findViewById(R.id.home_one_shop_show_item_price_one_)
        var num: TextView? = item.findViewById(R.id.home_one_shop_show_item_num)
    }

}
