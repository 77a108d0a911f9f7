/*
 * Fills the rows of a people list with an avatar, a display label and an info line, each row from
 * a PeopleBean. The row layout and the MyHolder class come from the two overrides, and bindData
 * fills one row. The label is masked when taken from the name and passed through
 * StrinngUtils.formatPhone when taken from mobile or phone.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.PeopleBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.StrinngUtils

/*
 * Describe：订单详情页面选择适配器
 */
class OrderDetailDialogAdapter(context: Context, data: MutableList<PeopleBean>) : BaseRecyclerAdapter<PeopleBean, OrderDetailDialogAdapter.MyHolder>(context, data) {
    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.adapter_order_detail_dialog_item
    }

    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    override fun bindData(holder: MyHolder, position: Int, item: PeopleBean) {
        // The avatar URL follows the same pattern as the product images: base URL, slash, avatar
        // path, then the 600 config query.
        Glide.with(mContext).load(HttpUtils.BASE_IMG_URL + "/" + item.avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600)
                .placeholder(R.mipmap.ic_loading)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(holder.img)
        // Label priority is name, then mobile, then phone. If all three are empty, the name view
        // is cleared.
        if (!TextUtils.isEmpty(item.name)) {
            // A one-character name is shown as is, because there is nothing left to mask.
            if (item.name!!.length <= 1) {
                holder.name?.text = item.name
            } else {
                // Mask all but the first character of the name
                var newName = item.name!!.substring(0, 1) +
                        "**"
                // The mask is always two stars whatever the name's length, so "Alexander" shows as
                // "A**".
                holder.name?.text = newName
            }
        } else if (!TextUtils.isEmpty(item.mobile)) {
            // Here mobile is used only because name is empty. The !! cannot fail, because isEmpty
            // has just ruled out null.
            holder.name?.text = StrinngUtils.formatPhone(item.mobile!!)
        } else if (!TextUtils.isEmpty(item.phone)) {
            holder.name?.text = StrinngUtils.formatPhone(item.phone!!)
        } else {
            // RecyclerView reuses row views, so the label must be cleared here. Otherwise the
            // previous row's label would remain.
            holder.name?.text = ""
        }
        // info is set on every bind without checks, so it always replaces what a reused row showed
        // before.
        holder.info?.text = item.info
    }

    class MyHolder(view: View) : BaseViewHolder(view) {
        var img: ImageView? = view.findViewById(R.id.img)
        var name: TextView? = view.findViewById(R.id.tv_name)
        var info: TextView? = view.findViewById(R.id.tv_info)
    }
}
