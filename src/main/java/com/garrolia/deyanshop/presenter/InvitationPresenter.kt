/*
 * Fetches two figures for the invitation screen, the number of people the user has invited and the
 * total reward income, and writes each into its own TextView. show builds two GET URLs carrying
 * the stored api_token and passes each to ResultModel with its own callback. Both requests are
 * sent one after the other, and nothing orders their results against each other. Each callback
 * checks the server code, fills a string resource with the parsed value and applies it through the
 * bound view's runOnMain. A "login" failure opens the login screen, and other failures show a
 * toast.
 */
package com.garrolia.deyanshop.presenter

import android.content.Context
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl

/**
 * The bound view is nullable, so callbacks use view? for toasts and errors and view!! where the
 * text update is posted.
 */
class InvitationPresenter : BasePresenter<BaseView>() {

    /**
     * Both TextViews are written only from the callbacks, so their old text stays until each
     * response arrives.
     */
    fun show(context: Context, invitation_number: TextView, invitation_money: TextView) {
        DataUtils.userBean
        val api_token = DataUtils.api_token

        // 邀请记录数量
        val invitationUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/invitationrecords/queryByUserId")!!
        val invitationUrlBuilder = invitationUrl.newBuilder()
        // The token travels as the api_token query parameter, and the builder encodes it.
        invitationUrlBuilder.addQueryParameter("api_token", api_token)
        val invitationUrlBuilder_url = invitationUrlBuilder.build()
        val invitationUrlBuilder_urlstr = invitationUrlBuilder_url.toString()
        ResultModel.getResultBeanByGet(invitationUrlBuilder_urlstr, object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // A code of "1" is success; any other code shows the server's message instead of
                // changing the text.
                if (data.code == "1") {
                    val invitation_number_format = context.resources.getString(com.garrolia.deyanshop.ui.activity.R.string.invitation_number)
                    // data holds JSON text, and null, an empty string or "[]" all count as zero
                    // invitations.
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val jsonArray: JSONArray = JSONObject.parseArray(data.data)
                        view!!.runOnMain(Runnable {
                            // The count is the number of elements in the array, so a three-record
                            // response formats the resource with 3.
                            invitation_number.text = String.format(invitation_number_format, jsonArray.size)
                        })

                    } else {
                        view!!.runOnMain(Runnable {
                            invitation_number.text = String.format(invitation_number_format, 0)
                        })
                    }
                } else {
                    view?.showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // The literal failure message "login" sends the user to the login screen; any
                // other message is shown as a toast.
                if (msg.equals("login")) {
                    view!!.runOnMain(Runnable { view?.runOnMain(Runnable { view?.showUserLogin() }) })
                } else {
                    view?.showToast(msg)
                }
            }

            // onError is kept apart from onFailure and shows the view's generic error state rather
            // than a message.
            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }

        })

        // 邀请奖励总额
        val rewardrecordsUrl = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/rewardrecords/queryAllIncomeByUid")!!
        val rewardrecordsUrlBuilder = rewardrecordsUrl.newBuilder()
        rewardrecordsUrlBuilder.addQueryParameter("api_token", api_token)
        val rewardrecordsUrlBuilder_url = rewardrecordsUrlBuilder.build()
        val rewardrecordsUrlBuilder_urlstr = rewardrecordsUrlBuilder_url.toString()
        ResultModel.getResultBeanByGet(rewardrecordsUrlBuilder_urlstr, object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    // This callback reads the invitation_money resource, although the local name
                    // is reused from the count callback above.
                    val invitation_number_format = context.resources.getString(com.garrolia.deyanshop.ui.activity.R.string.invitation_money)
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        view!!.runOnMain(Runnable {
                            // data is read as numeric text, so "12.5" is parsed by toFloat into
                            // 12.5 before formatting.
                            invitation_money.text = String.format(invitation_number_format, data.data!!.toFloat())
                        })

                    } else {
                        view!!.runOnMain(Runnable {
                            // Passing 0f gives the same format a Float in both branches.
                            invitation_money.text = String.format(invitation_number_format, 0f)
                        })
                    }
                } else {
                    view?.showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                if (msg.equals("login")) {
                    view!!.runOnMain(Runnable { view?.runOnMain(Runnable { view?.showUserLogin() }) })
                } else {
                    view?.showToast(msg)
                }
            }

            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }

        })
    }
}
