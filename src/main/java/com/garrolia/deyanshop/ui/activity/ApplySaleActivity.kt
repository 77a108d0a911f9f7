/*
 * Shows the after-sales choice screen for one order and passes the order on to
 * SalesMoneyBackActivity along with the chosen option. init reads the order, user_type and
 * pay_money from the intent extras and wires three rows to startActivity with type 1, 2 or 3.
 * startActivity bundles these values, opens the next screen and closes this one.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.OrderDetails
import kotlinx.android.synthetic.main.activity_apply_sale.*

class ApplySaleActivity : BaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_sale)
        init()
    }

    private fun init(){
        // The caller must put an OrderDetails under "order", because the non-null cast has no
        // fallback.
        val orderBean = intent.extras?.getSerializable("order") as OrderDetails
        // The defaults 1 and 0.0 apply only when the extras exist but lack these keys.
        val user_type = intent.extras?.getInt("user_type",1)
        val pay_money = intent.extras?.getDouble("pay_money",0.0)
        tv_title.text = "申请售后"

        back.setOnClickListener {
            finish()
        }

        ll_sales_and_money_return.setOnClickListener {
            startActivity(1,user_type!!,orderBean,pay_money!!)
        }
        ll_money_return.setOnClickListener {
            startActivity(2,user_type!!,orderBean,pay_money!!)
        }
        ll_sales_return.setOnClickListener {
            startActivity(3,user_type!!,orderBean,pay_money!!)
        }
    }



    // The bundle keys must match what SalesMoneyBackActivity reads. Because finish runs right
    // after opening it, pressing back there skips this screen.
    private fun startActivity(type:Int,user_type:Int,orderBean:OrderDetails,pay_money:Double){
        val bundle=Bundle()
        bundle.putInt("type",type)
        bundle.putSerializable("order",orderBean)
        bundle.putInt("user_type",user_type)
        bundle.putDouble("pay_money",pay_money)
        openActivity(SalesMoneyBackActivity::class.java,bundle)
        finish()
    }
    fun close(view: View) {
        doFinish()
    }

}
