/*
 * Fills the order detail screen of OrderDetailActivity from one OrderBean when run is executed. It
 * first gives each order line a share of the paid amount, stores those shares in the activity's
 * list_price, and hands them with the order lines to an OrderItemAdapter. It then picks a status
 * code: group_status for group-buy orders (user_type 0), state for all others. A branch for that
 * code sets labels, icons, row visibility and button listeners. After that it fills the consignee,
 * the shop name (tagged for user_type 2), the money totals and the timestamps, and it hides each
 * time row whose timestamp is null, overriding whatever the status branch chose.
 */
package com.garrolia.deyanshop.ui.activity

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.ui.adapter.OrderItemAdapter
import com.garrolia.deyanshop.utils.ListViewUtils
import com.garrolia.deyanshop.utils.StrinngUtils

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Holds the target activity and the order as public mutable properties. The click listeners built
 * in run receive this instance, so they work on the same activity and order. Because run reads and
 * writes views, it has to execute on the Android UI thread.
 */
class OrderDetailActivitySetOrderRunnable(var activity: OrderDetailActivity, var orderBean: OrderBean) : Runnable {
    /**
     * Works in one pass with no return value. Calling it again on the same activity clears and
     * rebuilds list_price and replaces the adapter. Views that the chosen branch does not touch
     * keep the visibility left by the layout or by an earlier pass.
     */
    override fun run() {
        // Amount to spread across the order lines: what was paid, minus freight, plus balance
        // used. For pay_money 95, fare 10 and balance 5 the result is 90. Both fare and balance
        // must be non-null, or the !! throws NullPointerException before any view is changed.
        var price = (orderBean.pay_money - orderBean.fare!! + orderBean.balance!!)
        // Cleared before refilling so the adapter sees exactly one share per order line, in the
        // same order as details.
        activity.list_price.clear()
        if (orderBean.details != null)                                                               //防异常
            for (detail in orderBean.details!!) {
                var dPrice = detail.price * detail.num
                // Each line gets the part of price that matches its share of totalcast. For price
                // 90, a line of 20 × 2 = 40 and totalcast 80, the share is 90 × (40 / 80) = 45.
                // When totalcast is zero or negative, every line gets 0.0 and totalcast is never
                // used as a divisor.
                dPrice = if (orderBean.totalcast > 0) price * (dPrice / orderBean.totalcast) else 0.0
                activity.list_price.add(dPrice)
            }
        // Group-buy orders (user_type 0) read group_status; every other user_type reads state. The
        // two fields number their statuses differently, so the group-buy and non-group branches
        // below use separate when blocks. Whichever field is chosen must be non-null.
        val state:Int = if (orderBean.user_type == 0) {
            orderBean.group_status!!
        } else {
            orderBean.state!!
        }
            // Unlike the guarded loop above, this dereferences details with !!, so run requires a
            // non-null details list from here on. The adapter gets the list_price filled above,
            // together with user_type and the resolved state.
            activity.adapter = OrderItemAdapter(activity, orderBean.details!!, activity.list_price, orderBean.user_type, state)
            activity.findViewById<ListView>(R.id.order_detail_list).adapter = activity.adapter
            // Runs after the adapter is attached, because sizing the list from its children needs
            // the adapter's rows.
            ListViewUtils.setListViewHeightBasedOnChildren(activity.findViewById(R.id.order_detail_list))

            // Pattern gives timestamps such as year-month-day followed by a 24-hour time with
            // seconds. Later steps create formatters with the same pattern, so every timestamp on
            // the screen looks the same.
            var formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

            if (orderBean.confirmtime != null)                                                           //收货时间
                // The receiving-time text is filled whenever confirmtime exists. Whether its row
                // ll_receiving_time is visible is decided only by the status branches.
                activity.findViewById<TextView>(R.id.tv_receiving_time).text = (formatter.format(orderBean.confirmtime))

            // The waybill number is written for every status. It shows only in branches that make
            // ll_express_order_no visible.
            activity.findViewById<TextView>(R.id.tv_express_order_no).text = orderBean.waybill_number
            //快递公司编号从1开始
            if (orderBean.courier_company > 0 && orderBean.courier_company <= activity.companyNo.size) {
                // Codes map to companyNo by subtracting one. With five names, code 3 shows
                // companyNo[2]. Code 0, negative codes or 6 fall through to the unknown-company
                // label instead of indexing out of range.
                activity.findViewById<TextView>(R.id.tv_express_company).text = activity.companyNo[orderBean.courier_company - 1]

            } else
                activity.findViewById<TextView>(R.id.tv_express_company).text = "未知物流公司"

            if (orderBean.user_type == 0) {//团购
                // Shows the remaining-people text unless still_numbers is exactly 0; in that case
                // the field is cleared.
                if (activity.still_numbers == null || activity.still_numbers != 0) {
                    activity.findViewById<TextView>(R.id.tv_order_detail_num_short_of).text = "还差" + activity.still_numbers + "人"
                } else {
                    activity.findViewById<TextView>(R.id.tv_order_detail_num_short_of).text = ""
                }
                // The invite section shows only when object_ equals 1. The tip is empty when
                // free_numbers is null, shows the free-order text when it is 0, and otherwise asks
                // for free_numbers more invitations. Several status branches below overwrite this
                // visibility or this text.
                if (activity.object_ != null && activity.object_ == 1) {//是否参与邀请免单
                    activity.findViewById<TextView>(R.id.tv_order_detail_num_tips).text = when {
                        activity.free_numbers == null -> ""
                        activity.free_numbers == 0 -> "已免单"
                        else -> "再邀" + activity.free_numbers + "人可免单"
                    }
                    activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.VISIBLE
                } else {
                    activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE
                }
                // Group-buy codes 0 to 9 follow the labels in each branch. Any other code only
                // hides the pay row, the cancel-time row and the invite section, and leaves the
                // state label and every other view unchanged.
                when (state) {
                    0 -> {//已取消
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "已取消"
                        formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        // The cancel-time row shows updated_at, formatted with the same pattern as
                        // the other timestamps.
                        activity.findViewById<TextView>(R.id.order_cancel_time).text = (formatter.format(orderBean.updated_at))
                        activity.findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.ic_daifukuan)
                        activity.findViewById<LinearLayout>(R.id.order_pey_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_sent_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.VISIBLE
                        // State 0 is the only group-buy branch that hides ll_tuan. States 3 and 4
                        // otherwise set the same views but leave ll_tuan as it was.
                        activity.findViewById<LinearLayout>(R.id.ll_tuan).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE
                        // Clears the shortfall text written before the when, so a cancelled order
                        // shows no missing-people count.
                        activity.findViewById<TextView>(R.id.tv_order_detail_num_short_of).text = ""
                    }
                    1 -> {//待付款
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "待付款"
                        activity.findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.ic_daifukuan)
                        activity.findViewById<LinearLayout>(R.id.order_pey_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_sent_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
                        // Pending payment is the only group-buy status that shows the cancel
                        // button and the pay row together with the ok row. The ok button is
                        // relabelled to pay now.
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).text = "立即支付"
                        // Both listeners receive this runnable through the qualified this, which
                        // gives them access to the same activity and orderBean this pass used.
                        activity.findViewById<TextView>(R.id.order_detail_cancel).setOnClickListener(OrderDetailActivitySetOrder1Cancel1(this@OrderDetailActivitySetOrderRunnable))
                        activity.findViewById<TextView>(R.id.order_detail_ok).setOnClickListener(OrderDetailActivitySetOrder1Pay1(this@OrderDetailActivitySetOrderRunnable))
                    }
                    2 -> {//拼单中
                        // The grouping branch does not touch the pay-time row. That row keeps its
                        // earlier visibility until the paytime check at the end hides it if
                        // paytime is null.
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "拼单中"
                        activity.findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.ic_daifukuan)
                        activity.findViewById<LinearLayout>(R.id.order_sent_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).text = "邀请拼单"
                        if (activity.object_ != null && activity.object_ == 1) {//是否参与邀请免单
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.VISIBLE //邀请免单可见
                        } else {
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE //否则邀请免单不可见
                        }

                        // In this status the ok button invites others to join instead of paying.
                        // Its listener also receives this runnable.
                        activity.findViewById<TextView>(R.id.order_detail_ok).setOnClickListener(OrderDetailActivitySetOrder1Invitation1(this@OrderDetailActivitySetOrderRunnable))
                    }
                    3 -> {//开团失败
                        // Open-group failure here and group failure in state 4 set the same views
                        // as the cancelled branch. They differ only in the label and in leaving
                        // ll_tuan unchanged.
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "开团失败"
                        formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        activity.findViewById<TextView>(R.id.order_cancel_time).text = (formatter.format(orderBean.updated_at))
                        activity.findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.ic_daifukuan)
                        activity.findViewById<LinearLayout>(R.id.order_pey_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_sent_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.tv_order_detail_num_short_of).text = ""
                    }
                    4 -> {//拼团失败
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "拼团失败"
                        formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        activity.findViewById<TextView>(R.id.order_cancel_time).text = (formatter.format(orderBean.updated_at))
                        activity.findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.ic_daifukuan)
                        activity.findViewById<LinearLayout>(R.id.order_pey_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_sent_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.tv_order_detail_num_short_of).text = ""
                    }
                    // Awaiting shipment offers only the remind-shipment button. The object_ check
                    // that follows gives the same invite visibility as the check before the when.
                    5 -> {//待发货
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "待发货"
                        activity.findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.ic_daifukuan)
                        activity.findViewById<LinearLayout>(R.id.order_sent_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).text = "提醒发货"
                        activity.findViewById<TextView>(R.id.order_detail_ok).setOnClickListener(OrderDetailActivitySetOrder1Remind1(this@OrderDetailActivitySetOrderRunnable))

                        if (activity.object_ != null && activity.object_ == 1) {//是否参与邀请免单
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.VISIBLE //邀请免单可见
                        } else {
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE //否则邀请免单不可见
                        }
                    }
                    // Awaiting receipt reveals the courier and waybill rows, hides the
                    // receiving-time row, and turns the ok button into confirm-receipt.
                    6 -> {//待收货
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "待收货"
                        activity.findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.ic_daifukuan)
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_express_company).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_express_order_no).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_receiving_time).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).text = "确认收货"
                        activity.findViewById<TextView>(R.id.order_detail_ok).setOnClickListener(OrderDetailActivitySetOrder1Received1(this@OrderDetailActivitySetOrderRunnable))

                        if (activity.object_ != null && activity.object_ == 1) {//是否参与邀请免单
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.VISIBLE //邀请免单可见
                        } else {
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE //否则邀请免单不可见
                        }
                    }
                    // Awaiting review shows the confirm-time and receiving-time rows. The
                    // confirmtime check at the end still hides the confirm-time row if confirmtime
                    // is null.
                    7 -> {//待评价
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "待评价"
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_express_company).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_express_order_no).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_receiving_time).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.order_detail_ok).text = "去评价"
                        activity.findViewById<TextView>(R.id.order_detail_ok).setOnClickListener(OrderDetailActivitySetOrder1Evaluate1(this@OrderDetailActivitySetOrderRunnable))

                        if (activity.object_ != null && activity.object_ == 1) {//是否参与邀请免单
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.VISIBLE //邀请免单可见
                            // Here the tip only separates success from failure. A free_numbers of
                            // 0 shows the free-order-granted text, while null and every other
                            // number show the free-order-failed text, replacing the invite-more
                            // text set before the when.
                            activity.findViewById<TextView>(R.id.tv_order_detail_num_tips).text = when {
                                activity.free_numbers == null -> "免单失败"
                                activity.free_numbers == 0 -> "已免单"
                                else -> "免单失败"
                            }
                        } else {
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE //否则邀请免单不可见
                        }
                    }
                    // Completed orders have no action buttons: both the ok row and the cancel
                    // button are hidden. ll_express_company is made visible twice, which has the
                    // same effect as once.
                    8 -> {//已完成
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "已完成"
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_express_company).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_express_order_no).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_express_company).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_receiving_time).visibility = View.VISIBLE

                        if (activity.object_ != null && activity.object_ == 1) {//是否参与邀请免单
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.VISIBLE //邀请免单可见
                            activity.findViewById<TextView>(R.id.tv_order_detail_num_tips).text = when {
                                activity.free_numbers == null -> "免单失败"
                                activity.free_numbers == 0 -> "已免单"
                                else -> "免单失败"
                            }
                        } else {
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE //否则邀请免单不可见
                        }
                    }
                    // After-sale first hides ll_invite, then the object_ check below may show it
                    // again, so the final visibility depends only on object_.
                    9 -> {//正在售后中
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "正在售后中"
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_express_company).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_express_order_no).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_receiving_time).visibility = View.VISIBLE
                        if (activity.object_ != null && activity.object_ == 1) {//是否参与邀请免单
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.VISIBLE //邀请免单可见
                            activity.findViewById<TextView>(R.id.tv_order_detail_num_tips).text = when {
                                activity.free_numbers == null -> "免单失败"
                                activity.free_numbers == 0 -> "已免单"
                                else -> "免单失败"
                            }
                        } else {
                            activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE //否则邀请免单不可见
                        }
                    }
                    else -> {
                        // Unknown group-buy codes keep the previous state label and buttons. Only
                        // these three rows are forced hidden.
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE
                    }
                }
            } else {//非团购
                // Non-group orders never show the shortfall text, the invite section or ll_tuan,
                // so all three are reset before the status branch.
                activity.findViewById<TextView>(R.id.tv_order_detail_num_short_of).text = ""
                activity.findViewById<LinearLayout>(R.id.ll_invite).visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.ll_tuan).visibility = View.GONE
                // Non-group codes are numbered lower than the group-buy ones: 0 cancelled, 1
                // pending payment, 2 pending shipment, 3 pending receipt, 4 pending review, 5
                // completed, 6 after-sale. There are no grouping or group-failure codes.
                when (state) {
                    0 -> {//已取消
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "已取消"
                        formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        // Same cancel-time handling as the group-buy cancelled branch, using
                        // updated_at.
                        activity.findViewById<TextView>(R.id.order_cancel_time).text = (formatter.format(orderBean.updated_at))
                        activity.findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.ic_daifukuan)
                        activity.findViewById<LinearLayout>(R.id.order_pey_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_sent_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.VISIBLE
                    }
                    1 -> {//待付款
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "待付款"
                        activity.findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.ic_daifukuan)
                        activity.findViewById<LinearLayout>(R.id.order_pey_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_sent_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).text = "立即支付"
                        // Same button setup as group-buy state 1, but wired to Cancel2 and Pay2.
                        activity.findViewById<TextView>(R.id.order_detail_cancel).setOnClickListener(OrderDetailActivitySetOrder1Cancel2(this))
                        activity.findViewById<TextView>(R.id.order_detail_ok).setOnClickListener(OrderDetailActivitySetOrder1Pay2(this))
                    }
                    2 -> {//待发货
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "待发货"
                        activity.findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.ic_daifukuan)
                        activity.findViewById<LinearLayout>(R.id.order_sent_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).text = "提醒发货"
                        // Only the remind-shipment action is offered. The cancel button and the
                        // pay row stay hidden.
                        activity.findViewById<TextView>(R.id.order_detail_ok).setOnClickListener(OrderDetailActivitySetOrder1Remind2(this))
                    }
                    // Unlike group-buy state 6, this branch does not touch ll_receiving_time, so
                    // that row keeps its earlier visibility.
                    3 -> {//待收货
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "待收货"
                        activity.findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.ic_daifukuan)
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_express_order_no).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_express_company).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.order_detail_ok).text = "确认收货"
                        activity.findViewById<TextView>(R.id.order_detail_ok).setOnClickListener(OrderDetailActivitySetOrder1Received2(this))
                    }
                    4 -> {//待评价
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "待评价"
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_ok).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_express_order_no).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_express_company).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_receiving_time).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.order_detail_ok).text = "去评价"
                        activity.findViewById<TextView>(R.id.order_detail_ok).setOnClickListener(OrderDetailActivitySetOrder1Evaluate2(this))
                    }
                    // Completed non-group orders show the confirm-time, receiving-time and
                    // shipping rows and hide every action button.
                    5 -> {//已完成
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "已完成"
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_receiving_time).visibility = View.VISIBLE //显示收货时间
                        activity.findViewById<LinearLayout>(R.id.ll_express_order_no).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_express_company).visibility = View.VISIBLE
                    }
                    // After-sale non-group orders show the same rows as completed ones and also
                    // offer no buttons.
                    6 -> {//正在售后中
                        activity.findViewById<TextView>(R.id.order_detail_state).text = "正在售后中"
                        activity.findViewById<LinearLayout>(R.id.order_detail_ok_father).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.order_detail_cancel).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_express_order_no).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_express_company).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.ll_receiving_time).visibility = View.VISIBLE //显示收货时间
                    }
                    else -> {
                        // Unknown non-group codes leave the state label and buttons as they were.
                        activity.findViewById<LinearLayout>(R.id.ll_pay).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.order_cancel_time_father).visibility = View.GONE
                    }
                }
            }
            // Contact fields are shown after fixed labels for every status and user_type.
            activity.findViewById<TextView>(R.id.order_detail_peoplename).text = ("收货人：" + orderBean.consignee)
            activity.findViewById<TextView>(R.id.order_detail_telephone).text = ("电话：" + orderBean.phone)
            activity.findViewById<TextView>(R.id.order_detail_address).text = ("收货地址：" + orderBean.addr)
            // deduction is formatted by StrinngUtils.format, not by the DecimalFormat used for the
            // other amounts below.
            activity.findViewById<TextView>(R.id.order_detail_consume_money).text = "￥" + StrinngUtils.format(orderBean.deduction)

            //如果是企业采购用户，修改店铺名称
            if (orderBean.user_type == 2) {
                // This branch requires seller_name to be non-null. Other user types assign
                // seller_name to the view as it is.
                val str = orderBean.seller_name!!
                //汉字按两个字符计算宽度
                val num = (str.replace("[\\u4e00-\\u9fa5]".toRegex(), "aa".toString()).length / 2).toFloat()
                var ss = SpannableString(orderBean.seller_name!!)

                // Since && binds tighter than ||, this means num < 12 || (num > 16 && num < 28).
                // Whole-number widths from 0 to 11 and from 17 to 27 simply get the tag appended
                // after two spaces.
                if (num < 12 || num > 16 && num < 28) {
                    val str1 = orderBean.seller_name + "  企业采购"
                    ss = SpannableString(str1)
                }
                // num never exceeds the name's character count, because each character adds at
                // least one letter to the replaced string. So substring(0, 12) here and
                // substring(0, 28) below stay in range. For example, a 13-character all-CJK name
                // has width 13 and splits into 12 characters, a newline, 1 character, then the
                // tag.
                if (num >= 12 && num <= 16) {
                    val str1 = orderBean.seller_name!!.substring(0, 12)
                    val str2 = orderBean.seller_name!!.substring(12)
                    val ss2 = str1 + "\n" + str2 + "  企业采购"
                    ss = SpannableString(ss2)
                }
                // Names 28 units wide or wider are cut to their first 28 characters, with no
                // ellipsis, before the tag.
                if (num >= 28) {
                    val str1 = orderBean.seller_name!!.substring(0, 28)
                    val ss2 = "$str1  企业采购"
                    ss = SpannableString(ss2)
                }
                // Every branch above ends ss with the four-character tag, so the range from
                // textSize - 4 to textSize covers exactly the tag.
                val textSize = ss.length
                val fcs = ForegroundColorSpan(Color.parseColor("#FFFFFF"))
                ss.setSpan(fcs, textSize - 4, textSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)//"企业采购"四个字显示白色
                val bcs = BackgroundColorSpan(Color.parseColor("#007FFF"))
                ss.setSpan(bcs, textSize - 4, textSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)//“企业采购”四个字显示背景
                val spans = RelativeSizeSpan(0.8f)
                // A SpannableString's text cannot be edited, so the different inclusive flag on
                // this span has no visible effect.
                ss.setSpan(spans, textSize - 4, textSize, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)//“企业采购”四个字缩小字号

                activity.findViewById<TextView>(R.id.order_detail_shopname).text = ss

            } else {
                activity.findViewById<TextView>(R.id.order_detail_shopname).text = orderBean.seller_name
            }

            // Two fixed decimals with no grouping: 5 prints as 5.00 and 1234.5 as 1234.50.
            val df = DecimalFormat("#0.00")
            var total = 0.0
            var totalNum = 0
            for (detail in orderBean.details!!) {
                total += detail.price * detail.num
                totalNum += detail.num
            }
            activity.findViewById<TextView>(R.id.order_detail_goodsnum).text = "共" + totalNum + "件商品"
            // Both goodsmoney and actual show pay_money. total shows the gross line sum from
            // above, before freight, discounts and balance.
            activity.findViewById<TextView>(R.id.order_detail_goodsmoney).text = "￥ " + df.format(orderBean.pay_money)
            activity.findViewById<TextView>(R.id.order_detail_total).text = "￥ " + df.format(total)
            activity.findViewById<TextView>(R.id.order_detail_freight).text = "￥ " + df.format(orderBean.fare!!)
            activity.findViewById<TextView>(R.id.order_detail_member).text = "￥ " + df.format(orderBean.discount.toDouble())
            activity.findViewById<TextView>(R.id.order_detail_first).text = "￥ " + df.format(orderBean.first_discount!!.toDouble())
            activity.findViewById<TextView>(R.id.order_detail_balance).text = "￥ " + df.format(orderBean.balance!!)
            activity.findViewById<TextView>(R.id.order_detail_actual).text = "￥ " + df.format(orderBean.pay_money)
            activity.findViewById<TextView>(R.id.order_detail_orderno).text = orderBean.no
            activity.findViewById<TextView>(R.id.order_detail_transport).text = orderBean.logistics
            // A fresh formatter with the same pattern serves the four timestamps below.
            formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            // A missing creation time shows an empty field rather than hiding its row.
            if (orderBean.created_at == null)
                activity.findViewById<TextView>(R.id.order_detail_time).text = ""
            else
                activity.findViewById<TextView>(R.id.order_detail_time).text = (formatter.format(orderBean.created_at))

            // Each time row is hidden when its timestamp is null. This runs after the status
            // branch, so it overrides a VISIBLE set there; for example, state 7 with a null
            // confirmtime ends with the confirm-time row hidden. A non-null timestamp only fills
            // the text and never makes a hidden row visible.
            if (orderBean.paytime == null) {
                activity.findViewById<LinearLayout>(R.id.order_pey_time_father).visibility = View.GONE
            } else
                activity.findViewById<TextView>(R.id.order_pey_time).text = (formatter.format(orderBean.paytime))
            if (orderBean.senttime == null) {
                activity.findViewById<LinearLayout>(R.id.order_sent_time_father).visibility = View.GONE
            } else
                activity.findViewById<TextView>(R.id.order_sent_time).text = (formatter.format(orderBean.senttime))
            if (orderBean.confirmtime == null) {
                activity.findViewById<LinearLayout>(R.id.order_confirm_time_father).visibility = View.GONE
            } else
                activity.findViewById<TextView>(R.id.order_confirm_time).text = (formatter.format(orderBean.confirmtime))
    }
}

/**
 * Lets code refer to the runnable by the name OrderDetailActivitySetOrder1; both names denote the
 * same class.
 */
typealias OrderDetailActivitySetOrder1 = OrderDetailActivitySetOrderRunnable
