/*
 * Handles a tap on the product detail shop control: flag -10 opens login, goodobject 2 items are
 * gated by the certification flag, and the rest pick a runOnFragment call.
 */
package com.garrolia.deyanshop.ui.fragment

import android.view.View

import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.utils.DataUtils

class ShopClickListener(val fragment: ProductDetailFragment): View.OnClickListener {
    override fun onClick(p0: View?) {
        var user = DataUtils.getUserBean()
        if (user?.let { user!!.flag?.let { it1 -> it1 } } == -10) {
            fragment.openActivity(LoginActivity::class.java)
        } else {
            if (user?.flag!!.toInt() <= 0 && fragment.goodobject == 2) {
                fragment.showDiyAlertDialog("认证提示","您暂未通过企业认证，认证企业用户，享受底价良品","我再想想",
                    ShopDismissListener,"一步认证",
                    ShopOpenStatusListener(this))
            } else if (user?.flag?.toInt() == 1 && fragment.goodobject == 2) {
                fragment.showToast("您的企业认证资料正在审核中请耐心等待")
            } else if (fragment.goodobject == 0 || fragment.goodobject == 1) {
                fragment.runOnFragment("shopGroup", 0)
            } else {
                fragment.runOnFragment("shop", -1)
            }
        }
    }

}
