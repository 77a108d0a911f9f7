/*
 * Shows one balance record passed in the launching intent: init reads a serializable "detail"
 * extra and an int "type" extra, sets the title and back button, then fills in the order number,
 * time, a type label, a signed amount and a status text. The int extra picks between two label
 * tables: a nonzero value reads reward and has three kinds, while zero reads amount and has ten
 * kinds. All work happens once from onCreate, and no state is kept between calls.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.BalanceBean
import com.garrolia.deyanshop.utils.StrinngUtils

/**
 * 拼团状态页面
 */
class GroupBuyStatusActivity : BaseActivity() {

    /**
     * init declares a local of the same name, so every check there reads the intent extra, not
     * this constant.
     */
    val type: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before init, since init looks up every view with findViewById and
        // would get null otherwise.
        setContentView(R.layout.activity_group_bug_status)
        init()
    }


    private fun init() {
        // Both extras are read only when extras exist; otherwise both locals are null, so the
        // detail block below is skipped and only the title and back button are set.
        val detail = if (intent != null && intent?.extras != null)
            intent?.extras?.getSerializable("detail")
        else
            null
        // getInt falls back to 0 when the key is missing, so a record opened without "type" takes
        // the amount branch. Inside the let block below this is never null, because a non-null
        // detail means extras existed.
        val type = if (intent != null && intent?.extras != null)
            intent?.extras?.getInt("type", 0)
        else
            null

        // a missing "detail" extra gives null here
        val udetail = detail as? BalanceBean
        // The title and back button are set even when no record arrived.
        val tv_title = findViewById(R.id.tv_title) as TextView
        tv_title.text = "交易详情"
        val btn_back = findViewById(R.id.back) as ImageView
        btn_back.setOnClickListener { finish() }

        // Runs only when the extra was a BalanceBean; otherwise every detail view keeps its layout
        // text.
        udetail?.let {
            val tv_order_number = findViewById(R.id.tv_order_number) as TextView
            tv_order_number.text = it.order_no
            val tv_pay_time = findViewById(R.id.tv_pay_time) as TextView
            tv_pay_time.text = it.created_at

            // A nonzero type shows reward with the labels for kinds 0 to 2, all signed "- ". For
            // example, type 1 with record type 1 shows "好友购物" and "- " plus the formatted reward.
            // Any other record type here leaves both labels and the amount untouched.
            when {
                type != 0 -> {
                    val money = StrinngUtils.format(it.reward)
                    when (it.type) {
                        0 -> {
                            // The two label views are cast as nullable, so a missing view is
                            // skipped, while tv_money_num uses a plain cast and would throw if the
                            // layout lacks it.
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView?
                            tv_type_?.setText("购物消费")
                            val tv_type = findViewById(R.id.tv_type) as TextView?
                            tv_type?.setText("购物消费")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("- $money")
                        }
                        1 -> {
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView?
                            tv_type_?.setText("好友购物")
                            val tv_type = findViewById(R.id.tv_type) as TextView?
                            tv_type?.setText("好友购物")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("- $money")
                        }
                        2 -> {
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView?
                            tv_type_?.setText("订单取消")
                            val tv_type = findViewById(R.id.tv_type) as TextView?
                            tv_type?.setText("订单取消")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("- $money")
                        }
                    }
                }
                else -> {
                    // Reached only when type is 0; shows amount, signed "-" for kinds 0, 1 and 6
                    // and "+" for kinds 2, 3, 4, 5, 7, 8 and 9. A kind outside 0 to 9 leaves the
                    // labels and amount unset.
                    val money = StrinngUtils.format(it.amount)
                    when (it.type) {
                        0 -> {
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView?
                            tv_type_?.setText("提现")
                            val tv_type = findViewById(R.id.tv_type) as TextView?
                            tv_type?.setText("提现")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("- $money")
                        }
                        1 -> {
                            // From here through kind 7 the label views use plain casts, so a
                            // layout without them throws instead of being skipped as in kinds 0, 8
                            // and 9.
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView
                            tv_type_.setText("订单支付")
                            val tv_type = findViewById(R.id.tv_type) as TextView
                            tv_type.setText("订单支付")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("- $money")
                        }
                        2 -> {
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView
                            tv_type_.setText("拼团失败")
                            val tv_type = findViewById(R.id.tv_type) as TextView
                            tv_type.setText("拼团失败")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("+ $money")
                        }
                        3 -> {
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView
                            tv_type_.setText("拼团补贴")
                            val tv_type = findViewById(R.id.tv_type) as TextView
                            tv_type.setText("拼团补贴")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("+ $money")
                        }
                        4 -> {
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView
                            tv_type_.setText("充值")
                            val tv_type = findViewById(R.id.tv_type) as TextView
                            tv_type.setText("充值")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("+ $money")
                        }
                        5 -> {
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView
                            tv_type_.setText("中奖")
                            val tv_type = findViewById(R.id.tv_type) as TextView
                            tv_type.setText("中奖")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("+ $money")
                        }
                        6 -> {
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView
                            tv_type_.setText("抽奖")
                            val tv_type = findViewById(R.id.tv_type) as TextView
                            tv_type.setText("抽奖")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("- $money")
                        }
                        7 -> {
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView
                            tv_type_.setText("售后退款")
                            val tv_type = findViewById(R.id.tv_type) as TextView
                            tv_type.setText("售后退款")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("+ $money")
                        }
                        8 -> {
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView?
                            tv_type_?.setText("售订单取消后退款")
                            val tv_type = findViewById(R.id.tv_type) as TextView?
                            tv_type?.setText("售订单取消后退款")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("+ $money")
                        }
                        9 -> {
                            val tv_type_ = findViewById(R.id.tv_type_) as TextView?
                            tv_type_?.setText("免单")
                            val tv_type = findViewById(R.id.tv_type) as TextView?
                            tv_type?.setText("免单")
                            val tv_money_num = findViewById(R.id.tv_money_num) as TextView
                            tv_money_num.setText("+ $money")
                        }
                    }
                }
            }

            // Status follows the type extra, not the label branch. Type 1 always shows "成功", while
            // any other value, including 2 (which used the reward labels above), maps record
            // status 0, 1 and 2 to "失败", "待审核" and "成功". Other status values leave tv_pay_person
            // as laid out.
            when (type) {
                1 -> {
                    val tv_pay_person = findViewById(R.id.tv_pay_person) as TextView
                    tv_pay_person.setText("成功")
                }
                else -> {
                    when (it.status) {
                        0 -> {
                            val tv_pay_person = findViewById(R.id.tv_pay_person) as TextView
                            tv_pay_person.setText("失败")
                        }
                        1 -> {
                            val tv_pay_person = findViewById(R.id.tv_pay_person) as TextView
                            tv_pay_person.setText("待审核")
                        }
                        2 -> {
                            val tv_pay_person = findViewById(R.id.tv_pay_person) as TextView
                            tv_pay_person.setText("成功")
                        }
                    }
                }
            }
        }
    }

    /**
     * The View parameter fits a layout click-handler signature; the view itself is not used, and
     * the call goes straight to doFinish.
     */
    fun close(view: View) {
        doFinish()
    }

}
