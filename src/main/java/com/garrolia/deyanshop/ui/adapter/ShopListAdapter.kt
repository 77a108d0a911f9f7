/*
 * Renders goods as rows showing an image, name, price, struck-through market price and sales
 * count. Unlike the company list adapter, it sets no click handlers and always shows real prices.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

import java.text.DecimalFormat

class ShopListAdapter(private val mContext: Context, private val mData: List<GoodsBean>, private val mType: Int) : BaseAdapter() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Each call inflates a new row, attached to parent only for layout params, and convertView
        // is not consulted.
        val itemView = this.mInflater.inflate(R.layout.shop_list_list_item, parent, false)
        val shopImg = itemView.findViewById<ImageView>(R.id.shop_list_item_img)
        val shopTitle = itemView.findViewById<TextView>(R.id.shop_list_item_title)
        val shopMarkPrice = itemView.findViewById<TextView>(R.id.shop_list_item_mark_price)
        val shopPrice = itemView.findViewById<TextView>(R.id.shop_list_item_price)
        val shopSaleCount = itemView.findViewById<TextView>(R.id.shop_list_item_sale_count)


        val bean = mData[position]


        // The image path is the base image host plus the goods' src, with no size query string.
        val path1 = HttpUtils.BASE_IMG_URL + "/" + bean.src
        Glide.with(mContext)
                .load(path1)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(shopImg)

        shopTitle.text = bean.name
        val df = DecimalFormat("#0.00")
        // The price is shown as a bare two-decimal number with no currency sign, so 9.9 becomes
        // "9.90", while the market price gets a "￥" prefix.
        shopPrice.text = df.format(bean.min_price).toString()
        shopMarkPrice.text = "￥" + df.format(bean.market_price)
        val paint1 = shopMarkPrice.paint
        // Setting flags replaces all other paint flags with strike-through, so anti-aliasing is
        // set again afterward.
        paint1.flags = Paint.STRIKE_THRU_TEXT_FLAG
        paint1.isAntiAlias = true
        // The sales count is wrapped in fixed text, so 15 shows "已拼15件".
        shopSaleCount.text = "已拼" + bean.sales_volume + "件"


        return itemView
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        // The goods id, not the position, serves as the row id.
        return mData[position].id.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }
}
