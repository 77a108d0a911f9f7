/*
 * Shows a paged list of card coupons in a RecyclerView, fetching ten items per request from one of
 * two endpoints chosen by the type argument. initViews reads the arguments, builds the adapter and
 * scroll listener, and fires the first showList call. Each successful non-empty response either
 * replaces the list (page 1) or appends to it, then advances page. page and isLoadMore are shared
 * between the scroll listener and the network callbacks, so a new page is only requested after the
 * previous one has come back with a full batch.
 */
package com.garrolia.deyanshop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.CardBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.adapter.CardAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.HttpUrl
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class CardListFragment : BaseFragment() {


    /**
     * The next page to request. It starts at 1 and is only incremented after a successful,
     * non-empty response, so a failed request is retried with the same page number.
     */
    var page = 1

    private var type:Int = 0

    /**
     * The value 1 is overwritten in initViews from the "gid" argument, which defaults to 0 when
     * the key is absent.
     */
    var gid:Int = 1

    private var dataType = 0

    private var adapter: CardAdapter? = null

    /**
     * Gate for requesting the next page. It is cleared before each scroll-triggered request so
     * repeated scroll events cannot fire duplicates. It is set again only when a response holds at
     * least 10 items, or when a later page fails.
     */
    var isLoadMore = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setMRootView(inflater.inflate(R.layout.fragment_card_list, container, false))
        initViews()
        return getMRootView()
    }

    private fun initViews(){
        // A missing arguments bundle throws here, so the fragment must be created through
        // newInstance. Missing keys fall back to 0.
        type = arguments?.getInt("type", 0) ?: throw NullPointerException()
        dataType = arguments?.getInt("dataType", 0) ?: throw NullPointerException()
        gid = arguments?.getInt("gid",0) ?: throw NullPointerException()
        val root = getMRootView() ?: throw NullPointerException()
        val listView:RecyclerView = root.findViewById(R.id.lv_card_list)
        val layoutManager = LinearLayoutManager(requireActivity())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        adapter = CardAdapter(requireActivity(), ArrayList(), type, dataType)
        listView.layoutManager = layoutManager

        listView.adapter = adapter
        // Any exception in this check, such as a null child when the list is empty, is swallowed
        // and the scroll event is ignored.
        listView.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    val childView = if(recyclerView.layoutManager != null)
                        recyclerView.layoutManager?.
                        getChildAt((recyclerView.layoutManager ?: throw NullPointerException()).childCount-1)
                    else null
                    val lastVisibleItemPosition = childView ?: throw NullPointerException()
                    val lastPosition = recyclerView.layoutManager?.getPosition(lastVisibleItemPosition) ?: throw NullPointerException()
                    // Fires only when the last laid-out child's bottom equals recyclerView.bottom
                    // minus paddingBottom. For example, with a bottom of 1800 and padding of 20,
                    // the child's bottom must be exactly 1780.
                    if((childView.bottom - recyclerView.bottom)  == -recyclerView.paddingBottom ){
                        if(lastPosition == (recyclerView.layoutManager ?: throw NullPointerException()).itemCount-1 && isLoadMore){
                            Toast.makeText(requireActivity(), "加载下一页！", Toast.LENGTH_SHORT).show()
                            // Cleared before calling showList so that scrolling during the request
                            // does not load the same page again.
                            isLoadMore = false
                            showList(type, gid)                        }
                    }
                }
                catch (e: Exception){
                    return
                }
            }
        })
        adapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                // Picking a card is only active for type 1 with dataType 0. The chosen CardBean is
                // broadcast on the default EventBus for whichever subscriber listens for it.
                if (type != 1 || dataType != 0) {
                    return
                }
                EventBus.getDefault().post(adapter?.getItem(pos) as CardBean?)
            }
        })
        showList(type, gid)
    }

    private fun showList(type: Int, gid: Int){
        // type 0 requests the CardCoupon path, and any other value requests queryCardCoupon. Only
        // type 1 adds gid, while every request carries api_token, dataType, a fixed page size of
        // 10 and the current page.
        val url = (HttpUrl.parse(if (type == 0)
            HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/vouchers/CardCoupon"
        else
            HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/vouchers/queryCardCoupon"
                ) ?: throw NullPointerException())
            .newBuilder().apply {
            if(type == 1){
                addQueryParameter("gid", gid.toString())
            }
            addQueryParameter("api_token", DataUtils.api_token)
            addQueryParameter("type", dataType.toString())
            addQueryParameter("pagesize", "10")
            addQueryParameter("page", page.toString())
        }
        ResultModel.getResultBeanByGet(url.build().toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // A code other than "1" is treated as a server-side refusal. Its message is shown,
                // and neither page nor isLoadMore is changed.
                if (data.code != "1") {
                    showToast(data.message?: throw NullPointerException())
                    return
                }
                // The payload comes in two shapes. A string starting with "{" is a paged object
                // whose "data" field holds the array, and anything else is parsed directly as the
                // array.
                val temp: List<CardBean>? = if((data.data?: throw NullPointerException())
                    .startsWith("{")) {
                    com.alibaba.fastjson.JSONObject.parseArray(JSONObject(data.data).getString("data"), CardBean::class.java)
                }else{
                    com.alibaba.fastjson.JSONObject.parseArray(data.data, CardBean::class.java)// 否则为没有分页的数组
                }
                runOnMain(Runnable {
                    // This reads as (size ?: 0) >= 10, so a full page of 10 allows another load.
                    // Nine items or a null list stops further paging.
                    isLoadMore = temp?.size ?: 0 >= 10
                    temp?.let {
                        if (it.size > 0) {
                            if (page == 1)
                                adapter?.setData(temp)
                            else
                                adapter?.appendToList(temp)
                            page++
                        }
                    }
                })

            }

            override fun onFailure(msg: String) {
                // Re-enables paging after a failed later page so the user can scroll to retry. On
                // page 1 it stays false.
                if (page > 1) isLoadMore = true
                if (msg == "login") {
                    runOnMain(Runnable { runOnMain(Runnable { showUserLogin() }) })
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                if (page > 1) isLoadMore = true
                showErr()
            }

            override fun onComplete() {

            }
        })
    }

    companion object {

        /**
         * The parameter order is dataType, type, gid, but values are stored by key, so only the
         * key names must match initViews.
         */
        fun newInstance(dataType: Int, type: Int, gid: Int) : Fragment {
            val fragment = CardListFragment()
            val bundle = Bundle().apply {
                putInt("type", type)
                putInt("dataType", dataType)
                putInt("gid", gid)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

}
