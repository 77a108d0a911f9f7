/*
 * Shows the user's collected shops in a paged list, opens a shop's page when a row is tapped, and
 * has an edit mode for selecting rows and removing them from the collection. initData fetches
 * pages of ten rows. Its callback replaces the adapter's rows for page 1 and appends rows for
 * later pages. pageCurrent and isLoadMore record the last page that returned rows and whether
 * reaching the bottom should fetch another page. A removal posts the selected ids and then reloads
 * from page 1. The title-bar button's text is the edit-mode state, so every path that leaves edit
 * mode resets it.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.ui.adapter.ShopNameCollectionListAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils

import kotlinx.android.synthetic.main.activity_shop_name_collection.*

import okhttp3.HttpUrl

class ShopNameCollectionActivity : BaseActivity() {
    private var adapter: ShopNameCollectionListAdapter? = null

    /**
     * Last page that returned at least one row. It changes only on a non-empty response, so the
     * next request is for pageCurrent + 1.
     */
    internal var pageCurrent = 1

    /**
     * Gate for scroll paging. It is cleared before a next-page request and set again by a response
     * holding a full page of 10 rows, or by a failure or error on a page after the first.
     */
    internal var isLoadMore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_name_collection)

        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.tv_title).setText("店铺收藏")
        findViewById<TextView>(R.id.tv_right).setText("编辑")
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        // The button's current text is the only edit-mode flag, and "编辑" means not editing.
        // Leaving edit mode also clears the adapter's selection and the select-all icon, so the
        // next edit starts with nothing chosen.
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            val isEdisStr = findViewById<TextView>(R.id.tv_right).text.toString()
            if (isEdisStr == "编辑") {
                findViewById<TextView>(R.id.tv_right).text = "完成"
                ll_bottom.visibility = View.VISIBLE
                adapter?.setEdit(true)
            } else {
                ll_bottom.visibility = View.GONE
                findViewById<TextView>(R.id.tv_right).text = "编辑"
                adapter?.setEdit(false)
                adapter?.setSelectAll(false)
                img_select.isSelected = false
            }
        }
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler.layoutManager = linearLayoutManager
        adapter = ShopNameCollectionListAdapter(this, ArrayList())
        recycler.adapter = adapter
        // Pull-to-refresh reloads page 1 and re-enables paging. The spinner is hidden after 200 ms
        // whether or not the request has finished.
        refresh_view.setOnRefreshListener {
            initData(1)
            isLoadMore = true
            Handler().postDelayed({ refresh_view.isRefreshing = false }, 200)
        }
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            //滚动中
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    // When the last fully visible row is the final item and paging is enabled, the
                    // next page is requested. For example, with 10 items loaded and pageCurrent 1,
                    // reaching position 9 asks for page 2.
                    val lastIndex = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                    if (lastIndex == linearLayoutManager.itemCount - 2) {
                        val firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                        val view = linearLayoutManager.findViewByPosition(lastIndex)
                        if (recyclerView.bottom - recyclerView.paddingBottom == view?.bottom!!) {
                        }
                    } else if (lastIndex == linearLayoutManager.itemCount - 1) {
                        //当前为最后一条
                        if (isLoadMore) {
                            Toast.makeText(this@ShopNameCollectionActivity, "加载下一页！", Toast.LENGTH_SHORT).show()
                            // Requests the page after the last one that returned rows; paging stays
                            // off until the response decides whether more pages follow.
                            isLoadMore = false
                            initData(pageCurrent + 1)
                        }
                    }
                } catch (ex: Exception) {

                }

            }
        })
        adapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                // BusinessActivity receives the seller id under "sellerid" and the value 1 under
                // "selleridobject".
                val item = adapter?.getItem(pos)
                val bundle = Bundle()
                bundle.putInt("sellerid", item?.id!!)
                bundle.putInt("selleridobject", 1)
                openActivity(BusinessActivity::class.java, bundle)
            }
        })
        btn_cancel_collection.setOnClickListener {
            // The selected ids come back as one comma-separated string, and an empty string means
            // nothing is chosen. Otherwise edit mode is left in the same way as the title button
            // does, before the removal request is sent.
            val collectIds = adapter?.getSelectIds()!!
            if (TextUtils.isEmpty(collectIds)) {
                Toast.makeText(this, "请选中一个!", Toast.LENGTH_SHORT).show()
            } else {
                ll_bottom.visibility = View.GONE
                findViewById<TextView>(R.id.tv_right).text = "编辑"
                adapter?.setEdit(false)
                adapter?.setSelectAll(false)
                img_select.isSelected = false

                cancelCollection(collectIds)
            }
        }
        // The icon's selected state follows select-all, and a tap flips both together.
        img_select.setOnClickListener {
            val isAll = img_select.isSelected
            adapter?.setSelectAll(!isAll)
            img_select.isSelected = !isAll
        }

        // The first page is loaded once when the screen is created.
        initData(1)
    }

    /**
     * 加载店铺收藏列表
     */
    fun initData(page: Int) {
        // GET against the v1 queryByUid path, with the token, a fixed page size of 10 and the
        // requested page number.
        val httpUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1
                + "/sellercollection/queryByUid")!!
        val httpUrlBuilder = httpUrl.newBuilder()
                .addQueryParameter("api_token", DataUtils.api_token)
                .addQueryParameter("pagesize", "10")
                .addQueryParameter("page", page.toString())
        val requestUrl = httpUrlBuilder.build()
        ResultModel.getResultBeanByGet(requestUrl.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(resultBean: ResultBean) {
                // A code of "1" means success. The data field is a JSON array string, and "", "[]"
                // and "{}" count as no rows.
                if (resultBean.code == "1") {
                    if (resultBean.data != null && resultBean.data != "" && resultBean.data != "[]" && resultBean.data != "{}") {
                        val data = JSONObject.parseArray(resultBean.data, SellerBean::class.java)
                        runOnUiThread(Runnable {
                            // Fewer than 10 rows marks the last page. For example, if page 3
                            // returns 4 rows, isLoadMore becomes false, pageCurrent becomes 3 and
                            // the rows are appended.
                            isLoadMore = data.size >= 10
                            if (data.size > 0) {
                                pageCurrent = page
                                if (pageCurrent == 1)
                                    adapter?.setData(data)
                                else
                                    adapter?.appendToList(data)
                            } else if (data.size == 0 && pageCurrent == 1)
                                // An empty array clears the list only while pageCurrent is 1. An
                                // empty later page leaves the rows and pageCurrent unchanged.
                                adapter?.clear()
                        })
                    } else {
                        runOnUiThread(Runnable {
                            // An empty-like response clears the list only for page 1. On later
                            // pages the rows stay, and isLoadMore stays false, so scrolling does
                            // not request again.
                            if (page == 1)
                                adapter?.clear()
                        })
                    }
                } else
                    showToast(resultBean.message!!)
            }

            override fun onFailure(errormsg: String) {
                // A failure on a later page re-enables paging, so the next scroll to the bottom
                // retries the same page. A "login" message opens the login screen instead of
                // showing a toast.
                if (page > 1)
                    isLoadMore = true
                if (errormsg == "login")
                    runOnMain(Runnable { showUserLogin() })
                else
                    showToast(errormsg)
            }

            override fun onError() {
                if (page > 1)
                    isLoadMore = true
                showErr()
            }

            override fun onComplete() {

            }
        })
    }

    /**
     * 取消店铺收藏
     */
    private fun cancelCollection(sid: String) {
        val httpUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3
                + "/sellercollection/editByUid")!!
        val httpUrlBuilder = httpUrl.newBuilder()
        val requestUrl = httpUrlBuilder.build()
        // The comma-separated ids are sent as an array under "sid", together with the token, in a
        // JSON POST body to the v3 editByUid path.
        val array = sid.split(",")
        var json = JSONObject()
        json.put("api_token", DataUtils.api_token)
        json.put("sid", array)
        ResultModel.getResultPostBeanByPost(requestUrl.toString(), json.toString(), object : BaseContract<ResultPostBean> {
            override fun onSuccess(resultBean: ResultPostBean) {
                if (resultBean.code == "1") {
                    // On success the server's message is shown and the list is reloaded from page
                    // 1, and that reload replaces the rows through setData.
                    runOnUiThread(Runnable {
                        showToast(resultBean.message!!)
                        initData(1)
                    })
                } else
                    showToast(resultBean.message!!)
            }

            override fun onFailure(errormsg: String) {
                if (errormsg == "login")
                    runOnMain(Runnable { showUserLogin() })
                else
                    showToast(errormsg)
            }

            // Errors from the removal request only show the shared error display, and the current
            // list is left as it is.
            override fun onError() {
                showErr()
            }

            override fun onComplete() {

            }
        })
    }
}
