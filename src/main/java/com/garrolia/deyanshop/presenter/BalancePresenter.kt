/*
 * Loads the signed-in user's reward records and fills a balance screen. show takes the UserBean
 * and api_token from DataUtils.datas and requests the record list through ResultModel, with the
 * token as a query parameter. In the callback it either fills the RecyclerView with a
 * BalanceAdapter or shows the empty-state image. Non-success codes and failures surface as toasts,
 * and errors go through showErr.
 */
package com.garrolia.deyanshop.presenter

import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.BalanceBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.adapter.BalanceAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl

class BalancePresenter: BasePresenter<BaseView>() {
    fun show(view: RecyclerView,balance_null_img: ImageView,my_balance_money: TextView){
        // Both casts throw when the entry is absent or of another type, so both values must
        // already be stored in DataUtils.datas before show is called.
        val user = DataUtils.datas["user"] as UserBean
        // The shown balance comes from this cached user, read before the request, not from the
        // response.
        val reward = user.reward
        val api_token = DataUtils.datas["api_token"] as String
        var url = HttpUtils.BASE_NEW_URL + "/rewardrecords/queryByUid"
        val urlBuilder = HttpUrl.parse(url)!!.newBuilder().addQueryParameter("api_token",api_token)
            .build()

        ResultModel.getResultBeanByGet(urlBuilder.toString(),object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                Log.e("TAG=data",data.data.toString())
                if(data.code=="1") {
                    // Null, empty and "[]" are all treated as no records; in that case the balance
                    // text is left unchanged.
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val list = JSONObject.parseArray(data.data, BalanceBean::class.java)
                        Log.e("TAG=balance",data.data)
                        // View changes are posted through runOnMain instead of being made directly
                        // inside the callback.
                        getView()!!.runOnMain(Runnable{
                            balance_null_img.visibility= View.GONE
                            view.adapter = BalanceAdapter(getView()!!.getContext(),list,1)
                            my_balance_money.text = reward.toString()

                        })
                    }else{
                        getView()!!.runOnMain(Runnable{
                            balance_null_img.visibility= View.VISIBLE
                        })
                    }
                }else{
                    getView()?.showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                getView()?.showToast(msg)
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }
        })
    }
}
