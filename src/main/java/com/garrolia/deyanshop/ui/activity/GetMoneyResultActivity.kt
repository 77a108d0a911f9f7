/*
 * Displays one withdrawal record. The record passed in the launching intent under "detail" is
 * shown at once. Its id is then used to fetch a fresh copy from the balancerecords/CashDetails
 * endpoint, which redraws the same views when it arrives. Both copies go through showUi, so
 * formatting and the method and status branches are identical for each. Failures lead to a toast,
 * the login screen or showErr, depending on which callback fires.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.BalanceBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.presenter.GetMoneyResultPresenter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl
import java.text.DecimalFormat

/**
 * 提现详情
 */
class GetMoneyResultActivity : BaseActivity() {

    private lateinit var presenter: GetMoneyResultPresenter
    /**
     *
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_money_result)
        presenter = GetMoneyResultPresenter()
        presenter.attachView(this)
        init()
    }

    private fun init(){
        val detail = intent?.extras?.getSerializable("detail") as BalanceBean
        val tv_title=findViewById<TextView>(R.id.tv_title)
        tv_title.text="交易详情"
        findViewById<ImageView>(R.id.back).setOnClickListener{
            finish()
        }
        // The request starts before the intent copy is drawn; until the response arrives, the
        // screen shows the intent data.
        initData(detail.id)
        showUi(detail)

    }


    fun showUi(detail:BalanceBean?) {
        if (detail!=null){

            // "#0.00" keeps at least one integer digit and exactly two decimals without grouping,
            // e.g. 5 becomes "5.00", 0.5 becomes "0.50" and 1234.5 becomes "1234.50".
            val df = DecimalFormat("#0.00")
            findViewById<TextView>(R.id.tv_money_num).text="- "+df.format(detail.amount)
            // Only method 1 is treated as Alipay with the bank row hidden; any other value is
            // shown as a bank card.
            if (detail.method==1){
                findViewById<TextView>(R.id.tv_pay_type).text="支付宝"
                findViewById<LinearLayout>(R.id.ll_bank).visibility= View.GONE
            }else{
                findViewById<TextView>(R.id.tv_pay_type).text="银行卡"
                findViewById<LinearLayout>(R.id.ll_bank).visibility= View.VISIBLE
            }
            findViewById<TextView>(R.id.tv_pay_number).text=detail.account
            findViewById<TextView>(R.id.tv_pay_person).text=detail.account_name
            findViewById<TextView>(R.id.tv_pay_bank_name).text=detail.bank
            findViewById<TextView>(R.id.tv_pay_original_money).text="- "+df.format(detail.amount)
            findViewById<TextView>(R.id.tv_pay_real_money).text="+ "+df.format(detail.amount)
            findViewById<TextView>(R.id.tv_pay_time).text=detail.created_at
            findViewById<TextView>(R.id.tv_face_book).text=detail.remark

            // A status outside 0, 1 and 2 matches no branch, so the status text and the real-money
            // row keep whatever the layout or a previous render set.
            when (detail.status){
                0 ->{
                    findViewById<TextView>(R.id.tv_pay_status).text= "失败"
                    findViewById<LinearLayout>(R.id.ll_real_money).visibility= View.GONE
                }
                1 ->{
                    findViewById<TextView>(R.id.tv_pay_status).text= "待审核"
                    findViewById<LinearLayout>(R.id.ll_real_money).visibility= View.GONE
                }
                2->{
                    findViewById<TextView>(R.id.tv_pay_status).text= "成功"
                    findViewById<LinearLayout>(R.id.ll_real_money).visibility= View.VISIBLE
                }
            }
        }
    }

    private fun initData(id:Int) {
        val url = HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 +
                "/balancerecords/CashDetails"

        // The builder encodes the query values, giving for id 42 a URL ending in
        // /balancerecords/CashDetails?api_token=…&id=42.
        val urlBuilder: HttpUrl.Builder = HttpUrl.parse(url)!!
            .newBuilder()
            .addQueryParameter("api_token", DataUtils.api_token)
            .addQueryParameter("id", id.toString())

        val getUrl = urlBuilder.build().toString()

        ResultModel.getResultBeanByGet(getUrl, object: BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code!="1"){
                    showToast(data.message!!)
                }else{
                    // Null, empty, "[]" and "{}" payloads are skipped, so the intent copy stays on
                    // screen.
                    if (data.data!=null&&data.data!=""&&data.data!="[]"&&data.data!="{}"){
                        val balanceBean = JSON.parseObject(data.data, BalanceBean::class.java)
                        // Views are updated on the main thread, whatever thread the callback runs
                        // on.
                        runOnUiThread {
                            showUi(balanceBean)
                        }
                    }
                }
            }

            override fun onFailure(msg: String) {
                // The literal "login" marks a failure that needs the user to sign in again; any
                // other message is shown as a toast.
                if (msg=="login"){
                    runOnMain { showUserLogin() }

                }else{
                    showToast(msg)
                }

            }

            override fun onComplete() {
            }
            override fun onError() {
                showErr()
            }
        })
    }

    /**
     * The View parameter is unused; it lets this method act as a click handler that closes the
     * screen through doFinish.
     */
    fun close(view: View) {
        doFinish()
    }

}
