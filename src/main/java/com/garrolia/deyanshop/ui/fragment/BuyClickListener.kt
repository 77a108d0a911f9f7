/*
 * Decides what a tap on the product detail buy control does, from the stored user's flag and the
 * fragment's goodobject; the dialog's buttons go to BuyDismissListener and BuyOpenStatusListener.
 */
package com.garrolia.deyanshop.ui.fragment

import android.view.View
import android.widget.ImageView

import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.utils.DataUtils

class BuyClickListener(val fragment: ProductDetailFragment): View.OnClickListener {
    override fun onClick(p0: View?) {
        var user = DataUtils.getUserBean()
        if (user?.let { user!!.flag?.let { it1 -> it1 } } == -10) {
            fragment.openActivityBySingleTop(LoginActivity::class.java)
        } else {
            // Runs only once flag is not -10: flag 0 with goodobject 2 shows the dialog, flag 1
            // shows the toast, and flag 2 reaches shopCollection.
            if (user?.flag!!.toInt() <= 0 && fragment.goodobject == 2) {
                fragment.showDiyAlertDialog("认证提示","您暂未通过企业认证，认证企业用户，享受底价良品","我再想想",
                    BuyDismissListener,"一步认证",
                    BuyOpenStatusListener(this))
            } else if (user?.flag?.toInt() == 1 && fragment.goodobject == 2) {
                fragment.showToast("您的企业认证资料正在审核中请耐心等待")
            } else {
                // The cast needs an ImageView.
                fragment.presenter!!.shopCollection(p0 as ImageView)
            }
        }
    }

}
