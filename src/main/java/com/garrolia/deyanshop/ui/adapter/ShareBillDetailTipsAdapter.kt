/*
 * Turns a LabelBean into short promotional label strings and shows each one as a text item.
 * setBean replaces the list contents and refreshes the view. bindData only puts the string into
 * the holder's text view.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.LabelBean
import com.garrolia.deyanshop.ui.activity.R

class ShareBillDetailTipsAdapter(context: Context, data: MutableList<String>) : BaseRecyclerAdapter<String, ShareBillDetailTipsAdapter.MyHolder>(context, data) {

    class MyHolder(item: View) : BaseViewHolder(item) {
        var tv_name:TextView?=null

        init {
            tv_name=item.findViewById(R.id.tv_name)
        }

    }

    override fun createHolderClass(): Class<MyHolder> = MyHolder::class.java

    private var bean: LabelBean? = null

    /**
     * Labels are added in a fixed order, and any field equal to -1 or 0 is skipped; with spec 3,
     * subsidy 0 and the other fields -1, only "3件起" is shown.
     */
    fun setBean(bean: LabelBean?) {
        this.bean = bean
        if (bean != null) {
            mData.clear()
            if (bean.spec != -1 && bean.spec != 0) {
                mData.add("${bean.spec}件起")
            }
            if (bean.subsidy != -1 && bean.subsidy != 0) {
                mData.add("返现${bean.subsidy}%")
            }
            if (bean.group_people != -1 && bean.group_people != 0) {
                mData.add("${bean.group_people}人成团")
            }
            if (bean.free_people != -1 && bean.free_people != 0) {
                mData.add("邀${bean.free_people}人免单")
            }
            if (bean.vouchers != -1.0 && bean.vouchers != 0.0) {
                mData.add("返还${bean.vouchers}元抵扣券")
            }
        }
        // Refreshes even for a null bean, in which case the old labels stay in place.
        notifyDataSetChanged()
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.item_share_bill_detail_tips
    }

    override fun bindData(holder: MyHolder, position: Int, item: String) {
        holder.tv_name?.text=item
    }
}
