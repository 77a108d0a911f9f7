/*
 * Shows one seller's shop page. It reads sellerid and selleridobject from the intent and passes
 * the page's views to a SellerPresenter, which loads the seller header and the goods list. It also
 * wires the collect, share and search buttons. The three sort buttons keep their state in flagMap,
 * and select turns taps on them into setTypeFlag calls. The presenter is attached in onCreate
 * before initViews uses it, and is detached in onDestroy.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.presenter.SellerPresenter
import com.handmark.pulltorefresh.library.PullToRefreshGridView

import de.hdodenhof.circleimageview.CircleImageView

class BusinessActivity : BaseActivity() {

    private var presenter: SellerPresenter? = null
    /**
     * Keyed by sort button id, each entry holds the text id, the arrow image id, the type code
     * passed to setTypeFlag, and a state: 0 unselected, 1 top image, 2 bottom image.
     */
    private val flagMap = mutableMapOf<Int, IntArray>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business)
        setStatusBarColor(ContextCompat.getColor(this,
                R.color.base_color_red))
        presenter = SellerPresenter()
        presenter?.attachView(this)
        initViews()

    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detachView()
    }

    /**
     * 界面初始化
     */
    fun initViews(){
        val id = intent.extras?.getInt("sellerid")
        var selleridobject = intent.extras?.getInt("selleridobject")
        // Only 0 and 2 pass through, so a missing bundle or any other value, such as 1 or 5,
        // becomes 0.
        if(selleridobject == null || (selleridobject != 0 && selleridobject != 2)) selleridobject = 0
        //筛选--价格/销量/综合
        flagMap[R.id.order_zh_btn] = intArrayOf(R.id.order_zh_text, R.id.order_zh_img, 1, 1)
        flagMap[R.id.order_xl_btn] = intArrayOf(R.id.order_xl_text, R.id.order_xl_img, 2, 0)
        flagMap[R.id.order_jg_btn] = intArrayOf(R.id.order_jg_text, R.id.order_jg_img, 3, 0)
        // The list and empty views are set up before the id check, so the list is ready even when
        // the id is rejected.
        presenter?.initRefreshView(findViewById(R.id.shop_list_list), findViewById(R.id.empty))
        // Bundle.getInt returns 0 for an absent key, so 0 is treated like a missing bundle.
        if(id == null || id == 0){
            showToast("参数错误")
        } else {
            presenter?.initSeller(findViewById(R.id.seller_img),
                    id,
                    selleridobject,
                    findViewById(R.id.seller_header),
                    findViewById(R.id.seller_name),
                    findViewById(R.id.seller_show_cimg),
                    findViewById(R.id.seller_goods_num),
                    findViewById(R.id.seller_fan_num)
                    )
            presenter?.initById(id)
        }

        //收藏
        findViewById<TextView>(R.id.seller_show_cimg).setOnClickListener { view ->
            presenter?.shopCollection(view as TextView)
        }

        //分享
        findViewById<ImageView>(R.id.img_share).setOnClickListener {
            presenter?.showWindow(this)
        }

        //搜索
        findViewById<LinearLayout>(R.id.home_search).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("keytype", 0)
            openActivityBySingleTop(SearchActivity::class.java, bundle)
            // The search screen opens with keytype 0, and this page then closes itself.
            doFinish()
        }
    }

    fun close(view: View){
        doFinish()
    }

    fun select(view: View){
        flagMap[view.id]?.apply {
            // Each tap on the same button alternates its state between 1 and 2. Going to 2 sends
            // direction 0, and going to 1 sends direction 1. Tapping an unselected button resets
            // the other two to 0. For example, tapping sales from state 0 shows its top image,
            // puts zh back to unselected and calls setTypeFlag(2, 1).
            when {
                this[3] == 1 -> {
                    findViewById<ImageView>(this[1]).setImageDrawable(ContextCompat.getDrawable(this@BusinessActivity, R.mipmap.search_selected_bottom))
                    this[3] = 2
                    presenter?.setTypeFlag(this[2], 0)
                }
                this[3] == 2 -> {
                    findViewById<ImageView>(this[1]).setImageDrawable(ContextCompat.getDrawable(this@BusinessActivity, R.mipmap.search_selected_top))
                    this[3] = 1
                    presenter?.setTypeFlag(this[2], 1)
                }
                else -> {
                    findViewById<ImageView>(this[1]).setImageDrawable(ContextCompat.getDrawable(this@BusinessActivity, R.mipmap.search_selected_top))
                    this[3] = 1
                    for((k, v) in flagMap){
                        if(k != view.id){
                            v[3] = 0
                            findViewById<ImageView>(v[1]).setImageDrawable(ContextCompat.getDrawable(this@BusinessActivity, R.mipmap.search_unselected))
                            flagMap[k] = v
                        }
                    }
                    presenter?.setTypeFlag(this[2], 1)
                }
            }
            flagMap[view.id] = this
        }
    }
}
