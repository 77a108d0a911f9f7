/*
 * Binds coupon records to card rows: BaseRecyclerAdapter takes the holder class and row layout
 * from the two overrides, then calls bindData for each position.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.CardBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.StrinngUtils
import java.text.SimpleDateFormat
import java.util.Locale

class CardAdapter(context: Context, data: MutableList<CardBean>, private val type: Int,private val dataType: Int) : BaseRecyclerAdapter<CardBean, CardAdapter.MyHolder>(context, data) {
    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.adapter_free_card_item
    }
    /**
     * Each check sets both outcomes (visible or gone, text or empty), so a reused holder keeps
     * nothing from the item it showed before.
     */
    override fun bindData(holder: MyHolder, position: Int, item: CardBean) {
        if (dataType==0){
            holder.img_card?.setImageResource(R.mipmap.ic_couponred_s)
        }else{
            holder.img_card?.setImageResource(R.mipmap.ic_couponred)
        }
        // invalid_at!! throws when the end date is null. The badge shows only for an unused coupon
        // (is_used 0) whose getDateDay value is under 7. A value of 3 with is_used 0 shows it; 3
        // with is_used 1 keeps it hidden.
        if (StrinngUtils.getDateDay(item.invalid_at!!)<7&&item.is_used==0){
            holder.img_out_date?.visibility= View.VISIBLE
        }else{
            holder.img_out_date?.visibility= View.GONE
        }
        if (item.type==0){
            holder.tv_card_type?.text="抵扣券"
        }else{
            holder.tv_card_type?.text=""
        }
        if (item.from==0){
            holder.tv_card_user_type?.text="购物奖励"
        }else{
            holder.tv_card_user_type?.text=""
        }
        holder.tv_user_des?.text=item.desc
        // A new formatter is made on each bind, so no SimpleDateFormat instance is shared between
        // calls.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        holder.tv_end_time?.text="有效期至"+format.format(item.invalid_at)

    }
    /**
     * Nullable fields let the safe calls in bindData skip any id the layout lacks.
     */
    class MyHolder(view: View) : BaseViewHolder(view) {
        var img_card_bg: ImageView? = view.findViewById(R.id.img_card_bg)
        var img_out_date: ImageView? = view.findViewById(R.id.img_out_date)
        var img_card: ImageView? = view.findViewById(R.id.img_card)
        var tv_card_type: TextView? = view.findViewById(R.id.tv_card_type)
        var tv_card_user_type: TextView? = view.findViewById(R.id.tv_card_user_type)
        var tv_user_des: TextView? = view.findViewById(R.id.tv_user_des)
        var tv_end_time: TextView? = view.findViewById(R.id.tv_end_time)

    }
}
