/*
 * Feeds a grid of category tiles from a list of TypeBean, where each tile shows the item's name
 * and an image loaded by Glide.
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
import com.garrolia.deyanshop.model.bean.TypeBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

class ClassifyTypeAdapter(val mContext: Context,val mData: MutableList<TypeBean>) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    /**
     * A new tile is inflated on every call and convertView is never reused. The image URL is
     * BASE_IMG_URL, a slash, the item's src, then a question mark and the 300 size setting.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = mInflater.inflate(R.layout.classify_grid_item, null)
        val img = view.findViewById<ImageView>(R.id.home_two_grid_item_img)
        val txt = view.findViewById<TextView>(R.id.home_two_grid_item_text)
        Glide.with(mContext).load(HttpUtils.BASE_IMG_URL + "/" + mData[position].src + "?" + HttpUtils.BASE_IMG_CONFIG_300)
                .skipMemoryCache(false)//使用内存缓存
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)//缓存原图
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop().dontAnimate().into(img)
        txt.text = mData[position].name
        return view
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    /**
     * Row 0 reports its pid as the id and every other row reports its id. For example, an item at
     * position 0 with pid 4 and id 9 gives 4, while the same item at position 1 gives 9.
     */
    override fun getItemId(position: Int): Long {
        return if (position == 0) mData[position].pid.toLong() else mData[position].id.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }
}
