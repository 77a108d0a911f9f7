/*
 * Screen that shows the totalAmount value from its launching intent, formatted with two decimals,
 * and closes through doFinish when finsh is called with a view.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garrolia.deyanshop.base.BaseActivity
import java.text.DecimalFormat

class PaySuccessActivity:BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pay_success)
        this.setStatusBarColor(ContextCompat.getColor(this, R.color.text_default_white))
        val decimalFormat = DecimalFormat("#0.00")
        var tvTotal = findViewById<TextView>(R.id.total)
        var bundle = intent.extras;
        // The intent must carry extras or the !! throws; a missing totalAmount reads as 0.0 and
        // shows as 0.00, while 12.5 shows as 12.50.
        tvTotal.text = decimalFormat.format(bundle!!.getDouble("totalAmount")).toString()
    }

    fun finsh(view: View){
        var bundle = Bundle()
        bundle.putInt("tag",2)
        doFinish()
    }
}
