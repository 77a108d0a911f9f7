/*
 * Builds the account screen and keeps it current. onCreateView inflates the layout once, creates
 * and attaches a MyPresenter, and runs initViews. initViews stores the header, name, balance and
 * reward views, routes every clickable item to onClick, and loads recommended products page by
 * page into a recycler through the presenter. Each onResume sends a user-info GET and an amount
 * GET, each with DataUtils.api_token. Results are written into the shared DataUtils.userBean and
 * api_token, and the balance and reward views are refreshed on the main thread.
 */
package com.garrolia.deyanshop.ui.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.presenter.MyPresenter
import com.garrolia.deyanshop.ui.activity.AboutActivity
import com.garrolia.deyanshop.ui.activity.AddrActivity
import com.garrolia.deyanshop.ui.activity.BalanceActivity
import com.garrolia.deyanshop.ui.activity.BrowsingHistoryActivity
import com.garrolia.deyanshop.ui.activity.CardActivity
import com.garrolia.deyanshop.ui.activity.InvitationActivity
import com.garrolia.deyanshop.ui.activity.LoginActivity
import com.garrolia.deyanshop.ui.activity.MemberActivity
import com.garrolia.deyanshop.ui.activity.MessageActivity
import com.garrolia.deyanshop.ui.activity.OpinionActivity
import com.garrolia.deyanshop.ui.activity.PeopleSettingActivity
import com.garrolia.deyanshop.ui.activity.ProductCollectionActivity
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.ProfitActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.activity.ShopNameCollectionActivity
import com.garrolia.deyanshop.ui.adapter.MineHotProductAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.StrinngUtils

import java.text.DecimalFormat

import com.alibaba.fastjson.JSONObject

import okhttp3.HttpUrl

class MyFragment : BaseFragment(), View.OnClickListener {
    private var my_header: ImageView? = null
    /**
     * Counts resumes. The first onResume only raises it from 0 to 1 and does not draw the cached
     * user. Every later resume draws whatever DataUtils.userBean holds at that moment.
     */
    private var flag: Int = 0
    /**
     * Created and attached in onCreateView, detached in onDestroy, so it lives as long as the
     * cached root view.
     */
    private var myPresenter: MyPresenter? = null
    private var my_name: TextView? = null
    /**
     * Declared as View but cast to TextView when handed to the presenter in initViews.
     */
    private var balanceTxt: View? = null
    private var tv_consume_money: TextView? = null
    /**
     * Created in initViews with an empty list. It is passed to the presenter, which adds each
     * loaded page of recommended products to it.
     */
    private var adapter: MineHotProductAdapter? = null

    /**
     * Both requests are sent on every resume. The block below uses the views stored by initViews,
     * so onCreateView must already have run.
     */
    override fun onResume() {
        super.onResume()
        getUserInfo()
        getMoney(0)
        if (flag > 0) {
            Log.e("TAG=flag", flag.toString() + "")
            Log.e("TAG=DataUtils2", DataUtils.userBean.toString() + "")
            // With no cached user the whole method returns here, and the views keep their previous
            // text.
            val user = DataUtils.userBean ?: return
            var userheader = DataUtils.userheader
            Log.e("TAG=user", user.toString() + "")
            // DataUtils.userheader wins when it holds text. A null or empty value falls back to
            // the user's avatar.
            if (userheader == null || userheader == "") {
                userheader = user.avatar
            }
            val balance = user.balance
            setViewText(balanceTxt!!, "￥" + StrinngUtils.format(balance), "text")
            // Two decimal places with a leading zero, e.g. a reward of 3.5 becomes "￥3.50" and
            // 0.456 becomes "￥0.46".
            val df = DecimalFormat("#0.00")
            setViewText(tv_consume_money!!, "￥" + df.format(user.reward), "text")
            // Only an empty name falls back to showing the phone number.
            if (user.name != "") {
                setViewText(my_name!!, user.name!!, "text")
            } else {
                setViewText(my_name!!, user.phone, "text")
            }
            Log.e("TAG=flag", HttpUtils.BASE_IMG_URL + "/" + userheader)
            // The image URL is BASE_IMG_URL + "/" + header + "?" + BASE_IMG_CONFIG_300. No image
            // is requested when the header is null.
            userheader?.let { setImageViewUrlImage(HttpUtils.BASE_IMG_URL + "/" + userheader + "?" + HttpUtils.BASE_IMG_CONFIG_300, my_header!!) }
        } else {
            // First resume: nothing is drawn from the cache. Only the two requests above have been
            // sent.
            flag++
        }

    }

