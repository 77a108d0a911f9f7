/*
 * Shows the message list loaded by MessagePresenter and handles the outcome of paying for a
 * message. onCreate creates the presenter, attaches this activity as its view and asks it to fill
 * the list, passing the empty-state image as well. As a PayView the activity gets paySuccess or
 * payCancel. On success it posts the stored message id and the user's token to messagepay/add, and
 * a code "1" reply ends with doFinish followed by a restart from its own intent. onDestroy
 * detaches the presenter and dismisses any open payment dialog.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.presenter.MessagePresenter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.PayView

class MessageActivity : BaseActivity(), PayView {
    private var presenter:MessagePresenter?  = null
    /**
     * Payment dialog required by PayView; onDestroy dismisses it so it does not outlive this
     * activity's window.
     */
    override var payDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_message)

        presenter = MessagePresenter()
        //添加view
        presenter?.attachView(this@MessageActivity)
        // Runs after attachView, so the presenter already holds this view when getPayMessageList
        // runs.
        init()
    }

    //初始化
    private fun init() {
        presenter ?.getPayMessageList(
            findViewById(R.id.home_message_list),
            findViewById(R.id.message_null_img)
        )
    }

    //关闭
    fun close(view: View) {
        doFinish()
    }

    override fun onDestroy() {
        presenter?.detachView()
        payDialog?.dismiss()
        super.onDestroy()
    }

    override fun paySuccess(totalAmount: Double, type: String) {
        showToast("支付成功")

        // Precondition: DataUtils.datas must hold an Int under "msgid"; a missing or differently
        // typed value makes this cast throw.
        val mid = DataUtils.datas["msgid"] as Int
        val userBean = DataUtils.userBean
        val obj = JSONObject()
        obj.put("mid", mid)
        obj.put("api_token", userBean?.api_token)
        val data_str = obj.toString()
        // Resolves to BASE_URL + "/" + BASE_URL_VER_V1 + "/messagepay/add".
        val url = HttpUtils.BASE_URL+"/"+ HttpUtils.BASE_URL_VER_V1+"/messagepay/add"

        ResultModel.getResultPostBeanByPost(url,data_str,object:BaseContract<ResultPostBean>{
            override fun onSuccess(data: ResultPostBean) {
                // Any code other than "1" counts as failure; the server message is shown in both
                // branches, and the !! requires it to be non-null.
                if (data.code != "1"){
                    showToast(data.message!!)
                }else{
                    showToast(data.message!!)
                    doFinish()
                    // Starts an activity from the intent that launched this one, right after
                    // doFinish.
                    startActivity(intent)
                }
            }

            override fun onComplete() {

            }

            override fun onFailure(msg: String) {
                showToast(msg)
            }

            override fun onError() {
                showErr()
            }

        })
    }

    override fun payCancel(str: String) {
        showToast("支付已取消")
        doFinish()
    }

}
