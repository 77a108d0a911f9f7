/*
 * Backs a list of order line items: each row shows the product image, name, spec, quantity and a
 * two-decimal price, plus an after-sales button. getView parses the item's after field into an
 * OrderAfterSalesBean. It then uses user_type and the order status to decide whether the button is
 * shown, and initstatus sets its label. The click listener repeats the same status checks and
 * opens either the apply screen or the refund-detail screen with a Bundle. list_price is read at
 * the same position as data, and the context must be a BaseActivity for clicks to work.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.OrderAfterSalesBean
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.ui.activity.ApplySaleActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.SalesMoneyBackDetailActivity
import com.garrolia.deyanshop.utils.HttpUtils

import java.io.Serializable
import java.text.DecimalFormat

class OrderItemAdapter(
        context: Context, data: List<OrderDetails>, private val list_price: List<Double>, user_type_: Int, status_: Int) : BaseAdapter() {
    private val mContext: Context = context
    private val mData: List<OrderDetails> = data
    private val user_type: Int = user_type_
    private val mInflater: LayoutInflater
    /**
     * Whole-order status, compared against one set of codes when user_type is 0 and another set
     * otherwise.
     */
    private var status: Int = status_

    override fun getCount(): Int {
        return mData.size
    }

    override fun getItem(position: Int): OrderDetails {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        // Throws a NullPointerException if the item's id is null.
        return mData[position].id!!.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // 在getView中初始化
        val view: View = mInflater.inflate(R.layout.item_order_detail, null)
        val imageView1: ImageView = view.findViewById<View>(R.id.item_order_list_img) as ImageView
        val textView: TextView = view.findViewById<View>(R.id.item_order_list_goodname) as TextView
        val textView2: TextView = view.findViewById<View>(R.id.item_order_list_spec) as TextView
        val textView4: TextView = view.findViewById<View>(R.id.item_order_list_num) as TextView
        val textView5: TextView = view.findViewById<View>(R.id.item_order_list_price) as TextView
        val btn_sale: Button = view.findViewById<View>(R.id.btn_sale) as Button
        val orderDetails: OrderDetails = mData[position]
        // The image URL is BASE_IMG_URL, a slash, then the item's relative img path.
        Glide.with(mContext).load(HttpUtils.BASE_IMG_URL + "/" + orderDetails.img)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(imageView1)
        textView.setText(orderDetails.goods_name)
        textView2.setText(orderDetails.spec_key_name)
        // With the pattern "#0.00", 12.5 formats as "12.50" and 0.4 as "0.40".
        val df = DecimalFormat("#0.00")
        textView4.text = "X " + orderDetails.num.toString()
        textView5.text = "￥ " + df.format(orderDetails.price)
        // This default stays in use when after is empty or parses to an empty array.
        var orderAfterSalesBean = OrderAfterSalesBean()
        if (!TextUtils.isEmpty(orderDetails.after)) {
            // The after field is first parsed as a single object. If that throws, it is parsed as
            // an array and the first element is used. An exception from the array parse is not
            // caught and propagates out of getView.
            try {
                val `object` = com.alibaba.fastjson.JSON.parseObject(orderDetails.after, OrderAfterSalesBean::class.java)
                orderAfterSalesBean = `object`
            } catch (e: Exception) {
                val list = JSON.parseArray(orderDetails.after, OrderAfterSalesBean::class.java)
                if (list != null && list.size > 0) {
                    orderAfterSalesBean = list[0]
                }
            }
        }
        // For user_type 0 the button appears only for order statuses 5, 7 and 8. For any other
        // user_type it appears only for statuses 2, 4 and 5. Every other status hides it.
        if (user_type == 0) {
            when (status) {
                5 -> //设置售后按钮状态
                    initstatus(btn_sale, orderAfterSalesBean)
                7 -> //设置售后按钮状态
                    initstatus(btn_sale, orderAfterSalesBean)
                8 -> //设置售后按钮状态
                    initstatus(btn_sale, orderAfterSalesBean)
                else -> btn_sale.setVisibility(View.GONE)
            }
        } else {
            when (status) {
                2 -> //设置售后按钮状态
                    initstatus(btn_sale, orderAfterSalesBean)
                4 -> //设置售后按钮状态
                    initstatus(btn_sale, orderAfterSalesBean)
                5 -> //设置售后按钮状态
                    initstatus(btn_sale, orderAfterSalesBean)
                else -> btn_sale.setVisibility(View.GONE)
            }
        }
        // The position and the parsed bean are captured by this listener, so a click acts on the
        // values seen when the row was built.
        btn_sale.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (user_type == 0) {
                    // After-sales status -1 or 0 leads to a new application. Any other after-sales
                    // status opens the existing record's detail.
                    if ((status == 8 || status == 5 || status == 7)
                                    && (orderAfterSalesBean.status == -1
                                    || orderAfterSalesBean.status == 0)) {
                        val bundle = Bundle()
                        // The cast throws ClassCastException unless OrderDetails implements
                        // Serializable.
                        bundle.putSerializable("order", getItem(position) as Serializable)
                        bundle.putInt("user_type", user_type)
                        bundle.putDouble("pay_money", list_price[position])
                        (mContext as BaseActivity).openActivity(ApplySaleActivity::class.java, bundle)
                    } else if (((status == 8 || status == 5 || status == 7)
                                    && orderAfterSalesBean.status != 0
                                    && orderAfterSalesBean.status != -1)) {
                        val bundle = Bundle()
                        bundle.putSerializable("order", getItem(position) as Serializable)
                        // The detail screen receives after_id as sale_id, together with the item,
                        // its pay amount and user_type.
                        bundle.putInt("sale_id", orderAfterSalesBean.after_id)
                        bundle.putDouble("pay_money", list_price[position])
                        bundle.putInt("user_type", user_type)
                        (mContext as BaseActivity).openActivity(SalesMoneyBackDetailActivity::class.java, bundle)
                    }
                } else {
                    // Same branching as above, but using the status set 5, 2 and 4 for non-zero
                    // user types.
                    if ((status == 5 || status == 2 || status == 4)
                                    && (orderAfterSalesBean.status == -1
                                    || orderAfterSalesBean.status == 0)) {
                        val bundle = Bundle()
                        bundle.putSerializable("order", getItem(position) as Serializable)
                        bundle.putInt("user_type", user_type)
                        bundle.putDouble("pay_money", list_price[position])
                        (mContext as BaseActivity).openActivity(ApplySaleActivity::class.java, bundle)
                    } else if (((status == 5 || status == 2 || status == 4)
                                    && orderAfterSalesBean.status != 0
                                    && orderAfterSalesBean.status != -1)) {
                        val bundle = Bundle()
                        bundle.putSerializable("order", getItem(position) as Serializable)
                        bundle.putInt("sale_id", orderAfterSalesBean.after_id)
                        bundle.putDouble("pay_money", list_price[position])
                        bundle.putInt("user_type", user_type)
                        (mContext as BaseActivity).openActivity(SalesMoneyBackDetailActivity::class.java, bundle)
                    }
                }
            }
        })
        return view
    }

    /**
     * The button is made visible first, then labelled according to the after-sales status. Status
     * 0 sets a label but then hides the button again. Unlisted codes get the default label.
     */
    fun initstatus(btn_sale: Button, orderAfterSalesBean: OrderAfterSalesBean) {
        btn_sale.setVisibility(View.VISIBLE)
        when (orderAfterSalesBean.status) {
            -1 -> btn_sale.setText("申请售后")
            0 -> {
                btn_sale.setText("撤销售后")
                btn_sale.setVisibility(View.GONE)
            }
            1 -> btn_sale.setText("售后中")
            2 -> btn_sale.setText("重新申请")
            3 -> btn_sale.setText("待退货")
            4 -> btn_sale.setText("退货中")
            5 -> btn_sale.setText("换货中")
            7 -> btn_sale.setText("完成售后")
            6 -> btn_sale.setText("退款中")
            else -> btn_sale.setText("查看售后")
        }
    }

    /**
     * Runs after the property initializers above, so mContext is already set when the inflater is
     * obtained.
     */
    init {
        mInflater = LayoutInflater.from(mContext)
    }
}
