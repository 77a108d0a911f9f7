/*
 * Drives an order confirmation screen. It groups cart items by seller and shows the price
 * breakdown. It then chains the member discount, the first-order discount and the balance
 * deduction into a final payable amount. Finally it either submits new orders or edits an existing
 * one, and hands the returned pay number to the payment view. Pricing runs as init, then
 * findFirstOrder, findConfigDeduction and selectDeduction, each passing its reduced amount to the
 * next, partly from inside network callbacks. The shared DataUtils.datas map carries state between
 * steps: init writes firstPrice, selectDeduction writes lastPrice, and orderCar, calcCar and
 * showCar read them, so post belongs after that chain has run and after an address has been
 * chosen.
 */
package com.garrolia.deyanshop.presenter

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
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
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.UserBean
import com.garrolia.deyanshop.ui.adapter.OrderToShopAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.OrderToView
import com.garrolia.deyanshop.view.PayView

import java.text.DecimalFormat

import okhttp3.HttpUrl

class ConfirmationOrderPresenter : BasePresenter<OrderToView>() {
    /**
     * Address the orders ship to; set by initAddr or setAddr and read with a non-null assertion in
     * calcCar, setAddr and initAddr.
     */
    private var addr: AddrBean? = null
    /**
     * Cart items grouped by seller id, filled in init and also handed to the list adapter; calcCar
     * reads each seller's list back from it.
     */
    private val orderMap: MutableMap<Int, MutableList<CarBean>> = mutableMapOf()
    /**
     * Holds the first cart item seen for each seller, in first-seen order, so index i here matches
     * the i-th seller group; calcCar takes the seller's id and name from these entries.
     */
    private val orderList: MutableList<CarBean> = mutableListOf()
    /**
     * Addresses returned by initAddr; setAddr indexes into it, so it stays empty until that
     * request succeeds.
     */
    private var addrList: MutableList<AddrBean> = mutableListOf()
    /**
     * Payment choice passed from post to doPayShop unchanged.
     */
    private var confirmationRadioFlag = true
    /**
     * Pay number parsed from the create or edit response; showCar sends it to the payment view.
     */
    private var wPayNo = ""
    /**
     * Views registered through putView by id; calcCar only uses how many entries there are and
     * their order, pairing the i-th entry with orderList[i].
     */
    private val viewMap: MutableMap<Int, View> = mutableMapOf()
    /**
     * Entry point for submitting, where numDou is the balance deduction the user chose. A null
     * payListOid creates new orders from the cart; a non-null one re-prices the existing order
     * with that id.
     */
    fun post(payFlag: Boolean, numDou: Double, payListOid: Int?) {
        confirmationRadioFlag = payFlag
        if (payListOid == null) {
            calcCar(numDou)
        } else {
            //修改支付
            orderCar(numDou, payListOid)
        }
    }

