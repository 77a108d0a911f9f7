/*
 * Shows a grid of goods selected by search key, category id or pid, all read from the intent
 * extras. Loading and the pull-to-refresh grid are handed to ShopListPresenter, which is attached
 * in onCreate and detached in onDestroy. All of init's setup runs only when DataUtils returns a
 * user bean. For idtype 2, the user's flag decides what the top bar does. The three sort buttons
 * keep their state in flagMap, and select changes that state and passes a sort type and direction
 * to the presenter.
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
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.presenter.ShopListPresenter
import com.garrolia.deyanshop.utils.DataUtils
import com.handmark.pulltorefresh.library.PullToRefreshGridView

class ShopListActivity : BaseActivity() {

    /**
     * Created and attached in onCreate before init uses it, and detached in onDestroy.
     */
    private var presenter: ShopListPresenter? = null
    //排序标签  1：综合 2：销量 3：价格
    private val flagMap = mutableMapOf<Int, IntArray>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_list)
        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))
        presenter = ShopListPresenter()
        presenter?.attachView(this)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detachView()
    }

    fun init() {
        val userBean: UserBean? = DataUtils.getUserBean()
        // Everything below, including the sort map and the search click handler, is set up only
        // when a user bean exists.
        userBean?.let {
            val id = intent?.extras?.getInt("id")//根据商品分类ID查找商品
            val pid = intent?.extras?.getInt("pid")//根据商品PID查找商品
            val idtype = intent?.extras?.getInt("idtype")//商品类型
            //0:未认证      1:审核中      2:审核完成        -1:审核未通过       -10:未登录
            if (userBean!!.flag == 2 || idtype == null || idtype < 1) {

            } else if (idtype == 2) {
                // Reached only for idtype 2 with a flag other than 2. A flag of -10 opens login,
                // other flags of 0 or below open StatusActivity, and 1 shows a dialog and replaces
                // the bar's text.
                if (userBean.flag == -10) {
                    findViewById<TextView>(R.id.shop_list_top).setOnClickListener {
                        openActivityBySingleTop(LoginActivity::class.java)
                    }
                } else if (userBean.flag <= 0) {
                    findViewById<TextView>(R.id.shop_list_top).setOnClickListener {
                        openActivity(StatusActivity::class.java)
                    }
                } else if (userBean.flag == 1) {
                    findViewById<TextView>(R.id.shop_list_top).setOnClickListener {
                        showAlertDialog("提示", "您的认证资料正在审核中，请耐心等待")
                    }
                    findViewById<TextView>(R.id.shop_list_top).text = "您的认证资料正在审核中，请耐心等待"
                }
            }

            var key : String? = ""
            var keytype : Int = 0
            if (intent != null && intent.extras != null) {
                key = intent?.extras?.getString("key")//搜索的商品
                // getInt with a default of 0 leaves keytype at 0 when the extra is absent.
                keytype = intent?.extras?.getInt("keytype",0)!!
            }

            presenter?.initRefreshView(findViewById<PullToRefreshGridView>(R.id.shop_list_list), findViewById<ScrollView>(R.id.empty))

            // These numbered keys feed only the log line below, not the presenter.
            val jsonParam = JSONObject()
            jsonParam["1"] = id
            jsonParam["2"] = pid
            jsonParam["3"] = idtype
            jsonParam["4"] = key
            jsonParam["5"] = keytype
            Log.e("TAG=param",jsonParam.toString())

            // A non-empty key takes priority over id, and id over pid. If none applies, no init
            // call is made. Example: a key together with id 5 loads by key.
            if(key!=null && key!="")
                presenter!!.initByKey(key,keytype)
            else if (id != null && id!=0 && idtype!=null) {
                presenter!!.initById(id,idtype)
            } else if (pid != null && pid!=0 && idtype!=null) {
                presenter!!.initByPid(pid,idtype)

            }

            // The comprehensive sort starts in state 1 (arrow up) and the other two in state 0.
            // The third element is sort type 1, 2 or 3.
            flagMap[R.id.order_zh_btn] = intArrayOf(R.id.order_zh_text, R.id.order_zh_img, 1, 1)
            flagMap[R.id.order_xl_btn] = intArrayOf(R.id.order_xl_text, R.id.order_xl_img, 2, 0)
            flagMap[R.id.order_jg_btn] = intArrayOf(R.id.order_jg_text, R.id.order_jg_img, 3, 0)

            findViewById<LinearLayout>(R.id.home_search).setOnClickListener {
                //跳转搜索页面
                var bundle = Bundle()
                // Passes this list's idtype on as the search page's keytype, then closes this
                // list.
                bundle.putInt("keytype",idtype!!)
                openActivityBySingleTop(SearchActivity::class.java,bundle)
                doFinish()
            }

        }
    }

    //数组第4位：0未选中  1箭头向上  2箭头向下
    fun select(view: View) {
        // Tapping the active button flips its arrow: state 1 becomes 2 and sends direction 0, and
        // state 2 becomes 1 and sends direction 1. Tapping an unselected button sets it to 1,
        // resets every other button to 0 with the unselected icon, and sends direction 1. Example:
        // tapping sales while comprehensive is active gives setTypeFlag(2, 1).
        var flagArr = flagMap[view.id]
        if (flagArr != null) {
            if (flagArr[3] == 1) {
                findViewById<ImageView>(flagArr[1]).setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.search_selected_bottom))
                flagArr[3] = 2
                presenter?.setTypeFlag(flagArr[2],0)
            } else if (flagArr[3] == 2) {
                findViewById<ImageView>(flagArr[1]).setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.search_selected_top))
                flagArr[3] = 1
                presenter?.setTypeFlag(flagArr[2],1)
            } else {
                findViewById<ImageView>(flagArr[1]).setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.search_selected_top))
                flagArr[3] = 1
                for (key in flagMap.keys) {
                    if (key != view.id) {
                        flagMap[key]!![3]= 0
                        findViewById<ImageView>(flagMap[key]!![1]).setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.search_unselected))
                        flagMap[key] = flagMap[key]!!
                    }
                }
                presenter?.setTypeFlag(flagArr[2],1)
            }
            flagMap[view.id] = flagArr
        }

    }

    /**
     * Has the (View) signature that a layout's onClick attribute needs, and ends the activity
     * through doFinish.
     */
    fun close(view: View) {
        doFinish()
    }
}
