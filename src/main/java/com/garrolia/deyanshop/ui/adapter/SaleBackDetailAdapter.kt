/*
 * Shows the after-sales history of one order as a list: each SaleDetailItemBean row gets a status
 * label and a time. Rows with status 4 or 5 also show a courier name and waybill number, taken
 * from the shared SaleDetailBean. The copy button copies that waybill number. The bean can arrive
 * later through setBean. The rows are replaced through setData, which also refreshes the list.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.bean.SaleDetailBean
import com.garrolia.deyanshop.model.bean.SaleDetailItemBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.StrinngUtils

class SaleBackDetailAdapter(context: Context,
                            data: List<SaleDetailItemBean>,
                            private var saleDetailBean: SaleDetailBean?
) : RecyclerView.Adapter<SaleBackDetailAdapter.MyHolder>() {
    private var mClickListener: BaseRecyclerAdapter.OnItemClickListener? = null
    private val mData = ArrayList<SaleDetailItemBean>()
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Status labels are looked up directly by item.status. The array has eight entries, so status
     * must be between 0 and 7.
     */
    private val arr =
        arrayOf("您已撤销售后", "发起售后申请", "商家拒绝售后申请", "商家同意售后申请，待您退回货物", "您已退回货物，待商家收货", "商家已发货", "您已退回货物，待商家退款", "完成售后")
    /**
     * Courier names are looked up by courier code minus one. For example, code 1 gives the first
     * name and code 10 gives the last.
     */
    val companyNo =
        arrayOf("顺丰", "申通", "圆通", "中通", "国通", "韵达", "百世", "天天", "德邦", "邮政")
    private var mContext: Context? = null

    init {
        mContext = context
        if (data.size > 0) {
            mData.addAll(data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = mInflater.inflate(R.layout.adapter_sale_detail_back_item, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount() = mData.size
    /**
     * Replaces the bean without calling notify, so existing rows only change the next time they
     * are bound.
     */
    fun setBean(saleDetailBean: SaleDetailBean?) {
        this.saleDetailBean = saleDetailBean
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        var item = mData[position]
        holder.tv_content?.text = arr[item.status]
        holder.tv_time?.text = item.created_at
        // Status 4 copies the user's waybill number and every other status copies the seller's. If
        // the bean is still null, a tap copies nothing and shows no toast.
        holder.tv_copy?.setOnClickListener {
            if (saleDetailBean != null) {
                if (item.status == 4) {
                    StrinngUtils.copy(mContext!!, saleDetailBean?.user_waybill_number.toString())
                } else {
                    StrinngUtils.copy(mContext!!, saleDetailBean?.seller_waybill_number.toString())
                }
                Toast.makeText(mContext, "订单号已复制", Toast.LENGTH_SHORT).show()
            }
        }
        // Status 4: the user has sent the goods back; status 5: the seller has shipped
        when (item.status) {
            4 -> {
                if (saleDetailBean != null) {
                    holder.orerd?.visibility = View.VISIBLE
                    // For example, a user_courier_company of 3 reads companyNo[2], and the waybill
                    // number is appended after the label.
                    holder.tv_des?.text = companyNo[saleDetailBean?.user_courier_company!! - 1] + "  订单号：" + saleDetailBean?.user_waybill_number!!
                }
            }
            5 -> {
                if (saleDetailBean != null) {
                    holder.orerd?.visibility = View.VISIBLE
                    holder.tv_des?.text = companyNo[saleDetailBean?.seller_courier_company!! - 1] + "  订单号：" + saleDetailBean?.seller_waybill_number!!
                }
            }
            else -> {
                // Holders are reused, so this hides a courier block left over from an earlier
                // status 4 or 5 row. INVISIBLE keeps the row height unchanged.
                holder.orerd?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * A null or empty list leaves the current rows in place and does not refresh the view.
     */
    fun setData(list: List<SaleDetailItemBean>?) {
        if (list != null && list.size > 0) {
            mData.clear()
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    fun getData(): List<SaleDetailItemBean> {
        return mData
    }

    fun setOnItemClickListener(listener: BaseRecyclerAdapter.OnItemClickListener) {
        mClickListener = listener
    }

    /**
     * Views are looked up once per inflated row. Writes use ?. so a view missing from the layout
     * is skipped.
     */
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view_central: View? = null
        var view_bottom: TextView? = null
        var tv_content: TextView? = null
        var tv_time: TextView? = null
        var orerd: LinearLayout? = null
        var tv_copy: TextView? = null
        var tv_des: TextView? = null

        init {
            view_central = itemView.findViewById(R.id.view_central)
            view_bottom = itemView.findViewById(R.id.view_bottom)
            tv_content = itemView.findViewById(R.id.tv_content)
            tv_time = itemView.findViewById(R.id.tv_time)
            orerd = itemView.findViewById(R.id.orerd)
            tv_copy = itemView.findViewById(R.id.tv_copy)
            tv_des = itemView.findViewById(R.id.tv_des)
        }
    }

}
