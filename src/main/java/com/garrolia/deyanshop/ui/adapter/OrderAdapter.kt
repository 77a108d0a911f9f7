/*
 * Builds the rows of an order list whose layout depends on the status passed in as mStatu. getView
 * picks one of five builders, and each inflates its own layout and calls setComm, which fills the
 * order number, item count, total and a nested goods ListView backed by OrderGoodsAdapter. User
 * actions leave the adapter through two OrderView callbacks: mView receives cancel, pay, receive
 * and item clicks, while mOrderView opens PublishCommentActivity for a single goods line. The
 * nested list's listeners capture the OrderBean of the row they were bound for.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.ui.activity.PublishCommentActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.ListViewUtils
import com.garrolia.deyanshop.view.OrderView

import java.io.Serializable
import java.text.DecimalFormat

/**
 * mOrderView and mView share the OrderView type and may be the same object; this class calls
 * openActivity only on mOrderView and every other callback on mView.
 */
class OrderAdapter(
    internal val mOrderView: OrderView,
    private val mContext: Context,
    private val mData: List<OrderBean>,
    private val mStatu: Int?,
    internal val mView: OrderView
) : BaseAdapter() {

    private val mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        // An mStatu of 1 to 4 selects the pay, paid, unreceived and received layouts, while any
        // other value, null included, falls back to the all-orders layout.
        view = when (mStatu) {
            1 -> getViewPay(position)
            2 -> getViewPaid(position)
            3 -> getViewUnrecvied(position)
            4 -> getViewRecvied(position)
            else -> getViewAll(position)
        }
        return view
    }

    //获取数据集中与指定索引对应的数据项
    override fun getItem(position: Int): Any {
        return mData.get(position)
    }

    //获取数据集中与指定索引对应的数据项ID
    override fun getItemId(position: Int): Long {
        // Uses the order's id and throws a NullPointerException when that id is null.
        return mData.get(position).id!!.toLong()
    }

    //获取数据集中元素的个数
    override fun getCount(): Int {
        return mData.size
    }


    /**
     * Fills the parts shared by every status layout, so the view must contain order_item_no,
     * order_item_num, order_item_price and order_item_list. When order.details is null, only the
     * order number is set.
     */
    private fun setComm(order: OrderBean, view: View) {
        val mOrderNo: TextView = view.findViewById(R.id.order_item_no)
        val mNum: TextView
        mNum = view.findViewById(R.id.order_item_num)
        val mPrice: TextView
        mPrice = view.findViewById(R.id.order_item_price)
        val mList: ListView
        mList = view.findViewById(R.id.order_item_list)
        mOrderNo.setText("订单号：" + order.no);
        if (order.user_type == 2) {
            // 汉字按两个字符计算长度
            val length = Regex("[\\u4e00-\\u9fa5]").replace(order.no.toString(), "aa").length / 2
            var spannable = SpannableString(order.no.toString())
            // Below 36 the whole number is shown, and at 36 or above only its first 36 characters
            // are kept; for example, a 72-character ASCII number gives 72/2 = 36 and is cut to 36
            // characters. Either branch appends the four-character label 企业采购.
            if (length < 36) {
                spannable = SpannableString("订单号：" + order.no + "  企业采购")
            }
            if (length >= 36) {
                spannable = SpannableString(
                    "订单号：" + order.no!!.substring(
                        0,
                        36
                    ) + "  企业采购"
                )
            }
            // The label is always the last four characters, so the color, background and 0.8x size
            // spans all cover length1 - 4 up to length1.
            val length1 = spannable.length
            val colorSpan = ForegroundColorSpan(Color.parseColor("#FFFFFF"))
            spannable.setSpan(colorSpan, length1 - 4, length1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)  //设置字体颜色

            val backgroundColorSpan =
                BackgroundColorSpan(Color.parseColor("#007FFF"))
            spannable.setSpan(backgroundColorSpan, length1 - 4, length1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)  //设置字体背景颜色

            spannable.setSpan(
                RelativeSizeSpan(0.8f),
                length1 - 4,
                length1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )  //设置相对字体大小0.8f倍

            mOrderNo.setText(spannable)
        }
        // number totals od.num over all goods lines, so one line with num 2 and one with num 3
        // show "共5件商品".
        var number = 0
        if (order.details != null) {
            for (od in order.details!!) {
                val price = od.price
                val num = od.num
                number += num
            }
            // The pattern "#0.00" always prints two decimals and at least one integer digit, so a
            // pay_money of 12.5 shows "12.50元".
            val df = DecimalFormat("#0.00")
            mNum.setText("共" + number + "件商品，合计:￥")
            mPrice.setText(df.format(order.pay_money.toDouble()) + "元")
            // The nested adapter gets a mutable copy of details plus order.state, which must not
            // be null here.
            val mGoodsAdapter = OrderGoodsAdapter(mContext, order.details!!.toMutableList(), order.state!!)
            mList.setAdapter(mGoodsAdapter)
            ListViewUtils.setListViewHeightBasedOnChildren(mList)

            // The inner click handlers are attached as each goods row is added to the list, and
            // again when a goods row itself is clicked.
            mList.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    // The views are looked up by id and skipped if absent, so a goods row without
                    // them gets no listener.
                    val row = child ?: return
                    row.findViewById<LinearLayout>(R.id.order_to_context)?.setOnClickListener {
                        mView.itemClick(order.id.toString())
                    }
                    row.findViewById<TextView>(R.id.order_to_evaluate)?.setOnClickListener {
                        // The row's position in the nested list indexes order.details, and
                        // INVALID_POSITION, for a row not currently in the list, opens nothing.
                        val i = mList.getPositionForView(row)
                        if (i != AdapterView.INVALID_POSITION) {
                            val bundle = Bundle()
                            bundle.putSerializable("details", order.details!![i] as Serializable)
                            mOrderView.openActivity(PublishCommentActivity::class.java, bundle)
                        }
                    }
                }

                override fun onChildViewRemoved(parent: View?, child: View?) {}
            })
            mList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                // i is the clicked goods position; the new listeners replace the ones the
                // hierarchy listener set on this row's two views, and details[i] is read only when
                // the evaluate view is clicked.
                override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                    val linearLayout = view.findViewById<LinearLayout>(R.id.order_to_context)
                    val textView = view.findViewById<TextView>(R.id.order_to_evaluate)
                    linearLayout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            mView.itemClick(order.id.toString())
                        }
                    })
                    textView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            val details = order.details!!
                            val od = details[i]
                            val bundle = Bundle()
                            bundle.putSerializable("details", od as Serializable)
                            mOrderView.openActivity(PublishCommentActivity::class.java, bundle)
                        }
                    })
                }
            })
        }
    }


    /**
     * 待付款
     */
    private fun getViewPay(position: Int): View {
        val order = mData.get(position)
        val view = mInflater.inflate(R.layout.order_pay_item, null)
        setComm(order, view)
        // Both buttons pass this row's whole OrderBean to mView.
        view.findViewById<TextView>(R.id.order_to_cancel).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                mView.toCanle(order)
            }
        })
        view.findViewById<TextView>(R.id.order_to_pay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mView.toPay(order)
            }
        })

        return view
    }

    /**
     * 待发货
     */
    private fun getViewPaid(position: Int): View {
        val order = mData.get(position)
        val view = mInflater.inflate(R.layout.order_paied_item, null)
        setComm(order, view)
        return view
    }

    /**
     * 待收货
     */
    private fun getViewUnrecvied(position: Int): View {
        val order = mData.get(position)
        val view = mInflater.inflate(R.layout.order_unreceived_item, null)
        setComm(order, view)
        // In the unreceived layout, the view with id order_to_cancel triggers toRecivied rather
        // than a cancel.
        val mMonery: TextView = view.findViewById(R.id.order_to_cancel)
        mMonery.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mView.toRecivied(order)
            }
        })
        return view
    }

    /**
     * 已收货
     */
    private fun getViewRecvied(position: Int): View {
        val order = mData.get(position)
        val view = mInflater.inflate(R.layout.order_received_item, null)
        setComm(order, view)
        return view
    }

    /**
     * 全部
     */
    private fun getViewAll(position: Int): View {
        val order = mData.get(position)
        val view = mInflater.inflate(R.layout.order_all_item, null)
        setComm(order, view)
        return view
    }
}
