/*
 * Binds GoodsBean items into free-buy cards: picture, name, price, sold count and an invite label.
 * Binding follows the card adapter pattern, with a 600-config image, a loading placeholder and an
 * error picture. It adds text on the invite view built from free_people. The base adapter gets the
 * holder type and the adapter_free_buy_item layout.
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

class FreeBuyAdapter(context: Context, data: MutableList<GoodsBean>) : BaseRecyclerAdapter<GoodsBean, FreeBuyAdapter.MyHolder>(context, data) {

    /**
     * Tells BaseRecyclerAdapter which holder type to use for this list.
     */
    override fun createHolderClass(): Class<MyHolder> = MyHolder::class.java

    override fun bindData(holder: MyHolder, position: Int, item: GoodsBean) {
        // For item.src "c.jpg" the URL is BASE_IMG_URL + "/c.jpg?" + BASE_IMG_CONFIG_600. The
        // placeholder shows while loading, and the error picture shows if loading fails.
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
        // sales_volume 7 becomes "已拼7件". Safe calls leave the view alone if it is missing.
        holder.count?.setText("已拼" + item.sales_volume + "件")

        // free_people 3 gives "邀请3人免单". Only the text is set here, and no click handler is
        // attached.
        holder.btn_invite?.setText("邀请" + item.free_people + "人免单")
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.adapter_free_buy_item


    /**
     * Looks up all five views once when the holder is made. Any missing id leaves its field null,
     * and bindData then skips it.
     */
    class MyHolder(v: View) : BaseViewHolder(v) {

        var btn_invite: TextView? = null
        var img: ImageView? = null
        var name: TextView? = null
        var price: TextView? = null
        var count: TextView? = null

        init {
            btn_invite = v.findViewById<TextView>(R.id.btn_invite)
            img = v.findViewById<ImageView>(R.id.shop_list_item_img)
            name = v.findViewById<TextView>(R.id.shop_list_item_title)
            price = v.findViewById<TextView>(R.id.shop_list_item_price)
            count = v.findViewById<TextView>(R.id.shop_list_item_sale_count)
        }
    }
}
