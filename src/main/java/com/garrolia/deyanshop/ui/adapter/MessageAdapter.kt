/*
 * Builds rows for a message list, where each MessageBean shows its title, intro, creation time and
 * amount. Two id lists from the caller control per-row markers: ids in mPayList hide the cover on
 * messages whose is_pay is 1, and ids in mReadList hide the unread dot. getView checks each row's
 * id against both lists every time it runs, so the caller changes a row's state by updating a list
 * and redrawing.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.garrolia.deyanshop.model.bean.MessageBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.R

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat

class MessageAdapter(context: Context, data: List<MessageBean>, payList:List<Int>, readList: List<Int>, userBean:UserBean):BaseAdapter() {

    //上下文
    private val mContext: Context = context
    //数据
    private val  mData: List<MessageBean> = data
    //用户数据
    private val mUserBean: UserBean = userBean
    /**
     * Only the references to the caller's lists are kept, so later changes to them show up the
     * next time a row is built.
     */
    private val mPayList: List<Int> = payList
    private val mReadList: List<Int> = readList
    //获取布局填充器
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {

        val view = mInflater.inflate(R.layout.item_home_message, null)
        //获得控件对象
        val titleView = view.findViewById<TextView>(R.id.message_title)
        val contentView = view.findViewById<TextView>(R.id.message_content)
        val timeView = view.findViewById<TextView>(R.id.message_time)
        val moneyView = view.findViewById<TextView>(R.id.message_money)
        // Cover rules: is_pay 1 with the id in mPayList hides the cover, is_pay 1 with the id
        // absent shows it, and is_pay 0 hides it. Any other is_pay value leaves the layout's
        // default visibility.
        val coverLayout = view.findViewById<LinearLayout>(R.id.home_message_cover)
        val readRedView = view.findViewById<CircleImageView>(R.id.home_message_red)
        //填充数据（判断支付是否完成）
        // 判断支付
        if (mData[position].is_pay==1){
            //需要支付
            if (mPayList.contains(mData[position].id)){
                coverLayout.visibility = View.GONE
            }else{
                coverLayout.visibility = View.VISIBLE
            }
        }else if (mData[position].is_pay == 0){
            //不需要支付
            coverLayout.visibility = View.GONE
        }

        //填充数据（判断是否已读）
        if (mData[position].is_read == 1 || mReadList.contains(mData[position].id)){
            // The red dot is hidden when is_read is 1 or the id is in mReadList; otherwise it keeps
            // the layout default.
            readRedView.visibility = View.GONE
        }

        titleView.text = mData[position].title
        contentView.text = mData[position].intro
        //简单时间类
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // created_at is formatted as year-month-day with 24-hour time, so 9:05 pm prints as
        // 21:05:00.
        timeView.text = sdf.format(mData[position].created_at)
        // The amount is followed by " 元", so money 12.5 shows "12.5 元".
        moneyView.text = mData[position].money.toString() + " 元"

        return view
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
