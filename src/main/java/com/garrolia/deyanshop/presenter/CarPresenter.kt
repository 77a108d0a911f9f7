/*
 * Drives the shopping-cart screen: it loads recommended goods into a grid, loads the user's cart,
 * builds one section per seller, and keeps the set of checked cart items in the shared map
 * DataUtils.datas["postCar"], which maps a cart item id to its CarBean. Single-item toggles,
 * seller-header toggles, quantity edits and deletions all change that map and then call
 * calTotalPrice, which sums it into the view's total. The order method reads the same map and
 * either deletes the checked items or splits them into two checkout groups, depending on the
 * choosing flag. Network callbacks may run off the main thread, so view changes go through
 * runOnMain.
 */
package com.garrolia.deyanshop.presenter

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.activity.ProductDetailActivity
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.ui.adapter.CarGoodsAdapter
import com.garrolia.deyanshop.ui.adapter.CarListAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ListViewUtils
import com.garrolia.deyanshop.view.CarView
import okhttp3.HttpUrl

class CarPresenter : BasePresenter<CarView>() {

    /**
     * Cart items grouped by sellerid, rebuilt from scratch on each successful initCar response;
     * every list in it holds at least one bean because a group is created with its first item.
     */
    private var datas:MutableMap<Int?,MutableList<CarBean>>? = null
    /**
     * Seller ids whose header is currently checked; a key's presence means checked, and removing
     * it means unchecked, so the stored value itself is never read.
     */
    private var flagMap = mutableMapOf<Int?,Boolean>()
    private var userBean: UserBean? = DataUtils.userBean
    private var root:LinearLayout? = null
    private var nullImg: ImageView? = null
    /**
     * When true, order deletes the checked items; when false, it opens checkout with them.
     */
    var choosing = false
    private var selectList = mutableMapOf<ImageView, Boolean>()      //保存全选按钮的点击情况，保存按钮和是否选中

