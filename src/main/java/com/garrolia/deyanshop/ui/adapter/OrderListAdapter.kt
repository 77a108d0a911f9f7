/*
 * Renders one row per order: the seller name, a status label with up to two action buttons, the
 * item count, the paid amount, and a nested list of the order's detail lines. getView reads the
 * OrderBean at the given position and chooses the label and buttons from its state. It wires each
 * button to the matching OrderView callback, so the screen behind mView handles cancel, pay,
 * remind, receive and evaluate. The nested list gets its own OrderListItemAdapter. Tapping any of
 * its rows opens OrderDetailActivity for the whole order, which requires mContext to be a
 * BaseActivity.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.ui.activity.OrderDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.ListViewUtils
import com.garrolia.deyanshop.view.OrderView

import java.text.DecimalFormat

class OrderListAdapter(
    private val mContext: Context,
    private val mData: List<OrderBean>,
    private val mState: Int?,
    private val mView: OrderView
) : BaseAdapter() {

    private val mInflater: LayoutInflater

    init {
        this.mInflater = LayoutInflater.from(mContext)
    }

    /**
     * A fresh row is inflated and its listeners are set on every call, so a row's buttons always
     * act on the order at this position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = mInflater.inflate(R.layout.item_order, null)
        val shopName = view.findViewById<TextView>(R.id.item_order_shopname)
        val state = view.findViewById<TextView>(R.id.item_order_state)
        val listView = view.findViewById<ListView>(R.id.item_order_list)
        val num = view.findViewById<TextView>(R.id.item_order_num)
        val money = view.findViewById<TextView>(R.id.item_order_money)
        val cancle = view.findViewById<TextView>(R.id.item_order_cancel)
        val ok = view.findViewById<TextView>(R.id.item_order_ok)

        val nowOrder = mData[position]
        // Every branch resolves to the order's own state; when mState equals it, mState is that
        // same value.
        val states: Int?
        if (mState == null) {
            states = nowOrder.state
        } else {
            if(mState == nowOrder.state){
                states = mState
            }else{
                states = nowOrder.state
            }
        }
        // 0 : 已取消
        // 1 : 待付款
        // 2 : 待发货
        // 3 : 待收货
        // 4 : 待评价
        // 5 : 已完成
        when (states) {
            // A null state and any code outside 0..5 both show the unknown label with no buttons.
            null -> {
                state.text = "未知状态"
                cancle.visibility = View.GONE
                ok.visibility = View.GONE
            }
            0 -> {
                state.text = "已取消"
                cancle.text = "取消订单"
                ok.text = "去支付"
                cancle.visibility = View.GONE
                ok.visibility = View.GONE
            }
            1 -> {
                state.text = "待付款"
                cancle.text = "取消订单"
                ok.text = "去支付"
                // The listeners capture nowOrder, so taps report the order this row was built for.
                cancle.setOnClickListener { mView.toCanle(nowOrder) }
                ok.setOnClickListener { mView.toPay(nowOrder) }
                cancle.visibility = View.VISIBLE
                ok.visibility = View.VISIBLE
            }
            2 -> {
                state.text = "待发货"
                ok.text = "提醒发货"
                ok.setOnClickListener { mView.toRemind(nowOrder) }
                cancle.visibility = View.GONE
                ok.visibility = View.VISIBLE
            }
            3 -> {
                state.text = "待收货"
                ok.text = "确认收货"
                ok.setOnClickListener { mView.toRecivied(nowOrder) }
                cancle.visibility = View.GONE
                ok.visibility = View.VISIBLE
            }
            4 -> {
                state.text = "待评价"
                ok.text = "去评价"
                ok.setOnClickListener { mView.toEvaluate(nowOrder) }
                cancle.visibility = View.GONE
                ok.visibility = View.VISIBLE
            }
            5 -> {
                state.text = "已完成"
                cancle.visibility = View.GONE
                ok.visibility = View.GONE
            }
            else -> {
                state.text = "未知状态"
                cancle.visibility = View.GONE
                ok.visibility = View.GONE
            }
        }


        when {
            nowOrder.user_type == 2 -> {
                //企业采购
                // Chinese characters count double when measuring the display width of the name
                val regex = "[\\u4e00-\\u9fa5]"
                // Each CJK character becomes "aa" and the total is halved, which gives the width
                // in full-width units: "AB公司" becomes "ABaaaa" (6), so the width is 3. The name
                // always has at least this many characters, so the substrings below stay in range.
                var length = Regex(regex).replace(nowOrder.seller_name!!, "aa").length / 2
                val result: SpannableString
                // Names narrower than 12, or 17 to 27 wide, keep the full name. Names 12 to 16
                // wide break after the 12th character. Names 28 or wider are cut to 28 characters.
                if (length < 12 || (length > 16 && length < 28) ) {
                    result= SpannableString(nowOrder.seller_name + "  企业采购")
                }else if(length in 12..16){

                    result= SpannableString(nowOrder.seller_name!!.substring(0,12)+ "\n"+nowOrder.seller_name!!.substring(12)+"  企业采购")
                } else{
                    result= SpannableString(nowOrder.seller_name!!.substring(0,28)+  "  企业采购")
                }
                // The appended tag is two spaces plus four characters, so the range y - 4 .. y
                // covers only the tag. For "AB" the text has 8 characters and the spans run from 4
                // to 8.
                var y = result.length

                result.setSpan(ForegroundColorSpan(Color.parseColor("#FFFFFF")), y - 4, y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                result.setSpan(BackgroundColorSpan(Color.parseColor("#007FFF")), y - 4, y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                result.setSpan(RelativeSizeSpan(0.8f), y - 4, y, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                shopName.text = result
            }
            else -> {
                shopName.text = nowOrder.seller_name
            }
        }


        // Sums num across all details; a null details list leaves the count at 0.
        var numbers = 0
        if (nowOrder.details != null) {
            for (details in nowOrder.details!!) {
                val price = details.price
                val nums = details.num
                numbers += nums!!
            }
        }

        num.text = "共" + numbers + "件商品"

        // "#0.00" keeps two decimals and a leading zero, so 3.5 shows as "3.50".
        val df = DecimalFormat("#0.00")
        money.text = df.format(nowOrder.pay_money) + "元"

        // A null details list shows no item rows, as it counts 0 items above.
        val details: List<OrderDetails> = nowOrder.details ?: ArrayList()
        val user_type = nowOrder.user_type
        // The nested adapter is given -1 as its status.
        val mAdapter = OrderListItemAdapter(mContext, details, user_type, -1)
        listView.adapter = mAdapter
        ListViewUtils.setListViewHeightBasedOnChildren(listView)

        // Any row of the nested list opens the detail screen. The clicked position is ignored;
        // only the order's id (as a string) and goods_object are passed. The cast throws
        // ClassCastException if mContext is not a BaseActivity.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ ->
            val bundle = Bundle()
            bundle.putString("OrderDetailid", nowOrder.id.toString())
            bundle.putInt("object", nowOrder.goods_object)
            (mContext as BaseActivity).openActivity(OrderDetailActivity::class.java, bundle)
        }
        return view
    }


    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        // A null id throws here through !!.
        return mData[position].id!!.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }
}
