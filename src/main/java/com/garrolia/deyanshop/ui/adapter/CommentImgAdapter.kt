/*
 * Shows comment image paths as a grid or list of thumbnails and opens the tapped one full size.
 * getView builds a cell, loads the 250-config thumbnail into it with Glide and sets a tap handler.
 * The handler sends the same path to ImageActivity. getCount, getItem and getItemId all read the
 * one list by position.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.ui.activity.ImageActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

class CommentImgAdapter(context: Context, data: MutableList<String>) : BaseAdapter() {

    private val mContext: Context = context
    /**
     * Stored by reference, so the caller's later edits to this list show once the adapter is
     * refreshed.
     */
    private val mData: MutableList<String> = data
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v: View = mInflater.inflate(R.layout.item_comment_img, null)

        val mImg: ImageView = v.findViewById(R.id.item_comment_imgview)
        // For a path "a.jpg" the request is BASE_IMG_URL + "/a.jpg?" + BASE_IMG_CONFIG_250. The
        // memory cache stays on and the source image is kept on disk.
        Glide.with(mContext).load(HttpUtils.BASE_IMG_URL + "/" + mData[position]+"?" + HttpUtils.BASE_IMG_CONFIG_250).skipMemoryCache(false).centerCrop().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImg)

        // Tapping an image opens it in the full-size image viewer
        mImg.setOnClickListener {
            val bundle: Bundle = Bundle()
            // The bare path, not the built URL, goes under "imgPath". The context must be a
            // BaseActivity, or the cast below throws on tap.
            bundle.putString("imgPath", mData[position])
            (mContext as BaseActivity).openActivity(ImageActivity::class.java, bundle)
        }

        return v
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }

}
