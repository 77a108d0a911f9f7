/*
 * Shows one row per spec group of a product, and each row is a FlowLayout of tags for the group's
 * items, styled by each SpecItemBean's state: 0 selectable, 1 selected, 2 dimmed and ignoring
 * taps. A tap toggles that item, resets the other items of its group, rebuilds
 * mUiData.selectedEntities from all groups and reports the label to mView.onItemConfig. Once every
 * group has a selection, the selected ids are sorted by sid and joined with "_", and the result is
 * looked up in mUiData.result; a GoodsSpecBean found there is passed to mView.onItemUpdata. Every
 * item is then re-checked against mUiData.result: it stays enabled only if it forms a key there
 * together with the current selection. The states are changed in place on the SpecBean items the
 * caller passed in, and then the whole list is redrawn.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garrolia.deyanshop.model.bean.GoodsSpecBean
import com.garrolia.deyanshop.model.bean.SpecBean
import com.garrolia.deyanshop.model.bean.SpecItemBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.data.SkuData
import com.garrolia.deyanshop.ui.widget.java.FlowLayout
import com.garrolia.deyanshop.utils.DensityUtils
import com.garrolia.deyanshop.view.ShopView

class SkuAdapters(var data: List<SpecBean>, var mView: ShopView,var mUiData:SkuData) : RecyclerView.Adapter<SkuAdapters.ViewHolder>() {
    private val mContext: Context = mView.getContext()

    /**
     * Scratch buffer for the availability keys built in the tap handler; the full-selection lookup
     * uses its own local buffer instead.
     */
    var buffer: StringBuffer? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.bottom_sheet_group, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tv_title.text = data[position].name
        // Holders are recycled, so tags from the group bound before are removed before this
        // group's tags are added.
        holder.flowlayout.removeAllViews()
        // Each tag is 35dp tall with 5dp margins on the left and right, and its width follows its
        // text.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(mContext, 35.0f))
        params.setMargins(DensityUtils.dip2px(mContext, 5.0f), 0, DensityUtils.dip2px(mContext, 5.0f), 0)
        // items must not be null here or in the tap handler; the loop visits every index from 0 to
        // lastIndex.
        val lastIndex = data[position].items!!.size - 1
        for (i in 0 until lastIndex + 1) {
            val tag = TextView(mContext)
            tag.gravity = Gravity.CENTER
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
            tag.setBackgroundResource(R.drawable.integral_choose)
            tag.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray6))
            // A state other than 0, 1 or 2 keeps the gray text and unselected background set
            // above.
            when (data[position].items!![i].state) {
                0 -> {
                    tag.alpha = 1.0f
                    tag.setBackgroundResource(R.drawable.integral_choose)
                }
                1 -> {
                    tag.alpha = 1.0f
                    tag.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    tag.setBackgroundResource(R.drawable.choose)
                }
                2 -> {
                    tag.alpha = 0.4f
                    tag.setBackgroundResource(R.drawable.integral_choose)
                }
            }
            tag.setPadding(DensityUtils.dip2px(mContext, 10.0f), 0, DensityUtils.dip2px(mContext, 10.0f), 0)
            tag.text = data[position].items!![i].item
            tag.setLines(1)
            // A stable copy of this tag's index for the listener.
            val number = i

            tag.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (data[position].items!![number].state == 2) {
                        return
                    }
                    // toggle the clicked item, reset the other selectable items of this group
                    for (bean: SpecItemBean in data[position].items!!) {
                        if (bean == data[position].items!![number]) {
                            if (bean.state == 1) {
                                bean.state = 0
                            } else {
                                bean.state = 1
                            }
                        } else {
                            bean.state = if (bean.state == 2) {
                                2
                            } else {
                                0
                            }
                        }
                    }

                    // Rebuilt from scratch each time, in group order. label holds each selected
                    // item in quotes followed by a space, for example 'Red' 'XL' .
                    mUiData.selectedEntities.clear()
                    var label = ""
                    for (i in 0 until data.size) {
                        for (bean: SpecItemBean in data[i].items!!) {
                            if (bean.state == 1) {
                                mUiData.selectedEntities.add(bean)
                                label += "'" + bean.item + "' "
                            }
                        }
                    }
                    // Called on every tap, even when the selection is empty or incomplete, with
                    // the number selected and the number of groups.
                    mView.onItemConfig(label, mUiData.selectedEntities.size, data.size)
                    // True only when every group has one selection, because a tap clears the other
                    // items of its group.
                    if (mUiData.selectedEntities.size == data.size) {

                        // Bubble sort by sid, so the order of ids in the key follows sid and not
                        // the order of the rows; for example, (sid 2, id 7) and (sid 1, id 3) give
                        // the key "3_7".
                        for (j in 0 until mUiData.selectedEntities.size - 1) {
                            for (k in 0 until mUiData.selectedEntities.size - (j+1)) {
                                if (mUiData.selectedEntities[k].sid > mUiData.selectedEntities[k + 1].sid) {
                                    val temple = mUiData.selectedEntities[k]
                                    mUiData.selectedEntities[k] = mUiData.selectedEntities[k + 1]
                                    mUiData.selectedEntities[k + 1] = temple
                                }
                            }
                        }

                        val buffer = StringBuffer()
                        for (bean in mUiData.selectedEntities) {
                            buffer.append(bean.id.toString() + "_")
                        }
                        // substring drops the trailing underscore; if result has no GoodsSpecBean
                        // for the key, onItemUpdata is not called.
                        val specBean: GoodsSpecBean? = mUiData.result[buffer.substring(0, buffer.length - 1)]
                        if (specBean != null) {
                            mView.onItemUpdata(specBean, label)
                        }
                    }

                    // For each item, builds the key it would form with the current selection. The
                    // item is placed first, and the stable sort keeps it ahead of a selected item
                    // with the same sid, so it takes that item's place. Example: selection (sid 1,
                    // id 3) and (sid 2, id 7), checking (sid 1, id 4), gives [4,3,7], which
                    // becomes [4,7] and the key "4_7".
                    for (i in 0 until data.size) {
                        for (bean: SpecItemBean in data[i].items!!) {
                            val list: MutableList<SpecItemBean> = ArrayList<SpecItemBean>()
                            list.add(bean)
                            list.addAll(mUiData.selectedEntities)
                            if (list.size > 1) {
                                for (j in 0 until list.size - 1) {
                                    for (k in 0 until list.size - (j+1)) {
                                        if (list[k].sid > list[k + 1].sid) {
                                            val temple = list[k]
                                            list[k] = list[k + 1]
                                            list[k + 1] = temple
                                        }
                                    }
                                }

                                // drop items of the same spec group, keeping the first one
                                for (j in 0 until list.size - 1) {
                                    for (k in 0 until list.size - (j+1)) {
                                        // The k + 1 check guards against the list shrinking after
                                        // a removal, and the repeated outer passes also thin out
                                        // runs longer than two.
                                        if (k + 1 < list.size && list[k].sid == list[k + 1].sid) {
                                            list.removeAt(k+1)
                                        }
                                    }
                                }
                            }
                            // Assigns the buffer field, because the local buffer declared above is
                            // out of scope here.
                            buffer = StringBuffer()
                            for (bean1: SpecItemBean in list) {
                                buffer?.append(bean1.id.toString() + "_")
                            }
                            // If the key is in result, the item stays selected or becomes
                            // selectable; otherwise it is dimmed. With nothing selected the key is
                            // just the item's own id.
                            if (mUiData.result[buffer?.substring(0, buffer!!.length - 1)] != null) {
                                bean.state = if (bean.state == 1) 1 else 0
                            } else {
                                bean.state = 2
                            }
                        }
                    }

                    // Redraws every group, because items in groups that were not tapped may also
                    // have changed state.
                    notifyDataSetChanged()
                }
            })
            holder.flowlayout.addView(tag, params)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var flowlayout: FlowLayout
        var tv_title: TextView
        init {
            flowlayout = itemView.findViewById(R.id.flowlayout)
            tv_title = itemView.findViewById(R.id.tv_title)
        }
    }

}
