/*
 * Shows the detail screen for one order and acts on it. onCreate reads the order id and group
 * numbers from the intent extras, attaches an OrderDetailPresenter and wires the click handlers.
 * Every onResume asks the presenter to load the order and, unless gid is 0, the group member list.
 * Results come back through the OrderDetailView, PayView and OrderView callbacks, which fill the
 * header avatars or forward the user's actions to the presenter or to other activities. Two
 * dialogs, each built once from the same layout, list group members and invitees, and the
 * presenter is detached in onDestroy.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.model.bean.OrderDetails
import com.garrolia.deyanshop.model.bean.PeopleBean
import com.garrolia.deyanshop.model.bean.ShareBean
import com.garrolia.deyanshop.presenter.OrderDetailPresenter
import com.garrolia.deyanshop.ui.adapter.OrderDetailDialogAdapter
import com.garrolia.deyanshop.ui.adapter.OrderItemAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ShareUtils
import com.garrolia.deyanshop.utils.StrinngUtils
import com.garrolia.deyanshop.view.OrderDetailView
import com.garrolia.deyanshop.view.OrderView
import com.garrolia.deyanshop.view.PayView
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

import kotlinx.android.synthetic.main.activity_order_detail.*

class OrderDetailActivity : BaseActivity(), OrderDetailView, PayView, OrderView {

    val companyNo = arrayOf("顺丰", "申通", "圆通", "中通", "国通", "韵达", "百世", "天天", "德邦", "邮政")

    var oid: String? = null
    // Like the other getInt extras below, this is 0 when the extras exist but the key is missing,
    // and stays null when the intent has no extras at all.
    var object_: Int? = null
    var free_numbers: Int? = null
    var still_numbers: Int? = null
    var gid: Int? = null
    // Invitee list taken from the "tuan" extra; the invite detail button shows it, or an empty
    // list when it is absent.
    var tuan: List<PeopleBean>? = null

    // Built lazily on the first showListDialog call and kept for later calls.
    private var dialog: Dialog? = null
    private var dialogTuan: Dialog? = null
    override var payDialog: Dialog? = null
    // Built on the first toInvitation call; later calls only show it again.
    private var shareDialog: Dialog? = null

    var adapter: OrderItemAdapter? = null

    val list_price: MutableList<Double> = ArrayList()

    // Last order passed to setOrder; toAfterSale reads user_type from it, so that callback needs
    // setOrder to have run first.
    var orderBean: OrderBean? = null

    // Latest list from setTuanPeople. It starts empty so the member dialog can open before any
    // data arrives.
    var datas: List<PeopleBean> = ArrayList()

    // Set by the two option images in initView: true after the first is tapped, false after the
    // second.
    var aliPay: Boolean? = true

    var presenter: OrderDetailPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_order_detail)

        setStatusBarColor(ContextCompat.getColor(this,R.color.base_color_red))

        this.oid = intent.extras?.getString("OrderDetailid")
        this.object_ = intent.extras?.getInt("object",0)
        this.free_numbers = intent.extras?.getInt("free_numbers",0)
        this.still_numbers = intent.extras?.getInt("still_numbers",0)
        this.gid = intent.extras?.getInt("gid",0)
        // Checked before casting, because casting a null extra to the non-null MutableList type
        // would throw.
        if (intent.extras?.getSerializable("tuan") != null) {
            this.tuan = intent.extras?.getSerializable("tuan") as MutableList<PeopleBean>
        }

        // The presenter is attached here, and onResume, which always runs after onCreate, is the
        // first place it is asked for data.
        presenter = OrderDetailPresenter()
        presenter?.attachView(this)
        initView()
    }

    override fun onDestroy() {
        // Detached before super.onDestroy so the presenter stops holding this activity.
        presenter?.detachView()
        super.onDestroy()
    }

    private  fun initView(){
        // The two images act as a radio pair: each click fills its own icon and clears the other.
        confirmation_radio1.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                aliPay = true
                confirmation_radio1.setImageResource(R.mipmap.round_check_fill)
                confirmation_radio2.setImageResource(R.mipmap.round_check)
            }
        })

        confirmation_radio2.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                aliPay = false
                confirmation_radio1.setImageResource(R.mipmap.round_check)
                confirmation_radio2.setImageResource(R.mipmap.round_check_fill)
            }
        })

        // The count text and the avatar strip both open the member dialog with the list last set
        // by setTuanPeople.
        tv_order_detail_num_short_of.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showListDialog(datas)
            }
        })

        ll_img_tuan.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showListDialog(datas)
            }
        })

        btn_order_detail_invite_detail.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // A null or empty invitee list still opens the dialog, just with no rows.
                if (tuan == null || tuan!!.size <= 0) {
                    showTuanDialog(ArrayList<PeopleBean>())
                } else {
                    showTuanDialog(this@OrderDetailActivity.tuan!!)
                }
            }

        })


        tv_express_order_no_copy.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Copies the shown tracking number, trimmed of surrounding whitespace.
                var name =tv_express_order_no.text.toString()
                StrinngUtils.copy(this@OrderDetailActivity, name.trim())
                Toast.makeText(this@OrderDetailActivity, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, for example after the payment or comment screens, so
        // the order is reloaded each time. Without an id the screen shows an error toast and
        // closes.
        if (oid != null) {
            presenter?.init(oid!!)
            // gid 0 skips the group list request.
            if (gid == null || gid != 0) {
                presenter?.getTuanList(oid!!, gid!!)
            }
        } else {
            showToast("数据错误！！！")
            doFinish()
        }
    }

    fun close(view: View) {
        doFinish()
    }

    override fun overActivity() {
        doFinish()
    }

    // The bean is stored before the UI update is posted, so callbacks such as toAfterSale can read
    // it. runOnUiThread lets this be called from any thread.
    override fun setOrder(orderBean: OrderBean) {
        this.orderBean = orderBean
        runOnUiThread(OrderDetailActivitySetOrderRunnable(this, orderBean))

    }

    override fun setItems(datas: List<OrderDetails>) {
        runOnUiThread(OrderDetailActivitySetItems1)
    }

    // The paid total goes to the success screen, and this screen closes so Back does not return to
    // the unpaid order.
    override fun paySuccess(totalAmount: Double, type: String) {
        val bundle = Bundle()
        bundle.putDouble("totalAmount", totalAmount)
        openActivity(PaySuccessActivity::class.java, bundle)
        doFinish()
    }

    // A null list and an empty list both hide the avatar strip. At most four avatars are shown,
    // e.g. 2 people give imgVisible(true, true, false, false) and fill img_1 and img_2, while 7
    // people fill all four slots and the rest appear only in the member dialog. Each image URL is
    // BASE_IMG_URL + "/" + avatar + "?" + BASE_IMG_CONFIG_600.
    override fun setTuanPeople(datas: List<PeopleBean>?) {
        if (datas == null) {
            ll_img_tuan.visibility = View.GONE
            return
        }
        this.datas = datas
        if (datas.size > 0) {
            ll_img_tuan.visibility = View.VISIBLE
            when (datas.size) {
                1 -> {
                    imgVisible(true, false, false, false)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[0].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_1)
                }
                2 -> {
                    imgVisible(true, true, false, false)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[0].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_1)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[1].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_2)
                }
                3 -> {
                    imgVisible(true, true, true, false)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[0].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_1)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[1].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_2)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[2].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_3)
                }
                4 -> {
                    imgVisible(true, true, true, true)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[0].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_1)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[1].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_2)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[2].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_3)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[3].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_4)
                }
                else -> {
                    imgVisible(true, true, true, true)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[0].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_1)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[1].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_2)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[2].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_3)
                    setImageViewUrlImage(HttpUtils.BASE_IMG_URL.toString() + "/" + datas[3].avatar + "?" + HttpUtils.BASE_IMG_CONFIG_600, img_4)
                }
            }
        } else {
            ll_img_tuan.visibility = View.GONE
        }

    }

    // GONE rather than INVISIBLE, so hidden slots take no space and the shown avatars stay
    // together.
    fun imgVisible(img1_b: Boolean, img2_b: Boolean, img3_b: Boolean, img4_b: Boolean) {
        img_1.visibility = if (img1_b) View.VISIBLE else View.GONE
        img_2.visibility = if (img2_b) View.VISIBLE else View.GONE
        img_3.visibility = if (img3_b) View.VISIBLE else View.GONE
        img_4.visibility = if (img4_b) View.VISIBLE else View.GONE
    }

    private fun showListDialog(list: List<PeopleBean>) {
        // The dialog and its adapter are built only on the first call. Every call binds the list
        // passed in, so the current datas is shown.
        if (dialog == null) {
            dialog = Dialog(this, R.style.Theme_Light_Dialog)
            dialog?.setContentView(R.layout.dialog_order_detail_tuan_list)
            val RecyclerView = dialog?.findViewById<RecyclerView>(R.id.rv)
            val tv_name = dialog?.findViewById<TextView>(R.id.tv_name)
            tv_name?.text = "拼单详情"
            val imageView = dialog?.findViewById<ImageView>(R.id.img_close)
            val layoutManager = LinearLayoutManager(this)
            val adapter = OrderDetailDialogAdapter(this, ArrayList<PeopleBean>())
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            RecyclerView?.layoutManager = layoutManager
            RecyclerView?.adapter = adapter
            imageView?.setOnClickListener { dialog?.dismiss() }
        }
        // The adapter is read back from the RecyclerView because the local adapter above exists
        // only on the first call.
        val listAdapter = dialog?.findViewById<RecyclerView>(R.id.rv)?.adapter as? OrderDetailDialogAdapter
        listAdapter?.setData(list)
        dialog?.show()
    }

    private fun showTuanDialog(list: List<PeopleBean>) {
        // Built once, like the list dialog, and bound to the list passed in on every call.
        if (dialogTuan == null) {
            dialogTuan = Dialog(this, R.style.Theme_Light_Dialog)
            dialogTuan?.setContentView(R.layout.dialog_order_detail_tuan_list)
            val RecyclerView = dialogTuan?.findViewById<RecyclerView>(R.id.rv)
            val tv_name = dialogTuan?.findViewById<TextView>(R.id.tv_name)

            val imageView = dialogTuan?.findViewById<ImageView>(R.id.img_close)
            val layoutManager = LinearLayoutManager(this)
            val adapter = OrderDetailDialogAdapter(this, ArrayList<PeopleBean>())
            tv_name?.text = "邀请详情"
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            RecyclerView?.layoutManager = layoutManager
            RecyclerView?.adapter = adapter
            imageView?.setOnClickListener { dialogTuan?.dismiss() }
        }
        (dialogTuan?.findViewById<RecyclerView>(R.id.rv)?.adapter as? OrderDetailDialogAdapter)?.setData(list)
        dialogTuan?.show()
    }

    override fun payCancel(error: String) {
        showToast(error)
    }

    // An order whose modify is 0 is paid through the presenter with the merge flag true. Any other
    // order goes to orderNoPay with its id and pay_money. Any exception thrown on either path
    // becomes a payment error toast instead of a crash.
    override fun toPay(orderBean: OrderBean) {
        try {
            if (orderBean.modify == 0) presenter?.toPay(orderBean, true) //多单合并支付
            else orderNoPay(orderBean.id.toString(), orderBean.pay_money)
        } catch (e: Exception) {
            Toast.makeText(this, "订单支付异常", Toast.LENGTH_SHORT).show()
        }
    }

    override fun updateList() {

    }

    // Cancelling and confirming receipt are handled by the presenter.
    override fun toCanle(orderBean: OrderBean) {
        presenter?.toCanle(orderBean)
    }

    // Reminding only shows a local toast; no request is sent from here.
    override fun toRemind(orderBean: OrderBean) {
        Toast.makeText(this, "提醒成功！请耐心等待", Toast.LENGTH_SHORT).show()
    }

    override fun toRecivied(orderBean: OrderBean) {
        presenter?.toRecivied(orderBean)
    }

    override fun itemClick(no: String) {

    }

    // The whole order goes to the comment screen under the "details" key.
    override fun toEvaluate(orderBean: OrderBean) {

        val bundle = Bundle()
        bundle.putSerializable("details", orderBean)
        openActivity(PublishCommentActivity::class.java, bundle)
    }

    // The after-sale screen gets one order line under "order" and the order's user type from the
    // stored orderBean.
    override fun toAfterSale(orderBean: OrderDetails) {
        val bundle = Bundle()
        bundle.putSerializable("order", orderBean)
        bundle.putInt("user_type", this.orderBean?.user_type!!)
        openActivity(ApplySaleActivity::class.java, bundle)
    }

    // The share window's image comes from the first line of the order, so details must hold at
    // least one item. Its content is fixed when the window is first built, and later calls only
    // show it again.
    override fun toInvitation(orderBean: OrderBean) {
        if (shareDialog == null) {
            shareDialog = ShareUtils.showWindow(this, ShareBean(
                    HttpUtils.BASE_IMG_URL.toString() + "/" + orderBean.details!![0].img, "分享是美徳，" + orderBean.name, "最好的东西当然要分享给最爱的你,买日用，赚零钱，就在示例商城",
                    "http://api.shop.example/api/v3/user/invitation?uid=203&tel=" + DataUtils.userBean?.phone + "&order_id=" + orderBean.id), loginListener)
        } else
            shareDialog?.show()
    }

    override fun toInvitationMiandan(orderBean: OrderBean) {

    }
    // Passed to the share window, and reports the result of a share as a toast: success, cancel or
    // the error text.
    private val loginListener = object : IUiListener {
        override fun onComplete(any:Any?) {
            showToast("分享成功")
        }

        override fun onCancel() {
            showToast("分享取消")
        }

        override fun onError(uiError: UiError?) {
            showToast(uiError.toString())
        }
    }


}
