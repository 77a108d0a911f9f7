/*
 * Fills each RecyclerView row of the high-rebate goods list from a GoodsBean: image, name, group
 * sales count, rebate percentage and minimum price. The holder type and row layout are supplied to
 * BaseRecyclerAdapter through createHolderClass and getItemLayoutId, and bindData sets the content
 * for one position.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils
import java.text.DecimalFormat

//高返商品卖点adpater
class HighBackAdapter(context: Context, data: List<GoodsBean>) : BaseRecyclerAdapter<GoodsBean, HighBackAdapter.MyHolder>(context, data) {
    override fun createHolderClass(): Class<MyHolder> = HighBackAdapter.MyHolder::class.java
    override fun bindData(holder: MyHolder, position: Int, item: GoodsBean) {
        Glide.with(mContext).load(HttpUtils.BASE_IMG_URL + "/" + mData[position].src + "?" + HttpUtils.BASE_IMG_CONFIG_600)
                .placeholder(R.mipmap.ic_loading)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(holder.img)
        holder.name?.text = mData[position].name
        // Counts and rates are wrapped in fixed text, e.g. sales_volume 12 gives "已拼12件" and
        // subsidy 5 gives "现金返利5%".
        holder.num?.text = "已拼" + mData[position].sales_volume + "件"
        holder.fan_bi?.text = "现金返利" + mData[position].subsidy + "%"
        // "#0.00" keeps at least one integer digit and exactly two decimals, so 12.5 shows as
        // "￥12.50" and 0.3 as "￥0.30".
        val dp = DecimalFormat("#0.00")
        holder.price?.text = "￥" + dp.format(mData[position].min_price).toString()
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.adapter_high_back_item
    }

    class MyHolder(view: View) : BaseViewHolder(view){
        /**
         * Views are looked up once when the holder is created, so bindData only has to set their
         * content.
         */
        var img: ImageView? = view.findViewById(R.id.home_one_shop_show_item_img)
        var name: TextView? = view.findViewById(R.id.home_one_shop_show_item_txt)
        var num: TextView? = view.findViewById(R.id.home_one_shop_show_item_num)
        var fan_bi: TextView? = view.findViewById(R.id.fan_bi)
        var price: TextView? = view.findViewById(R.id.home_one_shop_show_item_price_one)
    }

}
