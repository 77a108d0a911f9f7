/*
 * Fills a ListView with one row per ProfitBean, showing a fixed avatar, a display name and the
 * amount with two decimals. getView inflates a fresh row on every call and does not reuse
 * convertView. The count, item and id methods all read the list given to the constructor.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.garrolia.deyanshop.model.bean.ProfitBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.JsonStringUtils

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DecimalFormat

/**
 * 利益动态适配器
 */
class ProfitAdapter(context: Context, data: List<ProfitBean>) : BaseAdapter() {
    private val mContext: Context = context
    private val mData: List<ProfitBean> = data
    private val mInflater: LayoutInflater = LayoutInflater.from(this.mContext)


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Inflating with a null parent and ignoring convertView builds new views for every row
        // shown.
        val view = mInflater.inflate(R.layout.item_my_profit, null)
        val head: CircleImageView = view.findViewById(R.id.profit_head)
        val myName: TextView = view.findViewById(R.id.profit_username)
        val myMoney: TextView = view.findViewById(R.id.profit_money)
        head.setImageResource(R.mipmap.ic_launcher)
        // A non-empty name is shown as is. Otherwise the phone is shown after passing through
        // JsonStringUtils.phoneVague.
        if (mData[position].name != "") {
            myName.text = mData[position].name
        } else {
            myName.text = JsonStringUtils.phoneVague(mData[position].phone)
        }
        // "#0.00" keeps at least one integer digit and exactly two decimals, so sum 3.5 shows as
        // "+ 3.50".
        val df = DecimalFormat("#0.00")
        myMoney.text = "+ ${df.format(mData[position].sum)}"
        return view
    }


    override fun getItem(position: Int): Any {
        return mData[position]
    }

    /**
     * The row id is simply its position, so ids shift if the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }
}