    /**
     * Requests the recommendation list with the api_token as a query parameter, fills the grid and
     * makes each cell open the product detail page.
     */
    fun initReGoods(view :GridView){
        val api_token = DataUtils.api_token
        var url = HttpUrl.parse(HttpUtils.BASE_URL+ "/" + HttpUtils.BASE_URL_VER_V3 + "/goods/CarRecommend")
        val url1 = url!!.newBuilder()
                .addQueryParameter("api_token", api_token)
                .build()
        ResultModel.getResultBeanByGet(url1.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // Any code other than "1" is a server-side refusal; its message is shown and the
                // grid is left unchanged.
                if("1"!=data.code){
                    getView()?.showToast(data.message!!)
                }else{
                    // An empty or "[]" payload leaves the grid as it was rather than setting an
                    // empty adapter.
                    if(data.data!=null && data.data != "" && data.data!="[]") {
                        var list = JSONObject.parseArray(data.data, GoodsBean::class.java)
                        getView()!!.runOnMain {
                            view.adapter = CarGoodsAdapter(getView()!!.getContext(), list)
                        }
                        // The listener closes over the parsed list, so a position indexes the same
                        // data the adapter shows and passes that good's id and object value on.
                        view.setOnItemClickListener { _, _, position, _ ->
                            var bundle = Bundle()
                            bundle.putInt("goodid",list[position].id)
                            bundle.putInt("goodobject",list[position].`object`)
                            getView()!!.openActivityBySingleTop(ProductDetailActivity::class.java,bundle)
                        }
                    }
                }
            }
            override fun onError() {
                getView()?.showErr()
            }
            override fun onFailure(msg: String) {
                // The string "login" is the only failure message that opens the login screen;
                // every other message is shown as a toast.
                if(msg == "login"){
                    getView()!!.runOnMain {
                        getView()?.runOnMain {
                            getView()?.showUserLogin()
                        }
                    }
                }else{
                    getView()?.showToast(msg)
                }
            }

            override fun onComplete() {
            }
        })
    }


    /**
     * Keeps root and nullImg so later deletions can rebuild the cart with them, then fetches the
     * cart and rebuilds every seller section.
     */
    fun initCar(root: LinearLayout, nullImg: ImageView){
        this.root = root
        this.nullImg = nullImg
        // The user is reread on every load, so a login that happened after construction is picked
        // up.
        userBean = DataUtils.userBean
        val api_token = DataUtils.api_token
        var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/car/queryByUserId")
        val url1 = url!!.newBuilder()
                .addQueryParameter("api_token", api_token)
                .build()
        ResultModel.getResultBeanByGet(url1.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                // This map is read once per response. The seller header listeners below read the
                // stored map again on each toggle and write it back.
                var postCar : MutableMap<Int,CarBean>? = DataUtils.datas["postCar"] as MutableMap<Int,CarBean>?
                if(postCar == null){
                    postCar = mutableMapOf()
                }
                // On a non-"1" code the existing sections stay on screen and only the message is
                // shown.
                if("1"!=data.code){
                    getView()?.showToast(data.message!!)
                }else{
                    getView()!!.runOnMain {
                        root.removeAllViews()
                        // The header maps change on the main thread only, where selectAll walks them.
                        flagMap.clear()
                        selectList.clear()
                    }
                    // Anything other than a non-empty list shows the empty-cart image instead of
                    // sections.
                    if(data.data!=null && data.data != "" && data.data!="[]") {
                        getView()!!.runOnMain {
                            nullImg.visibility = View.GONE      //将空图片影藏
                        }
                        Log.e("TAG=data.data",data.data!!)
                        var list = JSONObject.parseArray(data.data, CarBean::class.java)
                        // Grouping keeps first-seen order per seller; for example, items with
                        // sellerid 4, 9, 4 give two groups, 4 with two items and 9 with one.
                        datas = mutableMapOf()
                        for (bean in list){
                            if(datas!![bean.sellerid] == null){
                                datas!![bean.sellerid] = mutableListOf(bean)
                            }else{
                                datas!![bean.sellerid]!!.add(bean)
                            }
                        }

                        var mInflater = LayoutInflater.from(getView()!!.getContext())
                        // Each seller group gets its own inflated section holding a header, a
                        // title and a nested list of its items.
                        for (entry in datas!!) {
                            var v = mInflater.inflate(R.layout.car_list_item,null)
                            var carlist = v.findViewById<RecyclerView>(R.id.car_list_item_list)
                            var car_list_item_title_txt = v.findViewById<TextView>(R.id.car_list_item_title_txt)
                            var car_list_item_title_session_img = v.findViewById<ImageView>(R.id.car_list_item_title_session_img)
                            carlist.addItemDecoration(DividerItemDecoration(getView()!!.getContext(),DividerItemDecoration.VERTICAL))
                            // The first item supplies the seller name for the whole group, which
                            // is never empty.
                            car_list_item_title_txt.text = entry.value[0].seller_name       //商家名称
                            carlist.layoutManager = LinearLayoutManager(getView()!!.getContext())
                            carlist.adapter = CarListAdapter(getView()!!.getContext(),entry.value,getView()!!)
                            // Sets the nested list's height from its item count so all rows show
                            // inside the outer layout.
                            ListViewUtils.setRecyclerViewHeightBasedOnChildren(carlist,entry.value.size)
                            getView()!!.runOnMain {
                                root.addView(v)
                            }

                            // Toggles the whole seller group: the header state flips, and each
                            // in-stock item of the group is added to or removed from the checked
                            // map to match.
                            car_list_item_title_session_img.setOnClickListener(object : View.OnClickListener{
                                override fun onClick(v: View?) {
                                    postCar = DataUtils.datas["postCar"] as MutableMap<Int,CarBean>? ?: postCar
                                    // flag 1 means the header is now checked, and 0 means
                                    // unchecked.
                                    var flag = 0
                                    var imgId = R.mipmap.ic_car_ucheck
                                    if(flagMap[entry.key]!=null){
                                        flagMap.remove(entry.key)
                                        flag = 0
                                        selectList.put(car_list_item_title_session_img,false)
                                    }else{
                                        flag = 1
                                        flagMap[entry.key] = true
                                        imgId = R.mipmap.ic_car_check
                                        selectList.put(car_list_item_title_session_img,true)
                                    }

                                    //点击商家标题时更换为指定图片
                                    getView()!!.runOnMain {
                                        car_list_item_title_session_img.setImageResource(imgId)
                                    }
                                    //点击商家标题更换子项全选图片
                                    for(i in 0 until entry.value.size){
                                        Log.e("TAG=dataCur",entry.value[i].toString())
                                        // Items with kc_num of zero or less are skipped, so a
                                        // header check never selects an out-of-stock item.
                                        if(entry.value[i].kc_num <= 0) continue
                                        // A row that has not been laid out has no view holder, so
                                        // img is null and only the checked map is updated for it.
                                        var view = carlist.findViewHolderForAdapterPosition(i)?.itemView
                                        var img = view?.findViewById<ImageView>(R.id.car_list_item_title_img)
                                        imgId = R.mipmap.ic_car_ucheck
                                        // Unchecking removes only items that are currently
                                        // checked; checking adds only items that are not, so each
                                        // item appears in the map at most once.
                                        if(flag == 0 && postCar!![entry.value[i].id] != null){
                                            postCar!!.remove(entry.value[i].id)
                                            getView()!!.runOnMain {
                                                img?.setImageResource(imgId)
                                            }
                                        }

                                        // For example, a group with ids 5 and 8 where only 5 is
                                        // checked: checking the header adds 8, and unchecking it
                                        // later removes both.
                                        if(flag == 1 && postCar!![entry.value[i].id] == null){
                                            postCar!!.put(entry.value[i].id!!,entry.value[i])
                                            imgId = R.mipmap.ic_car_check
                                            getView()!!.runOnMain {
                                                img?.setImageResource(imgId)
                                            }
                                        }
                                    }
                                    // Stores the map back so other methods reading DataUtils.datas
                                    // see the new selection before the total is recomputed.
                                    DataUtils.datas.put("postCar",postCar!!)
                                    calTotalPrice()
                                }
                            })
                            // Every new header is registered as unchecked so selectAll(false) can
                            // find and click it.
                            getView()!!.runOnMain { selectList.put(car_list_item_title_session_img,false) }
                        }
                        // The checked map may carry selections from before this load, so the total
                        // is refreshed once all sections are built.
                        calTotalPrice()

                    }else{
                        getView()!!.runOnMain {
                            // Both sections and image are kept in sync: root was already emptied
                            // above, so only the empty image remains.
                            nullImg.visibility = View.VISIBLE
                        }
                    }
                }
            }
            override fun onError() {
                getView()?.showErr()
            }
            override fun onFailure(msg: String) {
                if(msg == "login"){
                    getView()!!.runOnMain {
                        getView()?.runOnMain {
                            getView()?.showUserLogin()
                        }
                    }
                }else{
                    getView()?.showToast(msg)
                }
            }

            override fun onComplete() {
            }
        })
    }


    /**
     * 完成修改购物车请求
     *
     */
    fun editCarNum(view: TextView, num: Int, carBean: CarBean){
        // Sends the cart item id, the new quantity and the token as a JSON body to the edit
        // endpoint.
        val obj = JSONObject()
        val api_token = DataUtils.api_token
        obj.put("id",carBean.id)
        obj.put("num",num)
        obj.put("api_token",api_token)
        Log.e("TAG===/car/edit",obj.toString())
        ResultModel.getResultPostBeanByPost(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/car/edit", obj.toString(), object : BaseContract<ResultPostBean> {
            override fun onSuccess(data: ResultPostBean) {
                if("1"!=data.code){
                    getView()?.showToast(data.message!!)
                }else{
                    var postCar : MutableMap<Int,CarBean>? = DataUtils.datas["postCar"] as MutableMap<Int,CarBean>?
                    getView()!!.setViewText(view,num.toString(),"text")    //更换显示数值
                    // Only a checked item affects the total, so an unchecked item's new quantity
                    // updates the label alone and returns early.
                    if(postCar == null || postCar!![carBean.id] == null ) return
                    //修改结算商品购物车里面数据对应的数量
                    postCar?.get(carBean.id)?.num = num
                    DataUtils.datas.put("postCar",postCar)
                    calTotalPrice()
                }
            }
            override fun onFailure(msg: String) {
                if(msg == "login"){
                    getView()!!.runOnMain {
                        getView()?.runOnMain {
                            getView()?.showUserLogin()
                        }
                    }
                }else{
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

    //切换单个商品的选中状态
    fun addPostCar(view:ImageView,carBean: CarBean){
        // A missing map is treated as an empty selection, so the first toggle creates and stores
        // it.
        var postCar : MutableMap<Int,CarBean>? = DataUtils.datas["postCar"] as MutableMap<Int,CarBean>?
        if(postCar == null){
            postCar = mutableMapOf()
        }
        var imgId = R.mipmap.ic_car_check
        // Absent means the item becomes checked; present means it is removed and the unchecked
        // image is shown.
        if(postCar[carBean.id] == null){
            postCar.put(carBean.id!!,carBean)
        }else{
            postCar.remove(carBean.id)
            imgId = R.mipmap.ic_car_ucheck
        }
        DataUtils.datas.put("postCar",postCar)

        getView()!!.runOnMain {
            view.setImageResource(imgId)
        }
        calTotalPrice()
    }

    //计算结算商品总价
    fun calTotalPrice(){
        // A null or empty map gives a total of 0.0.
        var postCar : MutableMap<Int,CarBean>? = DataUtils.datas["postCar"] as MutableMap<Int,CarBean>?
        var total = 0.0
        if(postCar!=null && !postCar.isEmpty()){
            for (d in postCar){
                // For example, two items at 12.5 x 2 and 3.0 x 1 give 28.0; price and num must
                // both be non-null for every checked item.
                total += d.value.price!! * d.value.num!!
            }
        }
        getView()!!.setTotalPrice(total)
    }

    //删除选中的商品，或结算选中的商品
    fun order(){
        // Delete mode: exactly one checked item uses the single-delete flow, two or more use the
        // batch endpoint, and none shows a prompt.
        if(choosing ){      //当状态是删除商品的时候
            var post :MutableMap<Int,CarBean>?= DataUtils.datas["postCar"] as MutableMap<Int,CarBean>?
            if(post!=null && post.size == 1){
                delete(post.values.elementAt(0).id!!)
            }else{
                if(post == null || post.isEmpty()){
                    getView()!!.showToast("请选择要删除的商品！")
                    return
                }
                // Ids are sent as one comma-joined string; for example, checked ids 3 and 7 give
                // "3,7".
                var sb:String? = null
                if(post != null){
                    val ids = mutableListOf<Int>()
                    for(p in post){
                        ids.add(p.value.id!!)
                    }
                    sb = ids.joinToString(",")
                }

                // The request is sent only after the user confirms in the dialog; cancelling
                // leaves the map and the list unchanged.
                getView()!!.showDiyAlertDialog("删除", "确认删除","取消",null,"确认",object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val obj = JSONObject()
                        val api_token = DataUtils.api_token
                        obj.put("ids",sb.toString())
                        obj.put("api_token",api_token)
                        var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/car/deleteByIds")
                        val url1 = url!!.newBuilder()
                                .build()
                        ResultModel.getResultPostBeanByPost(url1.toString(), obj.toString(), object : BaseContract<ResultPostBean> {
                            override fun onSuccess(data: ResultPostBean) {
                                if("1"!=data.code) {
                                    getView()?.showToast(data.message!!)
                                }else{
                                    getView()?.showToast("删除成功！")
                                    //修改结算商品购物车数据
                                    if(post != null && !post.isEmpty()){
                                        post.clear()
                                        DataUtils.datas.put("postCar",post)
                                        calTotalPrice()
                                    }
                                    // After deletion the view is told to change mode and the cart
                                    // is reloaded, which needs initCar to have run first so root
                                    // and nullImg are set.
                                    getView()!!.choosing(true)
                                    initCar(root!!,nullImg!!)

                                }
                            }
                            override fun onFailure(msg: String) {
                                if(msg == "login"){
                                    getView()!!.runOnMain {
                                        getView()?.runOnMain {
                                            getView()?.showUserLogin()
                                        }
                                    }
                                }else{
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
                })
            }
        }else{                  //为正常结算商品
            // Checkout mode needs at least one checked item before the checkout window opens.
            var postCar : MutableMap<Int,CarBean>? = DataUtils.datas["postCar"] as MutableMap<Int,CarBean>?
            if(postCar == null || postCar.isEmpty()){
                getView()!!.showToast("请选择要结算的商品！")
                return
            }
            var list1 :MutableMap<Int,CarBean> = mutableMapOf()
            var list2 :MutableMap<Int,CarBean> = mutableMapOf()
            var price1 = 0.0
            var price2 = 0.0
            var num1 = 0
            var num2 = 0
            // Checked items are split by their object value into group 1 and group 2, each with
            // its own subtotal and quantity count; items with any other value are left out of
            // both.
            for ( p in postCar){
                // For example, an item with object 1, price 10.0 and num 2 adds 20.0 to price1 and
                // 2 to num1.
                if(p.value.`object` == 1){
                    price1 += p.value.price!! * p.value.num!!
                    num1 +=p.value.num!!
                    list1.put(p.key,p.value)
                }else if(p.value.`object` == 2){
                    price2 += p.value.price!! * p.value.num!!
                    num2 +=p.value.num!!
                    list2.put(p.key,p.value)
                }
            }

            //显示收银台
            getView()!!.showWindow(list1,list2,price1,price2,num1,num2)
        }
    }

    //删除单个商品
    fun delete(id:Int){
        // Asks for confirmation first; the id is sent as a string in the JSON body only if the
        // user confirms.
        getView()!!.showDiyAlertDialog("删除", "确认删除","取消",null,"确认",object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val obj = JSONObject()
                val api_token = DataUtils.api_token
                obj.put("id",id.toString())
                obj.put("api_token",api_token)
                var url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/car/deleteById")
                val url1 = url!!.newBuilder()
                        .build()
                ResultModel.getResultPostBeanByPost(url1.toString(), obj.toString(), object : BaseContract<ResultPostBean> {
                    override fun onSuccess(data: ResultPostBean) {
                        if("1"!=data.code) {
                            getView()?.showToast(data.message!!)
                        }else{
                            getView()?.showToast("删除成功！")
                            //修改结算商品购物车数据

                            var post :MutableMap<Int,CarBean>?= DataUtils.datas["postCar"] as MutableMap<Int,CarBean>?
                            if(post != null && !post.isEmpty() && post[id] != null){
                                post.remove(id)
                                DataUtils.datas.put("postCar",post)
                                calTotalPrice()
                            }

                            // Reloads the cart so the deleted row disappears and the seller
                            // sections are rebuilt from the server's list.
                            getView()!!.choosing(true)
                            initCar(root!!,nullImg!!)
                        }
                    }
                    override fun onFailure(msg: String) {
                        if(msg == "login"){
                            getView()!!.runOnMain {
                                getView()?.runOnMain {
                                    getView()?.showUserLogin()
                                }
                            }
                        }else{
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
        })
    }

    //点击选中状态与z相同的商家全选按钮
    fun selectAll(z:Boolean){
        // Clicks every header whose stored state equals z, so selectAll(false) checks every
        // unchecked seller and selectAll(true) unchecks every checked one.
        for (p in selectList){
            if(p.value == z ){
                // performClick runs the header listener, which updates flagMap, selectList and the
                // checked map exactly as a user tap would.
                p.key.performClick()
            }
        }
    }

    //全部恢复为未选中状态
    fun selectAllToFalse(){     //只更换图片，不修改selectList中的状态
        // Only the images change, so flagMap, selectList and the checked map keep their states,
        // and the next header click toggles from the stored state.
        for (p in selectList){
            p.key.setImageResource(R.mipmap.ic_car_ucheck)
        }
    }
}
