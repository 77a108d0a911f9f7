package com.garrolia.deyanshop.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.garrolia.deyanshop.model.bean.InvitationRecordBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.JsonStringUtils

import java.text.SimpleDateFormat

/**
 * Feeds a list widget with invitation records, one row per record, showing when each record was
 * created and a masked phone number of the invited user.
 */
class InvitationRecordAdapter(context: Context, data: List<InvitationRecordBean>): BaseAdapter() {
    //上下文
    private val mContext: Context = context
    //数据
    private val mData: List<InvitationRecordBean> = data
    //获得布局填充器
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = mInflater.inflate(R.layout.item_my_invitation_record, null )
        //获取控件对象
        val timeView = view.findViewById<TextView>(R.id.invitation_record_time)
        val phoneView = view.findViewById<TextView>(R.id.invitation_record_phone)
        //填充数据

         // sdf.format 不能是null值 -- 填充合适的数据  否则 程序崩溃
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mData[position].created_at)
        // The pattern uses HH for 24-hour time, so 9:05 pm prints as 21:05:00 after the
        // year-month-day date.
        timeView.text = sdf
        // The phone passes through JsonStringUtils.phoneVague before display, and the !! throws a
        // NullPointerException when the record has no user.
        phoneView.text = JsonStringUtils.phoneVague(mData[position].user!!.phone)

        return view
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getCount(): Int {
        return mData.size
    }

    /**
     * Row ids are simply positions, so an id follows the slot and not the record.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