    /**
     * The root view is inflated and the presenter attached only the first time. Later calls reuse
     * mRootView. It is removed from any old parent before being returned, because a view can have
     * only one parent and adding it again would throw.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.e("TAG=flag", flag.toString() + "")
        Log.e("TAG=", "startMy")
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_my, container, false)
            myPresenter = MyPresenter()
            myPresenter!!.attachView(this)
            initViews()
        }
        val parent = mRootView!!.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(mRootView)
        }
        return mRootView
    }

    override fun onDestroy() {
        super.onDestroy()
        myPresenter?.detachView()
    }

    /**
     * Must run after mRootView is inflated and myPresenter is attached, since it dereferences both
     * with !!. It runs once per cached root view.
     */
    fun initViews() {
        Log.e("TAG", "initViews")
        my_header = mRootView!!.findViewById(R.id.my_header)
        my_name = mRootView!!.findViewById(R.id.my_name)
        val people_setting = mRootView!!.findViewById<ImageView>(R.id.people_setting)
        val ll_mem_class = mRootView!!.findViewById<LinearLayout>(R.id.ll_mem_class)
        val vip = mRootView!!.findViewById<TextView>(R.id.my_member_txt)
        val my_balance = mRootView!!.findViewById<RelativeLayout>(R.id.my_balance)
        balanceTxt = mRootView!!.findViewById(R.id.my_balance_over)
        tv_consume_money = mRootView!!.findViewById(R.id.tv_consume_money)
        myPresenter?.doSetHeader(my_header!!, my_name!!, vip!!, balanceTxt!! as TextView, tv_consume_money)
        val imgMsg = mRootView!!.findViewById<View>(R.id.img_msg)
        val my_walktocash = mRootView!!.findViewById<Button>(R.id.my_walktocash)
        val to_order_btn21 = mRootView!!.findViewById<ConstraintLayout>(R.id.to_order_btn21)
        val to_order_btn22 = mRootView!!.findViewById<ConstraintLayout>(R.id.to_order_btn22)
        val to_order_btn23 = mRootView!!.findViewById<ConstraintLayout>(R.id.to_order_btn23)
        val cs_call = mRootView!!.findViewById<ConstraintLayout>(R.id.cl_call)
        val cs_product_collection = mRootView!!.findViewById<ConstraintLayout>(R.id.cl_product_collection)
        val to_order_btn1 = mRootView!!.findViewById<ConstraintLayout>(R.id.to_order_card)

        val cs_shop_collection = mRootView!!.findViewById<ConstraintLayout>(R.id.cl_shop_collection)
        val cs_address = mRootView!!.findViewById<ConstraintLayout>(R.id.cl_address)
        val cs_history = mRootView!!.findViewById<ConstraintLayout>(R.id.cs_history)
        val cs_face_book = mRootView!!.findViewById<ConstraintLayout>(R.id.cl_face_book)
        val cs_about_us = mRootView!!.findViewById<ConstraintLayout>(R.id.cl_about_us)
        val scrollView = mRootView!!.findViewById<NestedScrollView>(R.id.scroll)
        // Every listener is this fragment, so onClick picks the action by view id.
        cs_call.setOnClickListener(this)
        to_order_btn1.setOnClickListener(this)
        cs_about_us.setOnClickListener(this)
        cs_face_book.setOnClickListener(this)
        cs_history.setOnClickListener(this)
        cs_address.setOnClickListener(this)
        cs_shop_collection.setOnClickListener(this)
        cs_product_collection.setOnClickListener(this)
        my_header?.setOnClickListener(this)
        people_setting.setOnClickListener(this)
        ll_mem_class.setOnClickListener(this)
        my_balance.setOnClickListener(this)
        imgMsg.setOnClickListener(this)
        my_walktocash.setOnClickListener(this)
        to_order_btn21.setOnClickListener(this)
        to_order_btn22.setOnClickListener(this)
        to_order_btn23.setOnClickListener(this)
        // 滑到底部时加载下一页推荐商品
        scrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                view: NestedScrollView,
                i: Int,
                i1: Int,
                i2: Int,
                i3: Int
            ) {
                val child = view.getChildAt(0)
                // i1 is the new scroll Y. It equals content height minus viewport height only at
                // the very bottom. For example, content 2400 and viewport 1600 trigger at scroll Y
                // 800. The next page, pageCurrent + 1, is asked for only while the presenter
                // reports isLoadMore.
                if (i1 == child.measuredHeight - view.measuredHeight) {
                    val isLoadMore = myPresenter?.isLoadMore!!
                    if (isLoadMore) {
                        myPresenter?.initRecommendProduct(myPresenter?.pageCurrent!! + 1, adapter)
                    }
                }
            }

        })
        val recycler_mine = mRootView?.findViewById<RecyclerView>(R.id.recycler_mine)
        val manager = LinearLayoutManager(requireActivity())
        manager.orientation = LinearLayoutManager.VERTICAL
        recycler_mine?.layoutManager = manager
        // The adapter starts empty. The first page is requested at the end of this method.
        val list = ArrayList<GoodsBean>()
        adapter = MineHotProductAdapter(requireActivity(), list)
        recycler_mine?.adapter = adapter
        adapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                // The tapped product's id and object are passed to ProductDetailActivity as the
                // "goodid" and "goodobject" extras.
                val item = adapter?.getItem(pos)
                val bundle = Bundle()
                bundle.putInt("goodid", item!!.id)
                bundle.putInt("goodobject", item.`object`)
                openActivity(ProductDetailActivity::class.java, bundle)
            }
        })
        // Paging starts at 1. The scroll listener above then asks for each following page.
        myPresenter?.initRecommendProduct(1, adapter)
    }

    override fun onClick(v: View?) {
        // The header image and the settings icon open the same screen. ll_mem_class and
        // to_order_btn23 share the same login check.
        when (v!!.id) {
            R.id.my_header -> openActivity(PeopleSettingActivity::class.java)
            R.id.people_setting -> openActivity(PeopleSettingActivity::class.java)
            R.id.ll_mem_class -> {
                val user = DataUtils.userBean
                // A cached user whose flag is -10 is sent to LoginActivity as single-top. A null
                // user or any other flag opens MemberActivity.
                if (user != null && user.flag == -10) {
                    openActivityBySingleTop(LoginActivity::class.java)
                } else {
                    openActivity(MemberActivity::class.java)
                }
            }
            R.id.img_msg -> openActivity(MessageActivity::class.java)
            R.id.my_walktocash -> openActivity(BalanceActivity::class.java)
            R.id.to_order_btn23 -> {
                val user2 = DataUtils.userBean
                if (user2 != null && user2.flag == -10) {
                    openActivityBySingleTop(LoginActivity::class.java)
                } else {
                    openActivity(MemberActivity::class.java)
                }
            }
            R.id.to_order_card -> openActivity(CardActivity::class.java)
            R.id.to_order_btn21 -> {
                Log.e("TAG=DataUtils3", DataUtils.userBean.toString() + "")
                openActivity(InvitationActivity::class.java)
            }
            R.id.to_order_btn22 -> openActivity(ProfitActivity::class.java)
            R.id.cl_product_collection -> openActivity(ProductCollectionActivity::class.java)
            R.id.cl_shop_collection -> openActivity(ShopNameCollectionActivity::class.java)
            R.id.cl_address -> openActivity(AddrActivity::class.java)
            R.id.cl_face_book -> openActivity(OpinionActivity::class.java)
            R.id.cs_history -> {
                openActivity(BrowsingHistoryActivity::class.java)
            }
            R.id.cl_about_us -> {
                openActivity(AboutActivity::class.java)
            }
            // Contacting customer service is left entirely to the presenter.
            R.id.cl_call -> myPresenter?.customer()
        }
    }

    /**
     * 获取用户信息
     */
    private fun getUserInfo() {
        // HttpUrl's builder encodes the token as a query parameter, giving
        // BASE_URL/BASE_URL_VER_V1/user/userInfo?api_token=…; the !! throws if the base string
        // cannot be parsed as a URL.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/user/userInfo")!!
            .newBuilder().apply { addQueryParameter("api_token", DataUtils.api_token) }.build().toString()
        ResultModel.getResultBeanByGet(url, object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // Code "1" means success. Data counts as present unless it is null, empty, "[]" or
                // "{}". It is then parsed with fastjson into a UserBean, which replaces the shared
                // user and its api_token.
                if (data.code == "1") {
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        val user = JSONObject.parseObject(data.data, UserBean::class.java)
                        DataUtils.userBean = user
                        DataUtils.api_token = user.api_token
                        // View updates are posted to the main thread. Only balance and reward are
                        // refreshed here, while the name and header image are drawn by onResume
                        // from the shared user.
                        runOnMain(Runnable {
                            Log.e("gxj_myfragment", "个人中心消费金已刷新")
                            setViewText(balanceTxt!!, "￥" + StrinngUtils.format(user.balance), "text")
                            val df = DecimalFormat("#0.00")
                            setViewText(tv_consume_money!!, "￥" + df.format(user.reward), "text")
                        })
                    }
                } else {
                    // Any other code shows the server's message as a toast.
                    showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // A "login" failure clears the cached user and token on the main thread and then
                // asks for login. Any other message is only shown.
                if (msg == "login") {
                    runOnMain(Runnable {
                        DataUtils.userBean = null
                        DataUtils.api_token = ""
                        showUserLogin()
                    })
                } else {
                    showToast(msg)
                }
            }

            // Transport errors go to showErr. onComplete has no work to do.
            override fun onError() {
                showErr()
            }

            override fun onComplete() {

            }
        })
    }

    /**
     * 请求提现金额接口
     * @flag=0 请求 ExtractAmount，否则请求 ExtractedAmount
     */
    private fun getMoney(flag: Int) {
        // The parameter shadows the field flag. A value of 0 selects ExtractAmount and any other
        // value selects ExtractedAmount, both under BASE_URL_VER_V3. onResume always passes 0.
        var url: String = if (flag == 0) {
            HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/balancerecords/ExtractAmount")!!
                    .newBuilder().apply { addQueryParameter("api_token", DataUtils.api_token) }
                    .build().toString()
        } else {
            HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/balancerecords/ExtractedAmount")!!
                    .newBuilder().apply { addQueryParameter("api_token", DataUtils.api_token) }
                    .build().toString()
        }
        ResultModel.getResultBeanByGet(url, object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                    }
                } else {
                    // A non-"1" code shows the server's message, the same as in getUserInfo.
                    showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // Same session handling as getUserInfo: "login" drops the shared user and token
                // before showing the login prompt.
                if (msg == "login") {
                    runOnMain(Runnable {
                        DataUtils.userBean = null
                        DataUtils.api_token = ""
                        showUserLogin()
                    })
                } else {
                    showToast(msg)
                }
            }

            // Transport errors are reported the same way as in getUserInfo.
            override fun onError() {
                showErr()
            }

            override fun onComplete() {

            }
        })
    }

}
