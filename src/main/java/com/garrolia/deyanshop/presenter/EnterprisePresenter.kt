/*
 * Loads every product type from the v2 type/queryAll endpoint and shows them as a two-level
 * classification. The parsed TypeBean list drives three views: a ListView of type names, a
 * GridView of the selected type's children, and a title TextView holding that type's name. The
 * first type is shown at once. Picking a list row swaps the grid and title to that type. Picking a
 * grid cell opens ShopListActivity with a bundle. A failure of "login" sends the user to the login
 * screen, other failures show a toast, and errors show the view's error state.
 */
package com.garrolia.deyanshop.presenter

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.TypeBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.ShopListActivity
import com.garrolia.deyanshop.ui.adapter.ClassifyTypeAdapter
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl

class EnterprisePresenter : BasePresenter<BaseView>() {

    //初始化分类
    fun initClassify(view: ListView, sview: GridView, titleView: TextView) {
        // The URL is BASE_URL, "/", the v2 version segment, then "/type/queryAll". The !! throws
        // if HttpUrl.parse cannot read the joined string.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V2 + "/type/queryAll")!!
                .newBuilder().build()
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onFailure(msg: String) {
                if (msg == "login") {
                    // The network callback posts to the main thread before showing the login
                    // screen, because view work on Android must run on the UI thread.
                    this@EnterprisePresenter.view!!.runOnMain(object : Runnable {
                        override fun run() {
                            this@EnterprisePresenter.view?.runOnMain(object : Runnable {
                                override fun run() {
                                    view@this@EnterprisePresenter.view?.showUserLogin()
                                }
                            })
                        }
                    })
                } else {
                    this@EnterprisePresenter.view?.showToast(msg)
                }
            }

            override fun onSuccess(data: ResultBean) {
                // Only code "1" counts as success. Any other code shows the server's message
                // instead (see the else branch below).
                if (data.code == "1") {
                    // A null, empty or "[]" payload is skipped with no toast, so the views keep
                    // whatever they showed before.
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val list = JSONObject.parseArray(data.data, TypeBean::class.java)
                        // Names are added in the same order as list, so list row i always matches
                        // list[i]. Both the preselection below and the row click handler depend on
                        // that.
                        val mList = ArrayList<String?>()
                        for (bean in list!!) {
                            mList.add(bean.name)
                        }
                        // The adapter is built on the callback thread but only attached inside
                        // runOnMain.
                        val adapter = ArrayAdapter(this@EnterprisePresenter.view!!.context, R.layout.classify_list_item, R.id.home_two_list_item_text, mList)
                        this@EnterprisePresenter.view!!.runOnMain(object : Runnable {
                            override fun run() {
                                view.adapter = adapter
                                // The first type is preselected. Its children fill the grid and
                                // its name becomes the title. If its children are null, both the
                                // grid and the title are left untouched.
                                if (list.size > 0) {
                                    if (list[0].children != null) {
                                        sview.adapter = ClassifyTypeAdapter(this@EnterprisePresenter.view!!.context, list[0].children!!)

                                        this@EnterprisePresenter.view!!.setViewText(titleView, list[0].name, "text")
                                        sview.onItemClickListener = object : AdapterView.OnItemClickListener {
                                            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                                // Grid position 0 passes the item id under "pid",
                                                // and every other position passes it under "id".
                                                // Both set idtype to 2. For example, a tap at
                                                // position 3 with id 17 gives id=17 and idtype=2.
                                                // The Long id is narrowed with toInt.
                                                if (position != 0) {
                                                    val bundle = Bundle()
                                                    bundle.putInt("id", id.toInt())
                                                    bundle.putInt("idtype", 2)
                                                    this@EnterprisePresenter.view!!.openActivity(ShopListActivity::class.java, bundle)
                                                } else {
                                                    val bundle = Bundle()
                                                    bundle.putInt("pid", id.toInt())
                                                    bundle.putInt("idtype", 2)
                                                    this@EnterprisePresenter.view!!.openActivity(ShopListActivity::class.java, bundle)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        })
                        // This row listener is set on the callback thread, outside the runOnMain
                        // block above. Its position indexes straight into list.
                        view.onItemClickListener = object : AdapterView.OnItemClickListener {

                            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                this@EnterprisePresenter.view!!.runOnMain(object : Runnable {
                                    override fun run() {
                                        // If the chosen type has null children, ?: return leaves
                                        // run early, so the grid, its listener and the title keep
                                        // the previous type.
                                        sview.adapter = ClassifyTypeAdapter(this@EnterprisePresenter.view!!.context, list[position].children ?: return)
                                        this@EnterprisePresenter.view!!.setViewText(titleView, list[position].name, "text")
                                        // The grid listener is replaced on every row pick but
                                        // keeps the same pid/id rule as the first one.
                                        sview.onItemClickListener = object : AdapterView.OnItemClickListener {
                                            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                                if (position != 0) {
                                                    val bundle = Bundle()
                                                    bundle.putInt("id", id.toInt())
                                                    bundle.putInt("idtype", 2)
                                                    this@EnterprisePresenter.view!!.openActivity(ShopListActivity::class.java, bundle)
                                                } else {
                                                    val bundle = Bundle()
                                                    bundle.putInt("pid", id.toInt())
                                                    bundle.putInt("idtype", 2)
                                                    this@EnterprisePresenter.view!!.openActivity(ShopListActivity::class.java, bundle)
                                                }
                                            }
                                        }
                                    }
                                })
                            }
                        }
                    }
                } else {
                    // The !! throws if a non-"1" response carries no message.
                    this@EnterprisePresenter.view?.showToast(data.message!!)
                }
            }

            override fun onError() {
                // Errors other than reported failures show the view's generic error state.
                // onComplete below does nothing.
                this@EnterprisePresenter.view?.showErr()
            }

            override fun onComplete() {

            }

        })
    }
}
