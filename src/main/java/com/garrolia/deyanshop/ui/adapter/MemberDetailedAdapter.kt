package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.garrolia.deyanshop.model.bean.MemberDetailedBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.JsonStringUtils

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Lists records in a list widget, one row per MemberDetailedBean. Each row shows the creation
 * time, a type label from JsonStringUtils.interestType and the experience amount.
 */
class MemberDetailedAdapter(context: Context, data: List<MemberDetailedBean>): BaseAdapter() {
    //上下文
    private val mContext = context
    //数据
    private val mData: List<MemberDetailedBean> = data
    //获得布局填充器
    private val mInflater = LayoutInflater.from(mContext)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view = mInflater.inflate(R.layout.item_my_balance, null )
        //获取控件对象
        val timeView = view.findViewById<TextView>(R.id.balance_time)
        val typeView = view.findViewById<TextView>(R.id.balance_type)
        val budgetView = view.findViewById<TextView>(R.id.balance_budget)
        //填充数据
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // A missing created_at is filled with the current time and written back into the bean. The
        // row then shows the moment it was first drawn, and later redraws keep that same time
        // instead of formatting null.
        if (mData[position].created_at == null){
            mData[position].created_at=Date()
        }
        timeView.text = sdf.format(mData[position].created_at)
        typeView.text = JsonStringUtils.interestType(mData[position].type)
        // experience is shown through toString, with no unit or sign added.
        budgetView.text = mData[position].experience.toString()
        return view
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getCount(): Int {
        return mData.size
    }

    /**
     * Ids are positions, so they stay valid only as long as the list order does.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
