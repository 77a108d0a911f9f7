/*
 * Supplies the grid cells of a home page, where each cell shows a SellerBean logo in a circular
 * image with the seller's name below it. getView inflates a new cell on every call. It loads the
 * logo URL without the size query that the goods adapters append.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils
import de.hdodenhof.circleimageview.CircleImageView

//平台或是商家首页九宫格的适配
class HomeGridAdapter(context: Context, data: List<SellerBean>) : BaseAdapter() {
    private val mContext: Context = context
    private val mInflater = LayoutInflater.from(context)
    private val mData = data
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val itemView = mInflater.inflate(R.layout.home_shop_show_grid_item, null)
        val typeImg = itemView.findViewById<CircleImageView>(R.id.home_shop_show_grid_item_img)
        val typeTxt = itemView.findViewById<TextView>(R.id.home_shop_show_grid_item_title)
        val data = mData[position]
        // Views are filled only for a non-null entry; otherwise the cell keeps its layout
        // defaults.
        data?.let {
            Glide.with(mContext).load(HttpUtils.BASE_IMG_URL + "/" + data.logo)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.mipmap.ic_loading)
                    .error(R.mipmap.ic_load_error)
                    .centerCrop()
                    .dontAnimate()
                    .into(typeImg)
            typeTxt.text = data.name
        }
        return itemView
    }
    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getCount(): Int {
        // The grid shows at most eight cells: 12 sellers give 8, 5 sellers give 5, and getView is
        // only asked for positions below this count.
        if (mData.size > 8){
            return 8
        }
        else{
            return mData.size
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
