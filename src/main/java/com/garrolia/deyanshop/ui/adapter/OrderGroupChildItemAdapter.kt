/*
 * Shows the goods inside one order as RecyclerView rows, one OrderDetails per row. The two
 * overrides give the row layout and the MyHolder class, and bindData loads the goods image and
 * fills name, price, quantity and spec text.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

/**
 * 订单子列表item适配器
 */
class OrderGroupChildItemAdapter(context: Context, list: List<OrderDetails>) : BaseRecyclerAdapter<OrderDetails, OrderGroupChildItemAdapter.MyHolder>(context, list) {
    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.adapter_order_group_child_item_item
    }

    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    /**
     * The context must be a BaseActivity, because the image is loaded through its
     * setImageViewUrlImage. Another context type fails the cast. holder.img!! throws if the layout
     * lacks img_product_icon.
     */
    override fun bindData(holder: MyHolder, position: Int, item: OrderDetails) {
        (mContext as BaseActivity).setImageViewUrlImage(HttpUtils.BASE_IMG_URL + "/" + item.img + "?" + HttpUtils.BASE_IMG_CONFIG_600, holder.img!!)
        holder.name?.text = item.goods_name
        // The price is appended with no number formatting, so it appears exactly as the value's
        // string form.
        holder.price?.text = "￥".plus(item.price)
        // Quantity is prefixed with "X", so a num of 2 reads "X2".
        holder.num?.text = "X".plus(item.num)
        holder.size?.text = item.spec_key_name
    }

    class MyHolder(item: View) : BaseViewHolder(item) {
        var img: ImageView? = item.findViewById(R.id.img_product_icon)
        var name: TextView? = item.findViewById(R.id.tv_goods_name)
        var size: TextView? = item.findViewById(R.id.tv_goods_size)
        var price: TextView? = item.findViewById(R.id.tv_product_price)
        var num: TextView? = item.findViewById(R.id.tv_product_sale_num)
    }
}
