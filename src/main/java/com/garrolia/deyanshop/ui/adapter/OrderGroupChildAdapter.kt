/*
 * Shows a list of group-buy orders, one card per OrderBean, and each card holds a nested
 * RecyclerView of that order's detail lines through OrderGroupChildItemAdapter. onBindViewHolder
 * fills the shop header, a status label, counts and money, then picks which action buttons, tip
 * text and member avatars to show from group_status and goods_object. Button taps go to the
 * OrderView callbacks, while taps on the card or on any nested line open OrderDetailActivity for
 * the whole order. The adapter keeps its own copy of the orders in list; setData, appendToList,
 * removeItem and clear change that copy and call notifyDataSetChanged so every card rebinds.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.ui.activity.OrderDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.OrderView
import java.io.Serializable

/**
 * Takes the context, the first orders and the OrderView that receives button actions. The context
 * is cast to BaseActivity when images load and when a card is tapped, so it has to be a
 * BaseActivity or those casts throw ClassCastException.
 */
class OrderGroupChildAdapter(mContext: Context, mList: List<OrderBean>, mOrder: OrderView) : RecyclerView.Adapter<OrderGroupChildAdapter.MyHolder>() {

    private val context: Context
    /**
     * The adapter's own list of orders; its indexes are the adapter positions that getItem and the
     * click handlers use.
     */
    private val list: MutableList<OrderBean>
    /**
     * Every button callback goes through this with a safe call, so while it is null a tap does
     * nothing.
     */
    private val order: OrderView?

