/*
 * Backs the review form for an order, one row per ordered item, where each row has the product
 * image, a star rating, a text box, an anonymous toggle and a horizontal strip of chosen photos.
 * mData holds the order items and mList holds one CommentBean per row at the same index; setData
 * fills mList with defaults, and the row listeners write each edit back into it. upLoadList
 * exposes that list for sending. The context is cast to BaseActivity for image loading and
 * navigation, and to PublishCommentView for photo picking. The picker calls selectImg with the row
 * position, and the host is expected to hand the chosen paths back through setItemLocalImgUrls.
 * The row listeners index mList by adapter position, so setData has to run before the user edits
 * any row.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.bean.CommentBean
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.ui.activity.ImageActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.view.PublishCommentView

class PublishCommentAdapter(context: Context, data: List<OrderDetails>) : RecyclerView.Adapter<PublishCommentAdapter.MyHolder>() {

    private var mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mData: MutableList<OrderDetails> = mutableListOf()

    /**
     * Per-row review state, parallel to mData by index.
     */
    private var mList: MutableList<CommentBean> = mutableListOf()

    private var mContext: Context? = context

    /**
     * Returns mList itself rather than a snapshot, so it reflects edits made after it is read.
     */
    val upLoadList: List<CommentBean>
        get() = mList

    init {
        // The constructor fills only mData; mList stays empty until setData runs.
        if (data.isNotEmpty()){
            mData.addAll(data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = mInflater.inflate(R.layout.adapter_publish_comments_item, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = mData[position]
        if (null != item){
            (mContext as BaseActivity).setImageViewUrlImage(item.img,holder.img!!)
            holder.selectImg?.setOnClickListener { (mContext as PublishCommentView).selectImg(holder.adapterPosition) }
            // Clearing the strip first stops a recycled holder from showing the previous row's
            // photos when this item has none.
            holder.grid?.adapter = null
            if (null != item.imgPath){
                item.imgPath?.let {
                    if (it.isNotEmpty()){
                        // A fresh child adapter is created on every bind; it starts empty and
                        // receives this item's paths at setData below.
                        val adapter = PublishCommentChildAdapter(mContext!!,ArrayList())
                        val manager = LinearLayoutManager(mContext)
                        manager.orientation = LinearLayoutManager.HORIZONTAL

                        holder.grid?.layoutManager = manager
                        holder.grid?.adapter = adapter
                        adapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
                            override fun onItemClick(itemView: View, pos: Int) {
                                val bundle = Bundle()
                                // pos is the index within the child strip, and the child strip was
                                // filled from this same imgPath list.
                                bundle.putString("imgPath", item.imgPath!![pos])
                                (mContext as BaseActivity).openActivity(ImageActivity::class.java, bundle)
                            }
                        })
                        adapter.setData(it)
                    }
                }
            }
            // At most three images per item: hide the picker once the limit is reached
            if (null != item.imgPath && item.imgPath!!.size >= 3) {
                holder.selectImg?.visibility = View.GONE
            } else {
                holder.selectImg?.visibility = View.VISIBLE
            }

            // getOrNull lets a row bind before setData has built mList, leaving the views as they
            // are.
            val saved = mList.getOrNull(position)
            // Listeners are detached before the saved values are written, so a recycled holder's
            // old watcher cannot fire on setText and write into mList. Removing the tagged watcher
            // also keeps watchers from piling up on the reused EditText.
            holder.rat?.onRatingBarChangeListener = null
            (holder.et?.tag as? TextWatcher)?.let { holder.et?.removeTextChangedListener(it) }
            if (null != saved) {
                // A null star leaves whatever rating the recycled view last showed.
                saved.star?.let { holder.rat?.rating = it.toFloat() }
                holder.tvAnonymous?.isSelected = saved.anonymous == 1
                holder.et?.setText(saved.contents)
            }

            holder.rat?.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
                override fun onRatingChanged(bar: RatingBar?, f: Float, z: Boolean) {
                        // The rating is truncated, so 3.5 stars is stored as 3.
                        mList[holder.adapterPosition].star = f.toInt()
                }
            }

            holder.tvAnonymous?.setOnClickListener {
                holder.tvAnonymous?.isSelected  = !holder.tvAnonymous?.isSelected!!
                val bean = mList[holder.adapterPosition]
                // Selected maps to 1 and unselected to 0, matching how bind reads it back.
                bean.anonymous = if (holder.tvAnonymous?.isSelected!!) { 1 } else { 0 }
            }

            val watcher = object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                    // The whole current text is stored on every change, not just the delta.
                    mList[holder.adapterPosition].contents = charSequence.toString()
                }

                override fun afterTextChanged(editable: Editable?) {

                }
            }
            holder.et?.addTextChangedListener(watcher)
            // The tag keeps this watcher so the next bind of this holder can remove it.
            holder.et?.tag = watcher
        }
    }

    fun setData(list: List<OrderDetails>) {
        // An empty list is ignored, and both mData and mList keep their old contents.
        if (list.isNotEmpty()) {
            mData.clear()
            mData.addAll(list)
            notifyDataSetChanged()
        }
        if (list.isNotEmpty()){
            mList.clear()
            // Each row starts with star 5, anonymous 0 and empty contents, replacing any earlier
            // input.
            for (i in mData.indices) {
                var bean = CommentBean()
                bean.anonymous = 0
                bean.contents = ""
                bean.star = 5
                mList.add(bean)
            }
        }
    }

    fun setItemLocalImgUrls(selectPosition: Int, imgLocalUrls: MutableList<String>) {
        // When there are no photos yet, the caller's list becomes the row's list. Otherwise the
        // new paths are appended, so 2 existing plus 2 new gives 4.
        if (mData[selectPosition].imgPath == null) {
            mData[selectPosition].imgPath = imgLocalUrls
        } else if (null != mData[selectPosition].imgPath) {
            val upLoadUrls = mData[selectPosition].imgPath
            upLoadUrls?.addAll(imgLocalUrls)
        }
        // Rebinding every row rebuilds the strip and re-applies the three-photo picker visibility.
        notifyDataSetChanged()
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var img: ImageView? = view.findViewById(R.id.publish_comment_img)
        var rat: RatingBar? = view.findViewById(R.id.publish_comment_rat)
        var et: EditText? = view.findViewById(R.id.publish_comment_edt)
        var grid: RecyclerView? = view.findViewById(R.id.publish_comment_img_list)
        var selectImg: ImageView? = view.findViewById(R.id.select_img_big)
        var tvAnonymous: ImageView?= view.findViewById(R.id.publish_comment_anonymous)
    }
}
