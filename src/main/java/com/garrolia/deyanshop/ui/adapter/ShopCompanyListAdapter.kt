/*
 * Shows goods as rows with an image, name, current price and struck-through market price. Tapping
 * the row or its add-to-cart button opens the product detail screen. isShowPrice chooses between
 * real prices and a fixed text shown in both price fields. Clicks cast mContext to BaseActivity,
 * so the adapter must be built with such an activity as its context.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

import java.text.DecimalFormat

class ShopCompanyListAdapter(private val mContext: Context, private val mData: List<GoodsBean>, private val mType: Int, private val isShowPrice: Boolean) : BaseAdapter() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Each call inflates a fresh row. The parent is passed only for layout params, with
        // attachToRoot false.
        val itemView = this.mInflater.inflate(R.layout.shop_company_list_item, parent, false)
        val shopImg = itemView.findViewById<ImageView>(R.id.shop_list_item_img)
        val shopTitle = itemView.findViewById<TextView>(R.id.shop_list_item_title)
        val shopMarkPrice = itemView.findViewById<TextView>(R.id.shop_list_item_mark_price)
        val shopPrice = itemView.findViewById<TextView>(R.id.shop_list_item_price)
        val btnAddCar = itemView.findViewById<TextView>(R.id.btn_add_car)
        val rootView = itemView.findViewById<View>(R.id.root_view)

        val bean = mData[position]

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
        // When prices are hidden, both price fields show "认证得底价" instead of numbers. When prices
        // are shown, a min_price of 9.9, for example, prints "￥9.90".
        if (isShowPrice) {
            shopPrice.text = "￥" + df.format(bean.min_price)
            shopMarkPrice.text = "￥" + df.format(bean.market_price)
        } else {
            shopPrice.text = "认证得底价"
            shopMarkPrice.text = "认证得底价"
        }
        val paint1 = shopMarkPrice.paint
        // Assigning flags replaces every existing paint flag with strike-through, so anti-aliasing
        // has to be turned back on in the next line.
        paint1.flags = Paint.STRIKE_THRU_TEXT_FLAG
        paint1.isAntiAlias = true


        // The button and the whole row both open ProductDetailActivity with the same extras,
        // goodid and goodobject, read back through getItem at click time.
        btnAddCar.setOnClickListener {
            val bean1 = getItem(position) as GoodsBean
            val bundle1 = Bundle()
            bundle1.putInt("goodid", bean1.id)
            bundle1.putInt("goodobject", bean1.`object`)
            (mContext as BaseActivity).openActivity(ProductDetailActivity::class.java, bundle1)
        }

        rootView.setOnClickListener {
            val bean12 = getItem(position) as GoodsBean
            val bundle = Bundle()
            bundle.putInt("goodid", bean12.id)
            bundle.putInt("goodobject", bean12.`object`)
            (mContext as BaseActivity).openActivity(ProductDetailActivity::class.java, bundle)
        }

        return itemView
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        // Uses the goods id as the row id instead of the position.
        return mData[position].id.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }
}
