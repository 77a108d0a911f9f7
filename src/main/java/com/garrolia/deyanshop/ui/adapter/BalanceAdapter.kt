/*
 * Binds balance history rows to a RecyclerView, with the adapter-level type choosing between two
 * ledgers. With type 0 each row's amount is labelled by item.type (withdrawal, order payment,
 * top-up, refunds, prizes and so on), signed + or -, and given a status from item.status. With any
 * other type the reward field is shown under one of three labels, always with a minus sign and
 * status success. getItemLayoutId and createHolderClass give BaseRecyclerAdapter the row layout
 * and holder class, and bindData fills one row.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.BalanceBean
import com.garrolia.deyanshop.ui.activity.R
import java.text.DecimalFormat

/**
 * type 0 selects the balance ledger; any other value selects the reward ledger.
 */
class BalanceAdapter(mContext: Context, mData: MutableList<BalanceBean>, val type: Int) : BaseRecyclerAdapter<BalanceBean, BalanceAdapter.MyHolder>(mContext, mData) {

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.item_my_balance
    }


    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    override fun bindData(holder: MyHolder, position: Int, item: BalanceBean) {
        when {
            // A single-branch when acting as an if: the time is set only when the layout has that
            // view.
            holder.time != null -> holder.time!!.text = item.created_at
        }

        // "#0.00" keeps at least one integer digit and exactly two decimals, e.g. 5 formats as
        // 5.00 and 0.5 as 0.50.
        val decimalFormat = DecimalFormat("#0.00")  //用于格式化数字
        when (type) {
            0 -> {
                val price = decimalFormat.format(item.amount)
                // A type outside 0 to 9 matches no branch, so the name and amount views keep
                // whatever text they already held.
                when {
                    // Types 0, 1 and 6 are money going out and get a minus sign; 2 to 5 and 7 to 9
                    // are money coming in and get a plus sign.
                    item.type == 0 -> {
                        holder.name?.text = "提现"
                        holder.balance_budget?.text = "- $price"
                    }
                    item.type == 1 -> {
                        holder.name?.text = "订单支付"
                        holder.balance_budget?.text = "- $price"
                    }
                    item.type == 2 -> {
                        holder.name?.text = "拼团失败"
                        holder.balance_budget?.text = "+ $price"
                    }
                    item.type == 3 -> {
                        holder.name?.text = "拼团补贴"
                        holder.balance_budget?.text = "+ $price"
                    }
                    item.type == 4 -> {
                        holder.name?.text = "充值"
                        holder.balance_budget?.text = "+ $price"
                    }
                    item.type == 5 -> {
                        holder.name?.text = "中奖"
                        holder.balance_budget?.text = "+ $price"
                    }
                    item.type == 6 -> {
                        holder.name?.text = "抽奖"
                        holder.balance_budget?.text = "- $price"
                    }
                    item.type == 7 -> {
                        holder.name?.text = "售后退款"
                        holder.balance_budget?.text = "+ $price"
                    }
                    item.type == 8 -> {
                        holder.name?.text = "售订单取消后退款"
                        holder.balance_budget?.text = "+ $price"
                    }
                    item.type == 9 -> {
                        holder.name?.text = "免单"
                        holder.balance_budget?.text = "+ $price"
                    }
                }
            }
            else -> {
                // This ledger formats reward instead of amount.
                val price = decimalFormat.format(item.reward)
                // Types other than 0, 1 and 2 leave the name and amount views unchanged.
                when {
                    item.type == 0 -> {
                        holder.name?.text = "购物消费"
                        holder.balance_budget?.text = "- $price"
                    }
                    item.type == 1 -> {
                        holder.name?.text = "好友购物"
                        holder.balance_budget?.text = "- $price"
                    }
                    item.type == 2 -> {
                        holder.name?.text = "订单取消"
                        holder.balance_budget?.text = "- $price"
                    }
                }
            }
        }

        // Reward rows always read success; balance rows map status 0, 1 and 2, and any other
        // status leaves the text unchanged.
        if (type != 0) {
            holder.balance_status?.text = "成功"
        } else {
            //status: 0=失败 1=待审核 2=成功
            when {
                item.status == 0 -> holder.balance_status?.text = "失败"
                item.status == 1 -> holder.balance_status?.text = "待审核"
                item.status == 2 -> holder.balance_status?.text = "成功"
            }
        }
    }

    /**
     * Views are looked up once per holder; the fields are nullable, so bindData works with a
     * layout that lacks any of them.
     */
    class MyHolder(item: View) : BaseViewHolder(item) {
        var name: TextView? = item.findViewById(R.id.balance_type)
        var time: TextView? = item.findViewById(R.id.balance_time)
        var balance_budget: TextView? = item.findViewById(R.id.balance_budget)
        var balance_status: TextView? = item.findViewById(R.id.balance_status)

    }
}
