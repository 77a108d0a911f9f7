/*
 * Reads the order line, type, buyer type, amount paid and any earlier application from the extras,
 * then init sets the form up for the type, fills the product row, works out the refund cap and
 * prefills from the earlier application. handIn checks the amount against that cap, builds the URL
 * and JSON body from the form, and keeps the button disabled while the post runs. Callbacks arrive
 * on a network thread, so they change the UI only through setViewEnable, showToast and runOnMain,
 * which post to the main thread.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.SaleDetailBean
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils

import kotlinx.android.synthetic.main.activity_sales_money_back.*

import okhttp3.HttpUrl

/**
 * The after-sale application form. ApplySaleActivity opens it with the chosen type, and
 * SalesMoneyBackDetailActivity opens it for "修改申请" with the current application as "saleBean",
 * which prefills the form. Submitting posts aftersales/add and closes back to the order.
 */
class SalesMoneyBackActivity : BaseActivity() {
    /**
     * Picks the title, the visible rows and which fields go in the body; a value outside 1 to 3
     * leaves the title and rows as the layout has them.
     */
    private var type: Int = 1//1 退货退款 2 仅退款 3 仅换货
    /**
     * When this is null, maxMoney stays 0 and handIn returns without submitting.
     */
    private var orderBean: OrderDetails? = null
    private var user_type = 1//身份
    /**
     * 0 means no amount was sent, so the cap falls back to price times number.
     */
    private var pay_money = 0.0//该商品实付金额
    private var saleBean: SaleDetailBean? = null
    /**
     * The cap that handIn checks and tv_money_max shows.
     */
    private var maxMoney = 0.0
    /**
     * The selected position is sent as reason, and a saved reason selects the same position, so
     * reordering this array changes what earlier applications show.
     */
    val arr: Array<String> = arrayOf("拍错/多拍", "收到商品少件/破损/污渍等", "内容与描述不符", "卖家发错货", "盗版或者假货", "质量问题", "其他")
    /**
     * The selected position is sent as product_status, for refund only.
     */
    val productStatus: Array<String> = arrayOf("未收到货", "已收到货")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_money_back)
        val bundle = intent.extras
        if (bundle != null) {
            type = bundle.getInt("type", 1)
            orderBean = bundle.getSerializable("order") as OrderDetails?
            user_type = bundle.getInt("user_type", 1)
            pay_money = bundle.getDouble("pay_money", 0.0)
            saleBean = bundle.getSerializable("saleBean") as SaleDetailBean?
        }
        // Runs after the extras are read, because it branches on type and orderBean.
        init()
    }

    private fun init() {
        // The goods-status row shows only for refund only, and the amount row is hidden for
        // exchange, as on the detail screen.
        when (type) {
            1 -> {
                tv_title.text = "退货退款"
                rl_product_transport_status.visibility = View.GONE
            }
            2 -> {
                tv_title.text = "仅退款"
                rl_product_transport_status.visibility = View.VISIBLE
            }
            3 -> {
                tv_title.text = "仅换货"
                rl_product_transport_status.visibility = View.GONE
                rl_product_money.visibility = View.GONE
            }
        }
        back.setOnClickListener { finish() }
        // The adapters are set before the prefill below, so setSelection has items to pick from.
        spinner_cause.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arr)
        spinner_status.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, productStatus)

        val bean = orderBean
        if (bean != null) {
            val imgUrl = "${HttpUtils.BASE_IMG_URL}/${bean.img}?${HttpUtils.BASE_IMG_CONFIG_600}"
            setImageViewUrlImage(imgUrl, img_product)
            tv_product_name.text = bean.goods_name
            tv_product_num.text = "x${bean.num}"
            tv_product_size.text = bean.spec_key_name
            // The most that can be refunded is what was paid for this line; without that amount
            // (the order detail screen sends none) it is the line's price times its number.
            maxMoney = if (pay_money > 0) pay_money else bean.price * bean.num
        }
        // Example: with pay_money 0, price 19.9 and num 2, maxMoney is 39.8, shown as 最多可退￥39.80
        // and prefilled as 39.80.
        tv_money_max.text = "最多可退￥${String.format("%.2f", maxMoney)}"
        et_return_money.setText(String.format("%.2f", maxMoney))

        // Editing an application starts from what was sent before.
        val sale = saleBean
        if (sale != null) {
            val reason = sale.reason
            // A saved index outside the array is skipped, so setSelection never gets an invalid
            // position.
            if (reason != null && reason >= 0 && reason < arr.size) {
                spinner_cause.setSelection(reason)
            }
            if (sale.product_status >= 0 && sale.product_status < productStatus.size) {
                spinner_status.setSelection(sale.product_status)
            }
            // An empty saved amount keeps the prefilled cap.
            if (!TextUtils.isEmpty(sale.amount)) {
                et_return_money.setText(sale.amount)
            }
            et_sales_description.setText(sale.explanation)
        }

        btn_hand_in.setOnClickListener { handIn() }
    }

    /**
     * 提交售后申请: the same call and body as SalesMoneyBackDetailActivity.handIn, filled from the
     * form.
     */
    private fun handIn() {
        val order = orderBean ?: return
        val money = et_return_money.text.toString().trim()
        // An exchange sends no amount, so it is not checked.
        if (type != 3) {
            val amount = money.toDoubleOrNull()
            if (amount == null || amount <= 0) {
                showToast("请输入退款金额")
                return
            }
            // The 0.001 margin absorbs floating-point error: with a cap of 39.8, 39.80 passes and
            // 39.81 is refused.
            if (amount > maxMoney + 0.001) {
                showToast("退款金额不能超过￥${String.format("%.2f", maxMoney)}")
                return
            }
        }
        // The query's oid is order.id, while the body's order_id is order.orderid.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/aftersales/add")!!
            .newBuilder()
            .addQueryParameter("api_token", DataUtils.api_token)
            .addQueryParameter("oid", order.id.toString())
            .build().toString()
        val obj = JSONObject()
        obj["api_token"] = DataUtils.api_token
        obj["order_id"] = order.orderid
        obj["order_type"] = user_type
        obj["product_id"] = order.goodsid
        obj["type"] = type
        // product_status is sent only when its row is visible.
        if (type == 2) {
            obj["product_status"] = spinner_status.selectedItemPosition
        }
        obj["reason"] = spinner_cause.selectedItemPosition
        if (type != 3) {
            obj["amount"] = money
        }
        obj["explanation"] = et_sales_description.text.toString().trim()
        // The images of the application being edited are sent again.
        if (saleBean?.image != null && saleBean?.image!!.size > 0) {
            obj["image"] = saleBean?.image
        }
        // Blocks a second submit; each failure path turns the button back on, and success closes
        // the screen.
        btn_hand_in.isEnabled = false
        ResultModel.getResultPostBeanByPost(url, obj.toString(),
            object : BaseContract<ResultPostBean> {
                override fun onFailure(msg: String) {
                    setViewEnable(btn_hand_in, true)
                    // The message "login" means the session has lapsed, so the login screen opens
                    // instead of a toast.
                    if (msg == "login") {
                        runOnMain(Runnable { showUserLogin() })
                    } else {
                        showToast(msg)
                    }
                }

                override fun onSuccess(bean: ResultPostBean) {
                    // Any code other than "1" is a refusal, whose message is shown.
                    if (bean.code != "1") {
                        setViewEnable(btn_hand_in, true)
                        showToast(bean.message!!)
                        return
                    } else {
                        // The toast and finish run together on the main thread.
                        runOnMain(Runnable {
                            showToast(bean.message!!)
                            finish()
                        })
                    }
                }

                override fun onError() {
                    setViewEnable(btn_hand_in, true)
                    showErr()
                }

                override fun onComplete() {

                }
            })
    }
}
