/*
 * Shows the enterprise screen and picks how its top banner and prompt dialogs behave from the
 * stored user's flag. onCreate creates and attaches the presenter before initViews runs, because
 * initViews hands the category list, grid and title to that presenter. Users who are missing or
 * have flag -10 are sent to login. Flags of 0 or below go to StatusActivity. Flag 1 shows a
 * waiting message.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.presenter.EnterprisePresenter
import com.garrolia.deyanshop.utils.DataUtils

import kotlinx.android.synthetic.main.activity_home_enterprise.*

class EnterpriseActivity : BaseActivity() {
    private var presenter: EnterprisePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_enterprise)
        // initViews dereferences this presenter with !!, so it must be created and attached before
        // initViews is called.
        presenter = EnterprisePresenter()
        presenter?.attachView(this)

        initViews()

        initBar()
    }

    private fun initViews() {
        val userBean = DataUtils.userBean
        // flag -10 is treated like a missing user: the user is asked to log in first
        if (userBean != null && userBean.flag != -10) {
            // Reached for flags such as 0 or -5, because -10 was already filtered out above; both
            // the banner click and the dialog's positive button open StatusActivity.
            if (userBean.flag <= 0) {
                enterprise_top.visibility = View.VISIBLE
                enterprise_top.setOnClickListener {
                    openActivity(
                        StatusActivity::class.java
                    )
                }
                showDiyAlertDialog(
                    "认证提示", "您暂未通过企业认证，认证企业用户，享受底价良品",
                    "我再想想",
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() },
                    "一步认证",
                    DialogInterface.OnClickListener { dialog, which -> openActivity(StatusActivity::class.java) })
            } else if (userBean.flag == 1) {
                // Flag 1 shows the banner with a fixed text, and tapping it only repeats that text
                // in an alert. Flags of 2 or more match no branch, so no dialog is shown and the
                // banner keeps its layout state.
                enterprise_top.visibility = View.VISIBLE
                enterprise_top.text = "您的认证资料正在审核中，请耐心等待"
                enterprise_top.setOnClickListener {
                    showAlertDialog(
                        "提示",
                        "您的认证资料正在审核中，请耐心等待"
                    )
                }
            }
        } else {
            // Covers a null user and flag -10 alike; both the banner and the dialog's positive
            // button open LoginActivity through openActivityBySingleTop.
            enterprise_top.visibility = View.VISIBLE
            enterprise_top.setOnClickListener {
                openActivityBySingleTop(LoginActivity::class.java)
            }
            showDiyAlertDialog(
                "认证提示", "您暂未通过企业认证，认证企业用户，享受底价良品",
                "我再想想",
                DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() },
                "一步认证",
                DialogInterface.OnClickListener { dialog, which -> openActivityBySingleTop(LoginActivity::class.java) })
        }
        // The category views are always set up, whatever branch chose the banner behaviour above.
        val homeTwoShopTitle = findViewById<View>(R.id.home_two_shop_title) as TextView
        homeTwoShopTitle.text = "选择分类"
        val homeTwoShopList = findViewById<View>(R.id.home_two_shop_list) as ListView
        val homeTwoShopGrid = findViewById<View>(R.id.home_two_shop_grid) as GridView
        presenter!!.initClassify(homeTwoShopList, homeTwoShopGrid, homeTwoShopTitle)
    }

    private fun initBar() {
        findViewById<LinearLayout>(R.id.share).setOnClickListener {
            val bundle = Bundle()
            // keytype 2 is the only extra that SearchActivity receives from this screen.
            bundle.putInt("keytype", 2)
            openActivity(SearchActivity::class.java, bundle)
        }
    }

    // The View parameter gives this the shape of a click handler; the view itself is not used.
    fun close(view: View) {
        doFinish()
    }
}
