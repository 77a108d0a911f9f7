/*
 * Shows a horizontal strip of photo thumbnails from path strings, loading each one with Picasso. A
 * path that names an existing local file is loaded from disk; any other path becomes a server URL
 * built from the HttpUtils constants. Taps go to the listener set through setOnItemClickListener,
 * together with the tapped position, and the parent row uses this to open the full image.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils
import com.squareup.picasso.Picasso
import java.io.File

class PublishCommentChildAdapter(context: Context, data: List<String?>) : RecyclerView.Adapter<PublishCommentChildAdapter.MyHolder>() {

    private var mInflater: LayoutInflater = LayoutInflater.from(context)

    private var mData: MutableList<String?> = mutableListOf()
    private var mClickListener: BaseRecyclerAdapter.OnItemClickListener? = null
    private var mContext: Context? = null

    init {
        if (data.isNotEmpty()) {
            mData.addAll(data)
        }
        mContext = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = mInflater.inflate(R.layout.adapter_publish_comments_item_child, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val s1 = mData[position]
        if (null != s1) {
            holder.img?.scaleType = ImageView.ScaleType.CENTER_CROP
            // Local files load directly, anything else is treated as a server image path
            if (File(s1).exists()) {
                Picasso.get().load(Uri.fromFile(File(s1))).into(holder.img)
            } else {
                // For a path p, the URL is BASE_IMG_URL, then "/", then p, then "?", then
                // BASE_IMG_CONFIG_600.
                Picasso.get().load(HttpUtils.BASE_IMG_URL + "/" + s1 + "?" + HttpUtils.BASE_IMG_CONFIG_600).into(holder.img)
            }
        } else {
            // Cancelling the request stops a load started for an earlier bind of this recycled
            // view from landing here later.
            holder.img?.let {
                Picasso.get().cancelRequest(it)
                it.setImageDrawable(null)
            }
        }
        // adapterPosition is read when the tap happens, so it stays correct if items have shifted
        // since binding.
        holder.img?.setOnClickListener { mClickListener?.onItemClick(it, holder.adapterPosition) }
    }

    fun setData(list: List<String?>?) {
        // A null or empty list is ignored and the current paths are kept.
        if (list != null && list.isNotEmpty()) {
            mData.clear()
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }

    fun getData(): List<String?> {
        // Returns the internal list rather than a copy.
        return mData
    }

    fun setOnItemClickListener(listener: BaseRecyclerAdapter.OnItemClickListener) {
        mClickListener = listener
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var img: ImageView? = view.findViewById(R.id.img)
    }
}
