/*
 * Shows a fixed set of six shop categories, pairing each label with the icon at the same index in
 * imgArr.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.ui.activity.R

class HomeShopTypeAdapter(context: Context, list: MutableList<String>) :
        BaseRecyclerAdapter<String, HomeShopTypeAdapter.MyHolder>(context, list) {
    private val imgArr = arrayListOf(R.mipmap.ic_home_businessbuy, R.mipmap.ic_home_free, R.mipmap.ic_home_goodshop,
            R.mipmap.ic_home_99, R.mipmap.ic_home_fuli, R.mipmap.ic_home_tihuo)


    private var list: List<String> = ArrayList()

    /**
     * The six labels are appended to the caller's list, the same object handed to the base class
     * and kept in this field, so the label order must match the icon order in imgArr.
     */
    init {
        this.list = list
        list.add("企业采购")
        list.add("霸王免单")
        list.add("精选好店")
        list.add("全场9块9")
        list.add("福利专区")
        list.add("免费提货")
    }

    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    /**
     * Both label and icon are picked by position rather than from item, so position 3 gives
     * "全场9块9" with R.mipmap.ic_home_99.
     */
    override fun bindData(holder: MyHolder, position: Int, item: String) {
        holder.tv_type?.text = list[position]
        holder.img?.setImageResource(imgArr[position])
    }

    class MyHolder(item: View) : BaseViewHolder(item) {
        var tv_type: TextView? = item.findViewById(R.id.tv_shop_type)
        var img: ImageView? = item.findViewById(R.id.img)
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.adapter_home_top_type
    }


}
