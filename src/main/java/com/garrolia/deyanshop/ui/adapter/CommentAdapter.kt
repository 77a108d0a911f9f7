/*
 * Renders a comment list. Each row shows the author's name and avatar, the time, the text, the
 * chosen spec and, when enabled, a grid of the comment's images through CommentImgAdapter. The
 * adapter works on the caller's MutableList itself, so setData, appendToList and clear change that
 * very list and then call notifyDataSetChanged to redraw.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.model.bean.CommentBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.JsonStringUtils

/**
 * isImg defaults to true; passing false leaves every image grid without an adapter.
 */
class CommentAdapter(context: Context, data: MutableList<CommentBean>,isImg:Boolean = true) : BaseAdapter() {
    private var mData: MutableList<CommentBean>
    private var mContext: Context
    private var mInflater: LayoutInflater
    private var isPic: Boolean = true

    init {
        mContext = context
        mData = data
        isPic = isImg
        mInflater = LayoutInflater.from(mContext)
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

    /**
     * Rows are inflated fresh each time, so the grid adapter and avatar need no reset from an
     * earlier comment.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        view = mInflater.inflate(R.layout.item_comment, null)
        val username = view.findViewById<TextView>(R.id.comment_username) as TextView
        val userimg = view.findViewById<ImageView>(R.id.comment_userimg) as ImageView
        val time = view.findViewById<TextView>(R.id.comment_time)
        val context = view.findViewById<TextView>(R.id.comment_content)
        val specific = view.findViewById<TextView>(R.id.comment_goods)
        val commentGridView = view.findViewById<GridView>(R.id.shop_show_comment_img_list) as GridView

        // A comment with anonymous 1 shows the anonymous label and the default header icon,
        // whatever name or avatar it carries.
        if (mData[position].anonymous == 1) {
            username.text = "匿名用户"
            Glide.with(mContext)
                    .load(R.mipmap.default_header_icon)
                    .skipMemoryCache(false)//使用内存缓存
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(userimg)
        } else {
            // An empty name falls back to a masked phone number, and phone!! throws if that phone
            // is null. A null name is not equal to empty, so it takes the else branch and leaves
            // the name blank.
            if (mData[position].name == "") {
                username.text =JsonStringUtils.phoneVague(mData[position].phone!!)
            } else {
                username.text = mData[position].name
            }
            // An empty avatar path shows the default icon; any other path loads from the server
            // with the 100 size setting.
            if (mData[position].avatar == "") {
                Glide.with(mContext)
                        .load(R.mipmap.default_header_icon)
                        .skipMemoryCache(false)//使用内存缓存
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(userimg)
            } else {
                Glide.with(mContext)
                        .load(HttpUtils.BASE_IMG_URL + "/" + mData[position].avatar+ "?${HttpUtils.BASE_IMG_CONFIG_100}")
                        .skipMemoryCache(false)//使用内存缓存
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(userimg)
            }
        }

        time.text = mData[position].created_at
        context.text = mData[position].content
        specific.text = mData[position].spec

        // With no image list, or with isPic false, the grid gets no adapter and stays empty.
        if (isPic && mData[position].image != null) {
            commentGridView.adapter = CommentImgAdapter(mContext, mData[position].image!!)
        }
        return view
    }

    fun setData(list: List<CommentBean>){
        // An empty list is ignored, so setData(emptyList()) keeps the old rows; call clear to
        // empty the list instead.
        if (list.size>0){
            mData.clear()
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }

    fun appendToList(list: List<CommentBean>){
        if (list.size>0){
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }

    fun clear(){
        mData.clear()
        notifyDataSetChanged()
    }
}
