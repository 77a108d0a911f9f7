/*
 * Shows a pull-to-refresh list of shops that a presenter loads, choosing the query from intent
 * extras: a non-empty search key comes first, then a nonzero id, then a nonzero pid. onCreate
 * attaches the presenter before init uses it, and onDestroy detaches it. When idtype is 2, the
 * stored user's flag can turn off refresh and change what the top bar does. select cycles three
 * sort buttons through arrow states held in flagMap and passes the sort type and direction to the
 * presenter.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.presenter.ShopCompanyListPresenter
import com.garrolia.deyanshop.utils.DataUtils
import com.handmark.pulltorefresh.library.PullToRefreshListView

import de.hdodenhof.circleimageview.CircleImageView

class ShopCompanyListActivity : BaseActivity() {

    private var presenter: ShopCompanyListPresenter? = null
    // button id -> [text id, arrow image id, sort type, state (0 unselected, 1 top, 2 bottom)]
    private val flagMap = linkedMapOf<Int, IntArray>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_company_list)
        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))
        presenter = ShopCompanyListPresenter()
        presenter?.attachView(this)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detachView()
    }

    fun init() {
        val userBean = DataUtils.getUserBean()
        // With no stored user, none of the setup below runs, so the list is never loaded and no
        // listeners are set.
        if (userBean != null) {
            // Bundle.getInt returns 0 for a missing key, so these values are null only when there
            // are no extras at all; that is why the later checks test for both null and 0.
            val id = intent?.extras?.getInt("id")
            val pid = intent?.extras?.getInt("pid")
            var refresh = true
            val idtype = intent?.extras?.getInt("idtype")
            // Users whose flag is 2 skip this block. For idtype 2, flag -10 sends a top-bar tap to
            // login, any other flag of 0 or below sends it to StatusActivity, and flag 1 shows a
            // message that the review is pending. In each of these cases refresh is false; any
            // other flag leaves it true.
            if (userBean.flag != 2 && idtype == 2) {
                if (userBean.flag == -10) {
                    refresh = false
                    findViewById<TextView>(R.id.shop_list_top).setOnClickListener {
                        openActivityBySingleTop(LoginActivity::class.java)
                    }
                } else if (userBean.flag <= 0) {
                    refresh = false
                    findViewById<TextView>(R.id.shop_list_top).setOnClickListener {
                        openActivity(StatusActivity::class.java)
                    }
                } else if (userBean.flag == 1) {
                    refresh = false
                    findViewById<TextView>(R.id.shop_list_top).setOnClickListener {
                        showAlertDialog("提示", "您的认证资料正在审核中，请耐心等待")
                    }
                    findViewById<TextView>(R.id.shop_list_top).text = "您的认证资料正在审核中，请耐心等待"
                }
            }

            var key: String? = ""
            var keytype = 1
            intent?.let {
                it.extras?.let {
                    key = it.getString("key")
                    // keytype falls back to 1 when the extra is missing.
                    keytype = it.getInt("keytype", 1)
                }
            }

            presenter?.initRefreshView(
                findViewById<PullToRefreshListView>(R.id.shop_list_list),
                findViewById<ScrollView>(R.id.empty),
                refresh
            )
            var params = JSONObject()
            params.put("1", id)
            params.put("2", pid)
            params.put("3", idtype)
            params.put("4", key)
            params.put("5", keytype)
            // This object is only logged; the presenter calls below take their arguments directly.
            Log.e("TAG=param", params.toString())
            // Example: key "a" with id 5 searches by key, while an empty key with id 0 and pid 7
            // loads by pid. If all of them are empty or 0, no initial load is requested.
            if (!key.isNullOrEmpty()) {
                presenter!!.initByKey(key!!, keytype)
            } else if (id != null && id != 0 && idtype != null) {
                presenter!!.initById(id, idtype)
            } else if (pid != null && pid != 0 && idtype != null) {
                presenter!!.initByPid(pid, idtype)
            }


            // Comprehensive sort starts selected in the top state (1); sales and price start
            // unselected (0).
            flagMap[R.id.order_zh_btn] =
                intArrayOf(R.id.order_zh_text, R.id.order_zh_img, 1, 1)
            flagMap[R.id.order_xl_btn] =
                intArrayOf(R.id.order_xl_text, R.id.order_xl_img, 2, 0)
            flagMap[R.id.order_jg_btn] =
                intArrayOf(R.id.order_jg_text, R.id.order_jg_img, 3, 0)

            findViewById<LinearLayout>(R.id.home_search).setOnClickListener {
                val b = Bundle()
                // idtype!! throws if the activity was started without extras.
                b.putInt("keytype", idtype!!)
                openActivityBySingleTop(SearchActivity::class.java, b)
                doFinish()
            }
            findViewById<CircleImageView>(R.id.shop_car_list).visibility = View.VISIBLE

            findViewById<CircleImageView>(R.id.shop_car_list).setOnClickListener {
                openActivity(ShopCarActivity::class.java)
            }

        }

    }

    /**
     * Taps on views whose id is not in flagMap do nothing. Example: tapping the selected
     * comprehensive button (state 1) sets it to 2 and calls setTypeFlag(1, 0); tapping it again
     * sets it back to 1 with setTypeFlag(1, 1). Tapping unselected price selects it as top, resets
     * the other two to 0 and calls setTypeFlag(3, 1).
     */
    fun select(view: View) {
        val v = flagMap[view.id]
        v?.let {
            if (v[3] == 1) {
                findViewById<ImageView>(v[1]).setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.search_selected_bottom))
                v[3] = 2
                presenter?.setTypeFlag(v[2], 0)
            } else if (v[3] == 2) {
                findViewById<ImageView>(v[1]).setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.search_selected_top))
                v[3] = 1
                presenter?.setTypeFlag(v[2], 1)
            } else {
                findViewById<ImageView>(v[1]).setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.search_selected_top))
                v[3] = 1
                flagMap.forEach { item ->
                    if (item.key != view.id) {
                        item.value[3] = 0
                        findViewById<ImageView>(item.value[1]).setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.search_unselected))
                        flagMap[item.key] = item.value
                    }
                }
                presenter?.setTypeFlag(v[2], 1)
            }
            flagMap[view.id] = v
        }


    }

    /**
     * The view argument is unused; the screen is ended through doFinish.
     */
    fun close(view: View) {
        doFinish()
    }
}
