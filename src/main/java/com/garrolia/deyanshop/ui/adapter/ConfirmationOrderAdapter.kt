/*
 * Supplies list rows for ConfirmationOrderBean items, with getCount and getItem reading straight
 * from mData. getView builds each row by inflating item_confirmation_order, loading the bean's
 * image with Glide and copying the bean's text fields into the row's TextViews. The row position
 * doubles as the item id.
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
import com.garrolia.deyanshop.model.bean.ConfirmationOrderBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

class ConfirmationOrderAdapter//contetx为上下文，mData是传进来的数据，
//mInflater是布局渲染工具类
    (private val mContext: Context, private val mData: List<ConfirmationOrderBean>) : BaseAdapter() {
    // Built once in init from mContext and reused by every getView call.
    private val mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View

        // Each call inflates a fresh row with no parent and does not use convertView, so every
        // field below is set from scratch for the given position.
        view = mInflater.inflate(R.layout.item_confirmation_order, null)
        val mImg: ImageView = view.findViewById(R.id.confirmation_item_img)
        val mTitle: TextView = view.findViewById(R.id.confirmation_item_title)
        val mWeight: TextView = view.findViewById(R.id.confirmation_item_weight)
        val mColor: TextView = view.findViewById(R.id.confirmation_item_color)
        val mInfo: TextView = view.findViewById(R.id.confirmation_item_info)
        val mPrice: TextView = view.findViewById(R.id.confirmation_item_price)
        val mNumber: TextView = view.findViewById(R.id.confirmation_item_number)
        // The image URL joins HttpUtils.BASE_IMG_URL, a slash and the bean's img, so an img of
        // "a.png" loads BASE_IMG_URL + "/a.png".
        Glide.with(mContext)
            .load(HttpUtils.BASE_IMG_URL + "/" + mData.get(position).img)
            .into(mImg)

        mTitle.setText(mData.get(position).title)
        mWeight.setText(mData.get(position).weight)
        mColor.setText(mData.get(position).color)
        mTitle.setText(mData.get(position).title)
        mInfo.setText(mData.get(position).info)
        mPrice.setText(mData.get(position).price)
        mNumber.setText(mData.get(position).number)
        return view
    }

    override fun getItem(position: Int): Any {
        return mData.get(position)
    }

    //获取数据集中与指定索引对应的数据项ID
    override fun getItemId(position: Int): Long {
        // The id is just the position, so it does not stay with an item if the order of mData
        // changes.
        return position.toLong()
    }

    //获取数据集中元素的个数
    override fun getCount(): Int {
        return mData.size
    }
}
