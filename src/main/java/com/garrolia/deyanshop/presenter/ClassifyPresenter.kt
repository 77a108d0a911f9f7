/*
 * Loads the data for a classify screen: a banner carousel for position 1 and a two-level category
 * tree, shown as a parent list beside a child grid. Each method builds its URL with OkHttp's
 * HttpUrl, fetches through ResultModel.getResultBeanByGet and handles the reply in a BaseContract
 * callback. A reply with code "1" and non-empty data is parsed with fastjson into beans. Any other
 * code shows its message as a toast, and a "login" failure shows the login prompt. View updates go
 * through runOnMain, and clicks open other activities with a Bundle; every `getView()!!` throws
 * once no view is attached.
 */
package com.garrolia.deyanshop.presenter

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import cn.bingoogolapple.bgabanner.BGABanner

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.BannerBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.TypeBean
import com.garrolia.deyanshop.ui.activity.BannerMessageActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.ShopCompanyListActivity
import com.garrolia.deyanshop.ui.activity.ShopListActivity
import com.garrolia.deyanshop.ui.adapter.ClassifyTypeAdapter
import com.garrolia.deyanshop.utils.HttpUtils

import okhttp3.HttpUrl

/**
 * Keeps no fields of its own. Each request's parsed list is captured by the listeners it installs,
 * so those listeners keep working after the call returns.
 */
class ClassifyPresenter : BasePresenter<BaseView>() {

    /**
     * Requests the ads for pos=1 and turns each BannerBean photo into a full image URL. For
     * example, photo "a.jpg" becomes BASE_IMG_URL + "/a.jpg?" + BASE_IMG_CONFIG_1200.
     */
    fun initBannerData(banner: BGABanner) {
        val urlBuild: HttpUrl.Builder? = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/adv/queryByPos")!!.newBuilder()
        urlBuild!!.addQueryParameter("pos", "1")
        val url: String? = urlBuild.build().toString()
        ResultModel.getResultBeanByGet(url!!, object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    // A null, empty or "[]" payload counts as no banners, and the banner is left
                    // exactly as it was.
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val contentArray = JSONObject.parseArray(data.data, BannerBean::class.java)
                        val linkImg = ArrayList<String>()
                        for (item in contentArray) {
                            // linkImg is filled in the same order as contentArray, so a page
                            // position in the delegate below indexes the matching BannerBean.
                            linkImg.add(HttpUtils.BASE_IMG_URL + "/" + item.photo + "?" + HttpUtils.BASE_IMG_CONFIG_1200)
                        }
                        // The adapter and the data are set inside runOnMain, while setDelegate
                        // below is called directly from the callback.
                        getView()!!.runOnMain(Runnable {
                            banner.setAdapter(BGABanner.Adapter<View, Any> { banner, itemView, imgUrl, position ->
                                Glide.with(getView()!!.context).load(imgUrl).skipMemoryCache(false)
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .placeholder(R.mipmap.ic_loading)
                                        .error(R.mipmap.ic_load_error)
                                        .centerCrop()
                                        .dontAnimate()
                                        .into(itemView as ImageView)
                            })
                            // The image URLs are the page models passed to the Glide loader above,
                            // and the empty list supplies no caption texts.
                            banner.setData(linkImg, emptyList())
                        })
                        banner.setDelegate(BGABanner.Delegate<View, Any> { banner, itemView, model, position ->
                            val bun = Bundle()
                            // Clicking page 2 passes contentArray[2].linksrc under "src" to
                            // BannerMessageActivity.
                            bun.putString("src", contentArray[position].linksrc)
                            getView()!!.openActivity(BannerMessageActivity::class.java, bun)
                        })
                    }
                }else{
                    // When the code is not "1", message is force-unwrapped, so a null message
                    // throws instead of showing a toast.
                    getView()?.showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // The failure text "login" selects the login prompt on the main thread, and any
                // other text is shown as a toast.
                if (msg == "login") {
                    getView()!!.runOnMain(Runnable {
                        getView()?.runOnMain(Runnable {
                            getView()?.showUserLogin()
                        })
                    })
                } else {
                    getView()?.showToast(msg)
                }
            }

            // Shows the view's generic error state. The request produces no other output on this
            // path.
            override fun onError() {
                getView()?.showErr()
            }

