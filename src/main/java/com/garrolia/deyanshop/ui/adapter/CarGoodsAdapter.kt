/*
 * Binds a list of GoodsBean items to inflated item views, each showing a Glide-loaded image, the
 * name, a price with two decimals and a sales figure. Each getView call looks up the screen width
 * and sets the image's height from it, so the cards scale with the display.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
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

import java.text.DecimalFormat

/**
 * Positions index straight into mData, and getItemId returns the position itself.
 */
class CarGoodsAdapter(val mContext: Context, val mData: List<GoodsBean>) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getCount(): Int {
        return mData.size
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = mInflater.inflate(R.layout.item_car_show_goods, null)
        val item_car_img = view.findViewById<ImageView>(R.id.item_car_img)

        val item_car_name = view.findViewById<TextView>(R.id.item_car_name)
        val item_car_price = view.findViewById<TextView>(R.id.item_car_price)
        val item_car_sales = view.findViewById<TextView>(R.id.item_car_sales)

        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)

        val params = item_car_img.layoutParams
        // Height is half the screen width minus 20 pixels, truncated by toInt(); for example, a
        // 1080 px wide screen gives 540 - 20 = 520 px.
        params.height = (dm.widthPixels * 0.5 - 20).toInt()
        item_car_img.layoutParams = params

        // The URL is the base, a slash, the item's src, then the 600 config as the query string.
        // Glide shows ic_loading while fetching and ic_load_error on failure, keeps the source in
        // the disk cache and crops to fill the resized view.
        Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + mData[position].src + "?" + HttpUtils.BASE_IMG_CONFIG_600)
                .placeholder(R.mipmap.ic_loading)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(item_car_img)
        item_car_name.text = mData[position].name
        // The pattern #0.00 gives at least one integer digit and exactly two decimals, so 5
        // becomes 5.00 and 0.5 becomes 0.50.
        val df = DecimalFormat("#0.00")
        item_car_price.text = "￥" + df.format(mData[position].price)
        // The parentheses make snum + vxs evaluate before the result is joined to the label.
        item_car_sales.text = "销量: " + (mData[position].snum + mData[position].vxs)
        return view
    }
}