    init {
        context = mContext
        list = ArrayList<OrderBean>()
        order = mOrder
        // The caller's entries are copied into a new ArrayList, so later adds or removals on the
        // passed list are not seen here; an empty list just leaves list empty.
        if (mList.size > 0) {
            list.addAll(mList)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderGroupChildAdapter.MyHolder {
        val inflater = LayoutInflater.from(context)
        // The item view is inflated against parent for its layout params but not attached, because
        // RecyclerView attaches it itself.
        val holder =  inflater.inflate(R.layout.adapter_order_group_child_item,parent,false)
        return MyHolder(holder)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Throws IndexOutOfBoundsException for any pos outside 0 until list.size; the click handlers
     * pass holder.adapterPosition here.
     */
    fun getItem(pos: Int): OrderBean {
        return list[pos]
    }

    override  fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = list[position]
        // A fresh inner adapter and vertical layout manager are made on every bind, so a recycled
        // card never keeps the detail lines of the order it showed before.
        val olist = ArrayList<OrderDetails>()
        val childAdapter  = OrderGroupChildItemAdapter(context, olist)
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL

        holder.item_recycler?.layoutManager = manager
        holder.item_recycler?.adapter = childAdapter

        //给子Adapter设置点击监听
        childAdapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            // The nested row's own position is not used: a tap on any detail line opens the outer
            // order, looked up by the card's current adapter position.
            override fun onItemClick(itemView:View, position:Int) {
                val item = getItem(holder.adapterPosition)
                val bundle = Bundle()
                bundle.putString("OrderDetailid", item.id.toString())
                bundle.putInt("object",item.goods_object)
                // Null counts go into the bundle as 0, e.g. free_numbers null and still_numbers 3
                // put 0 and 3; gid has no fallback and must be non-null.
                val freeNuM = if(item.free_numbers==null) 0 else  item.free_numbers
                val stillNum = if(item.still_numbers==null) 0 else  item.still_numbers
                bundle.putInt("free_numbers",freeNuM!!)
                bundle.putInt("still_numbers",stillNum!!)
                bundle.putInt("gid",item.gid!!)
                bundle.putSerializable("tuan",item.mian_users as Serializable?)
                val activity = context as BaseActivity
                activity.openActivity(OrderDetailActivity::class.java,bundle)
            }

        })

        // details must be non-null; its entries become the rows of the nested list.
        val details = item.details!!
        childAdapter.setData(details)
        if (item.seller != null) {
            val ff = item.seller
            // The shop icon is loaded only when the seller has a non-empty avatar; otherwise
            // nothing is set on img_shop_icon in this bind.
            if (!TextUtils.isEmpty(ff?.avatar) ) {
                val activity = context as BaseActivity
                // For an avatar "a.png" the URL is BASE_IMG_URL, then "/a.png?", then
                // BASE_IMG_CONFIG_600 appended as the query.
                val baseIConfg = HttpUtils.BASE_IMG_URL + "/" + ff?.avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600
                activity.setImageViewUrlImage(baseIConfg, holder.img_shop_icon!!)
            }
        }
        holder.tv_shop_name?.text = item.seller_name
        val statu = item.group_status
        // Maps group_status 0 to 8 to labels: cancelled, awaiting payment, grouping, opening
        // failed, group failed, awaiting shipment, awaiting receipt, awaiting review and
        // completed. Any other value, null included, shows an unknown-status label.
        val tip = when (statu) {
            0 -> "已取消"
            1 -> "待付款"
            2 -> "拼团中"
            3 -> "开团失败"
            4 -> "拼团失败"
            5 -> "待发货"
            6 -> "待收货"
            7 -> "待评价"
            8 -> "已完成"
            else -> "未知状态"
        }
        holder.tv_order_status?.text = tip


        // Shows how many people the group still lacks, e.g. still_numbers 3 gives "还差3人"; 0 or
        // null clears the text.
        if (item.still_numbers == 0 || item.still_numbers == null) {
            holder.tv_product_people_num?.text = ""
        } else {
            holder.tv_product_people_num?.text = "还差" + item.still_numbers + "人"
        }
        // e.g. goods_numbers 2 and pay_money 19.9 give "共2件商品   实付" and "￥19.9".
        holder.tv_product_num?.text = "共" + item.goods_numbers + "件商品   实付"
        holder.tv_product_money?.text = "￥" + item.pay_money
        // Only goods_object 1 shows the free-order tip: free_numbers 0 gives "已免单", 2 gives
        // "再邀2人可免单". Several status branches below hide or rewrite this tip again.
        if (item.goods_object == 1) {
            val f_tip = if (item.free_numbers == 0) "已免单" else "再邀" + item.free_numbers + "人可免单"
            holder.tv_tips?.text = f_tip
            holder.tv_tips?.visibility = View.VISIBLE
        } else {
            holder.tv_tips?.visibility = View.GONE
        }

        // Each branch sets the visibility of both buttons and ll_img itself, because recycled
        // views keep what the last bind set. The ll_img visibility set here is replaced by the
        // tuan_users check at the end.
        when (statu) {
            0//已取消
            -> {
                holder.tv_tips?.visibility = View.GONE
                holder.btn_one?.visibility = View.GONE
                holder.btn_two?.visibility = View.GONE
                holder.ll_img?.visibility = View.GONE
                holder.tv_product_people_num?.text = ""
            }
            // Awaiting payment: close-order and pay buttons, with the pay button in the outlined
            // style.
            1//待付款
            -> {
                holder.btn_one?.text = "关闭订单"
                holder.btn_two?.text = "去付款"
                holder.tv_tips?.visibility = View.GONE
                holder.btn_one?.visibility = View.VISIBLE
                holder.btn_two?.visibility = View.VISIBLE
                holder.ll_img?.visibility = View.VISIBLE
                holder.btn_two?.setBackgroundResource(R.drawable.btn_red_bg_circle_line)
                holder.btn_two?.setTextColor(ContextCompat.getColor(context, R.color.text_f4c0c))
            }
            // Grouping: goods_object 1 gets a filled red button with white text inviting for a
            // free order; any other value gets the outlined style inviting to join the group.
            2//拼团中
            -> {
                if (item.goods_object == 1) holder.btn_two?.text = "邀请免单"
                else holder.btn_two?.text = "邀请拼单"
                if (item.goods_object == 1) {
                    holder.btn_two?.setBackgroundResource(R.drawable.btn_red_bg_circle)
                    holder.btn_two?.setTextColor(ContextCompat.getColor(context, R.color.white))
                }
                else {
                    holder.btn_two?.setBackgroundResource(R.drawable.btn_red_bg_circle_line)
                    holder.btn_two?.setTextColor(ContextCompat.getColor(context, R.color.text_f4c0c))
                }
                holder.btn_one?.visibility = View.GONE
                holder.btn_two?.visibility = View.VISIBLE
                holder.ll_img?.visibility = View.VISIBLE
            }
            3//开团失败
            , 4//拼团失败
            -> {
                holder.btn_one?.visibility = View.GONE
                holder.btn_two?.visibility = View.GONE
                holder.tv_tips?.visibility = View.GONE
                holder.ll_img?.visibility = View.GONE
            }
            // Awaiting shipment: the same invite button as grouping, plus a remind-shipment
            // button.
            5//待发货
            -> {
                if (item.goods_object == 1) holder.btn_two?.text = "邀请免单"
                else holder.btn_two?.text = "邀请拼单"
                if (item.goods_object == 1) {
                    holder.btn_two?.setBackgroundResource(R.drawable.btn_red_bg_circle)
                    holder.btn_two?.setTextColor(ContextCompat.getColor(context, R.color.white))
                }
                else {
                    holder.btn_two?.setBackgroundResource(R.drawable.btn_red_bg_circle_line)
                    holder.btn_two?.setTextColor(ContextCompat.getColor(context, R.color.text_f4c0c))
                }
                holder.btn_one?.text = "提醒发货"
                holder.btn_one?.visibility = View.VISIBLE
                holder.btn_two?.visibility = View.VISIBLE
                holder.ll_img?.visibility = View.VISIBLE
            }
            // Awaiting receipt: the same invite button, plus a confirm-receipt button.
            6//待收货
            -> {
                if (item.goods_object == 1) holder.btn_two?.text = "邀请免单"
                else holder.btn_two?.text = "邀请拼单"
                if (item.goods_object == 1) {
                    holder.btn_two?.setBackgroundResource(R.drawable.btn_red_bg_circle)
                    holder.btn_two?.setTextColor(ContextCompat.getColor(context, R.color.white))
                }
                else {
                    holder.btn_two?.setBackgroundResource(R.drawable.btn_red_bg_circle_line)
                    holder.btn_two?.setTextColor(ContextCompat.getColor(context, R.color.text_f4c0c))
                }
                holder.btn_one?.text = "确认收货"
                holder.btn_one?.visibility = View.VISIBLE
                holder.btn_two?.visibility = View.VISIBLE
                holder.ll_img?.visibility = View.VISIBLE
            }
            // Awaiting review: one outlined review button; for goods_object 1 the tip reads "已免单"
            // when free_numbers is 0 and "免单失败" otherwise.
            7//待评价
            -> {
                holder.btn_two?.text = "去评价"
                holder.btn_one?.visibility = View.GONE
                holder.btn_two?.visibility = View.VISIBLE
                holder.btn_two?.setBackgroundResource(R.drawable.btn_red_bg_circle_line)
                holder.btn_two?.setTextColor(ContextCompat.getColor(context, R.color.text_f4c0c))
                holder.ll_img?.visibility = View.VISIBLE
                if (item.goods_object == 1) {
                    val ff_tip = if (item.free_numbers == 0) "已免单"  else "免单失败"
                    holder.tv_tips?.text = ff_tip
                    holder.tv_tips?.visibility = View.VISIBLE
                } else {
                    holder.tv_tips?.visibility = View.GONE
                }
            }
            // Completed: btn_two gets the after-sales text and style but both buttons are hidden;
            // the tip follows the same free_numbers rule as awaiting review.
            8//已完成
            -> {
                holder.btn_two?.text = "申请售后"
                holder.btn_one?.visibility = View.GONE
                holder.btn_two?.visibility = View.GONE
                holder.btn_two?.setBackgroundResource(R.drawable.btn_red_bg_circle_line)
                holder.btn_two?.setTextColor(ContextCompat.getColor(context, R.color.text_f4c0c))
                holder.ll_img?.visibility = View.VISIBLE
                if (item.goods_object == 1) {
                    val ff_tip = if (item.free_numbers == 0) "已免单"  else "免单失败"
                    holder.tv_tips?.text = ff_tip
                    holder.tv_tips?.visibility = View.VISIBLE
                } else {
                    holder.tv_tips?.visibility = View.GONE
                }
            }
            else -> {
                holder.btn_one?.visibility = View.GONE
                holder.btn_two?.visibility = View.GONE
                holder.tv_tips?.visibility = View.GONE
                holder.ll_img?.visibility = View.GONE
            }
        }
        // Listeners are set again on every bind, replacing those of the order the view showed
        // before. The action comes from group_status of the item captured at bind time, while the
        // OrderBean handed to OrderView is looked up by the holder's current adapter position.
        holder.btn_one?.setOnClickListener(object : View.OnClickListener {
            override  fun onClick(p0: View) {
                val ff = item.group_status
                when(ff) {
                    // Status 5 reminds shipment, 6 confirms receipt and 1 closes the order; other
                    // statuses do nothing on this button.
                    5 -> order?.toRemind(getItem(holder.adapterPosition))
                    6 -> order?.toRecivied(getItem(holder.adapterPosition))
                    1 -> order?.toCanle(getItem(holder.adapterPosition))
                }
            }

        })
        // Status 2 picks the free-order invitation for goods_object 1 and the normal one
        // otherwise; 1 pays, 5 and 6 invite, 7 opens review, 8 only resets the button text, and
        // any other status hides both buttons.
        holder.btn_two?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View) {
                val ff = item.group_status
                when(ff) {
                    2 -> {
                        if (item.goods_object == 1) {
                            order?.toInvitationMiandan(getItem(holder.adapterPosition))
                        } else {
                            order?.toInvitation(getItem(holder.adapterPosition))
                        }

                    }
                    1 -> {
                        order?.toPay(getItem(holder.adapterPosition))
                    }
                    6, 5 -> {
                        order?.toInvitation(getItem(holder.adapterPosition))
                    }
                    7 -> {
                        order?.toEvaluate(getItem(holder.adapterPosition))
                    }
                    8 -> {
                        holder.btn_two?.text = "申请售后"
                    }

                    else -> {
                        holder.btn_one?.visibility = View.GONE
                        holder.btn_two?.visibility = View.GONE
                    }
                }
            }
        })
        // A tap on the whole card builds the same bundle as a tap on a nested detail line and
        // opens the same detail screen.
        holder.root_view?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View) {
                val item = getItem(holder.adapterPosition)
                val bundle = Bundle()
                bundle.putString("OrderDetailid", item.id.toString())
                bundle.putInt("object",item.goods_object)
                val freeNuM = if(item.free_numbers==null) 0 else  item.free_numbers
                val stillNum = if(item.still_numbers==null) 0 else  item.still_numbers
                bundle.putInt("free_numbers",freeNuM!!)
                bundle.putInt("still_numbers",stillNum!!)
                bundle.putSerializable("tuan",item.mian_users as Serializable?)
                bundle.putInt("gid",item.gid!!)
                val activity = context as BaseActivity
                activity.openActivity(OrderDetailActivity::class.java,bundle)
            }
        })
        // tuan_users must be non-null. Up to four member avatars are shown in list order: with 2
        // users img_1 and img_2 load and img_3, img_4 are hidden; with 6 users only the first four
        // appear.
        if (item.tuan_users!!.size > 0) {
            holder.ll_img?.visibility = View.VISIBLE
            when (item.tuan_users!!.size) {
                1 -> {
                    imgVisible(holder, true, false, false, false)
                    val activity = context as BaseActivity
                    val f1 = HttpUtils.BASE_IMG_URL + "/" + item.tuan_users!![0].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600
                    activity.setImageViewUrlImage(f1, holder.img_1!!)
                }
                2 -> {
                    imgVisible(holder, true, true, false, false)
                    val activity = context as BaseActivity
                    val f1 = HttpUtils.BASE_IMG_URL + "/" + item.tuan_users!![0].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600
                    activity.setImageViewUrlImage(f1, holder.img_1!!)
                    val f2 = HttpUtils.BASE_IMG_URL + "/" + item.tuan_users!![1].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600
                    activity.setImageViewUrlImage(f2, holder.img_2!!)
                }
                3 -> {
                    imgVisible(holder, true, true, true, false)
                    val activity = context as BaseActivity
                    val f1 = HttpUtils.BASE_IMG_URL + "/" + item.tuan_users!![0].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600
                    activity.setImageViewUrlImage(f1, holder.img_1!!)
                    val f2 = HttpUtils.BASE_IMG_URL + "/" + item.tuan_users!![1].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600
                    activity.setImageViewUrlImage(f2, holder.img_2!!)
                    val f3 = HttpUtils.BASE_IMG_URL + "/" + item.tuan_users!![2].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600
                    activity.setImageViewUrlImage(f3, holder.img_3!!)
                }
                else -> {
                    imgVisible(holder, true, true, true, true)
                    val activity = context as BaseActivity
                    val f1 = HttpUtils.BASE_IMG_URL + "/" + item.tuan_users!![0].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600
                    activity.setImageViewUrlImage(f1, holder.img_1!!)
                    val f2 = HttpUtils.BASE_IMG_URL + "/" + item.tuan_users!![1].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600
                    activity.setImageViewUrlImage(f2, holder.img_2!!)
                    val f3 = HttpUtils.BASE_IMG_URL + "/" + item.tuan_users!![2].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600
                    activity.setImageViewUrlImage(f3, holder.img_3!!)
                    val f4 = HttpUtils.BASE_IMG_URL + "/" + item.tuan_users!![3].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600
                    activity.setImageViewUrlImage(f4, holder.img_4!!)
                }
            }
        } else {
            // With no members the avatar row is hidden, whatever the status branch above set.
            holder.ll_img?.visibility = View.GONE
        }
    }

    /**
     * Shows or hides the four avatar slots one by one, e.g. (true, true, false, false) leaves only
     * img_1 and img_2 visible.
     */
    fun imgVisible(holder: OrderGroupChildAdapter.MyHolder, img1: Boolean, img2: Boolean, img3: Boolean, img4: Boolean) {
        holder.img_1?.visibility = if (img1) View.VISIBLE else View.GONE
        holder.img_2?.visibility = if (img2) View.VISIBLE else View.GONE
        holder.img_3?.visibility = if (img3) View.VISIBLE else View.GONE
        holder.img_4?.visibility = if (img4) View.VISIBLE else View.GONE
    }

    /**
     * Replaces all orders, but an empty list is ignored and the old orders stay; use clear to
     * empty the adapter.
     */
    fun setData(mLisr: List<OrderBean>) {
        if (mLisr.size > 0) {
            list.clear()
            list.addAll(mLisr)
            notifyDataSetChanged()
        }
    }

    /**
     * Removes the first entry equal to orderBean by equals; when none matches the list is
     * unchanged, yet every card still rebinds.
     */
    fun removeItem(orderBean: OrderBean) {
        list.remove(orderBean)
        notifyDataSetChanged()
    }

    /**
     * Empties the list and rebinds, so getItemCount becomes 0.
     */
    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    /**
     * Adds the orders after the current ones; an empty list is ignored and triggers no rebind.
     */
    fun appendToList(mList: List<OrderBean>) {
        if (mList.size > 0) {
            list.addAll(mList)
            notifyDataSetChanged()
        }
    }
    /**
     * Looks up the card's views once per inflation. Every field is nullable, so binding mostly
     * uses safe calls; img_shop_icon and img_1 to img_4 are dereferenced with !! when loading
     * images, so the layout must contain those ids.
     */
    class MyHolder(item: View) :BaseViewHolder(item) {
        var root_view: View? = item.findViewById(R.id.root_view)
        var item_recycler: RecyclerView? = item.findViewById(R.id.item_recycler)
        var img_shop_icon: ImageView? = item.findViewById(R.id.img_shop_icon)
        var tv_shop_name: TextView? = item.findViewById(R.id.tv_shop_name)
        var tv_order_status: TextView? = item.findViewById(R.id.tv_order_status)
        var tv_product_people_num: TextView? = item.findViewById(R.id.tv_product_people_num)
        var tv_product_money: TextView? = item.findViewById(R.id.tv_product_money)
        var tv_product_num: TextView? = item.findViewById(R.id.tv_product_num)
        var tv_tips: TextView? = item.findViewById(R.id.tv_tips)
        var btn_two: Button? = item.findViewById(R.id.btn_two)
        var btn_one: Button? = item.findViewById(R.id.btn_one)
        var ll_img: View? = item.findViewById(R.id.ll_img)
        var img_1: ImageView? = item.findViewById(R.id.img_1)
        var img_2: ImageView? = item.findViewById(R.id.img_2)
        var img_3: ImageView? = item.findViewById(R.id.img_3)
        var img_4: ImageView? = item.findViewById(R.id.img_4)
        var ll_tuan: LinearLayout? = item.findViewById(R.id.ll_tuan)
    }
}