            // Nothing is left to finish here, because every outcome is handled in the three
            // callbacks above.
            override fun onComplete() {

            }

        })
    }

    /**
     * Fetches every type from the V2 endpoint with no query parameters. The list shows the
     * top-level names, and the grid and titleView start with the first type's children. The type
     * parameter picks the target screen (2 opens ShopCompanyListActivity, any other value opens
     * ShopListActivity) and is forwarded as "idtype".
     */
    fun initClassify(view: ListView, sview: GridView, titleView: TextView, type: Int) {
        val urlBuild: HttpUrl.Builder? = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V2 + "/type/queryAll")!!.newBuilder()
        val url: String? = urlBuild!!.build().toString()
        ResultModel.getResultBeanByGet(url!!, object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        // contentArray is the single source for both the list rows and the click
                        // handlers, so list position n always means contentArray[n].
                        val contentArray = JSONObject.parseArray(data.data, TypeBean::class.java)
                        val titles = ArrayList<String?>()
                        for (item in contentArray) {
                            titles.add(item.name)
                        }
                        // The adapter is created on the callback thread but attached to the
                        // ListView inside runOnMain.
                        val adapter = ArrayAdapter(getView()!!.context, R.layout.classify_list_item, R.id.home_two_list_item_text, titles)
                        getView()!!.runOnMain(Runnable {
                            view.setAdapter(adapter)
                            // With no types, or with a first type whose children are null, the
                            // grid and the title stay as they were.
                            if (contentArray.size > 0) {
                                if (contentArray[0].children != null) {
                                    sview.setAdapter(ClassifyTypeAdapter(getView()!!.context, contentArray[0].children!!))
                                    getView()!!.setViewText(titleView, contentArray[0].name, "text")
                                    // the first sub-item opens the whole parent type ("pid"), the others a single type ("id")
                                    sview.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
                                        if (type == 2) {
                                            // id is the grid adapter's item id, narrowed with
                                            // toInt(). For example, with type 2, tapping position
                                            // 3 with id 45 opens ShopCompanyListActivity with
                                            // id=45 and idtype=2. Tapping position 0 sends its id
                                            // as "pid" instead.
                                            if (position != 0) {
                                                val bun = Bundle()
                                                bun.putInt("id", id.toInt())
                                                bun.putInt("idtype", type)
                                                getView()!!.openActivity(ShopCompanyListActivity::class.java, bun)
                                            } else {
                                                val bun = Bundle()
                                                bun.putInt("pid", id.toInt())
                                                bun.putInt("idtype", type)
                                                getView()!!.openActivity(ShopCompanyListActivity::class.java, bun)
                                            }
                                        } else {
                                            if (position != 0) {
                                                val bun = Bundle()
                                                bun.putInt("id", id.toInt())
                                                bun.putInt("idtype", type)
                                                getView()!!.openActivity(ShopListActivity::class.java, bun)
                                            } else {
                                                val bun = Bundle()
                                                bun.putInt("pid", id.toInt())
                                                bun.putInt("idtype", type)
                                                getView()!!.openActivity(ShopListActivity::class.java, bun)
                                            }
                                        }
                                    })
                                }
                            }
                        })
                        // Installed outside runOnMain. Each list click swaps in a new grid
                        // adapter, a new title and a new grid listener for the clicked type.
                        view.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
                            getView()!!.runOnMain(Runnable {
                                // A type without children returns early, so the grid and the title
                                // keep the previously selected type.
                                val children = contentArray[position].children ?: return@Runnable
                                sview.setAdapter(ClassifyTypeAdapter(getView()!!.context, children))
                                getView()!!.setViewText(titleView, contentArray[position].name, "text")
                                // The inner position and id shadow the list's own parameters and
                                // refer to the grid cell, so the id/pid choice below uses the grid
                                // position.
                                sview.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
                                    if (type == 2) {
                                        if (position != 0) {
                                            val bun = Bundle()
                                            bun.putInt("id", id.toInt())
                                            bun.putInt("idtype", type)
                                            getView()!!.openActivity(ShopCompanyListActivity::class.java, bun)
                                        } else {
                                            val bun = Bundle()
                                            bun.putInt("pid", id.toInt())
                                            bun.putInt("idtype", type)
                                            getView()!!.openActivity(ShopCompanyListActivity::class.java, bun)
                                        }
                                    }
                                    else {
                                        if (position != 0) {
                                            val bun = Bundle()
                                            bun.putInt("id", id.toInt())
                                            bun.putInt("idtype", type)
                                            getView()!!.openActivity(ShopListActivity::class.java, bun)
                                        } else {
                                            val bun = Bundle()
                                            bun.putInt("pid", id.toInt())
                                            bun.putInt("idtype", type)
                                            getView()!!.openActivity(ShopListActivity::class.java, bun)
                                        }
                                    }
                                })
                            })
                        })
                    }
                }else{
                    // Behaves as in initBannerData: a non-"1" code shows its message, and a null
                    // message throws.
                    getView()?.showToast(data.message!!)
                }
            }

            // A "login" failure leaves the list and grid untouched and only shows the login
            // prompt.
            override fun onFailure(msg: String) {
                if (msg == "login") {
                    getView()!!.runOnMain(Runnable {
                        getView()?.runOnMain(Runnable {
                            getView()?.showUserLogin()
                        })
                    })
                } else {
                    getView()?.showToast(msg)
                }
            }

            // A transport error shows the error state, and any adapters from an earlier successful
            // call stay in place.
            override fun onError() {
                getView()?.showErr()
            }

            // Left empty, because the list, the grid and their listeners are all set in onSuccess.
            override fun onComplete() {

            }

        })
    }

}
