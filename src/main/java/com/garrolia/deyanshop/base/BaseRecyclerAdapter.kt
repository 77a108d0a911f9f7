/*
 * RecyclerView adapter base that holds a mutable item list and leaves three things to subclasses:
 * the layout id for each view type, the holder class, and how an item is bound. onCreateViewHolder
 * inflates the layout, builds the holder reflectively through its single-View constructor and
 * attaches any click listeners. onBindViewHolder hands the item at that position to bindData. The
 * add, delete, clear, setData and appendToList methods change mData first and then notify the
 * RecyclerView.
 */
package com.garrolia.deyanshop.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * BaseRecyclerAdapter
 */
abstract class BaseRecyclerAdapter<T, VH : BaseViewHolder>
/**
 * 初始化方法
 *
 * @param mContext
 */
(mContext: Context, list: List<T>?) : RecyclerView.Adapter<VH>() {
    protected val mInflater: LayoutInflater
    var mContext: Context? = null
        protected set

    /**
     * 获取内容数据
     *
     * @return
     */
    val mData: MutableList<T>

    /**
     * 内容点击监听器
     */
    private var mClickListener: OnItemClickListener? = null

    /**
     * 内容长点击监听器
     */
    private var mLongClickListener: OnItemLongClickListener? = null


    /**
     * 初始化加载内容Item布局
     *
     * @param parent
     * @param viewType
     * @return
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Java reflection finds only a public constructor taking exactly one View, so a holder
        // class without one throws here.
        val con = createHolderClass().getConstructor(View::class.java)
        val viewHolder = con.newInstance(mInflater.inflate(getItemLayoutId(viewType), parent, false)) as VH
        // Listeners are checked only when a holder is created, so set them before the list first
        // lays out, or existing holders never receive them.
        if (mClickListener != null) {
            // layoutPosition is read at click time, so the reported index reflects later inserts
            // and removals.
            viewHolder.item.setOnClickListener { view -> mClickListener!!.onItemClick(viewHolder.itemView, viewHolder.layoutPosition) }
        }
        if (mLongClickListener != null) {
            viewHolder.itemView.setOnLongClickListener {
                mLongClickListener!!.onItemLongClick(viewHolder.itemView, viewHolder.layoutPosition)
                // Returning true consumes the long press.
                true
            }
        }
        return viewHolder
    }

    /**
     * 内容数据绑定
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        // Positions outside mData are skipped instead of throwing.
        if (mData.size > 0 && position < mData.size)
            bindData(holder, position, mData[position])
    }

    /**
     * 获取Item布局样式
     *
     * @param viewType
     */
    abstract fun getItemLayoutId(viewType: Int): Int

    /**
     * 数据绑定View
     *
     * @param holder
     * @param position
     * @param item
     */
    abstract fun bindData(holder: VH, position: Int, item: T)

    /**
     * 获取position项数据内容
     *
     * @param pos
     * @return
     */
    fun getItem(pos: Int): T {
        return mData[pos]
    }

    abstract fun createHolderClass(): Class<VH>

    /**
     * 获取数据数量
     *
     * @return
     */
    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * 添加项
     */
    fun add(pos: Int, item: T) {
        // pos must lie in 0..size or add throws IndexOutOfBoundsException.
        mData.add(pos, item)
        notifyItemInserted(pos)
    }

    /**
     * 删除项
     */
    fun delete(pos: Int) {
        mData.removeAt(pos)
        notifyItemRemoved(pos)
    }

    /**
     * 清除数据
     */
    fun clear() {
        mData.clear()
        notifyDataSetChanged()
    }

    /**
     * 设置内容
     *
     * @param list
     */
    open fun setData(list: List<T>) {
        // An empty list leaves the current data in place; only clear() empties the adapter.
        if (list.size > 0) {
            mData.clear()
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * 追加内容
     *
     * @param list
     */
    open fun appendToList(list: List<T>) {
        if (list.size > 0) {
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * 设置内容点击监听器
     *
     * @param listener
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mClickListener = listener
    }

    /**
     * 设置内容长点击监听器
     *
     * @param listener
     */
    fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        this.mLongClickListener = listener
    }

    /**
     * 内容点击Click接口
     */
    interface OnItemClickListener {
        fun onItemClick(itemView: View, pos: Int)
    }

    /**
     * 内容长点击Click接口
     */
    interface OnItemLongClickListener {
        fun onItemLongClick(itemView: View, pos: Int)
    }

    init {
        // A list that casts to MutableList is kept as the same object, not copied, so outside
        // changes reach the adapter without a notify; null becomes an empty ArrayList.
        this.mData = list as? MutableList<T> ?: ArrayList(list ?: emptyList())
        this.mInflater = LayoutInflater.from(mContext)
        this.mContext = mContext
    }


}
