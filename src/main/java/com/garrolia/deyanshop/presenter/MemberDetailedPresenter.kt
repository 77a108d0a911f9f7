/*
 * Fills a member-detail screen from cached user and level data. It works out the user's
 * experience, the experience still needed for the next level and that level's discount, and posts
 * both texts to the main thread. It then sends a GET request for the user's interest records.
 * Whichever callback fires decides the screen: parsed records fill the list, an empty payload
 * shows the empty-state image, a bad result code shows a toast, and a "login" failure opens login.
 */
package com.garrolia.deyanshop.presenter

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.alibaba.fastjson.JSONObject as FastJsonObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ExperienceBean
import com.garrolia.deyanshop.model.bean.MemberDetailedBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.adapter.MemberDetailedAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl
import org.json.JSONObject

class MemberDetailedPresenter : BasePresenter<BaseView>() {
    fun show(
        context: Context,
        member_detailed_txt1: TextView, member_detailed_txt2: TextView, view: ListView, member_null_img: ImageView
    ) {
        val model: UserBean? = DataUtils.userBean
        // The loop below takes the first entry whose experience is above the user's, so it finds
        // the next level only if this cached list is in ascending order.
        val experence: MutableList<ExperienceBean> = DataUtils.datas.get("experiencelist") as MutableList<ExperienceBean>
        var experience_arg: Int
        // The !! throws a NullPointerException when no user is cached.
        experience_arg = model?.experience!!
        // If no level is above the user, these defaults stay: 0 remaining, an empty level name and
        // a 0 discount.
        var newarg = 0
        var nextname = ""
        var newexperience = 0f
        // Find the first level above the current experience
        for (j in experence.indices) {
            if (experience_arg < experence.get(j).experience) {
                newarg = experence.get(j).experience - experience_arg
                nextname = experence.get(j).lv
                // Example: a discount of 95 gives 9.5. A user at 120 with a next threshold of 200
                // gets newarg 80.
                newexperience = experence.get(j).discount / 10.toFloat()
                break
            }
        }
        val fstr: String = context.getResources().getString(R.string.member_detailed_txt1)
        val sstr: String = context.getResources().getString(R.string.member_detailed_txt2)
        getView()!!.runOnMain(Runnable {
            member_detailed_txt1.setText(String.format(fstr, experience_arg))
            member_detailed_txt2.setText(String.format(sstr, newarg, nextname, newexperience))
        })
        val api_token = DataUtils.api_token
        // The !! throws if the assembled base URL cannot be parsed.
        val url: HttpUrl = HttpUrl.parse(HttpUtils.BASE_URL.toString() + "/" + HttpUtils.BASE_URL_VER_V3 + "/interestrecords/queryByUserId")!!
        // Only page 1 with up to 1000 records is requested, and no further pages are fetched.
        val newUrl: HttpUrl = url.newBuilder()
            .addQueryParameter("api_token", api_token)
            .addQueryParameter("pagesize", "1000")
            .addQueryParameter("page", "1")
            .build()
        ResultModel.getResultBeanByGet(newUrl.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // Any code other than "1" skips the list and shows the server message as a toast.
                if (data.code == "1") {
                    //成功
                    if (data.data != null && !data.data.equals("") && !data.data.equals("[]") && !data.data.equals(
                            "{}"
                        )
                    ) {
                        Log.e("TAG=data", data.data)
                        var datas: List<MemberDetailedBean> = ArrayList<MemberDetailedBean>()
                        try {
                            // The payload is an object whose "data" member holds the record array.
                            // Parse errors are swallowed, which leaves an empty list while the
                            // image is still hidden.
                            val data2: JSONObject = JSONObject(data.data)
                            val obj2: Any = data2.get("data")
                            datas = FastJsonObject.parseArray(obj2.toString(), MemberDetailedBean::class.java)
                        } catch (e: Exception) {
                        }
                        getView()!!.runOnMain(Runnable {
                            member_null_img.setVisibility(View.GONE)
                            view.setAdapter(MemberDetailedAdapter(getView()!!.getContext(), datas))
                        }) //拿到数据
                    } else {
                        getView()!!.runOnMain(Runnable { member_null_img.setVisibility(View.VISIBLE) })
                    }
                } else {
                    getView()?.showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // A "login" message makes the view open its login screen.
                if (msg == "login") {
                    getView()!!.runOnMain(Runnable {
                        getView()?.runOnMain(Runnable { getView()?.showUserLogin() })
                    })
                } else {
                    getView()?.showToast(msg)
                }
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
