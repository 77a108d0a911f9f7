/*
 * Loads the user's invitation records and shows them in a ListView, or a placeholder image when
 * there are none. show sends one GET with the stored api_token to the same endpoint
 * InvitationPresenter counts from. It then parses the returned JSON array into
 * InvitationRecordBean objects and installs an InvitationRecordAdapter through the bound view's
 * runOnMain.
 */
package com.garrolia.deyanshop.presenter

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.InvitationRecordBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.InvitationRecordAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl

class InvitationRecordPresenter : BasePresenter<BaseView>() {

    fun show(view: ListView, invitation_record_null_img: ImageView) {
        val api_token = DataUtils.api_token

        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/invitationrecords/queryByUserId")!!
        val urlBuilder = url.newBuilder()
        urlBuilder.addQueryParameter("api_token", api_token)
        val urlBuilder_url = urlBuilder.build()
        val urlBuilder_urlstr = urlBuilder_url.toString()
        ResultModel.getResultBeanByGet(urlBuilder_urlstr, object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    // Null, empty or "[]" data means no records, so only the placeholder is shown.
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        // Each array element becomes one InvitationRecordBean, in server order.
                        val list = JSONObject.parseArray(data.data, InvitationRecordBean::class.java)
                        this@InvitationRecordPresenter.view!!.runOnMain(Runnable {
                            invitation_record_null_img.visibility = View.GONE
                            // The adapter takes its context from the bound presenter view, not
                            // from the ListView.
                            view.adapter = InvitationRecordAdapter(this@InvitationRecordPresenter.view!!.context, list)
                        })

                    } else {
                        this@InvitationRecordPresenter.view!!.runOnMain(Runnable {
                            // The existing adapter is left as it is here; only the placeholder
                            // becomes visible.
                            invitation_record_null_img.visibility = View.VISIBLE
                        })
                    }

                } else {
                    this@InvitationRecordPresenter.view?.showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // As in InvitationPresenter, only the exact message "login" opens the login
                // screen.
                if (msg.equals("login")) {
                    this@InvitationRecordPresenter.view!!.runOnMain(Runnable {
                        this@InvitationRecordPresenter.view?.runOnMain(Runnable { this@InvitationRecordPresenter.view?.showUserLogin() })
                    })
                } else {
                    this@InvitationRecordPresenter.view?.showToast(msg)
                }
            }

            override fun onError() {
                this@InvitationRecordPresenter.view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }

        })
    }
}
