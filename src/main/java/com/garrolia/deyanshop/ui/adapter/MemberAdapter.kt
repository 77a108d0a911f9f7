package com.garrolia.deyanshop.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.garrolia.deyanshop.model.bean.ExperienceBean
import com.garrolia.deyanshop.ui.activity.R

/**
 * Lists member levels in a list widget, one row per ExperienceBean. Each row fills the
 * R.string.member_textview template with the level and the discount divided by ten.
 */
class MemberAdapter(context: Context, data: List<ExperienceBean>): BaseAdapter() {
    //上下文
    private val mContext = context
    //数据
    private val mData: List<ExperienceBean> = data
    //获得布局填充器
    private val mInflater = LayoutInflater.from(mContext)

    @SuppressLint("ResourceAsColor", "SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = mInflater.inflate(R.layout.item_my_member, null )
        //获取控件对象
        val textView = view.findViewById<TextView>(R.id.member_textview)
        val txt= mContext.resources.getString(R.string.member_textview)
        // Each bound position and its bean are written to the log at error level.
        Log.e("TAG==MAadapter", "$position ${mData[position]}")
        // Converting to float before dividing keeps the fraction, so discount 95 gives 9.5 as the
        // second template argument.
        textView.text = txt.format( mData[position].lv, ( (mData[position].discount.toFloat())/10) )
        // This string is only written to the log under TAG==MAadapterTxt. It does not change what
        // the row shows.
        val txtSpy=String.format(txt, mData[position].lv, ((mData[position].discount)/10).toFloat())
        Log.e("TAG==MAadapterTxt", txtSpy)

        return  view


    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getCount(): Int {
        return mData.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
