/*
 * Fills a ListView with one row per ProfitRecordBean: creation date, name or phone, a type label
 * from JsonStringUtils.interestType, and the reward with two decimals. Like the other list
 * adapters here, getView inflates a new row on every call without reusing convertView. The count,
 * item and id methods read the list passed in.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.garrolia.deyanshop.model.bean.ProfitRecordBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.JsonStringUtils

import java.text.DecimalFormat
import java.text.SimpleDateFormat

/**
 * 利益动态适配器
 */
class ProfitRecordAdapter(context: Context, data: List<ProfitRecordBean>) : BaseAdapter() {
    private val mContext: Context = context
    private val mData: List<ProfitRecordBean> = data
    private val mInflater: LayoutInflater = LayoutInflater.from(this.mContext)


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = mInflater.inflate(R.layout.item_my_profit_record, null)
        //创建时间
        val myTime: TextView = view.findViewById(R.id.profit_record_time)
        //孩子
        val myChildren: TextView = view.findViewById(R.id.profit_record_user)
        //收益类型
        val myType: TextView = view.findViewById(R.id.profit_record_type)
        //收益金额
        val myMoney: TextView = view.findViewById(R.id.profit_record_money)
        // Only year, month and day are shown, so the time of day is dropped. SimpleDateFormat uses
        // the default locale and time zone, and format accepts only a Date or a Number of epoch
        // milliseconds.
        val format = SimpleDateFormat("yyyy-MM-dd")
        val date = format.format(mData[position].created_at)
        myTime.text = date

        // When name is empty the phone is shown instead, via JsonStringUtils.phoneVague.
        if (mData[position].name != "") {
            myChildren.text = mData[position].name
        } else {
            myChildren.text = JsonStringUtils.phoneVague(mData[position].phone)
        }

        myType.text = JsonStringUtils.interestType(mData[position].type)

        //金额保留两位小数
        val df = DecimalFormat("#0.00")
        // reward passes through toFloat before formatting, so float precision applies. For
        // example, 12.5 becomes "12.50" and is shown as "+ 12.50".
        val allMoney = df.format(mData[position].reward.toFloat())

        myMoney.text = "+ $allMoney"
        return view
    }


    override fun getItem(position: Int): Any {
        return mData[position]
    }

    /**
     * The row id is the position, not any field of the record.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }
}
