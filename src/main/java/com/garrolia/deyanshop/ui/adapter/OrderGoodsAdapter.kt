/*
 * Adapts a list of OrderDetails, together with an integer state, to an AdapterView through the
 * platform BaseAdapter contract. The platform calls getCount, getItem, getItemId and getView to
 * size the list and build each row.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.garrolia.deyanshop.model.bean.OrderDetails

class OrderGoodsAdapter(context: Context, data: MutableList<OrderDetails>, state: Int) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        TODO("not implemented")
    }

    override fun getItem(position: Int): Any {
        TODO("not implemented")
    }

    override fun getItemId(position: Int): Long {
        TODO("not implemented")
    }

    override fun getCount(): Int {
        TODO("not implemented")
    }
}
