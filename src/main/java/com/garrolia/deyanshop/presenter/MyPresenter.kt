/*
 * Backs the account screen: it fills header views from the cached user, logs out, offers a dial
 * dialog, and loads recommended goods page by page into an adapter. doSetHeader and out both read
 * or clear user data held by DataUtils. A successful goods load updates pageCurrent and isLoadMore
 * on the main thread, and the caller reads them to pick the next page. Every method expects a view
 * to be attached, since most calls go through getView().
 */
package com.garrolia.deyanshop.presenter

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.MainActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.adapter.MineHotProductAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.InfoUtils
import java.text.DecimalFormat
import okhttp3.HttpUrl

class MyPresenter : BasePresenter<BaseView>() {
    /**
     * Last page that returned at least one item; an empty page leaves it unchanged, so the caller
     * can request pageCurrent + 1 again.
     */
    var pageCurrent = 1
    /**
     * Set from the newest page: a full page of 10 or more keeps paging on, while 7 items turns it
     * off.
     */
    var isLoadMore = true

    private var userBean: UserBean? = null
    fun doSetHeader(view: ImageView, name: TextView, memberLLTxt: TextView, balanceTxt: TextView,tv_consume_money:TextView?) {
        // The cached user is reloaded on every call and kept in the field for the checks below.
        userBean = DataUtils.getUserBean()
        Log.e("TAG==userBean", userBean.toString())
        if (userBean?.avatar != null) {
            getView()?.setImageViewUrlImage(HttpUtils.BASE_IMG_URL + "/" + userBean?.avatar + "?" + HttpUtils.BASE_IMG_CONFIG_300, view)
        } else {
            getView()?.setImageViewUrlImage(R.mipmap.default_header_icon, view)
        }

        // An empty name shows the phone number in its place.
        if (userBean?.name != "") {
            getView()!!.setViewText(name, userBean?.name!!, "text")
        } else {
            getView()!!.setViewText(name, userBean?.phone!!, "text")
        }

        if (userBean?.userIntrests != null) {
            val userIntrests = userBean?.userIntrests
            getView()!!.setViewText(memberLLTxt, "${userIntrests?.lv}会员", "text")
        }
        // The pattern gives two decimals and at least one integer digit, so 5 becomes "5.00" and
        // 0.5 becomes "0.50".
        val format = DecimalFormat("#0.00")
        if (userBean?.balance != null) {
            getView()!!.setViewText(balanceTxt, "￥" + format.format(userBean?.balance!!), "text")
        }
        if (userBean?.reward != null) {
            getView()!!.setViewText(tv_consume_money!!, "￥" + format.format(userBean?.reward!!), "text")
        }
    }

    fun out() {
        // InfoUtils is opened with the view's context and closed only after the stored credentials
        // are deleted.
        InfoUtils.init(getView()!!.context)
        var passwd = InfoUtils.queryBaseInfo("passwd")
        var phone = InfoUtils.queryBaseInfo("phone")
        if (passwd != null) {
            InfoUtils.deleteBaseInfo("passwd")
        }
        if (phone != null) {
            InfoUtils.deleteBaseInfo("phone")
        }
        InfoUtils.close()
        // The same session keys are also removed from the in-memory map before the app returns to
        // MainActivity.
        DataUtils.getDatas().remove("user")
        DataUtils.getDatas().remove("username")
        DataUtils.getDatas().remove("api_token")
        DataUtils.getDatas().remove("phone")
        DataUtils.getDatas().remove("passwd")
        getView()!!.openActivityBySingleTop(MainActivity::class.java)
    }

    fun customer() {
        getView()!!.showDiyAlertDialog("客服电话", "400-000-0000",
            "取消", DialogInterface.OnClickListener { dialog, which ->
                dialog.cancel()
            }, "拨打电话", DialogInterface.OnClickListener { dialog, which ->
                val intentPhone = Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"))
                // NEW_TASK is set because the activity is started from the context returned by
                // getContext, not from an Activity call.
                intentPhone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                getView()!!.getContext().startActivity(intentPhone)
            })
    }

    /**
     * 推荐商品
     */
    fun initRecommendProduct(page: Int,adapter: MineHotProductAdapter?){
        // This gives a URL of the form BASE_URL/<ver>/goods/Boutique?pagesize=10&page=<page>.
        val baseUrl = HttpUrl.parse(HttpUtils.BASE_URL+ "/"+HttpUtils.BASE_URL_VER_V3 + "/goods/Boutique")!!.newBuilder()
        val requestUrl = baseUrl.addQueryParameter("pagesize", "10")
            .addQueryParameter("page",page.toString())
            .build()
        ResultModel.getResultBeanByGet(requestUrl.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // A code other than "1" shows the server's message and leaves the list and flags
                // unchanged.
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                } else {
                    // data holds a JSON string, so blank, "[]" and "{}" are skipped and the UI is
                    // not updated.
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        var json = JSONObject.parseObject(data.data)


                        // The goods array sits under a nested "data" key inside the payload.
                        if (json != null && json["data"] != null && json["data"] != "" && json["data"] != "[]") {
                            val jsonString = json["data"].toString()
                            val newsList = JSONObject.parseArray(jsonString, GoodsBean::class.java)
                            // The flags and the adapter are changed only on the main thread.
                            getView()?.runOnMain(Runnable {
                                isLoadMore = newsList != null && newsList!!.size >= 10


                                if (newsList != null && newsList.size > 0) {
                                    pageCurrent = page
                                }

                                // Page 1 replaces the list, as on a refresh; later pages are
                                // appended.
                                if(page == 1) {
                                    adapter?.setData(newsList)
                                }else{
                                    adapter?.appendToList(newsList)
                                }

                            })
                        }
                    }
                }
            }

            override fun onFailure(msg: String) {
                // A "login" failure opens the login prompt instead of showing a toast.
                if (msg == "login") {
                    getView()?.runOnMain(Runnable {
                        getView()?.runOnMain(Runnable {
                            getView()?.showUserLogin()
                        })
                    })
                } else {
                    getView()?.showToast(msg)
                }
            }

            override fun onError() {
                // Errors show the view's generic error state; onComplete does nothing.
                getView()?.showErr()
            }

            override fun onComplete() {

            }

        })
    }
}
