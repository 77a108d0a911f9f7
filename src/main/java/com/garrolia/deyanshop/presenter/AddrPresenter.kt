/*
 * Manages the current user's shipping addresses. It builds requests to the address endpoints,
 * sends them through ResultModel and passes the results to the attached AddrView. Each request is
 * the base URL plus the version segment plus a path, with the api token sent as a query parameter,
 * a JSON field or both. Each BaseContract callback treats code "1" as success, shows the server
 * message for any other code, and opens login when the failure text is "login". show fills the
 * list, saveOrEdit posts the form, setDefault and setDelete change one address and then ask the
 * view to refresh, setEdit opens the editor, and setDefaultValue fills the form from a bean.
 */
package com.garrolia.deyanshop.presenter

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.AddrBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.AddrEditActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.adapter.AddrAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.AddrView

import okhttp3.HttpUrl

class AddrPresenter: BasePresenter<AddrView>() {
    /**
     * The user bean is read once, when the presenter is created, and only show uses its token. The
     * other request methods fetch the token from DataUtils each time they are called.
     */
    val userBean: UserBean? = DataUtils.getUserBean()

    /**
     * Fetches the user's addresses by GET. It either puts an AddrAdapter on the list view or shows
     * the empty-state image. The adapter also receives the AddrView, so row actions can call back
     * into it.
     */
    fun show(view: ListView, addr_null_img: ImageView) {
        val okHttpPost = HttpUtils.BASE_URL+"/"+ HttpUtils.BASE_URL_VER_V1 +"/addr/queryByUserId"
        // HttpUrl.parse returns null for a string it cannot parse, and the !! turns that into an
        // exception. addQueryParameter URL-encodes the token.
        val url = HttpUrl.parse(okHttpPost)!!
            .newBuilder()
            .addQueryParameter("api_token", userBean?.api_token)
            .build()
        Log.e("TAG=url", url.toString())
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // Only code "1" counts as success. Any other code shows data.message, which is
                // asserted non-null.
                when(data.code) {
                    "1" -> {
                        // data holds a JSON array as a string. null, "" and "[]" all mean there
                        // are no addresses, so a user with no saved address gets "[]" and sees the
                        // empty image.
                        if (data.data != null && data.data != "" && data.data != "[]") {
                            val list: MutableList<AddrBean> =
                                JSONObject.parseArray(data.data, AddrBean::class.java)
                            // The callback may arrive off the main thread, so view changes are
                            // posted through runOnMain.
                            this@AddrPresenter.view!!.runOnMain(Runnable {
                                addr_null_img.visibility = View.GONE
                                view.setAdapter(AddrAdapter(this@AddrPresenter.view!!.getContext(), list,
                                    this@AddrPresenter.view!!))
                            })

                        } else {
                            this@AddrPresenter.view!!.runOnMain(Runnable {
                                addr_null_img.visibility = View.VISIBLE
                            })
                        }

                    }
                    else -> {
                        this@AddrPresenter.view?.showToast(data.message!!)
                    }
                }

            }

            override fun onFailure(msg: String) {
                // The exact text "login" makes the view open its login screen. Any other failure
                // text is shown as a toast.
                if (msg == "login") {
                    this@AddrPresenter.view!!.runOnMain(Runnable {
                        this@AddrPresenter.view?.runOnMain(Runnable {
                            this@AddrPresenter.view?.showUserLogin()
                        })
                    })
                } else {
                    this@AddrPresenter.view?.showToast(msg)
                }

            }

