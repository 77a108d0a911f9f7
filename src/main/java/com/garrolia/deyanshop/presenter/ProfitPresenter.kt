/*
 * Fills a profit screen by sending three separate GET requests, each carrying the stored api_token
 * as a query parameter. The first request gives an invite count, the second a total income figure
 * and the third a list of income records. Each callback handles only its own widget, and the
 * widgets are passed in by the caller. Every result is checked the same way: a code of "1" means
 * success, and a null, empty or "[]" payload means there is no data. All widget updates are posted
 * through the view's runOnMain.
 */
package com.garrolia.deyanshop.presenter

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ProfitBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.ProfitAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl
import java.text.DecimalFormat

/**
 * Holds no state of its own and works only through the inherited view, which it reads with ?. in
 * some places and with !! in others.
 */
class ProfitPresenter: BasePresenter<BaseView>(){

    /**
     * Starts all three requests and returns without waiting for them; the widgets change later,
     * when each response arrives.
     */
    fun show(profit_number: TextView, profit_money: TextView, view: ListView, profit_null_img: ImageView){

        DataUtils.getUserBean()
        // The token is read once here and then reused for all three URLs below.
        val api_token = DataUtils.getApi_token()

        // HttpUrl.parse returns null for a malformed base URL, and the !! turns that into an
        // exception; addQueryParameter takes care of encoding the token.
        val url_shop_num = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/invitationrecords/queryByUserId")!!.newBuilder().addQueryParameter("api_token",api_token).build().toString()
        ResultModel.getResultBeanByGet(url_shop_num, object : BaseContract<ResultBean>{
            override fun onSuccess(data: ResultBean) {
                // Any code other than "1" shows the server's message instead, and message!!
                // requires that message to be present.
                if (data.code != "1"){
                    this@ProfitPresenter.view?.showToast(data.message!!)
                }else{
                    // A null, "" or "[]" payload leaves the count as it was; for example,
                    // "[{…},{…}]" parses to an array of size 2, and the text becomes "2".
                    if (data.data != null && data.data !="" && data.data !="[]"){
                        val string = data.data
                        val array = JSONObject.parseArray(string)
                        this@ProfitPresenter.view!!.runOnMain { profit_number.text = array.size.toString() }
                    }
                }
            }

            override fun onFailure(msg: String) {
                // A failure message of exactly "login" sends the user to the login screen, and any
                // other message is shown as a toast.
                if (msg.equals("login")){
                    // the login screen is posted to the main thread twice over
                    this@ProfitPresenter.view!!.runOnMain { this@ProfitPresenter.view?.runOnMain { this@ProfitPresenter.view?.showUserLogin() } }
                }else{
                    this@ProfitPresenter.view?.showToast(msg)
                }
            }

            override fun onError() {
                this@ProfitPresenter.view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }

        })

        // The second request fetches a single total-income value for the same token.
        val url_profit_money = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/rewardrecords/queryAllIncomeByUid")!!.newBuilder().addQueryParameter("api_token",api_token).build().toString()
        ResultModel.getResultBeanByGet(url_profit_money, object : BaseContract<ResultBean>{
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1"){
                    this@ProfitPresenter.view?.showToast(data.message!!)
                }else{
                    Log.e("TAG=profit",data.data ?: "null")
                    if (data.data != null && data.data !="" && data.data !="[]"){
                        // The payload is parsed as one number rather than as an array.
                        val money = JSONObject.parseObject(data.data, Double::class.java)
                        this@ProfitPresenter.view!!.runOnMain {
                            // The pattern "#0.00" keeps at least one integer digit and exactly two
                            // decimals, so 0.5 shows as "0.50" and 1234.567 as "1234.57".
                            val format = DecimalFormat("#0.00")
                            profit_money.text = format.format(money)
                        }
                    }
                }
            }

            override fun onFailure(msg: String) {
                if (msg.equals("login")){
                    // the login screen is posted to the main thread twice over
                    this@ProfitPresenter.view!!.runOnMain { this@ProfitPresenter.view?.runOnMain { this@ProfitPresenter.view?.showUserLogin() } }
                }else{
                    this@ProfitPresenter.view?.showToast(msg)
                }
            }

            override fun onError() {
                this@ProfitPresenter.view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }

        })

        // The third request adds type=1 and returns the list of income records.
        val url_list = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/rewardrecords/queryIncomeByUid")!!.newBuilder().addQueryParameter("api_token",api_token).addQueryParameter("type","1").build().toString()
        ResultModel.getResultBeanByGet(url_list, object : BaseContract<ResultBean>{
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1"){
                    this@ProfitPresenter.view?.showToast(data.message!!)
                }else{
                    Log.e("TAG=profit",data.data ?: "null")
                    // Unlike the two requests above, this one has an explicit empty case that
                    // makes the placeholder image visible.
                    if (data.data != null && data.data !="" && data.data !="[]"){
                        val string = data.data
                        val jsonObject = JSONObject.parseArray(string, ProfitBean::class.java)
                        this@ProfitPresenter.view!!.runOnMain {
                            // Hides the placeholder and sets a new adapter each time, which
                            // replaces any list shown before.
                            profit_null_img.visibility = View.GONE

                            view.adapter = ProfitAdapter(this@ProfitPresenter.view!!.getContext(), jsonObject)
                        }

                    }else{
                        this@ProfitPresenter.view!!.runOnMain { profit_null_img.visibility = View.VISIBLE }
                    }
                }
            }

            override fun onFailure(msg: String) {
                if (msg.equals("login")){
                    // the login screen is posted to the main thread twice over
                    this@ProfitPresenter.view!!.runOnMain { this@ProfitPresenter.view?.runOnMain { this@ProfitPresenter.view?.showUserLogin() } }
                }else{
                    this@ProfitPresenter.view?.showToast(msg)
                }
            }

            override fun onError() {
                this@ProfitPresenter.view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }

        })
    }

}
