/*
 * Builds one list row for each entry of the flat list. Each row shows a seller's name, the goods
 * grouped under that seller's id in the map, and the seller's goods subtotal. Rows are built once
 * per bean id and then kept in the OrderToView cache, so later calls for the same id return the
 * stored row with its listeners intact. Each row writes the buyer's note and delivery choice into
 * the shared DataUtils.datas store under "order_msg" and "order_logistics", keyed by seller id.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.OrderToView

import java.text.DecimalFormat

/**
 * 订单按商店分组展示的 Adapter
 */
class OrderToShopAdapter(
    context: Context,
    mapData: Map<Int, List<CarBean>>,
    listData: List<CarBean>,
    view: OrderToView
) : BaseAdapter() {

    private val mContext: Context = context
    /**
     * Groups of cart items keyed by seller id. A row lists the group whose key matches its own
     * bean's sellerid.
     */
    private val mMapData: Map<Int, List<CarBean>> = mapData
    /**
     * Holds one bean per row. Only its id, sellerid and seller_name are read here.
     */
    private val mData: List<CarBean> = listData
    private val mView: OrderToView = view

    private val mInflater: LayoutInflater? = LayoutInflater.from(mContext)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Rows are cached by bean id, not by position. A cached view skips all building and keeps
        // its earlier listeners and entered text.
        val cachedView = mView.getView(mData[position].id)
        if (cachedView != null) {
            return cachedView
        }

        val view = mInflater!!.inflate(R.layout.order_to_list_item, null)
        val shopName = view.findViewById<TextView>(R.id.shop_name)
        val shopPrice = view.findViewById<TextView>(R.id.shop_price)
        val shopList = view.findViewById<LinearLayout>(R.id.order_to_shop_list)

        shopName.text = mData[position].seller_name
        // Holds the sum of price times quantity for the seller's goods; freight is shown per item
        // but not added. For example, 12.5 x 2 plus 3 x 1 gives 28.0, shown as "28.00".
        var price = 0.0
        // If the map has no group for this seller, the row shows no goods and a 0.00 subtotal.
        mMapData[mData[position].sellerid]?.forEach { item ->
            price += item.price * item.num
            val layout = mInflater.inflate(R.layout.item_confirmation_order, null) as LinearLayout
            val title = layout.findViewById<TextView>(R.id.confirmation_item_title)
            val itemPrice = layout.findViewById<TextView>(R.id.confirmation_item_price)
            val num = layout.findViewById<TextView>(R.id.confirmation_item_number)
            val img = layout.findViewById<ImageView>(R.id.confirmation_item_img)
            val weight = layout.findViewById<TextView>(R.id.confirmation_item_weight)
            val color = layout.findViewById<TextView>(R.id.confirmation_item_color)
            val info = layout.findViewById<TextView>(R.id.confirmation_item_info)
            val freight = layout.findViewById<TextView>(R.id.confirmation_item_freight)

            title.text = item.goods_name
            if (item.`object` == 2) {
                // Chinese characters count double when measuring the title width
                val zh = item.goods_name.replace("[\\u4e00-\\u9fa5]".toRegex(), "aa")
                // Halving makes a Chinese character count as 1 and any other character as 0.5. For
                // example, 10 Chinese characters plus 3 letters give 23 / 2 = 11 by integer
                // division.
                val length = (zh.length / 2).toFloat()
                var contentBuilder: SpannableString = SpannableString(item.goods_name.toString())
                // Weighted lengths are whole numbers, so these three branches cover every case.
                // Under 17, or from 22 to 37, the full name is followed by the tag.
                if (length < 17 || length in 22f..37f) {
                    contentBuilder = SpannableString(item.goods_name + "  企业采购")
                }
                // From 17 to 21, the name breaks after its 17th character. The weighted length
                // never exceeds the raw character count, so substring(0, 17) here and substring(0,
                // 38) below stay in bounds.
                if (length in 17f..21f) {
                    contentBuilder = SpannableString(item.goods_name.substring(0, 17) + "\n" + item.goods_name.substring(17) + "  企业采购")
                }
                if (length >= 38) {
                    contentBuilder = SpannableString(item.goods_name.substring(0, 38) + "  企业采购")
                }

                // The tag is always the last four characters. The spans cover it but not the two
                // spaces before it.
                val start = contentBuilder.length - 4
                val end = contentBuilder.length
                contentBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#FFFFFF")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                contentBuilder.setSpan(BackgroundColorSpan(Color.parseColor("#007FFF")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                contentBuilder.setSpan(RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                title.text = contentBuilder
            }

            // The "#0.00" pattern keeps at least one integer digit and exactly two decimals, so
            // 0.5 shows as "0.50".
            val decimalFormat = DecimalFormat("#0.00")
            itemPrice.text = "￥" + decimalFormat.format(item.price) + "元"
            num.text = "x" + item.num
            Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + item.img)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(img)
            info.text = "规格：" + item.key_name.replace("_", "  ")
            freight.text = "运费 +￥" + decimalFormat.format(item.fare) + "元"
            shopList.addView(layout)
        }

        val decimalFormat = DecimalFormat("#0.00")
        shopPrice.text = "￥" + decimalFormat.format(price) + "元"
        val viewKey = mData[position].id
        // The view is cached before its listeners are attached. It is the same object, so the
        // cached row still carries the listeners added below.
        mView.putView(viewKey, view)

        val orderMsg = view.findViewById<EditText>(R.id.order_to_msg)
        orderMsg.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // The note map is created on first use. Every edit overwrites this seller's entry
                // with the full current text.
                val msgMap = (DataUtils.datas["order_msg"] as MutableMap<Int, String>?) ?: mutableMapOf()
                msgMap[mData[position].sellerid] = s.toString()
                DataUtils.datas["order_msg"] = msgMap
            }
        })

        // Per-row state shared by both click listeners. It starts as seller delivery, so nothing
        // is written for this seller until the user switches at least once.
        var isSellerDelivery = true
        val sellerDelivery = view.findViewById<TextView>(R.id.order_to_logistics1)
        val pickSelf = view.findViewById<TextView>(R.id.order_to_logistics2)
        sellerDelivery.setOnClickListener {
            // Tapping the option that is already selected does nothing. A switch swaps the colors
            // of the two labels and records the choice under this seller id.
            if (!isSellerDelivery) {
                sellerDelivery.setTextColor(Color.WHITE)
                sellerDelivery.setBackgroundColor(Color.RED)
                pickSelf.setTextColor(Color.RED)
                pickSelf.setBackgroundColor(Color.WHITE)
                isSellerDelivery = !isSellerDelivery
                val logisticsMap = (DataUtils.datas["order_logistics"] as MutableMap<Int, String>?) ?: mutableMapOf()
                logisticsMap[mData[position].sellerid] = "商家发货"
                DataUtils.datas["order_logistics"] = logisticsMap
            }
        }
        pickSelf.setOnClickListener {
            if (isSellerDelivery) {
                sellerDelivery.setTextColor(Color.RED)
                sellerDelivery.setBackgroundColor(Color.WHITE)
                pickSelf.setTextColor(Color.WHITE)
                pickSelf.setBackgroundColor(Color.RED)
                isSellerDelivery = !isSellerDelivery
                val logisticsMap = (DataUtils.datas["order_logistics"] as MutableMap<Int, String>?) ?: mutableMapOf()
                logisticsMap[mData[position].sellerid] = "自提"
                DataUtils.datas["order_logistics"] = logisticsMap
            }
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are the row positions, not the bean ids.
        return position.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }
}
