/*
 * Builds one row per order detail line: a product image loaded with Glide, the goods name, the
 * spec text, the quantity and the unit price. Each getView call inflates a fresh row and fills it
 * directly from the OrderDetails at that position.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

import java.text.DecimalFormat

public class OrderListItemAdapter(private val mContext: Context, private val mData: List<OrderDetails>, private val user_type: Int, private var status: Int) : BaseAdapter() {


    private val mInflater: LayoutInflater

    init {
        this.mInflater = LayoutInflater.from(mContext)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = mInflater.inflate(R.layout.item_order_detail, null)
        val img = view.findViewById<ImageView>(R.id.item_order_list_img)
        val goodname = view.findViewById<TextView>(R.id.item_order_list_goodname)
        val spec = view.findViewById<TextView>(R.id.item_order_list_spec)
        val num = view.findViewById<TextView>(R.id.item_order_list_num)
        val price = view.findViewById<TextView>(R.id.item_order_list_price)

        val details = mData[position]
        // The image URL is BASE_IMG_URL, a slash, and the detail's img path. A loading icon shows
        // until the image arrives and an error icon shows on failure. The source data is cached on
        // disk, and memory caching stays on.
        Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + details.img)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(img)
        goodname.text = details.goods_name
        spec.text = details.spec_key_name
        val df = DecimalFormat("#0.00")
        num.text = "X " + details.num
        // "#0.00" gives two decimals, so a price of 12 shows as "￥ 12.00".
        price.text = "￥ " + df.format(details.price)
        return view
    }

    override fun getItem(position: Int): OrderDetails {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        // A null id throws here through !!.
        return mData[position].id!!.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }
}
