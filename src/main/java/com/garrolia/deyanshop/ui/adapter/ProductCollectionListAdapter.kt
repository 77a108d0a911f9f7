/*
 * Binds collected products into a recycler list with an edit mode that shows a selection image on
 * each row. Selection lives in map, not in the views. Tapping a row's image flips it and writes
 * the item id, or -1, into map at that row's adapter position, and every bind redraws the image
 * from map. setSelectAll rebuilds map for all rows, and getSelectIds joins the slots that are not
 * -1. setEdit switches the images' visibility and rebinds every row.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

/**
 * One row per collected product. map holds one slot per row: -1 means not selected, otherwise the
 * row's item id. setData, appendToList and setSelectAll keep map the same length as the data.
 */
class ProductCollectionListAdapter(context: Context, list: List<GoodsBean>) :
        BaseRecyclerAdapter<GoodsBean, ProductCollectionListAdapter.MyHolder>(context, list) {

    /*多个条目被选中*/
    val map: MutableList<Int> = ArrayList()

    override fun bindData(holder: MyHolder, position: Int, item: GoodsBean) {
        holder.tv_name?.text = item.name
        val url = HttpUtils.BASE_IMG_URL + "/" + item.src + "?" + HttpUtils.BASE_IMG_CONFIG_600
        (mContext as BaseActivity).setImageViewUrlImage(url, holder.img!!)
        // The listener reads adapterPosition when the tap happens, not the bound position, so a
        // recycled holder writes to the row it shows now. map must already have a slot at that
        // index.
        holder.chb?.setOnClickListener {
            holder.chb?.isSelected = !(holder.chb?.isSelected!!)
            if (holder.chb?.isSelected!!) {
                //现在的状态是选中状态
                map[holder.adapterPosition] = getItem(holder.adapterPosition).id
            } else {
                //现在的状态是未选中状态
                map[holder.adapterPosition] = -1
            }
        }
        holder.tv_price_one?.text = ("￥" + item.price)
        holder.tv_price_one_?.text = ("￥" + item.market_price)
        // The drawn checkbox state comes from map on every bind.
        holder.chb?.isSelected = map.getOrElse(position) { -1 } != -1
        holder.chb?.visibility = if (isEdit) (View.VISIBLE) else (View.GONE)
        // Outside edit mode the image is hidden and drawn unselected, but map keeps its ids, so
        // getSelectIds still reports earlier picks.
        if (!isEdit) {
            holder.chb?.isSelected = false
        }
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.product_collection_item
    }

    /**
     * Each holder looks up its views once; chb is the selection image, and its isSelected state is
     * the tick.
     */
    class MyHolder(item: View) : BaseViewHolder(item) {
        var tv_name: TextView? = item.findViewById(R.id.tv_name)
        var img: ImageView? = item.findViewById(R.id.img_logo)
        var tv_price_one: TextView? = item.findViewById(R.id.tv_price_one)
        var tv_price_one_: TextView? = item.findViewById(R.id.tv_price_one_)
        var chb: ImageView? = item.findViewById(R.id.img_item_select)

    }

    private var isEdit = false
    private var isSelectAll = false

    fun setEdit(isEdit: Boolean) {
        this.isEdit = isEdit
        notifyDataSetChanged()
    }

    /**
     * For ids 5 and 7, true gives map [5, 7] and false gives [-1, -1], whatever was picked before.
     */
    fun setSelectAll(isSelectAll: Boolean) {
        this.isSelectAll = isSelectAll
        map.clear()
        for (item in mData) map.add(if (isSelectAll) item.id else -1)
        notifyDataSetChanged()
    }

    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    /*选中条目的 id，以逗号分隔*/
    fun getSelectIds(): String {
        // For map [5, -1, 7] the loop builds "5,7," and the last comma is then removed, giving
        // "5,7". With nothing selected the buffer has no comma and is returned unchanged.
        val buffer = StringBuffer()
        for (i in map.indices) {
            if (map[i] != -1) {
                buffer.append(map[i].toString() + ",")
            }
        }
        if (buffer.contains(",")) {
            buffer.deleteCharAt(buffer.lastIndexOf(","))
        }
        return buffer.toString()
    }

    /**
     * Every slot is reset to unselected only when the new data is non-empty. With empty data, map
     * keeps its old slots.
     */
    override fun setData(list: List<GoodsBean>) {
        super.setData(list)
        if (mData != null && mData.size > 0) {
            map.clear()
            for (i in mData.indices) {
                map.add(-1)//新增的一个条目未选中-1  选中了保存 id
            }
        }
    }

    /**
     * One -1 slot is added per new item after the existing ones, so earlier selections keep their
     * indices.
     */
    override fun appendToList(list: List<GoodsBean>) {
        super.appendToList(list)
        if (list.size > 0) {
            for (i in list.indices) {
                map.add(-1)//新增的一个条目未选中-1  选中了保存 id
            }
        }
    }
}
