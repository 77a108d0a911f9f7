/*
 * RecyclerView holder whose root view is kept in item; BaseRecyclerAdapter creates it reflectively
 * through this constructor.
 */
package com.garrolia.deyanshop.base

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * BaseViewHolder
 */

open class BaseViewHolder : RecyclerView.ViewHolder {
    //Item单独部分
    var item: View

    /**
     * 初始化加载子布局
     *
     * @param item
     */
    constructor(item: View) : super(item) {
        this.item = item
    }

}
