package com.garrolia.deyanshop.utils

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ListView

import androidx.recyclerview.widget.RecyclerView

/**
 * A list inside a scroll view only shows its first row unless its height covers every row, so
 * these set the height to the sum of the rows.
 */
object ListViewUtils {

    fun setListViewHeightBasedOnChildren(listView: ListView) {
        val adapter = listView.adapter ?: return
        var totalHeight = 0
        for (i in 0 until adapter.count) {
            val item = adapter.getView(i, null, listView)
            item.measure(0, 0)
            totalHeight += item.measuredHeight
        }
        val params = listView.layoutParams
        params.height = totalHeight + listView.dividerHeight * maxOf(adapter.count - 1, 0)
        listView.layoutParams = params
    }

    /**
     * Measures the first count items with the list's decorations (e.g. dividers).
     */
    fun setRecyclerViewHeightBasedOnChildren(recyclerView: RecyclerView, count: Int) {
        // Binding a row loads its image, which only the main thread may do; callers may be on a network thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { setRecyclerViewHeightBasedOnChildren(recyclerView, count) }
            return
        }
        @Suppress("UNCHECKED_CAST")
        val adapter = recyclerView.adapter as? RecyclerView.Adapter<RecyclerView.ViewHolder> ?: return
        val widthSpec = if (recyclerView.width > 0) {
            View.MeasureSpec.makeMeasureSpec(recyclerView.width, View.MeasureSpec.EXACTLY)
        } else {
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        }
        val offsets = Rect()
        var totalHeight = 0
        for (i in 0 until minOf(count, adapter.itemCount)) {
            val holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            holder.itemView.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            totalHeight += holder.itemView.measuredHeight
            for (d in 0 until recyclerView.itemDecorationCount) {
                recyclerView.getItemDecorationAt(d).getItemOffsets(offsets, holder.itemView, recyclerView, RecyclerView.State())
                totalHeight += offsets.top + offsets.bottom
            }
        }
        val params = recyclerView.layoutParams
        params.height = totalHeight + recyclerView.paddingTop + recyclerView.paddingBottom
        recyclerView.layoutParams = params
    }
}