            override fun onError() {
                this@AddrPresenter.view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }

        })
    }

    /**
     * Builds an AddrBean from the form and posts it as JSON. A non-null addr is changed in place
     * and sent to /addr/edit; otherwise a new bean goes to /addr/add. Validation stops at the
     * first empty field with a toast, checking the area text, then the street address, phone and
     * name.
     */
    fun saveOrEdit(nameView: EditText, phoneView: EditText, infoView: TextView,
                   addressView: EditText, addr: AddrBean?, defaultFlag: Int) {
        var bean = AddrBean()
        if (addr != null) {
            // Reusing addr keeps fields that are not on the form, such as id, in the edit request.
            bean = addr
        }
        var token = DataUtils.getApi_token()
        // The !! throws if DataUtils holds no token.
        bean.api_token = token!!
        if (infoView.text?.toString() == null || infoView.text?.toString() == "") {
            view?.showToast("地址不能为空")
            return
        } else {
            // province, city and area are separated by spaces
            val info = infoView.text?.toString()!!.split(" ")
            // For example, "A B C" gives province A, city B and area C. This matches the format
            // setDefaultValue writes into the same view.
            bean.province = info.get(0)
            bean.city = info.get(1)
            bean.area = info.get(2)
        }
        if (addressView.text?.toString() == null || addressView.text?.toString() == ""){
            view?.showToast("地址不能为空")
            return
        } else {
            bean.address = addressView.text?.toString()!!
        }
        if (phoneView.text?.toString() == null || phoneView.text?.toString() == "" ) {
            view?.showToast("联系电话不能为空")
            return
        } else
            bean.phone = phoneView.text?.toString()!!
        if (nameView.text?.toString() == null || nameView.text?.toString() == ""){
            view?.showToast("姓名不能为空")
            return
        } else {

            bean.consignee = nameView.text?.toString()!!
        }
        // defaultFlag is stored unchanged. setDefaultValue treats 1 as the default address.
        bean.flag = defaultFlag

        // fastjson serializes the bean's properties, including api_token, into the request body.
        val json = JSONObject.toJSON(bean)
        var url: String =
            HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/addr/add"
        // The endpoint depends only on whether addr was passed, not on the contents of the bean.
        if (addr != null) {
            url = HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/addr/edit"
        }
        Log.e("TAG=edit", json.toString())
        ResultModel.getResultPostBeanByPost(
            url, json.toString(), object : BaseContract<ResultPostBean> {
            override fun onSuccess(data: ResultPostBean) {
                when (data.code) {
                    "1" -> {
                        // On success the view is finished; no data is read from the response.
                        view!!.doFinish()
                    }
                    else -> {
                        view?.showToast(data.message!!)
                    }
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    view!!.runOnMain(Runnable {
                        view?.runOnMain(Runnable {
                            view?.showUserLogin()
                        })
                    })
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

        }
        )
    }

    /**
     * Marks addr as the default through /addr/modifyFlag. It sends api_token and aid in both the
     * query string and the JSON body. On success it calls setRefresh so the list reloads, instead
     * of changing the list locally.
     */
    fun setDefault(addr: AddrBean) {
        // This local userBean shadows the field, so the token reflects the stored user at call
        // time.
        var userBean = DataUtils.getUserBean()
        var token = userBean?.api_token
        val okHttpPost = HttpUtils.BASE_URL+"/"+ HttpUtils.BASE_URL_VER_V1 +"/addr/modifyFlag"
        val url = HttpUrl.parse(okHttpPost)!!
            .newBuilder()
            .addQueryParameter("api_token", token)
            .addQueryParameter("aid", addr.id.toString())
            .build()

        var jsonObject = JSONObject()
        jsonObject.put("api_token",token)
        // aid is sent as a string in the body, matching the query parameter.
        jsonObject.put("aid", addr.id.toString())
        ResultModel.getResultPostBeanByPost(
            url.toString(), jsonObject.toString(), object : BaseContract<ResultPostBean> {
            override fun onSuccess(data: ResultPostBean) {
                when (data.code) {
                    "1" -> {
                        view?.setRefresh()
                    }
                    else -> {
                        view?.showToast(data.message!!)
                    }
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    view!!.runOnMain(Runnable {
                        view?.runOnMain(Runnable {
                            view?.showUserLogin()
                        })
                    })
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

        }
        )
    }

    /**
     * Puts the whole bean in the bundle under the key "addr" and opens AddrEditActivity with it.
     * putSerializable requires AddrBean to be Serializable.
     */
    fun setEdit(addr: AddrBean) {
        var bundle = Bundle()
        bundle.putSerializable("addr", addr)
        view!!.openActivity(AddrEditActivity::class.java, bundle)
    }

    fun setDelete(addr: AddrBean) {
        // Shows a confirmation dialog first. The delete request is built and sent only from the
        // confirm button's listener; the cancel button gets a null listener.
        view!!.showDiyAlertDialog("删除", "是否删除", "取消", null, "确认",
            object : DialogInterface.OnClickListener {
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    // The token is read when the user confirms, not when the dialog opens.
                    var token = DataUtils.getApi_token()
                    val okHttpPost = HttpUtils.BASE_URL+"/"+ HttpUtils.BASE_URL_VER_V1 +"/addr/deleteById"
                    val url = HttpUrl.parse(okHttpPost)!!
                        .newBuilder()
                        .addQueryParameter("id", addr.id.toString())
                        .addQueryParameter("api_token",token)
                        .build()

                    var jsonObject = JSONObject()
                    // id and api_token are sent both as query parameters and in the JSON body,
                    // like setDefault does.
                    jsonObject.put("id",addr.id.toString())
                    jsonObject.put("api_token",token)
                    Log.e("TAG=", jsonObject.toString())
                    ResultModel.getResultPostBeanByPost(
                        url.toString(), jsonObject.toString(), object : BaseContract<ResultPostBean> {
                        override fun onSuccess(data: ResultPostBean) {
                            when (data.code) {
                                "1" -> {
                                    // After a successful delete the view reloads the list instead
                                    // of removing the row locally.
                                    view?.setRefresh()
                                }
                                else -> {
                                    view?.showToast(data.message!!)
                                }
                            }
                        }

                        override fun onFailure(msg: String) {
                            if (msg == "login") {
                                view!!.runOnMain(Runnable {
                                    view?.runOnMain(Runnable {
                                        view?.showUserLogin()
                                    })
                                })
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

                    }
                    )
                }

            })
    }

    /**
     * Fills the edit form from an existing bean. province, city and area are joined with single
     * spaces, the format that saveOrEdit splits apart again. The setViewText calls assert a
     * non-null view.
     */
    fun setDefaultValue(addrBean: AddrBean, nameView: EditText, phoneView: EditText,
                        infoView: TextView, addressView: EditText, addr_default: ImageView) {
        view!!.setViewText(nameView, addrBean.consignee, "edit")
        view!!.setViewText(phoneView, addrBean.phone, "edit")
        view!!.setViewText(infoView, addrBean.province+" "+ addrBean.city+" "+addrBean.area, "text")
        view!!.setViewText(addressView, addrBean.address, "edit")
        // A flag of 1 shows ic_car_check; any other value shows ic_car_ucheck.
        if (addrBean.flag == 1) {
            addr_default.setImageResource(R.mipmap.ic_car_check)
        } else{
            addr_default.setImageResource(R.mipmap.ic_car_ucheck)
        }
    }


}
