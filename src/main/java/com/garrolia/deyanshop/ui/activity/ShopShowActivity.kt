/*
 * Product detail screen that hands goods loading, favouriting and buying to a GoodsPresenter and
 * gates those actions on the logged-in user's flag. The screen creates and attaches the presenter
 * before init() runs, because init() and every click handler call it; onDestroy detaches it. The
 * goods id and the goodobject value from the intent extras choose what the presenter loads into
 * the view pager. The goodobject value also decides whether the enterprise-certification checks
 * apply. Each click handler reads the current UserBean from DataUtils.datas when it is tapped, not
 * once at start-up.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.presenter.GoodsPresenter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.view.ShopView
import com.kekstudio.dachshundtablayout.DachshundTabLayout

class ShopShowActivity : BaseActivity(), ShopView {
    /**
     * Null until onCreate; the !! calls assume it is set there and not yet detached.
     */
    var presenter: GoodsPresenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_show)
        setStatusBarColor(ContextCompat.getColor(this@ShopShowActivity, R.color.text_default_white))
        presenter = GoodsPresenter()
        // Attaching must come before init(), since init() calls initGoods on the presenter at
        // once.
        presenter?.attachView(this)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter!!.detachView()
    }

    private fun init() {
        // getInt gives 0 for a missing key, so these values are null only when the intent has no
        // extras bundle at all.
        var goodid = intent.extras?.getInt("goodid")
        var goodobject = intent.extras?.getInt("goodobject")
        // With no extras, only a toast shows, but the tab layout and the click handlers are still
        // wired below.
        if (goodid != null && goodobject != null) {
            presenter!!.initGoods(findViewById(R.id.shop_show_viewpager)
                    , goodid!!
                    , goodobject!!
                    , supportFragmentManager)
        } else {
            showToast("该商品不存在")
        }
        //tab关联viewpager
        findViewById<DachshundTabLayout>(R.id.dachshund_tablayout).setupWithViewPager(findViewById(R.id.shop_show_viewpager))
        // Links the tabs to the same pager that initGoods filled, so they match the presenter's
        // pages.
        findViewById<DachshundTabLayout>(R.id.dachshund_tablayout).setTabMode(1)
        //商品收藏
        findViewById<ImageView>(R.id.good_show_cimg).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The cast expects a UserBean stored under "user"; it is read on each click, so a
                // login done elsewhere takes effect here.
                var user = DataUtils.datas["user"] as UserBean
                // Flag -10 is checked first, because -10 would also pass the later flag <= 0 test.
                // Example: flag 0 with goodobject 2 shows the certification dialog, flag 1 shows
                // the pending-review toast, and flag 2 reaches the presenter.
                if (user.flag == -10) {//未登录
                    openActivityBySingleTop(LoginActivity::class.java)
                } else if ((user.flag <= 0) && goodobject == 2) {
                    showDiyAlertDialog("认证提示", "您暂未通过企业认证，认证企业用户，享受底价良品",
                            "我再想想", DialogInterface.OnClickListener { dialog, i -> dialog.dismiss() },
                            "一步认证", DialogInterface.OnClickListener { dialog, i -> openActivity(StatusActivity::class.java) })
                } else if ((user.flag == 1) && goodobject == 2) {
                    showToast("您的企业认证资料正在审核中请耐心等待")
                } else {
                    // The presenter receives the tapped ImageView itself so that it can update the
                    // favourite icon.
                    presenter!!.shopCollection(v as ImageView)
                }
            }
        })
        findViewById<LinearLayout>(R.id.goods_customer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter!!.customer()
            }
        })
        //购物车点击
        findViewById<LinearLayout>(R.id.shop_car).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var user = DataUtils.datas["user"] as UserBean
                if (user.flag == -10) {//未登录
                    openActivityBySingleTop(LoginActivity::class.java)
                } else {
                    // Flag 1 in the bundle is passed to MainActivity, and this screen then closes.
                    val b = Bundle()
                    b.putInt("flag", 1)
                    openActivityBySingleTop(MainActivity::class.java, b)
                    doFinish()
                }
            }
        })
        //加入购物车
        findViewById<TextView>(R.id.shop_add_car).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var user = DataUtils.datas["user"] as UserBean
                if (user.flag == -10) {
                    openActivity(LoginActivity::class.java)
                } else if ((user.flag <= 0) && goodobject == 2) {
                    showDiyAlertDialog("认证提示", "您暂未通过企业认证，认证企业用户，享受底价良品",
                            "我再想想", DialogInterface.OnClickListener { dialog, i -> dialog.dismiss() },
                            "一步认证", DialogInterface.OnClickListener { dialog, i -> openActivity(StatusActivity::class.java) })
                } else if ((user.flag == 1) && goodobject == 2) {
                    showToast("您的企业认证资料正在审核中请耐心等待")
                } else {
                    // "car" and "shop" are the only difference between add-to-cart and buy-now;
                    // both pass the same login and certification gate.
                    presenter?.activityShowBuy("car")
                }
            }
        })
        //立即购买
        findViewById<TextView>(R.id.shop_now_buy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var user = DataUtils.datas["user"] as UserBean
                if (user.flag == -10) {
                    openActivity(LoginActivity::class.java)
                } else if ((user.flag <= 0) && goodobject == 2) {
                    showDiyAlertDialog("认证提示", "您暂未通过企业认证，认证企业用户，享受底价良品",
                            "我再想想", DialogInterface.OnClickListener { dialog, i -> dialog.dismiss() },
                            "一步认证", DialogInterface.OnClickListener { dialog, i -> openActivity(StatusActivity::class.java) })
                } else if ((user.flag == 1) && goodobject == 2) {
                    showToast("您的企业认证资料正在审核中请耐心等待")
                } else {
                    presenter?.activityShowBuy("shop")
                }
            }
        })
    }

    /**
     * A single callback that takes a type string; nothing in this class implements or calls it.
     */
    interface GoodsRunOnFragment {
        fun runOnFragment(type: String)
    }

    /**
     * 初始化收藏按钮状态
     */
    fun initCollection(goodsId: Int) {
        // Passes the same favourite ImageView used by the click handler, so the initial state and
        // later toggles share one view.
        presenter!!.initCollection(findViewById(R.id.good_show_cimg),goodsId)
    }

    /**
     * Uses plain finish(), while close() goes through doFinish().
     */
    fun back(v: View) {
        finish()
    }

    fun close(v: View) {
        doFinish()
    }

}
