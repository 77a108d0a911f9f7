/*
 * Lists collected sellers with an edit mode in which each row shows a checkbox image. Selection
 * lives in map, not in the views. Clicks write the seller id or -1 at the row's index,
 * setSelectAll rebuilds map, and getSelectIds joins the chosen ids into one string.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

class ShopNameCollectionListAdapter(context:Context,list: MutableList<SellerBean>) : BaseRecyclerAdapter<SellerBean,ShopNameCollectionListAdapter.MyHolder>(context,list){

    /**
     * One entry per row at the same index: -1 means unselected, otherwise the seller id. setData,
     * appendToList and setSelectAll keep its size equal to the row count.
     */
    val map:MutableList<Int> = mutableListOf()
    private var isEdit:Boolean = false
    private var isSelectAll:Boolean = false

    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.adapter_shop_name_collection_list
    }

    /**
     * Collects each entry that is not -1 in row order and drops the last trailing comma. For map
     * [-1, 7, 12] it returns "7,12", and with nothing chosen it returns an empty string.
     */
    fun getSelectIds():String{
        var buffer= StringBuffer()
        for (i in 0 until map.size){
            if(map[i]!=-1){
                buffer.append("${map[i]},")
            }
        }
        if(buffer.contains(","))
            buffer.deleteCharAt(buffer.lastIndexOf(","))
        return buffer.toString()
    }

    /**
     * Replacing the rows clears every selection, since each new row starts at -1.
     */
    override fun setData(list: List<SellerBean>) {
        super.setData(list)
        map.clear()
        if(mData!=null&&mData.size>0){
            for(i in 0 until mData.size){
                map.add(-1)
            }
        }
    }

    override fun appendToList(list: List<SellerBean>) {
        super.appendToList(list)
        if(list.size>0){
            for(i in 0 until list.size){
                map.add(-1)
            }
        }
    }

    /**
     * Builds map again from mData so its size matches the rows. True stores each seller's id and
     * false stores -1 everywhere, and the full redraw then updates every checkbox.
     */
    fun setSelectAll(boo:Boolean){
        isSelectAll=boo
        map.clear()
        for(item in mData) map.add(if(boo) item.id else -1)
        notifyDataSetChanged()
    }

    fun setEdit(boo:Boolean){
        isEdit = boo
        notifyDataSetChanged()
    }

    override fun bindData(holder: MyHolder, position: Int, item: SellerBean) {
        // The image call on the next line casts mContext to BaseActivity, so the adapter must be
        // created with such an activity or binding throws ClassCastException.
        holder.tv_name?.text = item.name
        (mContext as BaseActivity).setImageViewUrlImage(HttpUtils.BASE_IMG_URL + "/" + item.src+ "?" +HttpUtils.BASE_IMG_CONFIG_600, holder.img!!)
        // The listener reads adapterPosition at click time, so it writes to the row's current
        // index even if rows have moved since this bind.
        holder.imgChb?.setOnClickListener{
            holder.imgChb?.isSelected=!holder.imgChb!!.isSelected
            if(holder.imgChb?.isSelected!!){
                map.set(holder.adapterPosition,getItem(holder.adapterPosition).id)
            }else{
                map.set(holder.adapterPosition,-1)
            }
        }
        // Each bind shows the checkbox from the row's entry in map. It does not write to map.
        holder.imgChb?.isSelected=map[position]!=-1
        holder.imgChb?.visibility=if(isEdit) View.VISIBLE else View.GONE
        // Leaving edit mode only unchecks the view. The ids stay in map, so getSelectIds still
        // returns them.
        if(!isEdit)
            holder.imgChb?.isSelected=false
    }

    class MyHolder(item:View):BaseViewHolder(item){
        var tv_name: TextView? = null
        var img:ImageView?=null
        var imgChb:ImageView?=null
        init {
            tv_name=item.findViewById(R.id.tv_name)
            img=item.findViewById(R.id.img)
            imgChb=item.findViewById(R.id.chb_item_select)
        }
    }
}
