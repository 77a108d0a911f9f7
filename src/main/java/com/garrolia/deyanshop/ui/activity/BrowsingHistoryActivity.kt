/*
 * Lists the products from DataUtils.getHistory() in a vertical RecyclerView and reloads them each
 * time the screen resumes. Tapping a row opens ProductDetailActivity with that product's id and
 * object. The right title action, after confirmation, empties the in-memory history, the
 * "historyProduct" preferences entry and the adapter together.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.ui.adapter.ProductCollectionListAdapter
import com.garrolia.deyanshop.utils.DataUtils

class BrowsingHistoryActivity : BaseActivity() {
    /**
     * The adapter starts with an empty list, and initData swaps in the history data.
     */
    private var adapter: ProductCollectionListAdapter? = null
    /**
     * This is the "historyProduct" preferences file, used here only to blank the stored history on
     * clear.
     */
    private var sharedPreferences: SharedPreferences? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browsing_history)
        init()
    }

    private fun init() {
        sharedPreferences = getSharedPreferences("historyProduct", Context.MODE_PRIVATE)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "浏览记录"
        val tvRight = findViewById<TextView>(R.id.tv_right)
        tvRight.text = "清空"
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_right).setOnClickListener { showDialog() }

        adapter = ProductCollectionListAdapter(this, ArrayList())
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // The click position indexes the adapter's current list, so getItem(pos) returns the bean
        // shown in that row.
        adapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                val bean = adapter?.getItem(pos)
                val bundle = Bundle()
                // ProductDetailActivity receives the item's id under the key goodid and its object
                // value under goodobject.
                bundle.putInt("goodid", bean!!.id)
                bundle.putInt("goodobject", bean!!.`object`)
                openActivity(ProductDetailActivity::class.java, bundle)
            }
        })
        initData()
    }

    /**
     * Reloading on resume shows products viewed after leaving this screen. On first start,
     * onCreate and onResume both call initData, so the list is set twice.
     */
    override fun onResume() {
        super.onResume()
        initData()
    }

    private fun initData() {
        // getHistory() must not return null here because the !! would throw, whereas showDialog
        // tolerates null with ?.
        adapter?.setData(DataUtils.getHistory()!!)
    }

    private fun showDialog() {
        showDiyAlertDialog(
            "提示",
            "请确定清空列表吗？",
            "取消",
            DialogInterface.OnClickListener { dialog, which ->
                dialog?.dismiss()
            },
            "确定",
            DialogInterface.OnClickListener { dialog, which ->
                dialog?.dismiss()
                // These steps clear every copy of the history: the in-memory list, the stored
                // string (set to empty, with apply writing it asynchronously) and the adapter's
                // rows.
                DataUtils.getHistory()?.clear()
                val editor = sharedPreferences?.edit()
                editor?.putString("historyProduct", "")
                editor?.apply()
                adapter?.clear()
            })
    }

    /**
     * The View parameter gives this the signature of a click handler.
     */
    fun close(view: View) {
        doFinish()
    }
}
