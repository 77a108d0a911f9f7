/*
 * Prices a checkout from cart items, lets the user spend balance and reward credit, and submits
 * the orders for payment. Pricing is a chain that passes on the amount left after each step: init
 * applies the member discount, findFirstOrder a server first-order rate, findConfigDeduction a
 * deduction cap, and selectDeduction attaches edit watchers. Totals are shared through
 * DataUtils.datas keys such as "firstPrice", "allFare" and "lastPrice". Before post, init must
 * have grouped the items, putView must have registered one view per seller in order, and an
 * address must have been chosen; showCar then picks the paid or free path.
 */
package com.garrolia.deyanshop.presenter

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.AddrBean
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.model.bean.OrderUploadBean
import com.garrolia.deyanshop.model.bean.OrderUploadTotalBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.ShareBillOrderPayAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.OrderToView
import com.garrolia.deyanshop.view.PayView
import java.text.DecimalFormat
import okhttp3.HttpUrl

/**订单支付
 */
class OrderPayPresenter : BasePresenter<OrderToView>() {

    /**
     * Items grouped by sellerid. LinkedHashMap keeps sellers in the order they are first seen,
     * which is also the order their first items enter orderList, so position n in orderList names
     * the seller of the n-th key here.
     */
    private val orderMap = LinkedHashMap<Int, MutableList<CarBean>>()
    //每个商家的首个商品
    private val orderList = mutableListOf<CarBean>()
    /**
     * Filled by initAddr from the server response; setAddr picks an entry by position, so the list
     * stays empty until initAddr receives data.
     */
    var addrList = mutableListOf<AddrBean>()
    /**
     * Written by post and read by showCar, which forwards it unchanged to doPayShop.
     */
    private var confirmationRadioFlag = true
    //统一支付号
    var wPayNo = ""

    /**初始化订单数据
     */
    @SuppressLint("SetTextI18n")
    fun init(postCar: MutableMap<Int, CarBean>, tv_pay_last_money: TextView, order_to_list: ListView, order_to_price: TextView,
             order_to_price_item1: TextView ,order_to_price_item2: TextView, order_to_price_item4: TextView,
             confirmation_order_member_txt: TextView, ll_first_order: LinearLayout, order_to_price_item5: TextView,
             confirmation_edit: EditText, order_to_user_item2: TextView, tv_xiao_fei_max: TextView,
             et_xiao_fei: EditText){
        // Reassigned for every item, so only the last item in postCar's iteration order decides:
        // object 2 yields 2 and anything else yields 1. The value later chooses the "到付" fare
        // text, the first-order rules and the object parameter of the deduction query.
        var object_s = 1
        var firstOrderPrice = 0.0
        //总运费
        var allFare = 0.0
        // Walks every cart entry once, grouping items by seller and summing the goods total and
        // the fare.
        val iterator = postCar.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()

            //以最后一个商品的类型为准
            object_s = if (next.value.`object` == 2) 2 else 1

            // The first item seen for a seller opens that seller's list and also becomes the
            // seller's entry in orderList. calcCar later reads sellerid, seller_name, fare, gid,
            // parent_id and object from that entry only.
            if (orderMap[next.value.sellerid] == null){
                orderMap[next.value.sellerid] = mutableListOf(next.value)
                orderList.add(next.value)
            }else{
                val findlist = orderMap[next.value.sellerid]
                // Later items of a known seller only join its list; orderList keeps just the first
                // one.
                findlist?.add(next.value)
            }
            //首单
            val num1 = next.value.price * next.value.num.toDouble()
            // Gross goods total before any discount, e.g. items 2 × 10.0 and 1 × 5.0 give 25.0.
            // Fare is summed per item, not per seller.
            firstOrderPrice += num1
            //总运费
            allFare += next.value.fare
        }

        // The adapter is built and the list resized inside runOnMain, while the totals below are
        // computed and written without waiting for it.
        getView()!!.runOnMain(Runnable {
            val shareBillOrderPayAdapter = ShareBillOrderPayAdapter(getView()!!.getContext(), orderMap, orderList, getView()!!)
            order_to_list.adapter = shareBillOrderPayAdapter
            //确认订单下方，商品item
            var totalHeight = 0
            var i = 0
            val len = shareBillOrderPayAdapter.count
            // Each row is inflated and measured with an unspecified size (0,0), and the heights
            // are added up. Setting that sum as the list's height makes the ListView as tall as
            // all its rows together, e.g. three rows of 120 px give 360 px.
            while (i < len) { // len为adapter中，条目的总数
                val listItem = shareBillOrderPayAdapter.getView(i, null, order_to_list)
                listItem.measure(0,0) // 计算子项的宽、高
                totalHeight += listItem.measuredHeight // 统计所有子项的总
                i++
            }
            val layoutParams = order_to_list.layoutParams
            layoutParams.height = totalHeight
            order_to_list.layoutParams = layoutParams
        })
        //保留两位小数
        val decimalFormat = DecimalFormat("#0.00")
        //首单
        DataUtils.datas["firstPrice"] = decimalFormat.format(firstOrderPrice).toDouble()
        //总运费
        DataUtils.datas["allFare"] = decimalFormat.format(allFare).toDouble()

