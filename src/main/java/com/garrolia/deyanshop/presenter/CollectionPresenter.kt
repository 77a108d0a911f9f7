/*
 * Loads the signed-in user's collected goods and sellers from the server, and lets the user remove
 * entries from either collection. initGood and initSeller send a GET request carrying api_token
 * and parse the JSON array in the result's data field. They bind that array to a ListView adapter
 * on the main thread and make item clicks open a detail screen, while an empty result shows the
 * placeholder image instead. goodNotCollection and sellerNotCollection post flag "0" for one item
 * and, on success, change the clicked TextView's text to 已取消. All four handle results the same
 * way: a code other than "1" goes to a toast, a "login" failure opens the login prompt, other
 * failures go to a toast, and errors go to showErr.
 */
package com.garrolia.deyanshop.presenter

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.BusinessActivity
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.adapter.CollectionGoodAdapter
import com.garrolia.deyanshop.ui.adapter.CollectionSellerAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.CollectionView

import okhttp3.HttpUrl

/**
 * Each callback looks up the attached view again through getView() when it runs, rather than using
 * a view captured before the request.
 */
class CollectionPresenter : BasePresenter<CollectionView>() {

    /**
     * Read once when the presenter is constructed, so a later change to the stored user is not
     * reflected in this field.
     */
    val userBean: UserBean? = DataUtils.getUserBean()

    fun initGood(list: ListView, collection_null_img: ImageView) {
        val apiToken = DataUtils.api_token
        // The query endpoints are built from BASE_URL plus the v1 segment, and OkHttp's builder
        // encodes api_token as a query parameter.
        var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/goodscollection/queryByUid")
        val build = url!!.newBuilder().addQueryParameter("api_token", apiToken).build()
        Log.e("TAG=urlurl", url.toString())
        ResultModel.getResultBeanByGet(build.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // Only code "1" counts as success; any other code shows the server message and
                // leaves the list and placeholder unchanged.
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                } else {
                    // A null value, an empty string and the literal "[]" all mean an empty
                    // collection, so only the placeholder is shown and no adapter or click
                    // listener is set.
                    if (data.data == null || data.data == "" || data.data == "[]") {
                        getView()!!.runOnMain {
                            collection_null_img.visibility = View.VISIBLE
                        }
                    } else {
                        Log.e("TAG=data.data", data.data)
                        // fastjson turns the array into a list of GoodsBean, and null elements are
                        // stripped below before the adapter or click listener reads it.
                        val datas = JSONObject.parseArray(data.data, GoodsBean::class.java)
                        // walk backwards so removing an entry does not shift the ones still to check
                        var  i=datas.size - 1
                        // For [a, null, b], i starts at 2 and keeps b, then removes index 1, then
                        // keeps a, which leaves [a, b].
                        while (i>=0){
                            if (datas[i]==null){
                                datas.removeAt(i)
                            }
                            i--
                        }
                        val runOnMainView = getView()!!

                        // The visibility change and the adapter assignment are posted through
                        // runOnMain so that widget updates happen on the main thread.
                        runOnMainView.runOnMain {
                            collection_null_img.visibility = View.GONE
                            list.adapter = CollectionGoodAdapter(getView()!!.context, datas, getView()!!)
                        }

                        // position indexes the same null-free datas list given to the adapter; the
                        // item's id and object are passed to the product detail screen under
                        // goodid and goodobject.
                        list.setOnItemClickListener { parent, view, position, id ->
                            var bundle = Bundle()
                            bundle.putInt("goodid", datas[position].id!!)
                            bundle.putInt("goodobject", datas[position].`object`)
                            getView()!!.openActivity(ProductDetailActivity::class.java, bundle)
                        }
                    }
                }
            }

            override fun onFailure(msg: String) {
                // The literal message "login" is handled as a request to sign in and opens the
                // login prompt instead of showing a toast.
                if (msg == "login") {
                    getView()!!.runOnMain {
                        getView()?.runOnMain {
                            getView()?.showUserLogin()
                        }
                    }
                } else {
                    getView()?.showToast(msg)
                }
            }

            override fun onError() {
                getView()?.showErr()
            }

