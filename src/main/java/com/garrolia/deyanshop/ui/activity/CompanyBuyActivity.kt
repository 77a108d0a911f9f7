/*
 * Builds the enterprise purchase screen: a title bar with back, right-hand, cart and search
 * actions, and a ClassifyFragment created with 2 filling the content area. init first reads the
 * stored user from DataUtils and, depending on its flag, shows a banner at the top and possibly a
 * certification prompt dialog.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.ui.fragment.ClassifyFragment
import com.garrolia.deyanshop.utils.DataUtils

class CompanyBuyActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_buy)
        init()
    }

    private fun init() {
        val userBean = DataUtils.getUserBean()
        // A null user or flag -10 counts as not logged in. This test must come before the flag<=0
        // branch, because -10 would otherwise be handled as logged in but not certified. Both the
        // banner and the dialog's confirm button open LoginActivity as single-top.
        if (userBean==null||userBean.flag==-10){
            //没有登录
            findViewById<TextView>(R.id.enterprise_top).visibility=View.VISIBLE
            findViewById<TextView>(R.id.enterprise_top).setOnClickListener { openActivityBySingleTop(LoginActivity::class.java) }
            showDiyAlertDialog("认证提示","您暂未通过企业认证，认证企业用户，享受底价良品","我再想想",DialogInterface.OnClickListener { di, which ->
                di.dismiss()
                return@OnClickListener
            },"一步认证",DialogInterface.OnClickListener { _, _ ->
                openActivityBySingleTop(LoginActivity::class.java)
            })
        }else{
            when {
                // Any other flag of 0 or below: the banner and the dialog lead to StatusActivity
                // instead.
                userBean.flag<=0->{
                    //没有认证
                    findViewById<TextView>(R.id.enterprise_top).visibility=View.VISIBLE
                    findViewById<TextView>(R.id.enterprise_top).setOnClickListener { openActivity(StatusActivity::class.java) }
                    showDiyAlertDialog("认证提示","您暂未通过企业认证，认证企业用户，享受底价良品","我再想想",DialogInterface.OnClickListener { di, which ->
                        di.dismiss()
                        return@OnClickListener
                    },"一步认证",DialogInterface.OnClickListener { _, _ ->
                        openActivity(StatusActivity::class.java)
                    })
                }
                // Flag 1 only changes the banner text and shows a notice on tap. Any flag above 1
                // leaves the banner and dialogs untouched.
                userBean.flag==1->{
                    //已经认证，正在审核中
                    findViewById<TextView>(R.id.enterprise_top).visibility=View.VISIBLE
                    findViewById<TextView>(R.id.enterprise_top).text="您的认证资料正在审核中，请耐心等待"
                    findViewById<TextView>(R.id.enterprise_top).setOnClickListener { showAlertDialog("提示","您的认证资料正在审核中，请耐心等待") }
                }
            }
        }

        findViewById<TextView>(R.id.tv_title).text = "企业采购"
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_right).setOnClickListener { TitleActivity.startTitleActivity(this) }
        findViewById<ImageView>(R.id.img_car).setOnClickListener { openActivity(ShopCarActivity::class.java) }
        findViewById<LinearLayout>(R.id.ll_search).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("keytype", 2)
            openActivity(SearchActivity::class.java, bundle)
        }


        // After recreation the fragment manager restores the fragment already in the container, so
        // adding only when it is empty avoids a second copy. commitAllowingStateLoss lets the
        // commit run even after state was saved, at the cost of losing it on restore.
        if (supportFragmentManager.findFragmentById(R.id.activity_company_buy_content) == null)
            supportFragmentManager.beginTransaction().add(R.id.activity_company_buy_content, ClassifyFragment.newInstance(2)).commitAllowingStateLoss()
    }

    fun close(view: View) {
        doFinish()
    }
}
