/*
 * Feeds a grid of TypeBean entries, where each getView inflates item_home_enterprise_grid, loads
 * the bean's src image through Glide under HttpUtils.BASE_IMG_URL and shows its name. Unlike a
 * position-based adapter, getItemId returns the bean's own id.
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

/**
 * 九宫格类型选择
 */
class EnterpriseTypeAdapter(val mContext: Context, val mData: List<TypeBean>) : BaseAdapter() {
    private val mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View

        view = mInflater.inflate(R.layout.item_home_enterprise_grid, null)
        val mImg: ImageView = view.findViewById(R.id.home_two_grid_item_img)
        val mText: TextView = view.findViewById(R.id.home_two_grid_item_text)

        // Shows ic_loading until the image arrives and ic_load_error if loading fails, keeps the
        // source image in the disk cache, crops it centered to fill the view and shows it without
        // the fade animation.
        Glide.with(mContext)
            .load(HttpUtils.BASE_IMG_URL + "/" + mData.get(position).src)
            .skipMemoryCache(false)//不跳过内存缓存
            .diskCacheStrategy(DiskCacheStrategy.SOURCE) //原始图片
            .placeholder(R.mipmap.ic_loading)
            .error(R.mipmap.ic_load_error)
            .centerCrop() //居中剪切
            .dontAnimate()
            .into(mImg)

        mText.setText(mData.get(position).name)
        return view
    }


    override fun getItem(position: Int): Any {
        return mData.get(position)
    }

    //获取数据集中与指定索引对应的数据项ID
    override fun getItemId(position: Int): Long {
        // Converts the bean's id to Long, so two beans sharing an id report the same item id.
        return mData.get(position).id.toLong()
    }

    //获取数据集中元素的个数
    override fun getCount(): Int {
        return mData.size
    }
}
