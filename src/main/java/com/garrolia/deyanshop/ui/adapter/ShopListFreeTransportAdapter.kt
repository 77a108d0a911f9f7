/*
 * Binds each GoodsBean row of a product list. It loads the item image from the image base URL
 * joined with its src, and shows the name, min_price as the current price, market_price struck
 * through, and the sales volume. BaseRecyclerAdapter inflates the layout from getItemLayoutId,
 * builds MyHolder from createHolderClass, and then calls bindData for each row.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.graphics.Paint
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

class ShopListFreeTransportAdapter(context : Context,data: MutableList<GoodsBean>) : BaseRecyclerAdapter<GoodsBean,ShopListFreeTransportAdapter.MyHolder>(context,data){

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.shop_list_free_transport_item
    }

    override fun bindData(holder: MyHolder, position: Int ,item: GoodsBean) {
        val bean = mData[position]
        Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + bean.src)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(holder.img)
        holder.name?.text = bean.name
        // The pattern always gives two decimals and at least one integer digit, so 5 shows as
        // ￥5.00 and 0.5 as ￥0.50.
        val format = DecimalFormat("#0.00")
        holder.price_?.text = "￥"+format.format(bean.min_price)

        holder.price?.text = "￥"+format.format(bean.market_price)
        // Assigning flags replaces every paint flag instead of adding one, which drops
        // anti-aliasing, so the next line turns it back on.
        holder.price?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG
        holder.price?.paint?.isAntiAlias = true

        holder.count?.text = "已拼" + bean.sales_volume +"件"
    }

    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    /**
     * Views are looked up once per holder. An id missing from the layout leaves its field null,
     * and the safe calls in bindData then skip that view.
     */
    class MyHolder(view:View):BaseViewHolder(view){
        var img: ImageView? = null
        var name: TextView? = null
        var price: TextView? = null    //原价
        var price_: TextView? = null        //拼团价/限时价
        var markPrice: TextView? = null //市场原价
        var count: TextView? = null

        init {
            img = view.findViewById(R.id.shop_list_item_img)
            name = view.findViewById(R.id.shop_list_item_title)
            price = view.findViewById(R.id.shop_list_item_price)
            price_ = view.findViewById(R.id.shop_list_item_price_)
            markPrice = view.findViewById(R.id.shop_list_item_mark_price)
            count = view.findViewById(R.id.shop_list_item_sale_count)
        }
    }
}
