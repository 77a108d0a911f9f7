/*
 * Binds a list of GoodsBean into recycler cards showing a picture, name, price and sold-count
 * label. The base adapter is given the holder type and layout id. bindData then fills one MyHolder
 * per item. The image uses the 600-config URL, with a loading placeholder and an error picture.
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

class DivisionCardAdapter(context: Context, data: MutableList<GoodsBean>) : BaseRecyclerAdapter<GoodsBean, DivisionCardAdapter.MyHolder>(context, data) {

    /**
     * Tells BaseRecyclerAdapter which holder type this adapter uses.
     */
    override fun createHolderClass(): Class<MyHolder> = MyHolder::class.java

    override fun bindData(holder: MyHolder, position: Int, item: GoodsBean) {
        // For item.src "b.png" the URL is BASE_IMG_URL + "/b.png?" + BASE_IMG_CONFIG_600.
        // dontAnimate stops a fade, so recycled cards swap images at once.
        Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + item.src + "?" + HttpUtils.BASE_IMG_CONFIG_600)
                .placeholder(R.mipmap.ic_loading)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(holder.img)
        // Safe calls skip any view the layout lacks instead of throwing.
        holder.name?.setText(item.name)
        // min_price is shown only in the form StrinngUtils.format returns.
        holder.price?.setText(StrinngUtils.format(item.min_price))
        // The label wraps sales_volume, so 12 gives "已拼12件".
        holder.count?.setText("已拼" + item.sales_volume + "件")
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.adapter_free_car_division_item


    /**
     * Finds the four views once per holder, so binding never searches the layout again. Each stays
     * null if its id is missing from the layout.
     */
    class MyHolder(v: View) : BaseViewHolder(v) {

        var img: ImageView? = null
        var name: TextView? = null
        var price: TextView? = null
        var count: TextView? = null

        init {
            img = v.findViewById<ImageView>(R.id.shop_list_item_img)
            name = v.findViewById<TextView>(R.id.shop_list_item_title)
            price = v.findViewById<TextView>(R.id.shop_list_item_price)
            count = v.findViewById<TextView>(R.id.shop_list_item_sale_count)
        }
    }
}
