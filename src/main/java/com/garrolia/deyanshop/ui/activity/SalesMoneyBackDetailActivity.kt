/*
 * Shows the detail of one after-sale request for an order item and lets the buyer act on its
 * latest state. onCreate reads the intent extras, init sets the title from type, and initData
 * fills the product views and attaches both adapters. Each onResume calls initDetail, which
 * fetches the detail by GET, parses it into saleDetailBean and hands it to showUI. showUI takes
 * the last record after reversal and, from its status, labels and wires the two bottom buttons.
 * The buttons cancel the request, confirm receipt, post return-shipment details from a dialog, or
 * open the edit or reapply screen, and each successful in-place action either finishes or fetches
 * the detail again.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BaseRecyclerAdapter
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.SaleDetailBean
import com.garrolia.deyanshop.model.bean.SaleDetailItemBean
import com.garrolia.deyanshop.ui.adapter.PublishCommentChildAdapter
import com.garrolia.deyanshop.ui.adapter.SaleBackDetailAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils

import kotlinx.android.synthetic.main.activity_money_back_detail.*

import okhttp3.HttpUrl

import org.json.JSONArray

class SalesMoneyBackDetailActivity : BaseActivity() {
    /**
     * Takes 1, 2 or 3 to pick the title and the visible sections in init. showUI overwrites it
     * with the server's value, and that value is what the edit and reapply screens receive.
     */
    private var type: Int = 1
    private var orderBean: OrderDetails? = null
    /**
     * Every request identifies the after-sale record by this id. It stays 0 when the extra is
     * absent.
     */
    private var sale_id = 0//售后id
    private var user_type = 1//身份
    /**
     * Nullable, but only ever assigned non-null values, so the button handlers unwrap it with !!.
     */
    private var pay_money: Double? = 0.0//订单总金额
    private var saleDetailAdapter: SaleBackDetailAdapter? = null
    /**
     * Null until the first detail response with a non-empty payload is parsed. Each later response
     * replaces it with a fresh object.
     */
    var saleDetailBean: SaleDetailBean? = null
    private var adapterHistory: PublishCommentChildAdapter? = null
    /**
     * Indexed directly by the server's reason, so reason must be 0 to 6.
     */
    val arr: Array<String> = arrayOf("拍错/多拍", "收到商品少件/破损/污渍等", "内容与描述不符", "卖家发错货", "盗版或者假货", "质量问题", "其他")
    /**
     * Indexed by the latest record's status, so a status outside 0 to 7 throws in showUI.
     */
    val saleStatus: Array<String> = arrayOf("撤销售后", "售后中", "拒绝售后", "待退货", "待商家收货", "商家已发货", "待退款", "完成售后")
    /**
     * The order here matters because the request sends the selected position plus one, not the
     * name.
     */
    val companyNo: Array<String> = arrayOf("顺丰", "申通", "圆通", "中通", "国通", "韵达", "百世", "天天", "德邦", "邮政")

    /**
     * Starts at 1, the same value the first company in companyNo gives.
     */
    private var spinnerType: Int? = 1
    /**
     * Built once on first use and kept, so it is reused for later shipments.
     */
    private var dialog: Dialog? = null
    /**
     * Created by showLoadingDialog on first use and re-shown afterwards instead of rebuilt.
     */
    var loadingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_money_back_detail)
        // Extras are read only when a bundle exists; without one every field keeps its declared
        // default.
        val bundle = intent.extras
        if (bundle != null) {
            type = bundle.getInt("type", 1)
            // The non-null cast requires an "order" extra whenever any extras are passed.
            orderBean = bundle.getSerializable("order") as OrderDetails
            sale_id = bundle.getInt("sale_id", 0)
            user_type = bundle.getInt("user_type", 0)
            pay_money = bundle.getDouble("pay_money", 0.00)
        }
        // init must run after setContentView, because the synthetic view properties need the
        // inflated layout.
        init()
    }

    private fun init() {
        tv_title.text = "申请售后"
        // Any other value keeps the generic title set just above and leaves both sections as the
        // layout defines them.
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

        initData()
    }

    private fun initData() {
        // Without an order this returns early, so neither recycler gets an adapter and showUI's
        // safe calls on the adapters do nothing.
        val bean = orderBean ?: return
        val imgUrl = "${HttpUtils.BASE_IMG_URL}/${bean.img}?${HttpUtils.BASE_IMG_CONFIG_600}"
        setImageViewUrlImage(imgUrl, img_product)
        tv_product_name.text = bean.goods_name
        tv_product_num.text = "x${bean.num}"
        tv_product_size.text = bean.spec_key_name
        // Starts empty; showUI fills it from the detail's image list.
        adapterHistory = PublishCommentChildAdapter(this, ArrayList())
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recycler_img.layoutManager = layoutManager
        recycler_img.adapter = adapterHistory
        adapterHistory?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                val bundle = Bundle()
                // Reads the adapter's current data at tap time, so taps follow any later setData.
                bundle.putString("imgPath", adapterHistory!!.getData()[pos])
                openActivity(ImageActivity::class.java, bundle)
            }
        })
        // saleDetailBean is normally still null here because the detail has not been fetched yet.
        // showUI passes the real bean later through setBean.
        saleDetailAdapter = SaleBackDetailAdapter(this, ArrayList<SaleDetailItemBean>(), saleDetailBean)
        val layoutManager1 = LinearLayoutManager(this)
        // LinearLayout.VERTICAL has the same value as LinearLayoutManager.VERTICAL, so this gives
        // a vertical list.
        layoutManager1.orientation = LinearLayout.VERTICAL
        recycler.layoutManager = layoutManager1
        recycler.adapter = saleDetailAdapter
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume refreshes the screen after returning from ImageActivity or any
        // other screen opened from here.
        initDetail()
    }

    /**
     * 售后详情
     */
    fun initDetail() {
        // With a null orderBean, the safe-call toString yields the text "null" for oid and gid.
        val url = HttpUrl.parse("${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V3}/aftersales/AfterSaleDetail")!!
            .newBuilder()
            .addQueryParameter("api_token", DataUtils.api_token)
            .addQueryParameter("oid", orderBean?.orderid.toString())
            .addQueryParameter("gid", orderBean?.goodsid.toString())
            .addQueryParameter("id", sale_id.toString())
            .build().toString()
        ResultModel.getResultBeanByGet(url, object : BaseContract<ResultBean> {

            override fun onSuccess(bean: ResultBean) {
                // A code other than "1" only shows the message and leaves the screen as it was.
                if (bean.code != "1") {
                    showToast(bean.message!!)
                    return
                } else {
                    // Empty, "[]" and "{}" payloads are skipped, so the previous detail stays on
                    // screen.
                    if (bean.data != null && bean.data != "" && bean.data != "[]" && bean.data != "{}") {
                        val parsed = JSON.parseObject(bean.data, SaleDetailBean::class.java)
                        // The field assignment and showUI are posted together, so the views are
                        // built from the bean that was just parsed.
                        runOnMain(Runnable {
                            saleDetailBean = parsed
                            showUI()
                        })
                    }
                }
            }

            override fun onFailure(msg: String) {
                // The literal message "login" is treated as a session signal and opens the login
                // prompt instead of a toast.
                if (msg == "login") {
                    runOnMain(Runnable { showUserLogin() })
                } else {
                    showToast(msg)
                }
            }

            override fun onError() {
                showErr()
            }

            override fun onComplete() {

            }
        })
    }

    fun showUI() {
        if (saleDetailBean != null) {
            adapterHistory?.setData(saleDetailBean?.image)
            // The server's type replaces the one from the intent. The !! fails if the detail lacks
            // a type.
            type = saleDetailBean?.type!!
            if (saleDetailBean?.after_records != null) {
                // This swaps in the reversed parsed list. Each refresh parses a new bean, so the
                // reversal happens once per response. After it, the last element is the record the
                // status and buttons come from.
                saleDetailBean?.after_records = saleDetailBean?.after_records!!.reversed()
            }
            // setBean comes before setData, so the adapter holds the current bean when it receives
            // the records.
            saleDetailAdapter?.setBean(saleDetailBean)
            saleDetailAdapter?.setData(saleDetailBean!!.after_records)
            // For example, a reason of 5 shows the sixth entry of arr.
            tv_goods_cause.text = arr[saleDetailBean?.reason!!]
            tv_return_money.text = "￥ ${saleDetailBean?.amount}"
            et_sales_description.text = saleDetailBean?.explanation
            // Becomes the newest record, which is the last one after the reversal, or stays null
            // when there are no records.
            var bean: SaleDetailItemBean? = null
            if (saleDetailBean?.after_records != null && saleDetailBean?.after_records!!.size > 0) {
                bean = saleDetailBean?.after_records!![saleDetailBean?.after_records!!.size - 1]
            }
            if (bean != null) {
                tv_status.text = saleStatus[bean.status]
                // The bar is shown first; the else branch hides it again for statuses that have no
                // buttons.
                ll_bottom.visibility = View.VISIBLE
                // Only statuses 1, 2, 3 and 5 give the buttons labels. Any other status, such as 0
                // or 7, hides the bar. With no records at all, the bar keeps its current
                // visibility.
                when (bean.status) {
                    1 -> {//待审核
                        btn_left.text = "撤销申请"
                        btn_right.text = "修改申请"
                    }
                    2 -> {//拒绝售后
                        btn_left.text = "撤销申请"
                        btn_right.text = "重新申请"
                        // Only statuses 2 and 3 restyle the right button with the red background
                        // and white text.
                        btn_right.setBackgroundResource(R.drawable.btn_red_bg_circle)
                        btn_right.setTextColor(ContextCompat.getColor(this, R.color.white))
                    }
                    3 -> {//待买家退货
                        btn_left.text = "撤销申请"
                        btn_right.text = "填写退货信息"
                        btn_right.setBackgroundResource(R.drawable.btn_red_bg_circle)
                        btn_right.setTextColor(ContextCompat.getColor(this, R.color.white))
                    }
                    5 -> {//商家已发货
                        btn_left.text = "撤销申请"
                        btn_right.text = "确认收货"
                    }
                    else -> {
                        ll_bottom.visibility = View.GONE
                    }
                }
            }
            // Both listeners are replaced on every showUI and capture this response's bean. The
            // left button cancels for every status that shows the bar.
            btn_left.setOnClickListener {
                if (bean != null) {
                    cancelSale()
                }
            }
            btn_right.setOnClickListener {
                // The right button repeats the status switch above, so each label matches its
                // action.
                if (bean != null) {
                    when (bean.status) {
                        1 -> {//待审核
                            // Status 1 passes the whole saleDetailBean so the edit screen can
                            // prefill it, then closes this screen.
                            val b = Bundle()
                            b.putInt("type", type)
                            b.putSerializable("order", orderBean)
                            b.putInt("user_type", user_type)
                            b.putSerializable("saleBean", saleDetailBean)
                            b.putDouble("pay_money", pay_money!!)
                            openActivity(SalesMoneyBackActivity::class.java, b)
                            finish()
                        }
                        2 -> {//拒绝售后
                            // Status 2 starts a new application with the order only and no
                            // saleBean, then closes this screen.
                            val bundle = Bundle()
                            bundle.putInt("type", type)
                            bundle.putSerializable("order", orderBean)
                            bundle.putInt("user_type", user_type)
                            bundle.putDouble("pay_money", pay_money!!)
                            openActivity(ApplySaleActivity::class.java, bundle)
                            finish()
                        }
                        3 -> {//待买家退货
                            // Status 3 asks for courier and waybill through the dialog, then posts
                            // them in enterOrderNo.
                            showListDialog()
                        }
                        5 -> {//商家已发货
                            sureSale()
                        }
                    }
                }
            }
        }
    }

    /**
     * 撤销售后
     */
    private fun cancelSale() {
        // Cancellation needs only the token and sale_id.
        val url = HttpUrl.parse("${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V3}/aftersales/cancel")!!
            .newBuilder()
            .addQueryParameter("api_token", DataUtils.api_token)
            .addQueryParameter("id", sale_id.toString())
            .build().toString()
        ResultModel.getResultBeanByGet(url, object : BaseContract<ResultBean> {
            override fun onFailure(msg: String) {
                if (msg == "login") {
                    runOnMain(Runnable { showUserLogin() })
                } else {
                    showToast(msg)
                }
            }

            override fun onSuccess(bean: ResultBean) {
                if (bean.code != "1") {
                    showToast(bean.message!!)
                    return
                } else {
                    // Success closes the screen rather than refreshing it.
                    finish()
                }
            }

            override fun onError() {
                showErr()
            }


            override fun onComplete() {

            }
        })
    }

    /**
     * 确认收货
     */
    private fun sureSale() {
        // The loading dialog covers the receipt request. Every callback path below dismisses it.
        if (loadingDialog == null) {
            loadingDialog = showLoadingDialog()
        } else {
            loadingDialog?.show()
        }
        val url = HttpUrl.parse("${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V3}/aftersales/receipt")!!
            .newBuilder()
            .addQueryParameter("api_token", DataUtils.api_token)
            .addQueryParameter("id", sale_id.toString())
            .build().toString()
        ResultModel.getResultBeanByGet(url, object : BaseContract<ResultBean> {
            override fun onFailure(msg: String) {
                runOnMain(Runnable { loadingDialog?.dismiss() })
                if (msg == "login") {
                    runOnMain(Runnable { showUserLogin() })
                } else {
                    showToast(msg)
                }
            }

            override fun onSuccess(bean: ResultBean) {
                if (bean.code != "1") {
                    runOnMain(Runnable { loadingDialog?.dismiss() })
                    showToast(bean.message!!)
                    return
                } else {
                    // After a successful receipt the detail is fetched again, which brings a new
                    // status and new buttons.
                    runOnMain(Runnable {
                        loadingDialog?.dismiss()
                        initDetail()
                    })
                    if (bean.data != null && bean.data != "" && bean.data != "[]" && bean.data != "{}") {
                    }
                }
            }

            override fun onError() {
                runOnMain(Runnable { loadingDialog?.dismiss() })
                showErr()
            }


            override fun onComplete() {

            }
        })
    }

    /**
     * 提交售后申请
     */
    private fun handIn() {
        // Returns without sending anything when there is no order.
        val order = orderBean ?: return
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/aftersales/add")!!
            .newBuilder()
            .addQueryParameter("api_token", DataUtils.api_token)
            .addQueryParameter("oid", order.id.toString())
            .build().toString()
        // The POST body is built from saleDetailBean, so that bean must already be loaded.
        val obj = JSONObject()
        obj["api_token"] = DataUtils.api_token
        obj["order_id"] = order.orderid
        obj["order_type"] = user_type
        obj["product_id"] = order.goodsid
        obj["type"] = type
        // product_status is sent only for type 2, and amount is left out for type 3. This mirrors
        // the sections that init hides.
        if (type == 2) {
            obj["product_status"] = saleDetailBean?.product_status
        }
        obj["reason"] = saleDetailBean?.reason
        if (type != 3) {
            obj["amount"] = saleDetailBean?.amount
        }
        obj["explanation"] = saleDetailBean?.explanation
        if (saleDetailBean?.image != null && saleDetailBean?.image!!.size > 0) {
            // The image list is wrapped in an org.json JSONArray before it is placed into the
            // fastjson object.
            obj["image"] = JSONArray(saleDetailBean?.image!!.toList())
        }
        val postUrl = url
        val postJson = obj.toString()
        ResultModel.getResultPostBeanByPost(postUrl, postJson,
            object : BaseContract<ResultPostBean> {
                override fun onFailure(msg: String) {
                    if (msg == "login") {
                        runOnMain(Runnable { showUserLogin() })
                    } else {
                        showToast(msg)
                    }
                }

                override fun onSuccess(bean: ResultPostBean) {
                    if (bean.code != "1") {
                        showToast(bean.message!!)
                        return
                    } else {
                        // Success shows the server's message and closes the screen.
                        runOnMain(Runnable {
                            showToast(bean.message!!)
                            finish()
                        })
                    }
                }

                override fun onError() {
                    showErr()
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * 填写退货信息
     */
    private fun enterOrderNo(courier_company: String, waybill_number: String) {
        // This URL carries no query; the token and the id travel in the JSON body instead.
        val url = HttpUrl.parse("${HttpUtils.BASE_URL}/${HttpUtils.BASE_URL_VER_V3}/aftersales/returnGoods")!!
            .newBuilder()
            .build().toString()
        val obj = JSONObject()
        obj["api_token"] = DataUtils.api_token
        obj["id"] = sale_id
        obj["courier_company"] = courier_company
        obj["waybill_number"] = waybill_number
        val postUrl = url
        val postJson = obj.toString()
        ResultModel.getResultPostBeanByPost(postUrl, postJson,
            object : BaseContract<ResultPostBean> {
                override fun onFailure(msg: String) {
                    if (msg == "login") {
                        runOnMain(Runnable { showUserLogin() })
                    } else {
                        showToast(msg)
                    }
                }

                override fun onSuccess(bean: ResultPostBean) {
                    if (bean.code != "1") {
                        showToast(bean.message!!)
                        return
                    } else {
                        // A successful return shipment reloads the detail, so the status and
                        // buttons advance.
                        runOnMain(Runnable {
                            initDetail()
                        })
                    }
                }

                override fun onError() {
                    showErr()
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * dialog
     */
    private fun showListDialog() {
        //创建一个自定义的dialog
        if (dialog == null) {
            // The views and listeners are set up only on first use. Later opens reuse them,
            // keeping the previous company selection and the typed waybill number.
            dialog = Dialog(this, R.style.Theme_Light_Dialog_)
            dialog?.setContentView(R.layout.dialog_order_sale_back)
            val img_close = dialog?.findViewById<ImageView>(R.id.img_close)
            val et_no = dialog?.findViewById<EditText>(R.id.et_no)
            val hand = dialog?.findViewById<Button>(R.id.hand)
            val spinner = dialog?.findViewById<Spinner>(R.id.spinner)
            val adapter = ArrayAdapter(
                this@SalesMoneyBackDetailActivity,
                //指定一个已经存在的简单样式的布局
                android.R.layout.simple_expandable_list_item_1,
                //指定一个spinner的数值数据源，都是字符串
                companyNo
            )
            spinner?.adapter = adapter
            spinner?.prompt = "请选择"//标题内容
            spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Positions are zero-based, so choosing the third company stores 3.
                    spinnerType = position + 1
                }
            }
            if (img_close != null) {
                img_close.setOnClickListener { dialog?.dismiss() }
            }
            if (hand != null) {
                hand.setOnClickListener {
                    // The dialog is dismissed before validation. An empty number only shows a
                    // toast, and the dialog has to be opened again.
                    dialog?.dismiss()
                    if (TextUtils.isEmpty(et_no?.text)) {
                        Toast.makeText(
                            this@SalesMoneyBackDetailActivity,
                            "请输入订单号",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnClickListener
                    }
                    // For example, choosing the second company and typing " 123 " sends
                    // courier_company "2" and waybill_number "123".
                    enterOrderNo(spinnerType.toString(), et_no?.text.toString().trim())
                }
            }
        }
        dialog?.show()
    }

    /**
     * The view argument is not read. It calls doFinish, whereas the back button calls finish
     * directly.
     */
    fun close(view: View) {
        doFinish()
    }
}