        //合计
        getView()!!.setViewText(order_to_price, "￥"+decimalFormat.format(firstOrderPrice+allFare),"text")
        //小计
        getView()!!.setViewText(order_to_price_item1, "￥"+decimalFormat.format(firstOrderPrice),"text")
        //运费
        //判断有些商家不用收取运费的
        if (object_s == 2){
            // With object_s of 2 the fare is shown as "到付" and "allFare" is overwritten with 0.0,
            // so findConfigDeduction, the watchers and showCar add no fare to what they show or
            // pay.
            getView()!!.setViewText(order_to_price_item2, "到付","text")
            DataUtils.datas["allFare"] = 0.00
        } else{
            // Otherwise the summed fare is shown, rounded by the same "#0.00" pattern that rounds
            // "firstPrice" and "allFare" when they are stored, e.g. 8.456 becomes 8.46.
            getView()!!.setViewText(order_to_price_item2, "￥"+decimalFormat.format(allFare),"text")
        }
        //拥有会员折扣
        val userIntrest = DataUtils.getUserBean()?.userIntrests
        // discount is a value out of 100 that is shown divided by 10, e.g. 95 becomes "9.5折". The
        // !! throws NullPointerException when the user bean, its userIntrests or discount is null,
        // and that stops the rest of init.
        getView()!!.setViewText(confirmation_order_member_txt, userIntrest?.lv.toString()+"会员 "+userIntrest?.discount!!.toFloat()/10+"折", "text")
        //100-会员折扣
        val i1 = 100 - userIntrest.discount
        //首单金额    折扣
        val intrestsDiscount = (firstOrderPrice * i1.toDouble()) / 100.toDouble()
        // The reduction is the share of firstOrderPrice that discount does not cover: with
        // discount 95 and goods of 200.0, i1 is 5 and the line shows "- ￥10.00". The rounded value
        // goes to DataUtils.intrestsMoney, and 190.0 is handed to findFirstOrder.
        getView()!!.setViewText(order_to_price_item4, "- ￥"+decimalFormat.format(intrestsDiscount), "text")
        //折扣金额
        DataUtils.intrestsMoney = decimalFormat.format(intrestsDiscount).toDouble()