    /**
     * Edits an existing order. It sends the order id, the deduction and lastPrice, rounded to two
     * decimals as a string. On a success code it drops the cached cart and starts payment with the
     * returned pay number.
     */
    private fun orderCar(numDou: Double, payListOid: Int) {

        val jsonObj = JSONObject()
        jsonObj["oid"] = payListOid
        jsonObj["deduction"] = numDou
        // This needs selectDeduction to have stored lastPrice first, since the value is cast
        // straight to Double.
        val totalMoney1 = DataUtils.datas["lastPrice"] as Double
        Log.e("TAG=pay_money", totalMoney1.toString())
        // The pattern #0.00 keeps at least one integer digit and exactly two decimals, so 123.4
        // becomes 123.40 and 0.5 becomes 0.50.
        val df = DecimalFormat("#0.00")
        jsonObj["pay_money"] = df.format(totalMoney1)
        jsonObj["api_token"] = DataUtils.datas["api_token"] as String
        ResultModel.getResultBeanByPost(HttpUtils.BASE_NEW_URL + "/order/editOrder", jsonObj.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                Log.e("TAG==data", data.toString())
                // Any code other than "1" is treated as a rejection, and only its message is
                // shown.
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                } else {
                    Log.e("TAG==data.data", data.data.toString())
                    //刷新购物车
                    if (DataUtils.datas["postCar"] != null) {
                        DataUtils.datas.remove("postCar")
                    }
                    //调起支付
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val jsonObject = JSONObject.parseObject(data.data)
                        wPayNo = jsonObject.getString("payno")
                        showCar()
                    }
                }
            }

            override fun onFailure(msg: String) {
                getView()?.showToast(msg)
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {
            }

        })
    }

    /**
     * Builds one upload order per seller and per item type, then posts them all in a single
     * request to /order/add.
     */
    private fun calcCar(numDou: Double) {
        val orderUpload: MutableList<OrderBean> = mutableListOf()
        val user_addr = addr
        // Optional per-seller maps of notes and delivery methods, keyed by seller id; either may
        // be absent from DataUtils.datas.
        val msgMap = DataUtils.datas["order_msg"] as MutableMap<Int, Any>?
        val logisticsMap = DataUtils.datas["order_logistics"] as MutableMap<Int, Any>?
        //不分开门店按门店分单
        Log.e("TAG=orderMap", orderMap.toString())
        Log.e("TAG=orderList", orderList.toString())
        // Loops once per registered view. The entry itself is unused; index i selects
        // orderList[i], so viewMap must hold no more entries than orderList has sellers.
        for ((i, entry) in viewMap.entries.withIndex()) {
            //所有订单详情 bean
            var orderBean: OrderBean
            //shopList 同一商店商品列表
            val shopList = orderMap[orderList[i].sellerid]
            Log.e("TAG=i", i.toString())
            Log.e("TAG=sellerid", orderList[i].sellerid.toString())
            Log.e("TAG=shopList", shopList.toString())
            // Splits each seller into up to two orders: cur 1 collects items whose object field is
            // 1, cur 2 those whose field is 2, and cur is stored as user_type. Items with any
            // other value land in neither order.
            for (cur in 1..2) {
                orderBean = OrderBean()
                val details: MutableList<OrderDetails>
                details = mutableListOf()
                var price = 0.0
                if (shopList != null) {
                    for (carBean in shopList) {
                        val detail = OrderDetails()
                        if (carBean.`object` == cur) {
                            detail.goodsid = carBean.goodsid
                            detail.goods_name = carBean.goods_name
                            detail.spec_key = carBean.key_id
                            detail.spec_key_name = carBean.key_name
                            detail.img = carBean.img
                            detail.num = carBean.num
                            detail.price = carBean.price
                            details.add(detail)
                            // Sums the goods total for this split, excluding fare; two items at
                            // 15.0 and one at 50.0 give 80.0.
                            price += carBean.price * carBean.num
                        }
                    }
                }
                // The address fields are joined with spaces. user_addr is asserted non-null just
                // below, so an address must be chosen before submitting.
                orderBean.addr = "${user_addr?.province} ${user_addr?.city} ${user_addr?.area} ${user_addr?.address}"
                orderBean.consignee = user_addr!!.consignee
                orderBean.phone = user_addr!!.phone
                orderBean.no = ""
                orderBean.sellerid = orderList[i].sellerid
                orderBean.seller_name = orderList[i].seller_name

                //物流方式
                if (logisticsMap != null) {
                    // A seller with no chosen method gets the fixed default label; when the whole
                    // map is absent, logistics is left unset.
                    if (logisticsMap[orderList[i].sellerid] == null) {
                        orderBean.logistics = "商家发货"
                    } else {
                        orderBean.logistics = logisticsMap[orderList[i].sellerid] as String
                    }
                }
                //订单内容留言
                if (msgMap != null) {
                    orderBean.usernote = msgMap[orderList[i].sellerid] as String
                }
                orderBean.state = 1
                orderBean.user_type = cur
                // Splits with no matching items are skipped, so a seller yields zero, one or two
                // orders.
                if (details.size != 0) {
                    Log.e("TAG=cur", cur.toString())
                    Log.e("TAG=orderBean", orderBean.toString())
                    Log.e("TAG=details", details.toString())
                    orderBean.details = details
                    orderBean.totalcast = price
                    //实付余额 = 总共的剩余差额 * 实付金额 / 总价
                    val totalMoney1 = DataUtils.datas["lastPrice"] as Double
                    //订单支付前总价
                    val totalMoney2 = DataUtils.datas["firstPrice"] as Double
                    // Each order gets a share of the final amount in proportion to its goods
                    // total. With firstPrice 200.00, lastPrice 150.00 and price 80.0, this share
                    // is 60.00.
                    val userPayMoney = (totalMoney1 * price) / totalMoney2
                    Log.e("TAG=money", userPayMoney.toString())
                    val df = DecimalFormat("#0.00")
                    Log.e("TAG=df.format", df.format(userPayMoney))
                    orderBean.pay_money = df.format(userPayMoney).toDouble()
                    //抵扣金额
                    val deduction1 = (numDou * price) / totalMoney2
                    orderBean.deduction = df.format(deduction1).toDouble()
                    orderUpload.add(orderBean)
                }
            }
        }
        // All orders, including both splits of every seller, go up together in one body with the
        // token.
        val bean = OrderUploadBean()
        bean.data = orderUpload
        bean.api_token = DataUtils.datas["api_token"] as String
        val jsonStr = JSONObject.toJSONString(bean)
        Log.e("TAG==jsonStr", jsonStr.toString())
        ResultModel.getResultBeanByPost(HttpUtils.BASE_NEW_URL + "/order/add", jsonStr.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                //刷新购物车
                if (DataUtils.datas["postCar"] != null) {
                    DataUtils.datas.remove("postCar")
                }
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                } else {
                    Log.e("TAG==data.data", data.data.toString())
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val jsonObject = JSONObject.parseObject(data.data)
                        wPayNo = jsonObject.getString("payno")
                        showCar()
                    }
                }
            }

            override fun onFailure(msg: String) {
                getView()?.showToast(msg)
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }

        })
    }

    /**
     * Starts payment only when lastPrice is above zero; an order deducted down to nothing gets no
     * payment call here. The view must implement PayView for the cast to hold.
     */
    private fun showCar() {
        val totalMoney = DataUtils.datas["lastPrice"] as Double
        if (totalMoney > 0) {
            (getView() as PayView).doPayShop(wPayNo, totalMoney, confirmationRadioFlag)
        }
    }

    /**
     * Groups the cart by seller and sizes the list to fit all rows. It then shows the totals and
     * the member discount, and starts the discount chain with the amount left after the member
     * discount.
     */
    fun init(
        postCar: Map<Int, CarBean>, order_to_list: ListView, order_to_price: TextView, order_to_price_item1: TextView, order_to_price_item2: TextView, order_to_price_item4: TextView, confirmation_order_member_txt: TextView, confirmation_order_first_txt: TextView, order_to_price_item5: TextView, order_to_user_item2: TextView, confirmation_edit: EditText, order_to_price_item3: TextView
    ) {

        //总钱
        var price = 0.0
        //总运费
        var weight = 0.0
        // The first item of each seller creates its group and is added to orderList; later items
        // only join the group. The totals sum price times count and fare times count over every
        // item.
        for (entry in postCar) {
            if (orderMap[entry.value.sellerid] == null) {
                orderMap[entry.value.sellerid] = mutableListOf(entry.value)
                orderList.add(entry.value)
            } else {
                orderMap[entry.value.sellerid]?.add(entry.value)
            }
            price += entry.value.price * entry.value.num
            weight += entry.value.fare * entry.value.num
        }

        val view1 = getView()!!
        view1.runOnMain(object : Runnable {
            override fun run() {
                //填充商品列表
                val adapter = OrderToShopAdapter(getView()!!.context, orderMap, orderList, getView()!!)
                order_to_list.adapter = adapter
                //重新填充长度
                val count = adapter.count
                var countTotal1 = 0
                if (count - 1 >= 0) {
                    for (i in 0..(count - 1)) {
                        var mView: View = adapter.getView(i, null, order_to_list)
                        // measure(0, 0) passes an unspecified size spec of zero, so each row
                        // reports its natural height.
                        mView.measure(0, 0)
                        countTotal1 += mView.measuredHeight
                    }
                }
                val layoutParams = order_to_list.layoutParams
                layoutParams.height = countTotal1
                order_to_list.layoutParams = layoutParams
            }

        })

        //付款金额
        val df = DecimalFormat("#0.00")
        // Stores firstPrice as the goods total before any discount, rounded to two decimals;
        // calcCar divides by it.
        DataUtils.datas["firstPrice"] = df.format(price).toDouble()
        //支付总额
        getView()!!.setViewText(order_to_price, "￥" + df.format(price) + "元", "text")
        getView()!!.setViewText(order_to_price_item1, "￥" + df.format(price) + "元", "text")
        //运费
        getView()!!.setViewText(order_to_price_item2, "￥" + df.format(weight) + "元", "text")
        //会员减惠
        val userBean = DataUtils.userBean as UserBean
        // The member discount is taken on price minus fare, and discount is the percent still
        // paid. With price 200, fare 20 and discount 90, the base is 180 and the reduction is 180
        // × 10 / 100 = 18; the label shows 9.0.
        val userPayMoney = price - weight
        val userDiscount = 100 - userBean.userIntrests!!.discount
        val disMoney = userPayMoney * userDiscount / 100
        getView()!!.setViewText(order_to_price_item4, "- ￥" + df.format(disMoney) + "元", "text")
        getView()!!.setViewText(confirmation_order_member_txt, userBean.userIntrests!!.lv.toString() + "会员 " + (userBean.userIntrests!!.discount.toFloat() / 10).toString() + "折", "text")

        //首次进行查询折上折
        Log.e("TAG=userPayMoney_1", userPayMoney.toString())
        // In that example, 180 minus 18, which is 162, goes on to the first-order step.
        findFirstOrder(confirmation_order_first_txt, order_to_price_item5, userPayMoney - disMoney, order_to_user_item2, confirmation_edit, order_to_price_item3, order_to_price)
    }

    /**
     * Applies a first-order percent discount when retail_first is 0; every path, including
     * failures, then passes the remaining amount to findConfigDeduction. The percent comes from
     * the server's value field. With 162 and a value of 5, the reduction is 8.10, leaving 153.90.
     */
    fun findFirstOrder(
        confirmation_order_first_txt: TextView, order_to_price_item5: TextView, userPayMoney_2: Double, order_to_user_item2: TextView, confirmation_edit: EditText, order_to_price_item3: TextView, order_to_price: TextView
    ) {
        Log.e("TAG=userPayMoney_2", userPayMoney_2.toString())
        val userBean = DataUtils.userBean as UserBean
        val df = DecimalFormat("#0.00")
        //首次折扣比例
        var firstDescribe = 0
        if (userBean.retail_first == 0) {
            val httpBuilder: HttpUrl.Builder = HttpUrl.parse(HttpUtils.BASE_NEW_URL + "/config/queryFirstOrder")!!.newBuilder()
            val url = httpBuilder.build()
            ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
                override fun onSuccess(data: ResultBean) {
                    // On a rejection code, the item5 label is not updated and the unreduced amount
                    // goes on.
                    if (data.code != "1") {
                        getView()?.showToast(data.message!!)
                        findConfigDeduction(userPayMoney_2, order_to_user_item2, confirmation_edit, order_to_price_item3, order_to_price)
                    } else {
                        if (data.data != null && data.data != "" && data.data != "[]") {
                            Log.e("TAG=", data.data)
                            val fromJson = JSONObject.parseObject(data.data)
                            val value = fromJson.getString("value")
                            // Expects value to be an integer string, which is read as a percent of
                            // the amount.
                            firstDescribe = value.toInt()
                            //优惠金额
                            val disMoney1 = userPayMoney_2 * firstDescribe / 100
                            val userPayMoney_3 = userPayMoney_2 - disMoney1
                            getView()!!.setViewText(order_to_price_item5, "- ￥" + df.format(disMoney1) + "元", "text")
                            findConfigDeduction(userPayMoney_3, order_to_user_item2, confirmation_edit, order_to_price_item3, order_to_price)
                        } else {
                            findConfigDeduction(userPayMoney_2, order_to_user_item2, confirmation_edit, order_to_price_item3, order_to_price)
                        }
                    }
                }

                override fun onFailure(msg: String) {
                    Log.e("TAG=", "onFailure")
                    getView()?.showToast(msg)
                    //优惠金额
                    val disMoney1 = userPayMoney_2 * firstDescribe / 100
                    getView()!!.setViewText(order_to_price_item5, "- ￥" + df.format(disMoney1) + "元", "text")
                    val userPayMoney_3 = userPayMoney_2 - disMoney1
                    findConfigDeduction(userPayMoney_3, order_to_user_item2, confirmation_edit, order_to_price_item3, order_to_price)
                }

                override fun onError() {
                    Log.e("TAG=", "onError")
                    //优惠金额
                    val disMoney1 = userPayMoney_2 * firstDescribe / 100
                    getView()!!.setViewText(order_to_price_item5, "- ￥" + df.format(disMoney1) + "元", "text")
                    val userPayMoney_3 = userPayMoney_2 - disMoney1
                    findConfigDeduction(userPayMoney_3, order_to_user_item2, confirmation_edit, order_to_price_item3, order_to_price)
                }

                override fun onComplete() {
                }
            })
        } else {
            //非首次直接 gone折扣
            confirmation_order_first_txt.visibility = View.GONE
            // For a returning customer both discount views are hidden; with firstDescribe at 0 the
            // amount passes on unchanged.
            order_to_price_item5.visibility = View.GONE
            val disMoney1 = userPayMoney_2 * firstDescribe / 100
            getView()!!.setViewText(order_to_price_item5, "- ￥" + df.format(disMoney1) + "元", "text")
            val userPayMoney_3 = userPayMoney_2 - disMoney1
            findConfigDeduction(userPayMoney_3, order_to_user_item2, confirmation_edit, order_to_price_item3, order_to_price)
        }

    }

    /**
     * Asks the server for the largest balance deduction allowed for the current amount, shows it,
     * and passes it to selectDeduction. A cap greater than the amount itself is reset to 0, so an
     * amount of 40 with a cap of 50 allows no deduction. Failure and error use a cap of 0; a
     * rejection code only shows its message and does not reach selectDeduction.
     */
    fun findConfigDeduction(
        userPayMoney_3: Double, order_to_user_item2: TextView, confirmation_edit: EditText, order_to_price_item3: TextView, order_to_price: TextView
    ) {
        Log.e("TAG=userPayMoney_3", userPayMoney_3.toString())
        //查询额度抵扣
        val httpBuilder: HttpUrl.Builder = HttpUrl.parse(HttpUtils.BASE_NEW_URL + "/configdeductions/queryByMoney")!!.newBuilder()
        // Sends the amount as unrounded Double text, not in the two-decimal form shown on screen.
        httpBuilder.addQueryParameter("money", userPayMoney_3.toString())
        val url = httpBuilder.build()
        var deduction = 0.0
        val df = DecimalFormat("#0.00")
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                } else {
                    // Here "{}" also counts as empty, and then the cap stays 0.
                    if (data.data != null && data.data != "" && data.data != "[]" && data.data != "{}") {
                        val fromJson = JSONObject.parseObject(data.data)
                        deduction = fromJson.getDoubleValue("deduction")
                        if (userPayMoney_3 < deduction) {
                            deduction = 0.0
                        }
                        getView()!!.setViewText(order_to_user_item2, "订单最多抵扣 ￥" + df.format(deduction) + "元", "text")
                        selectDeduction(userPayMoney_3, deduction, confirmation_edit, order_to_price_item3, order_to_price)
                    } else {
                        getView()!!.setViewText(order_to_user_item2, "订单最多抵扣 ￥" + df.format(deduction) + "元", "text")
                        selectDeduction(userPayMoney_3, deduction, confirmation_edit, order_to_price_item3, order_to_price)
                    }
                }
            }

            override fun onFailure(msg: String) {
                getView()?.showToast(msg)
                getView()!!.setViewText(order_to_user_item2, "订单最多抵扣 ￥" + df.format(deduction) + "元", "text")
                selectDeduction(userPayMoney_3, deduction, confirmation_edit, order_to_price_item3, order_to_price)
            }

            override fun onError() {
                getView()?.showErr()
                getView()!!.setViewText(order_to_user_item2, "订单最多抵扣 ￥" + df.format(deduction) + "元", "text")
                selectDeduction(userPayMoney_3, deduction, confirmation_edit, order_to_price_item3, order_to_price)
            }

            override fun onComplete() {
            }
        })

    }

    /**
     * Clamps the cap to between 0 and the user's balance. It then tracks the amount typed into the
     * deduction field, keeping the displayed final price and lastPrice equal to the amount minus
     * the typed value.
     */
    fun selectDeduction(
        userPayMoney_3: Double, deduction: Double, confirmation_edit: EditText, order_to_price_item3: TextView, order_to_price: TextView
    ) {
        //指定额度抵率
        val userBean = DataUtils.userBean as UserBean
        val df = DecimalFormat("#0.00")
        var rewardDeduction = deduction
        if (rewardDeduction < 0) rewardDeduction = 0.0
        // With a cap of 50 and a balance of 30, at most 30 can be deducted.
        if (rewardDeduction > userBean.reward) rewardDeduction = userBean.reward.toDouble()
        var editNum = 0.0
        // Updates lastPrice on every edit, so the value last typed is the one post later reads.
        confirmation_edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty text counts as 0; text starting or ending with a dot is skipped until the
                // number is completed.
                var text = s.toString()
                if (text == "") {
                    text = "0"
                }
                if (text.last() != '.' && text.first() != '.') {
                    editNum = text.toDouble()
                    // A value over the cap is cut to the cap and written back to the field. Typing
                    // 40 with a cap of 30 shows 30.0, and an amount of 153.90 then gets a final
                    // price of 123.90.
                    if (editNum > rewardDeduction) {
                        editNum = rewardDeduction
                        getView()!!.setViewText(confirmation_edit, rewardDeduction.toString(), "edit")
                    }
                    getView()!!.setViewText(order_to_price_item3, "- ￥" + df.format(editNum) + "元", "text")
                    val lastPrice = userPayMoney_3 - editNum
                    getView()!!.setViewText(order_to_price, "￥" + df.format(lastPrice) + "元", "text")
                    Log.e("TAG=userPayMoney_4", lastPrice.toString())
                    // Stored rounded to two decimals; this is the lastPrice that orderCar, calcCar
                    // and showCar read.
                    DataUtils.datas["lastPrice"] = df.format(lastPrice).toDouble()
                    Log.e("TAG=lastPrice", df.format(lastPrice).toDouble().toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // Before any typing editNum is 0, so lastPrice starts as the full amount passed in.
        val lastPrice = userPayMoney_3 - editNum
        getView()!!.setViewText(order_to_price, "￥" + df.format(lastPrice) + "元", "text")
        Log.e("TAG=userPayMoney_4", lastPrice.toString())
        DataUtils.datas["lastPrice"] = df.format(lastPrice).toDouble()
        Log.e("TAG=lastPrice", df.format(lastPrice).toDouble().toString())
    }

    /**
     * Shows the user's balance to two decimals; it is the same reward value that caps the
     * deduction in selectDeduction.
     */
    fun initReward(order_to_user_item1: TextView) {
        val userBean = DataUtils.userBean as UserBean
        val df = DecimalFormat("#0.00")
        getView()!!.setViewText(order_to_user_item1, "当前余额￥" + df.format(userBean.reward.toFloat()) + "元", "text")
    }

    /**
     * Loads the user's addresses and picks the first one with flag 1, or else the first in the
     * list, and shows it; an empty result tells the view there is no address. The token comes from
     * DataUtils.api_token, not from the api_token entry of DataUtils.datas used by the order
     * requests.
     */
    fun initAddr() {
        val api_token = DataUtils.api_token as String
        val httpBuilder: HttpUrl.Builder = HttpUrl.parse(HttpUtils.BASE_NEW_URL + "/addr/queryByUserId")!!.newBuilder()
        httpBuilder.addQueryParameter("api_token", api_token)
        val url = httpBuilder.build()
        ResultModel.getResultBeanByGet(url.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code != "1") {
                    getView()?.showToast(data.message!!)
                } else {
                    if (data.data == null || data.data == "" || data.data == "[]") {
                        getView()!!.noAddress()
                    } else {
                        addrList = JSONObject.parseArray(data.data, AddrBean::class.java)
                        addr = addrList!![0]
                        for (addrBean in addrList) {
                            if (addrBean.flag == 1) {
                                addr = addrBean
                                break
                            }
                        }
                        getView()!!.setChoiseAddr(addr!!)
                    }
                }
            }

            override fun onFailure(msg: String) {
                getView()?.showToast(msg)
            }

            override fun onError() {
                getView()?.showErr()
            }

            override fun onComplete() {
            }
        })
    }


    /**
     * Registering the same id again replaces the view, so viewMap counts distinct ids.
     */
    fun putView(id: Int, view: android.view.View) {
        viewMap[id] = view
    }

    /**
     * Overloads the view getter by id and returns null for an id never registered.
     */
    fun getView(id: Int): android.view.View? {
        return viewMap[id]
    }

    /**
     * position indexes addrList as loaded by initAddr and must fall within it.
     */
    fun setAddr(position: Int) {
        this.addr = addrList[position]
        getView()!!.setChoiseAddr(addr!!)
    }

}