            // Completion needs no work here, because the other three callbacks already handle
            // every outcome.
            override fun onComplete() {
            }
        })
    }

    fun goodNotCollection(view: View, data: GoodsBean) {
        // The button's own text serves as state: once it reads 已取消, further taps send no request.
        if ((view as TextView).text.toString() != "已取消") {
            val jsonData = JSONObject()
            jsonData.put("api_token", DataUtils.api_token)
            // gid carries the goods id as a string, flag is sent as "0" for this removal, and the
            // POST body is the JSON object's text.
            jsonData.put("gid", data.id.toString())
            jsonData.put("flag", "0")
            var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/goodscollection/editByUid")
            // No query parameters are added, because api_token is sent in the POST body instead.
            val build = url!!.newBuilder().build()

            ResultModel.getResultPostBeanByPost(build.toString(), jsonData.toString(), object : BaseContract<ResultPostBean> {
                override fun onSuccess(data: ResultPostBean) {
                    if (data.code != "1") {
                        getView()?.showToast(data.message!!)
                    } else {
                        // Only code "1" changes the label, so after a rejected removal the button
                        // can still be tapped to try again.
                        getView()!!.setViewText(view, "已取消", "text")
                    }
                }

                override fun onFailure(msg: String) {
                    if (msg == "login") {
                        getView()!!.runOnMain {
                            getView()?.runOnMain {
                                getView()?.showUserLogin()
                            }
                        }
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

    fun initSeller(list: ListView, collection_null_img: ImageView) {
        val apiToken = DataUtils.api_token
        // This mirrors initGood but targets the seller collection endpoint, again passing
        // api_token in the query.
        var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/sellercollection/queryByUid")
        val build = url!!.newBuilder().addQueryParameter("api_token", apiToken).build()

        ResultModel.getResultBeanByGet(build.toString(), object : BaseContract<ResultBean> {

            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                } else {
                    if (data.data == null || data.data == "" || data.data == "[]") {
                        getView()!!.runOnMain {
                            collection_null_img.visibility = View.VISIBLE
                        }
                    } else {
                        // Unlike the goods path, null entries in the seller list are not removed
                        // before binding.
                        val datas = JSONObject.parseArray(data.data, SellerBean::class.java)
                        val runOnMainView = getView()!!

                        runOnMainView.runOnMain {
                            collection_null_img.visibility = View.GONE
                            list.adapter = CollectionSellerAdapter(getView()!!.context, datas, getView()!!)
                        }

                        list.setOnItemClickListener { parent, view, position, id ->
                            val bundle = Bundle()
                            bundle.putInt("sellerid", datas[position].id!!)
                            // selleridobject is always 1 for sellers opened from this list, while
                            // sellerid carries the entry's id.
                            bundle.putInt("selleridobject", 1)
                            getView()!!.openActivity(BusinessActivity::class.java, bundle)
                        }
                    }
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    getView()!!.runOnMain {
                        getView()?.runOnMain {
                            getView()?.showUserLogin()
                        }
                    }
                } else {
                    getView()?.showToast(msg)
                }
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {
            }
        })
    }

    fun sellerNotCollection(view: View, data: SellerBean) {
        if ((view as TextView).text.toString() != "已取消") {
            val jsonData = JSONObject()
            jsonData.put("api_token", DataUtils.api_token)
            // sid identifies the seller; apart from this key and the endpoint, the request matches
            // the one in goodNotCollection.
            jsonData.put("sid", data.id.toString())
            jsonData.put("flag", "0")
            var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/sellercollection/editByUid")
            val build = url!!.newBuilder().build()

            // Response handling matches the goods removal, including the "login" prompt and the
            // label change on code "1".
            ResultModel.getResultPostBeanByPost(build.toString(), jsonData.toString(), object : BaseContract<ResultPostBean> {

                override fun onSuccess(data: ResultPostBean) {
                    if (data.code != "1") {
                        getView()?.showToast(data.message!!)
                    } else {
                        getView()!!.setViewText(view, "已取消", "text")
                    }
                }

                override fun onFailure(msg: String) {
                    if (msg == "login") {
                        getView()!!.runOnMain {
                            getView()?.runOnMain {
                                getView()?.showUserLogin()
                            }
                        }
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
}
