/*
 * Shows a list of goods in a RecyclerView, one row per GoodsBean: the row's image is loaded by
 * Glide from HttpUtils.BASE_IMG_URL joined with the item's src, then its name, its min_price and
 * its market_price are shown, the last with a ￥ prefix and struck through. The adapter keeps its
 * own list in mData, filled once from the constructor and replaced later only through setData. A
 * tap on a row's root view goes to the listener given to setOnItemClickListener, along with the
 * row's current adapter position.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.StrinngUtils

class ShopNameListChildAdapter(context: Context, data: List<GoodsBean>, type: Int) : RecyclerView.Adapter<ShopNameListChildAdapter.MyHolder>() {
    private var mContext = context
    private val mInflater: LayoutInflater
    /**
     * Holds its own ArrayList filled by addAll, so adding to or removing from the caller's list
     * later does not change the rows.
     */
    private val mData: MutableList<GoodsBean>

    /**
     * Stays null until setOnItemClickListener is called, and until then row taps are ignored.
     */
    private var mClickListener: BaseRecyclerAdapter.OnItemClickListener? = null
    init {
        mInflater = LayoutInflater.from(mContext)
        mData = ArrayList()
        //有数据传入，将数据添加到列表中
        if (!data.isEmpty()) {
            mData.addAll(data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view: View = mInflater.inflate(R.layout.shop_name_list_child_item, parent, false)
        return MyHolder(view)
    }

    /**
     * Throws IndexOutOfBoundsException if pos is outside 0 until getItemCount().
     */
    fun getItem(pos: Int): GoodsBean {
        return mData[pos]
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val data: GoodsBean = mData[position]
        Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + data.src)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(holder.img);
        holder.name?.text = data.name
        holder.price?.text = StrinngUtils.format(data.min_price)
        // Assigning flags replaces every flag of the paint with strike-through alone, so
        // anti-aliasing has to be turned on again on the next line.
        holder.pricePre?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG
        holder.pricePre?.paint?.isAntiAlias = true
        holder.pricePre?.text = "￥" + StrinngUtils.format(data.market_price)

        // The position is read when the row is tapped, not captured at bind time, so it follows
        // items that have moved; it is NO_POSITION (-1) while the holder is not bound.
        holder.root?.setOnClickListener {
            mClickListener?.onItemClick(it, holder.adapterPosition)
        }
    }

    //更新数据
    fun setData(list: List<GoodsBean>?) {
        // A null or empty list is ignored and the current rows stay; any other list replaces all
        // rows and redraws them.
        if (list != null && list.size > 0) {
            mData.clear()
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }

    fun setOnItemClickListener(listener: BaseRecyclerAdapter.OnItemClickListener) {
        mClickListener = listener
    }

    /**
     * Each view is looked up once per holder; the bind code reaches name, price, pricePre and root
     * through safe calls.
     */
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var img: ImageView? = itemView.findViewById(R.id.shop_list_item_img)
        var name: TextView? = itemView.findViewById(R.id.shop_list_item_title)
        var price: TextView? = itemView.findViewById(R.id.shop_list_item_price)
        var pricePre: TextView? = itemView.findViewById(R.id.shop_list_item_price_)
        var root:View? = itemView.findViewById(R.id.root_view)
    }

}
