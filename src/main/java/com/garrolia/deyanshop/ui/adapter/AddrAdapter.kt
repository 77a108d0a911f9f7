/*
 * Shows AddrBean addresses in a BaseAdapter list and forwards set-default, edit and delete taps to
 * the AddrView passed in. getView builds each row from mData at that position, and item ids are
 * simply the row positions.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.garrolia.deyanshop.model.bean.AddrBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.view.AddrView

class AddrAdapter(private val mContext: Context, private val mData: MutableList<AddrBean>, private val mView: AddrView) : BaseAdapter() {

    private val mInflater: LayoutInflater? = LayoutInflater.from(mContext)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call and convertView is not reused, so no listener or
        // image from an earlier row carries over.
        val convertView1 = mInflater!!.inflate(R.layout.addr_list_item, null)
        val nameView = convertView1.findViewById<TextView>(R.id.addr_item_name)
        val phoneView = convertView1.findViewById<TextView>(R.id.addr_phone)
        val addrView = convertView1.findViewById<TextView>(R.id.addr_address)
        val checkView = convertView1.findViewById<ImageView>(R.id.addr_check)
        val editView = convertView1.findViewById<TextView>(R.id.addr_edit)
        val deleteView = convertView1.findViewById<TextView>(R.id.addr_delete)

        // flag 1 marks the default address: its check icon is swapped in and gets no listener. Any
        // other flag keeps the layout's image and makes the icon a set-default button.
        if (1 == mData[position].flag) {
            checkView.setImageResource(R.mipmap.ic_car_check)
        } else {
            checkView.setOnClickListener { mView.setDefault(mData[position]) }
        }
        editView.setOnClickListener { mView.setEdit(mData[position]) }
        deleteView.setOnClickListener { mView.setDelete(mData[position]) }
        nameView.text = mData[position].consignee
        phoneView.text = mData[position].phone
        // The parts are joined with no separator, e.g. province, city, area and street run
        // together in one string.
        addrView.text = mData[position].province + mData[position].city + mData[position].area + mData[position].address
        return convertView1
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }

}
