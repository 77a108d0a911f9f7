/*
 * Shows the screen after a withdrawal request is submitted. It offers three ways out: back,
 * starting another withdrawal, or returning to the main screen.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.garrolia.deyanshop.base.BaseActivity

/**
 * 提现成功
 */
class GetMoneySuccessActivity: BaseActivity() {

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_money_success)
        init()
    }

    private fun init(){
        val tv_title=findViewById<TextView>(R.id.tv_title)
        tv_title.text="提交成功"
        findViewById<ImageView>(R.id.back).setOnClickListener{
            finish()
        }
        // This screen finishes after opening a new withdrawal, so going back from there skips it.
        findViewById<Button>(R.id.tv_get_money).setOnClickListener{
            openActivity(GetMoneyActivity::class.java)
            finish()
        }

        // Unlike the withdrawal button, this one does not call finish itself.
        findViewById<Button>(R.id.tv_back_home).setOnClickListener{
            openActivityBySingleTask(MainActivity::class.java)
        }

    }

    fun close(view: View) {
        doFinish()
    }
}
