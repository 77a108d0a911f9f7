/*
 * Shows a list of sellers. Each row has a logo, a name, an enter button and a nested horizontal
 * list of that seller's goods. Rows come from an internal copy of the data, and type -1 limits the
 * list to the first three sellers. Each bind builds a fresh child adapter for the nested list,
 * makes its item clicks open ProductDetailActivity, and then passes it the seller's goods. The
 * enter button opens BusinessActivity for that seller.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.ui.activity.BusinessActivity
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

class ShopNameListAdapter(context:Context,data:List<SellerBean>,type:Int) :
    RecyclerView.Adapter<ShopNameListAdapter.MyHolder>(){

    private var mContext:Context?=context
    private val mInflater: LayoutInflater? = LayoutInflater.from(context)
    /**
     * The adapter's own copy of the rows. The constructor, setData and appendToList add to it, and
     * the caller's list is not kept.
     */
    private val mData: MutableList<SellerBean> = arrayListOf()
    private var mClickListener: BaseRecyclerAdapter.OnItemClickListener? = null
    private var type:Int=0

    init {
        this.type=type
        if (!data.isEmpty()) {
            mData.addAll(data)
        }
    }

    /**
     * With type -1 the count is capped at three, so 5 sellers give 3 rows and 2 sellers give 2.
     * Any other type shows every seller.
     */
    override fun getItemCount(): Int {
        return if(type==-1){
            if(mData.size>3) 3 else mData.size
        }else{
            mData.size
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = mInflater?.inflate(R.layout.shop_name_list_item,parent,false)
        return MyHolder(view!!)
    }

    fun getItem(pos:Int) = mData[pos]

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        var bean = mData[position]
        Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + bean.logo+ "?" +HttpUtils.BASE_IMG_CONFIG_200)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(holder.img)
        holder.name?.text = bean.name
        // Opens the seller's page with its id under "sellerid" and the value 1 under
        // "selleridobject". mContext must be a BaseActivity or the cast throws.
        holder.btn?.setOnClickListener{
            var bundle=Bundle()
            bundle.putInt("sellerid",bean.id)
            bundle.putInt("selleridobject",1)
            (mContext as BaseActivity).openActivityBySingleTop(BusinessActivity::class.java,bundle)
        }

        // A new layout manager and child adapter are created on every bind, so a recycled row
        // drops its previous nested list instead of reusing it.
        var manager= LinearLayoutManager(mContext)
        manager.orientation= LinearLayoutManager.HORIZONTAL

        var adapter=ShopNameListChildAdapter(mContext!!, arrayListOf(),0)
        holder.recycler!!.adapter=adapter
        holder.recycler!!.layoutManager=manager
        adapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener{
            override fun onItemClick(itemView: View, pos: Int) {
                // pos is a position within the nested list, so the goods item comes from the child
                // adapter, not from mData.
                var item=adapter.getItem(pos)
                var bundle= Bundle()
                bundle.putInt("goodid",item.id)
                bundle.putInt("goodobject",item.`object`)
                (mContext as BaseActivity).openActivity(ProductDetailActivity::class.java,bundle)
            }
        })
        adapter.setData(bean.goods)
    }

    /**
     * An empty list is ignored, so the old rows stay instead of being cleared. Otherwise the rows
     * are replaced and the whole list is redrawn.
     */
    fun setData(list:List<SellerBean>){
        if(list.size>0) {
            mData.clear()
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }
    fun appendToList(list:List<SellerBean>){
        if(list.size>0) {
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }

    fun setOnItemClickListener(listener: BaseRecyclerAdapter.OnItemClickListener) {
        mClickListener = listener
    }

    class MyHolder: RecyclerView.ViewHolder{
        constructor(itemView: View) : super(itemView)
        var img: ImageView? = null
        var name: TextView? = null
        var btn: Button? = null
        var recycler: RecyclerView? = null
        init{
            img = itemView.findViewById(R.id.img_shop_name_logo)
            name = itemView.findViewById(R.id.tv_shop_name)
            btn = itemView.findViewById(R.id.btn_enter)
            recycler=itemView.findViewById(R.id.recycler_shop_name_set)
        }

    }
}
