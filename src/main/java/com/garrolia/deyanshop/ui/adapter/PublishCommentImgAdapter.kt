/*
 * Feeds an AdapterView with one image per string in mData, loading each with Glide, center-cropped
 * and cached on disk. The list is fixed at construction, and each position serves as its own item
 * id.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.ui.activity.R

class PublishCommentImgAdapter(private val mContext: Context, private val mData: List<String>) : BaseAdapter() {

    private var mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        // A new view is inflated on every call, without using convertView.
        convertView = mInflater.inflate(R.layout.item_publish_comment_img, null)
        val imageView = convertView.findViewById<ImageView>(R.id.item_publish_comment_imgview)
        // skipMemoryCache(false) keeps the memory cache in use, and SOURCE stores the originally
        // fetched data on disk.
        Glide.with(mContext).load(mData[position]).skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().into(imageView)
        return convertView
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }
}