        //计算首单优惠
        findFirstOrder(tv_pay_last_money, ll_first_order, order_to_price_item5, firstOrderPrice-intrestsDiscount,object_s,confirmation_edit,
            order_to_user_item2,order_to_price,tv_xiao_fei_max,et_xiao_fei)
    }

    /**计算首单优惠
     */
    @SuppressLint("SetTextI18n")
    fun findFirstOrder(tv_pay_last_money: TextView, ll_first_order: LinearLayout, order_to_price_item5: TextView,
                       userPayMoney_2: Double, postType: Int, confirmation_edit: EditText, order_to_user_item2: TextView,
                       order_to_price: TextView, tv_xiao_fei_max: TextView, et_xiao_fei: EditText){
        // userPayMoney_2 is the amount after the member discount. When retail_first and
        // wholesale_first are both 1, no request is made; any other pair, including a missing user
        // bean, asks the server for the first-order setup. Either way the chain goes on to
        // findConfigDeduction.
        Log.e("TAG=userPayMoney_2", userPayMoney_2.toString())
        //用户信息 0零售,1阶梯
        val userBean = DataUtils.getUserBean()
        //保留两位小数
        val decimalFormat = DecimalFormat("#0.00")
        //首单
        if (userBean?.retail_first == userBean?.wholesale_first && userBean?.wholesale_first == 1){
            ll_first_order.visibility = View.VISIBLE
            order_to_price_item5.visibility = View.VISIBLE
            //首单优惠率
            val i = 0
            //首单折扣
            val firstDiscount = (i.toDouble() * userPayMoney_2) / 100.toDouble()
            // The rate i is fixed at 0, so firstDiscount is 0 on this path, the row reads "-
            // ￥0.00" and the amount passes on unchanged.
            getView()!!.setViewText(order_to_price_item5, "- ￥"+decimalFormat.format(firstDiscount), "text")
            //折扣金额
            findConfigDeduction(tv_pay_last_money, userPayMoney_2 -firstDiscount, postType, confirmation_edit,order_to_user_item2,
                order_to_price,tv_xiao_fei_max,et_xiao_fei)
        }else {
            // A GET with no parameters. HttpUrl.parse returns null for a malformed base address,
            // and the !! then throws.
            val parse = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V2 + "/configfirstorders/queryFirstOrder")
            val url = parse!!.newBuilder()
                .build()

            ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
                override fun onSuccess(data: ResultBean) {
                    // A response code other than "1" shows the server message and still continues
                    // with the unreduced amount, so the deduction cap and the watchers are set up
                    // whatever the first-order lookup returns.
                    if (data.code != "1") {
                        getView()?.showToast(data.message!!)
                        findConfigDeduction(tv_pay_last_money, userPayMoney_2, postType, confirmation_edit, order_to_user_item2,
                            order_to_price, tv_xiao_fei_max, et_xiao_fei)
                    } else {
                        // An empty result applies no first-order discount and goes on to
                        // findConfigDeduction.
                        if (data.data == null || data.data == "" || data.data == "[]") {
                            findConfigDeduction(tv_pay_last_money, userPayMoney_2, postType, confirmation_edit, order_to_user_item2,
                                order_to_price, tv_xiao_fei_max, et_xiao_fei)

                        } else {
                            Log.e("TAG=", data.data)
                            // The data is read as a JSON array and only its first element is used.
                            // type, retail_value and wholesale_value arrive as strings, and toInt
                            // throws NumberFormatException when one of them is not a whole number.
                            val parseObject = JSONObject.parseArray(data.data)
                            val indexOf = parseObject.get(0) as JSONObject
                            //        0: 零售首单优惠   1：阶梯首单优惠
                            val type = indexOf.getString("type").toInt()
                            //零售首单优惠率
                            var retail = indexOf.getString("retail_value").toInt()
                            //阶梯首单优惠率
                            val wholesale = indexOf.getString("wholesale_value").toInt()
                            // retail ends as the percentage of the amount still paid, so 100 means
                            // no first-order reduction and 90 means 10 percent off. The branches
                            // below choose between 100, retail_value and wholesale_value from the
                            // user's flags and postType.
                            when (type) {
                                //零售优惠
                                0 -> {
                                    // For type 0 with a postType other than 2, retail_value stays
                                    // in force only while retail_first is 0.
                                    if (postType != 2) {
                                        //没有首单
                                        if (userBean?.retail_first != 0){
                                            // With retail_first nonzero the row is made visible,
                                            // but the rate becomes 100, so it shows "- ￥0.00".
                                            getView()!!.runOnMain(Runnable {
                                                //首单
                                                ll_first_order.visibility = View.VISIBLE
                                                order_to_price_item5.visibility = View.VISIBLE
                                            })
                                            retail = 100
                                        }
                                    } else {
                                        if (postType == 2) {
                                            //没有首单
                                            if (userBean?.wholesale_first != 0){
                                                // With postType 2 and wholesale_first nonzero, the
                                                // row is hidden instead and no reduction applies.
                                                getView()!!.runOnMain(Runnable {
                                                    //首单
                                                    ll_first_order.visibility = View.GONE
                                                    order_to_price_item5.visibility = View.GONE
                                                })
                                                retail = 100
                                            } else {
                                                // With wholesale_first at 0, the wholesale rate
                                                // replaces the retail one.
                                                retail = wholesale
                                            }
                                        } else {
                                            retail = 100
                                        }
                                    }
                                }
                                //零售，阶梯首单优惠
                                1 -> {
                                    //没有首单
                                    if (userBean?.wholesale_first != 0 || userBean?.retail_first != 0){
                                        // For type 1, either flag being nonzero shows the row with
                                        // a rate of 100, which means no reduction.
                                        getView()!!.runOnMain(Runnable {
                                            //首单
                                            ll_first_order.visibility = View.VISIBLE
                                            order_to_price_item5.visibility = View.VISIBLE
                                        })
                                        retail = 100
                                    }else {
                                        //判断是否是阶梯首单
                                        if (postType == 2) {
                                            //判断是否是阶梯首单
                                            if (postType == 2) {
                                                // Both flags at 0 and postType 2 switch to the
                                                // wholesale rate; with any other postType,
                                                // retail_value from the server stays in force.
                                                retail = wholesale
                                            } else {
                                                retail = 100
                                            }
                                        }
                                    }

                                }
                                else ->{
                                    // Types other than 0 and 1 apply no first-order reduction.
                                    retail = 100
                                }
                            }
                            //首单折扣
                            val firstDiscount = (userPayMoney_2 * (100 - retail).toDouble()) / 100.toDouble()
                            // The amount left after the first-order rate, e.g. 190.0 at retail 90
                            // gives a discount of 19.0 and passes 171.0 on.
                            val i = userPayMoney_2 - firstDiscount
                            getView()!!.setViewText(order_to_price_item5, "- ￥" + decimalFormat.format(firstDiscount), "text")
                            //折扣金额
                            findConfigDeduction(tv_pay_last_money, i, postType, confirmation_edit, order_to_user_item2,
                                order_to_price, tv_xiao_fei_max, et_xiao_fei)
                        }
                    }
                }

                // A "login" message opens the login screen through runOnMain, and any other
                // message is shown as a toast. In both cases the chain continues with a rate of 0.
                override fun onFailure(msg: String) {
                    Log.e("TAG=", "onFailure")
                    if (msg == "login") {
                        getView()!!.runOnMain(Runnable {
                            getView()?.runOnMain(Runnable { getView()?.showUserLogin() })
                        })
                    } else {
                        getView()?.showToast(msg)
                    }
                    //首单优惠率
                    val retail = 0
                    // With a rate of 0 the discount is 0, so the row shows "- ￥0.00" and
                    // userPayMoney_2 passes on unchanged.
                    val firstDiscount = (userPayMoney_2 * retail.toDouble()) / 100.toDouble()

                    getView()!!.setViewText(order_to_price_item5, "- ￥" + decimalFormat.format(firstDiscount), "text")
                    val i = userPayMoney_2 - firstDiscount
                    //折扣金额
                    findConfigDeduction(tv_pay_last_money, i, postType, confirmation_edit, order_to_user_item2,
                        order_to_price, tv_xiao_fei_max, et_xiao_fei)
                }

                // Same as onFailure but without a message: there is no first-order reduction, and
                // the chain continues so the deduction fields still get their watchers.
                override fun onError() {
                    Log.e("TAG=", "onError")
                    //首单优惠率
                    val retail = 0
                    val firstDiscount = (userPayMoney_2 * retail.toDouble()) / 100.toDouble()

                    getView()!!.setViewText(order_to_price_item5, "- ￥" + decimalFormat.format(firstDiscount), "text")
                    val i = userPayMoney_2 - firstDiscount
                    //折扣金额
                    findConfigDeduction(tv_pay_last_money, i, postType, confirmation_edit, order_to_user_item2,
                        order_to_price, tv_xiao_fei_max, et_xiao_fei)
                }

                // Nothing runs here; every result path above already calls findConfigDeduction.
                override fun onComplete() {

                }
            })
        }
    }

    /**查询单笔抵扣
     */
    @SuppressLint("SetTextI18n")
    fun findConfigDeduction(tv_pay_last_money: TextView, userPayMoney_3: Double, postType: Int, confirmation_edit: EditText,
                            order_to_user_item2: TextView, order_to_price: TextView, tv_xiao_fei_max: TextView,
                            et_xiao_fei: EditText){
        // userPayMoney_3 is the amount after the member and first-order reductions. It is sent as
        // money, with postType as object, to fetch the largest single-order deduction. Both caps
        // start at 0.0, so the empty, failure and error paths pass 0.0 for them.
        Log.e("TAG=userPayMoney_3", userPayMoney_3.toString())
        //提交
        val parse = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V2 + "/configdeductions/queryByMoney")
        val url = parse!!.newBuilder()
            .addQueryParameter("money", userPayMoney_3.toString())
            .addQueryParameter("object", postType.toString())
            .build()
        //单笔抵扣
        var deductionMax = 0.0
        //账户余额
        var balance_max = 0.0
        val decimalFormat = DecimalFormat("#0.00")
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    // A code other than "1" only shows the message; selectDeduction is not reached
                    // on this path, so the edit fields get no watchers from this call.
                    getView()?.showToast(data.message!!)
                } else {
                    // An empty body, including "{}", shows a cap of "￥0.00" and hands zero caps to
                    // selectDeduction, so any reward typed later is clamped to 0.
                    if (data.data == null || data.data == "" || data.data == "[]" || data.data == "{}") {
                        getView()!!.setViewText(tv_xiao_fei_max, "该单最多抵扣 ￥"+decimalFormat.format(deductionMax), "text")
                        selectDeduction(tv_pay_last_money, userPayMoney_3, deductionMax, balance_max, confirmation_edit,
                            order_to_user_item2,order_to_price,tv_xiao_fei_max,et_xiao_fei)
                    } else {
                        Log.e("TAG=", data.data)
                        // The object's deduction field is read with getDoubleValue, which gives 0
                        // when the field is absent. balance_max comes from the user's stored
                        // balance, and the !! throws when there is no user bean or balance.
                        val parseObject = JSONObject.parseObject(data.data)
                        deductionMax = parseObject.getDoubleValue("deduction")
                        balance_max = DataUtils.getUserBean()?.balance!!
                        //未超过
                        if (userPayMoney_3 < deductionMax){
                            deductionMax = userPayMoney_3
                        }
                        if (userPayMoney_3 < balance_max){
                            balance_max = userPayMoney_3
                        }
                        // The total and the pay button show the amount plus "allFare", which is
                        // 0.0 after a "到付" order. "lastPrice" is stored without fare, and
                        // selectDeduction runs inside the same posted Runnable, after these texts
                        // are set.
                        getView()?.runOnMain (Runnable {
                            getView()!!.setViewText(tv_xiao_fei_max, "该单最多抵扣 ￥"+decimalFormat.format(deductionMax), "text")
                            //合计
                            val lastPrice = DataUtils.datas["allFare"] as Double
                            getView()!!.setViewText(order_to_price, "￥"+decimalFormat.format(userPayMoney_3+lastPrice),"text")
                            //支付按钮的金额
                            getView()!!.setViewText(tv_pay_last_money, "￥"+decimalFormat.format(userPayMoney_3+lastPrice),"text")
                            DataUtils.datas["lastPrice"] = decimalFormat.format(userPayMoney_3) .toDouble()

                            selectDeduction(tv_pay_last_money, userPayMoney_3,deductionMax, balance_max, confirmation_edit,
                                order_to_user_item2,order_to_price,tv_xiao_fei_max,et_xiao_fei)
                        })
                    }
                }
            }

            // Failures and errors fall back to zero caps but still reach selectDeduction, so both
            // edit fields get watchers.
            override fun onFailure(msg: String) {
                if (msg == "login") {
                    getView()!!.runOnMain(Runnable {
                        getView()?.runOnMain(Runnable { getView()?.showUserLogin() })
                    })
                } else {
                    getView()?.showToast(msg)
                }
                getView()!!.setViewText(tv_xiao_fei_max, "该单最多抵扣 ￥"+decimalFormat.format(deductionMax), "text")
                selectDeduction(tv_pay_last_money, userPayMoney_3,deductionMax, balance_max, confirmation_edit,
                    order_to_user_item2,order_to_price,tv_xiao_fei_max,et_xiao_fei)
            }

            override fun onError() {
                getView()?.showErr()
                getView()!!.setViewText(tv_xiao_fei_max, "该单最多抵扣 ￥"+decimalFormat.format(deductionMax), "text")
                selectDeduction(tv_pay_last_money, userPayMoney_3, deductionMax, balance_max, confirmation_edit,
                    order_to_user_item2,order_to_price,tv_xiao_fei_max,et_xiao_fei)
            }

            override fun onComplete() {

            }
        })
    }

    /**消费赏金账户余额选择
     */
    @SuppressLint("SetTextI18n")
    fun selectDeduction(tv_pay_last_money: TextView, userPayMoney_3: Double, deduction: Double, balance_max: Double,
                        et_balance: EditText, tv_balance: TextView, order_to_price: TextView,
                        tv_xiao_fei_max: TextView, et_xiao_fei: EditText){
        //赏金最大值
        var mDeductionMax = deduction
        // The reward cap is the server deduction clamped to at least 0 and at most the user's
        // reward, e.g. 171.0 against a reward of 30.0 gives 30.0; reward!! throws when there is no
        // user bean or reward. balance and editNum below are locals captured by both watchers, so
        // each watcher subtracts the latest value the other one parsed.
        val userBean = DataUtils.getUserBean()
        //保留两位小数
        val decimalFormat = DecimalFormat("#0.00")
        if (mDeductionMax < 0) mDeductionMax = 0.0
        //赏金值
        if(mDeductionMax > userBean?.reward!!) mDeductionMax = userBean.reward

        //账户余额金额
        var balance = 0.0
        //赏金金额
        var editNum = 0.0

        //抵扣的账户余额
        et_balance.addTextChangedListener(object : TextWatcher {
            // sPre holds the last text handled. A change whose trimmed text equals it is ignored,
            // so events that only add or remove surrounding spaces do no work.
            private var sPre = ""

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (sPre.trim { it <= ' ' } != s.toString().trim { it <= ' ' }) {
                    sPre = s.toString()
                } else {
                    return
                }

                var prStr = s.toString()
                // An empty field counts as 0, so clearing it removes the balance from the total.
                if (TextUtils.isEmpty(prStr)) {
                    prStr = "0"
                }
                // Text that begins or ends with '.' is left unparsed, e.g. "12." keeps the
                // previous balance until a digit follows.
                if (prStr[prStr.length - 1] == '.' || prStr[0] == '.') {
                    return
                }
                // A value that does not parse leaves balance at its previous value.
                try {
                    balance = java.lang.Double.parseDouble(prStr)
                } catch (e: Exception) {
                }

                // The remaining goods amount, without fare: 171.0 to pay minus a balance of 50.0,
                // a reward of 30.0 and a DataUtils.carMoney of 0.0 gives 91.0, which is shown as
                // 99.00 with a fare of 8.0.
                val pricePay = userPayMoney_3 - balance - editNum - DataUtils.carMoney
                val lastPrice = DataUtils.datas["allFare"] as Double
                //合计
                getView()!!.setViewText(order_to_price, "￥"+decimalFormat.format(lastPrice+pricePay),"text")
                //支付的金额
                getView()!!.setViewText(tv_pay_last_money, "￥"+decimalFormat.format(lastPrice+pricePay),"text")
                //账户余额的值
                DataUtils.datas["balance"] = decimalFormat.format(balance).toDouble()
                // "lastPrice" is replaced on every accepted edit; calcCar, orderCar and showCar
                // read whatever was stored last.
                DataUtils.datas["lastPrice"] = decimalFormat.format(pricePay).toDouble()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        //抵扣赏金
        et_xiao_fei.addTextChangedListener(object : TextWatcher {
            // Same trimmed duplicate filter as the balance watcher, kept per listener.
            private var sPre = ""

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (sPre.trim { it <= ' ' } != s.toString().trim { it <= ' ' }) {
                    sPre = s.toString()
                } else {
                    return
                }

                var prStr = s.toString()
                if (TextUtils.isEmpty(prStr)) {
                    prStr = "0"
                }

                if (prStr[prStr.length - 1] == '.' || prStr[0] == '.') {
                    return
                }

                try {
                    editNum = prStr.toDouble()
                } catch (e: Exception) {
                }

                // Input above the cap is replaced: with a cap of 30.0, typing "50" rewrites the
                // field as "30.00". The rest of this call already uses 30.0, and when the
                // rewritten text comes back it parses to 30.0 and passes this check.
                if (editNum > mDeductionMax) {
                    editNum = if (mDeductionMax < 0) {
                        0.0
                    } else {
                        mDeductionMax
                    }
                    //输入金额超过抵扣金额时，重设输入框显示数字为最大抵扣金额。并将光标置于文本末尾。
                    getView()!!.setViewText(et_xiao_fei, "${decimalFormat.format(editNum)}", "edit")
                    // Moves the cursor to the end of the rewritten text so that further typing
                    // appends.
                    if (!TextUtils.isEmpty(et_xiao_fei.text))
                        et_xiao_fei.setSelection(et_xiao_fei.text.length)
                }

                // Same formula as the balance watcher; because both watchers read the shared
                // balance and editNum, the total always reflects both fields.
                val pricePay = userPayMoney_3 - editNum - balance - DataUtils.carMoney

                val lastPrice = DataUtils.datas["allFare"] as Double

                //合计
                getView()!!.setViewText(order_to_price, "￥"+decimalFormat.format(lastPrice+pricePay),"text")
                //支付的金额
                getView()!!.setViewText(tv_pay_last_money, "￥"+decimalFormat.format(lastPrice+pricePay),"text")
                //赏金抵扣
                DataUtils.datas["editNum"] = decimalFormat.format(editNum).toDouble()
                // Values are stored rounded to two places. calcCar and orderCar take the deduction
                // from post's arguments and read only "lastPrice" from here.
                DataUtils.datas["lastPrice"] = decimalFormat.format(pricePay).toDouble()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    /**
     * Object type of the goods, stored by initReward; showCar leaves the fare out of the amount
     * due when it is 2.
     */
    private var goodsObject = 0
    /**显示消费金
     */
    @SuppressLint("SetTextI18n")
    fun initReward(goodObject: Int, order_to_user_item1: TextView, tv_xiao_fei_all: TextView){
        // Stores goodObject and shows the user's balance and reward credit, both formatted to two
        // decimals.
        this.goodsObject = goodObject
        val userBean = DataUtils.getUserBean()
        //保留两位小数
        val decimalFormat = DecimalFormat("#0.00")
        //当前账户余额
        getView()?.setViewText(order_to_user_item1, "当前余额￥"+decimalFormat.format(userBean?.balance), "text")
        //当前消费金
        getView()?.setViewText(tv_xiao_fei_all, "当前消费金￥"+decimalFormat.format(userBean?.reward), "text")
    }

    /**
     * Address used for submission: initAddr picks a default and setAddr replaces it; calcCar reads
     * it through !! and throws while it is null.
     */
    var addr: AddrBean? = null
    /**查询快递地址
     */
    fun initAddr(){
        // Fetches the user's addresses with the API token as a query parameter.
        val api_token = DataUtils.getApi_token()

        val parse = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/addr/queryByUserId")
        val url = parse!!.newBuilder()
            .addQueryParameter("api_token", api_token)
            .build()

        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                } else {
                    // No addresses triggers noAddress and leaves addr unchanged, which is null
                    // unless it was set before.
                    if (data.data == null || data.data == "" || data.data == "[]") {
                        getView()!!.noAddress()
                    } else {
                        addrList = JSONObject.parseArray(data.data, AddrBean::class.java)
                        //设置默认地址
                        addr = addrList[0]
                        for (it in addrList) {
                            if (it.flag == 1){
                                addr = it
                                break
                            }
                        }
                        getView()!!.setChoiseAddr(addr!!)
                    }
                }
            }

            // As in the pricing requests, "login" opens the login screen and other messages become
            // toasts.
            override fun onFailure(msg: String) {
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

            }
        })
    }
    /**提交确认订单
     */
    fun post(buyType: String, payFlag: Boolean, balance: Double, deduction: Double, payListOid: Int?, goods_code: String, card_id: Int) {
        // The pay option is stored first so showCar can pass it on. A null payListOid places new
        // orders; otherwise the existing order is edited and paid again.
        confirmationRadioFlag = payFlag
        if (payListOid == null){
            calcCar(buyType, balance, deduction, goods_code, card_id)
        } else {
            orderCar(buyType, balance, deduction, payListOid)
        }
    }
    /**购物车订单
     */
    private fun orderCar(buyType: String, balance: Double, deduction: Double, payListOid: Int){
        // Pays an existing order again: oid, the raw deduction, the formatted pay amount and
        // balance, and the API token go into one JSON body. "lastPrice" must already have been
        // stored by findConfigDeduction or a watcher; when the key is missing, the cast to Double
        // throws.
        val jsonObj = JSONObject()
        jsonObj["oid"] = payListOid
        jsonObj["deduction"] = deduction
        //支付金额
        val pay_money = DataUtils.datas["lastPrice"] as Double
        Log.e("TAG=pay_money", pay_money.toString())

        //支付金额
        val decimalFormat = DecimalFormat("#0.00")
        // pay_money and balance are sent as two-decimal strings such as "91.00", while deduction
        // keeps its numeric value.
        jsonObj["pay_money"] = decimalFormat.format(pay_money)
        //余额
        jsonObj["balance"] = decimalFormat.format(balance)
        //api_token
        jsonObj["api_token"] = DataUtils.getApi_token()

        val jsonStr: String = jsonObj.toString()

        // POSTs the body to the v3 editOrder endpoint.
        ResultModel.getResultBeanByPost(
            HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/order/editOrder",
            jsonStr,
            object : BaseContract<ResultBean> {
                override fun onSuccess(data: ResultBean) {
                    Log.e("TAG==data", data.toString())
                    if (data.code != "1") {
                        getView()?.showToast(data.message!!)
                    }
                    else {
                        Log.e("TAG==data.data", data.data.toString())
                        //清除本地商品
                        if(DataUtils.datas["postCar"] != null)
                            DataUtils.datas.remove("postCar")
                        // Empty data after success stops here: no pay number is stored and showCar
                        // is not called.
                        if (data.data == null || data.data == "" || data.data == "[]") {
                        } else {
                            val parseObject = JSONObject.parseObject(data.data)
                            // The returned payno is kept in wPayNo, which showCar forwards to the
                            // payment view.
                            wPayNo = parseObject.getString("payno")
                            showCar()
                        }
                    }
                }

                override fun onFailure(msg: String) {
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

                }
            })
    }
    /**确认订单
     */
    private fun calcCar(buyType: String, balance: Double, deduction: Double, goods_code: String, card_id: Int){
        // Builds one OrderBean per seller and item object type, then uploads all of them with the
        // totals. addr must be set, since addrBean!! throws while it is null. "order_msg" and
        // "order_logistics" are maps keyed by sellerid.
        val orderObj = mutableListOf<OrderBean>()
        val addrBean = addr
        //备注
        val order_msg = DataUtils.datas["order_msg"] as MutableMap<Int, String>?
        //物流
        val order_logistics = DataUtils.datas["order_logistics"] as MutableMap<Int, String>?
        var inx = 0
        // viewMap is only counted here: the n-th pass uses orderList[n], so putView must have
        // registered one view per seller, in orderList's order. More entries than sellers make
        // orderList[inx] throw, and fewer entries skip the remaining sellers.
        viewMap.forEach {
            val filterList = orderMap[orderList[inx].sellerid]
            // fareCharged lets the seller's fare be added to at most one of that seller's orders.
            var fareCharged = false
            //循环类型  商品   赠品 首单 限时 券
            for (i in 0..5) {
                // Fields are filled in before the empty check below, which drops any group that
                // has no matching items.
                val orderBean = OrderBean()
                val details = mutableListOf<OrderDetails>()

                var price4 = 0.0
                // Collects the seller's items of this type and sums price × num, e.g. 2 × 10.0
                // plus 1 × 5.0 gives a price4 of 25.0.
                filterList?.forEach{  bean: CarBean ->

                    val detail = OrderDetails()
                    //                    0: 商品 1：赠品  2： 首单优惠  3： 限时特价  4：优惠券
                    if (bean.`object` == i){
                        //商品ID
                        detail.goodsid = bean.goodsid
                        //商品名称
                        detail.goods_name = bean.goods_name
                        //规格标识
                        detail.spec_key = bean.key_id
                        //规格名称
                        detail.spec_key_name = bean.key_name
                        //商品缩略图
                        detail.img = bean.img
                        //发货数量
                        detail.num = bean.num
                        //发货单价
                        detail.price = bean.price
                        details.add(detail)
                        val price3 = bean.price * bean.num.toDouble()
                        price4 += price3
                    }
                }
                //收货地址
                orderBean.addr = "${addrBean?.province} ${addrBean?.city} ${addrBean?.area} ${addrBean?.address}"
                //收货人
                orderBean.consignee = addrBean!!.consignee
                //收货人联系电话
                orderBean.phone = addrBean.phone
                //发货商家ID
                orderBean.sellerid = orderList[inx].sellerid
                //发货商家名称
                orderBean.seller_name = orderList[inx].seller_name
                //物流name
                if (order_logistics != null) {
                    // A logistics map without this seller defaults to "商家发货"; with no map at all,
                    // the field keeps its OrderBean value.
                    if (order_logistics[orderList[inx].sellerid] == null)
                        orderBean.logistics = "商家发货"
                    else
                        orderBean.logistics = order_logistics[orderList[inx].sellerid]!!
                }
                //用户备注
                if (order_msg != null){
                    // When "order_msg" exists it must hold a note for every seller, or the !!
                    // throws.
                    orderBean.usernote = order_msg[orderList[inx].sellerid]!!
                }
                // gid is copied only when there is a single seller.
                if (viewMap.size == 1){
                    //官方推荐渠道来源
                    orderBean.gid = orderList[inx].gid
                }

                //优惠券
                if (card_id != -1)
                    // A card_id other than -1 puts the same coupon on every order built here.
                    orderBean.coupon_id = card_id

                // Every order is created with state 1.
                orderBean.state = 1
                //渠道直接上级用户ID
                orderBean.parent_id = if (orderList[inx].parent_id == -1) 0 else orderList[inx].parent_id

                // "shopGroup" maps to 0, and "shop" maps to 1 unless the seller's first item has
                // object 2. Everything else, including "shop" with object 2, maps to 2.
                orderBean.user_type = if (buyType == "shopGroup")
                    0
                else if (buyType == "shop" && orderList[inx].`object` != 2)
                    1
                else
                    2

                //优惠码
                if (!TextUtils.isEmpty(goods_code) && orderList[inx].`object` == 4){
                    // The code goes only to sellers whose first item has object 4, and only when
                    // goods_code is not empty.
                    orderBean.card = goods_code
                }
                // Empty type groups are skipped without touching fareCharged, so the fare goes to
                // the first group of the seller that has items.
                if (details.size == 0) continue
                Log.e("TAG=cur", i.toString())
                Log.e("TAG=orderBean", orderBean.toString())
                Log.e("TAG=details", details.toString())
                orderBean.details = details
                // totalcast is the group's gross subtotal, before any discount.
                orderBean.totalcast = price4

                // "lastPrice" is the amount left after every reduction and deduction, without
                // fare; "firstPrice" is the gross goods total. Both keys must exist or the casts
                // throw.
                val carMoneyAll = DataUtils.datas["lastPrice"] as Double
                // Each group takes the share price4 / firstPrice of deduction, balance and
                // "lastPrice": with firstPrice 200.0 and price4 50.0 the share is 0.25, so a
                // deduction of 30.0 gives 7.5, a balance of 50.0 gives 12.5 and a lastPrice of
                // 91.0 gives 22.75. A firstPrice of 0 leaves the share at 0.
                val firstPrice = DataUtils.datas["firstPrice"] as Double
                //商品项目金额
                var carMoneyItem = 0.0
                //商品总金额为0，则商品项目都是0
                if (firstPrice > 0){
                    //商品项目占商品总金额
                    carMoneyItem = price4/firstPrice
                }
                //积分
                val deductionAll = deduction * carMoneyItem
                //余额
                val balanceAll = balance * carMoneyItem
                //按比例分摊的支付金额
                val carMoneyAllItem = carMoneyAll * carMoneyItem
                //保留两位小数
                val decimalFormat = DecimalFormat("#0.00")
                // Type-2 goods keep the unrounded share without fare. Only the seller's first other
                // group adds the fare of the seller's first item.
                if (i == 2){
                    orderBean.pay_money = carMoneyAllItem
                } else {
                    // For the seller's first group that is not of type 2, a share of 22.75 with a
                    // fare of 8.0 becomes 30.75; the seller's later groups get their share alone.
                    orderBean.pay_money = decimalFormat.format(carMoneyAllItem + if (fareCharged) 0.0 else orderList[inx].fare).toDouble()
                    fareCharged = true
                }
                // Each share is rounded on its own, so the orders need not add up exactly to the
                // totals: three equal shares of 10.00 become 3.33 each, 9.99 in all.
                orderBean.deduction = decimalFormat.format(deductionAll).toDouble()
                //抵扣余额
                orderBean.balance = decimalFormat.format(balanceAll).toDouble()
                // fare is written on every order of the seller, whether or not it was added to
                // that order's pay_money.
                orderBean.fare = decimalFormat.format(orderList[inx].fare).toDouble()
                orderObj.add(orderBean)
            }
            inx++
        }


        // The upload wraps all the orders with the API token, whose !! throws when there is none.
        val orderBean = OrderUploadBean()
        orderBean.data = orderObj

        orderBean.api_token = DataUtils.getApi_token()!!
        //保留两位小数
        val decimalFormat = DecimalFormat("#0.00")
        orderBean.total = OrderUploadTotalBean()
        // total_amount is the gross goods total from "firstPrice", not the amount paid;
        // total_deduction and total_balance are post's arguments rounded to two places.
        val carMoneyAll = DataUtils.datas["firstPrice"] as Double
        orderBean.total!!.total_amount = decimalFormat.format(carMoneyAll).toDouble()
        orderBean.total!!.total_deduction = decimalFormat.format(deduction).toDouble()
        orderBean.total!!.total_balance = decimalFormat.format(balance).toDouble()
        // fastjson serializes the whole bean, including the nested orders and details, into the
        // POST body.
        val jsonStr = JSONObject.toJSONString(orderBean)

        // POSTs the new orders to the v3 order/add endpoint.
        ResultModel.getResultBeanByPost(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/order/add", jsonStr, object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                //清除本地商品
                if(DataUtils.datas["postCar"] != null)
                    // The stored cart is removed before the code is checked, so a rejected submit
                    // also clears it.
                    DataUtils.datas.remove("postCar")
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                }
                else {
                    // As with editOrder, empty data leaves wPayNo unchanged and skips showCar.
                    if (data.data == null || data.data == "" || data.data == "[]") {
                    } else {
                        val parseObject = JSONObject.parseObject(data.data)
                        wPayNo = parseObject.getString("payno")
                        showCar()
                    }
                }
            }

            override fun onFailure(msg: String) {
                if (msg == "login") {
                    getView()!!.runOnMain(Runnable {
                        getView()?.runOnMain(Runnable { getView()?.showUserLogin() })
                    })
                } else {
                    getView()?.showToast(msg)
                    Log.e("TAG==jsonStr", msg)
                }
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {

            }
        })
    }

    /**
     * The amount due is "lastPrice" plus "allFare", or "lastPrice" alone when goodsObject is 2.
     * For example, 91.0 with a fare of 8.0 gives 99.0 and opens doPayShop with wPayNo and
     * confirmationRadioFlag, while any total of 0 or less goes to doNoMoneyPay with 0.0. The view
     * must implement PayView or the cast throws ClassCastException.
     */
    internal fun showCar(){
        //剩余的金额
        val lastPrice1 = DataUtils.datas["lastPrice"] as Double
        val allFare = DataUtils.datas["allFare"] as Double
        var lastPrice = lastPrice1 + allFare
        if (goodsObject == 2){
            lastPrice = lastPrice1
        }
        when {
            lastPrice > 0 -> {
                //跳转支付
                (getView()!! as PayView).doPayShop(wPayNo, lastPrice, confirmationRadioFlag)
            }
            else -> {
                //跳转支付成功
                (getView()!! as PayView).doNoMoneyPay(wPayNo, 0.0)
            }
        }
    }
    /**缓存view
     */
    private val viewMap = LinkedHashMap<Int, View>()

    /**添加view
     */
    fun putView(id: Int, view: View) {
        // Holds one view per seller for calcCar. Putting an existing id replaces its view and
        // keeps its place in the iteration order, as LinkedHashMap does on re-insertion.
        viewMap[id] = view
    }
    /**获取view
     */
    fun getView(id: Int): View? {
        // Returns null for an id that was never put.
        return viewMap[id]
    }
    /**获取地址
     */
    fun setAddr(position: Int) {
        // position must be a valid index into addrList, otherwise IndexOutOfBoundsException is
        // thrown; the chosen address is the one calcCar submits.
        addr = addrList[position]
        getView()!!.setChoiseAddr(addr!!)
    }
}
