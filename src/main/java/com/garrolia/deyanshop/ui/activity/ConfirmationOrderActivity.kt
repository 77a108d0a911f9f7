/*
 * Shows the order confirmation screen: it takes the cart map that the previous screen left in
 * DataUtils.datas under "postCar", removes it, and gives it with the price, address and note views
 * to ConfirmationOrderPresenter. The presenter then calls back through OrderToView to fill in the
 * address, or to show the no-address tip. Address picking and adding go through onActivityResult
 * back into the presenter. Pressing submit sends the radio choice, the entered amount and any
 * pay-list order id to the presenter. The PayView callbacks then finish the flow.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.AddrBean
import com.garrolia.deyanshop.presenter.ConfirmationOrderPresenter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.UploadUtils
import com.garrolia.deyanshop.view.OrderToView
import com.garrolia.deyanshop.view.PayView

import java.util.LinkedHashMap

class ConfirmationOrderActivity: BaseActivity(), OrderToView, PayView {
	override var payDialog: Dialog?=null
	private var presenter: ConfirmationOrderPresenter?=null
	/**
	 * These request codes tell onActivityResult whether the result came from adding an address or
	 * from selecting one.
	 */
	val REQ_ADDRESS_ADD=1
	val REQ_ADDRESS_SEL=2
	/**
	 * True while radio1 is selected, and false after radio2 is tapped; post passes it to the
	 * presenter as is.
	 */
	private var confirmationRadioFlag = true

	/**
	 * Set only for the "paylist" buy type, and stays null for the others.
	 */
	private var payListOid: Int? = null;

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_confirmation_order)

		UploadUtils.changeLocalUser(DataUtils.api_token!!, this)
		presenter=ConfirmationOrderPresenter()
		// The view must be attached before initView runs, because initView calls the presenter
		// right away.
		presenter!!.attachView(this)
		initView()
	}

	override fun onDestroy() {
		// Removes the shared order entries so that a later confirmation screen does not read stale
		// values.
		DataUtils.datas.remove("order_msg")
		DataUtils.datas.remove("order_logistics")
		presenter?.detachView()
		super.onDestroy()
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		
		// An add request reloads the addresses whatever the resultCode is. A select with no data
		// or no extras gives null and is ignored.
		if(requestCode==REQ_ADDRESS_ADD) {
			presenter?.initAddr()
		}else if(requestCode==REQ_ADDRESS_SEL) {
			val select=data?.extras?.getInt("addrselect")
			if(select!=null) {
				presenter?.setAddr(select)
			}
		}
	}
	
	private fun initView() {
		// Any buy type other than the three listed keeps this empty map. If "postCar" is missing
		// from datas, map becomes null and the !! below throws.
		var map:MutableMap<Any?, Any?>?=LinkedHashMap()
		val buytype=intent.extras?.getString("buytype")
		if("car"==buytype) {
			map = DataUtils.datas["postCar"] as MutableMap<Any?, Any?>?
			DataUtils.datas.remove("postCar")
		}else if("shop"==buytype) {
			map = DataUtils.datas["postCar"] as MutableMap<Any?, Any?>?
			DataUtils.datas.remove("postCar")
		}
		else if("paylist"==buytype) {
			 // If "oid" is missing from extras that are present, getInt returns 0, not null.
			 payListOid=intent.extras?.getInt("oid")
			map = DataUtils.datas["postCar"] as MutableMap<Any?, Any?>?
			DataUtils.datas.remove("postCar")
		}
		presenter?.init(map!! as Map<Int, com.garrolia.deyanshop.model.bean.CarBean>,
			findViewById<ListView>(R.id.order_to_list),
			findViewById<TextView>(R.id.order_to_price),
			findViewById<TextView>(R.id.order_to_price_item1),
			findViewById<TextView>(R.id.order_to_price_item2),
			findViewById<TextView>(R.id.order_to_price_item4),
			findViewById<TextView>(R.id.confirmation_order_member_txt),
			findViewById<TextView>(R.id.confirmation_order_first_txt),
			findViewById<TextView>(R.id.order_to_price_item5),
			findViewById<TextView>(R.id.order_to_user_item2),
			findViewById<EditText>(R.id.confirmation_edit),
			findViewById<TextView>(R.id.order_to_price_item3))
		
		
		presenter?.initReward(findViewById<TextView>(R.id.order_to_user_item1))
		
		// Taps only swap the two images when the selection actually changes. Tapping the
		// already-selected radio just sets the flag again.
		findViewById<ImageView>(R.id.confirmation_radio1).setOnClickListener {
			if (confirmationRadioFlag == false){
				findViewById<ImageView>(R.id.confirmation_radio1).setImageResource(R.mipmap.round_check_fill)
				findViewById<ImageView>(R.id.confirmation_radio2).setImageResource(R.mipmap.round_check)
			}
			confirmationRadioFlag = true
		}
		findViewById<ImageView>(R.id.confirmation_radio2).setOnClickListener {
			if (confirmationRadioFlag == true){
				findViewById<ImageView>(R.id.confirmation_radio1).setImageResource(R.mipmap.round_check)
				findViewById<ImageView>(R.id.confirmation_radio2).setImageResource(R.mipmap.round_check_fill)
			}
			confirmationRadioFlag = false
		}
		
		// The result comes back through setChoiseAddr or noAddress.
		presenter?.initAddr()
	}
	
	fun close(view: View) {
		doFinish()
	}
	
	
	fun post(view: View) {
		UploadUtils.changeLocalUser(DataUtils.api_token!!, this)
		// The tip is GONE only after setChoiseAddr has shown an address, so orders without an
		// address are blocked here.
		if(findViewById<TextView>(R.id.order_address_tips).visibility==View.GONE) {
			var money=findViewById<EditText>(R.id.confirmation_edit).text.toString();
			var dmoney=0.0;
			// A blank or unparsable amount becomes 0.0. For example, "12.5" gives 12.5 and "abc"
			// gives 0.0.
			if(money!="")
			dmoney=money.toDoubleOrNull() ?: 0.0;

			presenter?.post(confirmationRadioFlag,dmoney,payListOid)
		}else {
			showToast(getString(R.string.address_no_tips_toast))
		}
	}
	
	fun choiseAddr(view: View) {
		val bundle=Bundle()
		bundle.putString("type", "order")
		val intent=Intent(this, AddrActivity::class.java)
		intent.putExtras(bundle)
		startActivityForResult(intent, REQ_ADDRESS_SEL)
	}
	
	override fun putView(index: Int, view: View) {
		presenter?.putView(index, view)
	}
	
	override fun getView(index: Int): View? {
		return presenter?.getView(index)
	}
	
	/**
	 * May be called off the main thread, so the view update runs directly or is posted with
	 * runOnUiThread.
	 */
	override fun setChoiseAddr(addr: AddrBean) {
		val updateAddr={
			findViewById<TextView>(R.id.order_name).text="收货人："+addr.consignee
			findViewById<TextView>(R.id.order_phone).text=addr.phone
			findViewById<TextView>(R.id.order_addr).text="收货地址："+addr.province+" "+addr.city+" "+addr.area+" "+addr.address
			findViewById<LinearLayout>(R.id.order_address_layout).visibility=View.VISIBLE
			findViewById<TextView>(R.id.order_address_tips).visibility=View.GONE
		}
		if(isOnMainThread()) {
			updateAddr()
		}else {
			runOnUiThread {
				updateAddr()
			}
		}
	}

	override fun noAddress() {
		runOnUiThread {
			findViewById<LinearLayout>(R.id.order_address_layout).visibility=View.GONE
			findViewById<TextView>(R.id.order_address_tips).visibility=View.VISIBLE
			// A tap opens the address editor, and its result reloads the addresses through
			// REQ_ADDRESS_ADD.
			findViewById<TextView>(R.id.order_address_tips).setOnClickListener {
				startActivityForResult(Intent(this, AddrEditActivity::class.java), REQ_ADDRESS_ADD)
			}
		}
	}

	override fun paySuccess(totalAmount: Double, type: String) {
		showToast("支付成功，请前往全部订单中查看")
		val b=Bundle()
		b.putDouble("totalAmount",totalAmount)
		openActivity(PaySuccessActivity::class.java,b)
		doFinish()
	}

	override fun payCancel(error: String) {
		showToast("支付已取消，请前往待付款中查看")
		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity, and flag
		// 1 is passed to it in the extras.
		val intent= Intent(getContext() as Activity, MainActivity::class.java)
		val b=Bundle()
		b.putInt("flag",1)
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		intent.putExtras(b)
		startActivity(intent)
		doFinish()
	}
}
