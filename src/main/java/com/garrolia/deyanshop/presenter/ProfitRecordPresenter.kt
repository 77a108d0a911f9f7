/*
 * Loads the records returned by the v1 rewardrecords/queryIncomeByUid endpoint (type 2) into a
 * ListView, or shows a placeholder image when there are none. show builds a GET URL with the
 * stored api token and passes it to ResultModel.getResultBeanByGet. The callback branches on the
 * result code: "1" fills the list, and any other code shows the server message as a toast. A
 * failure message of exactly "login" opens the login screen, and transport errors call showErr.
 * The getView()!! calls need the view to still be attached when the callbacks arrive.
 */
package com.garrolia.deyanshop.presenter

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ProfitRecordBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.ProfitRecordAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl

class ProfitRecordPresenter : BasePresenter<BaseView>() {

    fun show(view:ListView, profit_record_null_img:ImageView) {
        var apiToken = DataUtils.getApi_token()
        // HttpUrl.parse returns null for a malformed address, so BASE_URL must form a valid http
        // or https URL or the !! throws here.
        val httpV1 = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/rewardrecords/queryIncomeByUid")!!
        val httpUrl = httpV1.newBuilder()
                .addQueryParameter("api_token", apiToken)
                .addQueryParameter("type", "2")
                .build()
        Log.e("TAG=PR", httpUrl.toString())
        ResultModel.getResultBeanByGet(httpUrl.toString(), object: BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                //请求完成
                when(data.code){
                    "1"->{
                        // Null, an empty string and the literal "[]" all count as no records; only
                        // the placeholder is shown, and the adapter is left as it was.
                        if (data.data == null||data.data == ""||data.data == "[]") {//没有记录
                            getView()!!.runOnMain(Runnable {
                                profit_record_null_img.visibility = View.VISIBLE
                            })
                        } else{//有数据
                            Log.e("TAG=data.data", data.data)
                            // Parsing runs on the callback's thread and only the widget changes
                            // are posted to the main thread; a payload of two JSON objects gives a
                            // two-item list.
                            val records_list = JSONObject.parseArray(data.data, ProfitRecordBean::class.java)
                            getView()!!.runOnMain(Runnable {
                                profit_record_null_img.visibility = View.GONE
                                view.adapter = ProfitRecordAdapter(getView()!!.context, records_list)
                            })
                        }
                    }else->{
                    getView()?.showToast(data.message!!)
                    }
                }
            }
            override fun onFailure(msg: String) {
                if (msg == "login") {
                    getView()!!.runOnMain(Runnable {
                        getView()?.runOnMain(Runnable {
                            getView()?.showUserLogin()
                        })
                    })
                }else{
                    getView()?.showToast(msg)
                }
            }
            override fun onError() {
                //请求错误
                getView()?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }

        }) }
}
