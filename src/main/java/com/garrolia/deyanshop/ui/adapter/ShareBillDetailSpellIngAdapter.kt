/*
 * Shows group-buy orders that are still open, each with an avatar, a masked name, how many people
 * are missing, a join button and a live countdown. Either every order is shown, or up to two
 * orders at a time are taken from the full list and a Handler swaps in the next group every 4
 * seconds. A Timer task runs every 200 ms and refreshes the countdown views collected during
 * binding. When an order's end time passes, the task removes it from the displayed list. The host
 * must call destory so the timer and the queued rotation messages stop.
 */
package com.garrolia.deyanshop.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.base.BaseViewHolder
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.StrinngUtils
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class ShareBillDetailSpellIngAdapter(context: Context, data: MutableList<OrderBean>, isShowAll: Boolean) : BaseRecyclerAdapter<OrderBean, ShareBillDetailSpellIngAdapter.MyHolder>(context, data) {

    /**
     * Index in mData of the first order the next rotation step will show; the handler and setData
     * move and reset it.
     */
    var endPosition: Int = 0
    private var onClickListener: OnItemClickListener? = null
    private var isShowAll: Boolean? = null
    /**
     * Countdown TextViews gathered from bound holders; each holds the displayed position in its
     * tag, which the timer task reads.
     */
    val list: MutableList<TextView> = mutableListOf()
    /**
     * The orders actually on screen; getItemCount and bindData read this list rather than mData.
     */
    val mDataList: MutableList<OrderBean> = mutableListOf()

    // Shows the next group of up to two orders every 4 seconds
    @SuppressLint("HandlerLeak")
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // With fewer than three orders the handler returns without queueing another message,
            // so rotation stops.
            if (mData.size < 3) return;
            (mContext as BaseActivity).runOnUiThread {
                // Two or more orders remain from endPosition; with 5 orders and endPosition 2,
                // this shows items 2 and 3 and sets endPosition to 4.
                if (mData.size - 1 - endPosition >= 1) {
                    mDataList.clear()
                    mDataList.addAll(mData.subList(endPosition, endPosition + 2))
                    notifyDataSetChanged()
                    endPosition += 2
                } else if (mData.size - 1 - endPosition == 0) {
                    mDataList.clear()
                    mDataList.addAll(mData.subList(endPosition, endPosition + 1))
                    notifyDataSetChanged()
                    endPosition += 1
                } else if (mData.size - 1 - endPosition == -1) {
                    mDataList.clear()
                    mDataList.addAll(mData.subList(0, 2))
                    notifyDataSetChanged()
                    endPosition = 2
                } else {
                    Log.e("gxj", "没找到")
                }
                // Each step queues the next one, so rotation keeps going until destory or setData
                // removes message 1.
                sendEmptyMessageDelayed(1, 4000)
            }
        }
    }

    private var timer: Timer? = null
    private var task: TimerTask? = null

    init {
        this.isShowAll = isShowAll
        timer = Timer()
        // Updates the remaining time of each shown order and drops expired ones
        task = object : TimerTask() {
            override fun run() {
                // Runs on the Timer thread, so the whole pass is posted to the UI thread.
                (mContext as BaseActivity).runOnUiThread {
                    if (mDataList.size > 0 && list.size > 0) {
                        val date = Date()
                        val size = list.size
                        for (i in 0 until size) {
                            // Each collected countdown view is tagged with the position of the shown order it was bound to.
                            val pos = list[i].tag as? Int ?: continue
                            // Checks the bounds because an earlier pass may have shrunk mDataList
                            // while the views still carry their old tags.
                            if (mDataList.size > pos && mDataList[pos].ended_at != null) {
                                val curTime = System.currentTimeMillis()
                                date.time = curTime
                                val endTime = mDataList[pos].ended_at!!
                                if (curTime >= endTime.time) {
                                    // It breaks after one removal because later positions have
                                    // shifted and the tags stay stale until the views are bound
                                    // again.
                                    mDataList.removeAt(pos)
                                    notifyDataSetChanged()
                                    break
                                } else {
                                    list[i].text = "剩余：${StrinngUtils.getDatePoor(mDataList[pos].ended_at!!, date)}"
                                }
                            }
                        }

                    }
                }
            }
        }
        // The first run comes after 200 ms, then one every 200 ms.
        timer?.schedule(task, 200, 200)
        mDataList.clear()
        if (this.isShowAll!!) {
            mDataList.addAll(mData)
        } else {
            // Starts with the first two orders and endPosition 2; the message sent with no delay
            // then runs the first rotation step.
            if (mData.size > 2) {
                endPosition = 2
                mDataList.addAll(mData.subList(0, 2))
            } else {
                endPosition = 0
                mDataList.addAll(mData)
            }
            if (mData.size > 2) {
                mHandler.sendEmptyMessageDelayed(1, 0)
            }
        }
    }

    /**
     * Cancels the countdown task, its timer and any queued rotation step.
     */
    fun destory() {
        if (task != null) {
            task?.cancel()
        }
        timer?.cancel()
        mHandler.removeCallbacksAndMessages(null)
    }


    /**
     * Rebuilds the displayed list after new data arrives; in rotation mode it leaves mDataList
     * empty until the handler fills it.
     */
    override fun setData(list: List<OrderBean>) {
        super.setData(list)
        mDataList.clear()
        if (isShowAll!!) {
            mDataList.addAll(mData)
        } else if (mData.size > 2) {
            endPosition = 0
            // Clears any pending step first so that two rotation loops cannot run side by side.
            mHandler.removeMessages(1)
            mHandler.sendEmptyMessageDelayed(1, 0)
        } else {
            mDataList.addAll(mData)
        }
    }

    class MyHolder(item: View) : BaseViewHolder(item) {
        var tv_spelling_people_name: TextView? = null
        var tv_spelling_people_num: TextView? = null
        var img_spelling_people_ic: ImageView? = null
        var btn_spelling_now: Button? = null
        var tv_spelling_time_less: TextView? = null

        init {
            tv_spelling_people_name = item.findViewById(R.id.tv_spelling_people_name)
            tv_spelling_people_num = item.findViewById(R.id.tv_spelling_people_num)
            img_spelling_people_ic = item.findViewById(R.id.img_spelling_people_ic)
            btn_spelling_now = item.findViewById(R.id.btn_spelling_now)
            tv_spelling_time_less = item.findViewById(R.id.tv_spelling_time_less)
        }
    }

    override fun createHolderClass(): Class<MyHolder> {
        return MyHolder::class.java
    }

    /**
     * Returns the full list, not just the orders currently shown.
     */
    fun getData(): MutableList<OrderBean> = mData

    override fun bindData(holder: MyHolder, position: Int, item: OrderBean) {
        // Reads from mDataList, not from item, so the positions match getItemCount.
        val bean = mDataList[position]
        if (bean != null) {
            Glide.with(mContext).load("${HttpUtils.BASE_IMG_URL}/${bean.avatar}?${HttpUtils.BASE_IMG_CONFIG_600}").placeholder(R.mipmap.ic_loading).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.mipmap.ic_load_error).centerCrop().dontAnimate().into(holder.img_spelling_people_ic)
            holder.tv_spelling_people_name?.text = if (!TextUtils.isEmpty(bean.name)) {
                // A one-character name is shown as it is; a longer one keeps only its first
                // character followed by "**", so "Li" becomes "L**".
                if (bean.name?.length!! <= 1) {
                    bean.name
                } else {
                    "${bean.name!!.substring(0, 1)}**"
                }
            } else {
                // With no name, the formatted mobile number is shown instead.
                StrinngUtils.formatPhone(bean.mobile!!)
            }
            holder.tv_spelling_people_num?.text = "差${bean.still_numbers}人拼成"
            // Reports the holder's current adapter position, which is read at click time rather
            // than at bind time.
            holder.btn_spelling_now?.setOnClickListener { onClickListener?.onItemClick(it, holder.adapterPosition) }
            // Tags the countdown view with its position so the timer task knows which order to
            // count down.
            holder.tv_spelling_time_less?.tag = position
            // Recycled holders reuse the same view, so each view is added to the list once and
            // only its tag changes.
            if (!list.contains(holder.tv_spelling_time_less)) {
                list.add(holder.tv_spelling_time_less!!)
            }
        }
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return R.layout.item_share_bill_detail_spelling
    }

    fun setOnItemBtnOnClick(onClickListener: OnItemClickListener) {
        this.onClickListener = onClickListener
    }
}
