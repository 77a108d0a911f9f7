/*
 * Backs a list-style AdapterView of GoodsBean items for a platform or shop home page. getView
 * inflates a fresh item view on every call and sizes the image from the screen width. It then
 * loads the picture and shows the name, minimum price, struck-through market price and group sales
 * count. getItem and getItemId map straight to the list position.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.graphics.Paint
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.StrinngUtils

//平台或是商家首页的商品适配
class HomeGoodsAdapter(val mContext: Context, val mData: MutableList<GoodsBean>): BaseAdapter() {
    private val mInflater = LayoutInflater.from(mContext)
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is not reused, so every call inflates the layout and looks up its views
        // again.
        val itemView = mInflater.inflate(R.layout.home_shop_show_item, null)
        val typeImg = itemView.findViewById<ImageView>(R.id.home_one_shop_show_item_img)
        val typeTxt = itemView.findViewById<TextView>(R.id.home_one_shop_show_item_txt)
        val typePriceOne = itemView.findViewById<TextView>(R.id.home_one_shop_show_item_price_one)
        val typePriceOne_ = itemView.findViewById<TextView>(R.id.home_one_shop_show_item_price_one_)
        val typeNumTxt = itemView.findViewById<TextView>(R.id.home_one_shop_show_item_num)
        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)
        val width = outMetrics.widthPixels
        var layoutParams = typeImg.layoutParams
        // Image height is half the screen width minus 20 pixels; e.g. a screen 1080 px wide gives
        // 520 px.
        layoutParams.height = (width * 0.5 - 20).toInt()
        typeImg.layoutParams = layoutParams
        Glide.with(mContext).load(HttpUtils.BASE_IMG_URL + "/" + mData[position].src + "?" + HttpUtils.BASE_IMG_CONFIG_600)
                .placeholder(R.mipmap.ic_loading)
                .skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.mipmap.ic_load_error).centerCrop().dontAnimate().into(typeImg)

        typeTxt.text = mData[position].name
        typePriceOne.text = "￥" + StrinngUtils.format(mData[position].min_price)
        if (typePriceOne_ != null){
            // Assigning flags replaces every other paint flag with strike-through alone, which is
            // why anti-aliasing is switched back on right after.
            typePriceOne_.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG
        }
        if (typePriceOne_ != null){
            typePriceOne_.paint?.isAntiAlias = true
        }
        typePriceOne_.text = "￥" + StrinngUtils.format(mData[position].market_price)
        typeNumTxt.text = "已拼" + mData[position].sales_volume + "件"
        return itemView
    }

    override fun getItem(position: Int): GoodsBean {
        return mData[position]
    }

    override fun getCount(): Int {
        return mData.size
    }

    override fun getItemId(position: Int): Long {
        // The row id is just the position, so ids shift when items are inserted or removed.
        return position.toLong()
    }

}
