/*
 * Builds one row per seller on the order confirmation screen: the seller name, a nested line for
 * each good stored under that seller's id in mMapData, and the seller's subtotal. Each row is
 * built once per item id and handed to mView. A later getView for the same id returns that stored
 * view, so the typed message and delivery choice are kept. The message box and the two delivery
 * buttons write into shared maps in DataUtils.datas under "order_msg" and "order_logistics", keyed
 * by seller id.
 */
package com.garrolia.deyanshop.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.text.Editable
import android.text.TextWatcher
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
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ImgViewPageUtils
import com.garrolia.deyanshop.view.OrderToView

import java.text.DecimalFormat
import java.util.LinkedHashMap

/**
 * 功能描述   ：提交订单整单分享模型适配器<br></br>
 */
class ShareBillOrderPayAdapter(private val mContext: Context, private val mMapData: Map<Int, List<CarBean>>, private val mData: List<CarBean>, private val mView: OrderToView) : BaseAdapter() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    /**
     * Called from the Glide bitmap callback for goods whose object is 2.
     * ImgViewPageUtils.wholesaleBadge draws a badge onto the downloaded bitmap, and the result is
     * loaded into the ImageView with the same placeholder, error and crop settings as the plain
     * image path.
     */
    internal fun showGoodsImg(resource: Bitmap, image: ImageView) {
        //给图片增加角标
        val bs = ImgViewPageUtils.wholesaleBadge(resource, mContext)
        Glide.with(mContext)
                .load(bs)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(image)
    }

    @SuppressLint("InflateParams", "ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        // Looks up a stored row for this item's id first. Returning it skips inflation and
        // attaches no second set of listeners, so the row's text and selected delivery option stay
        // as the user left them.
        val view = mView.getView(mData[position].id)
        if (view != null) {
            convertView = view
            return convertView
        }
        // A new row is inflated without a parent. The passed convertView is not reused, because
        // rows are matched by item id through mView instead.
        convertView = mInflater.inflate(R.layout.adapter_share_bill_order_pay_item, null)
        val shopName = convertView!!.findViewById<TextView>(R.id.shop_name)
        val shopPrice = convertView.findViewById<TextView>(R.id.shop_price)
        val shopListView = convertView.findViewById<LinearLayout>(R.id.order_to_shop_list)
        shopName.text = mData[position].seller_name
        var sumPrice = 0.0
        // Goods are grouped by seller id in mMapData. If the seller has no entry, no child lines
        // are added and the subtotal stays 0.0, shown as "￥0.00元".
        val sellerGoods = mMapData[mData[position].sellerid]
        var i = 0
        if (sellerGoods != null) {
            while (i < sellerGoods.size) {
                // The subtotal is the sum of price times quantity. For example, goods at 12.5 x 2
                // and 3.0 x 1 give 28.0, which is later shown as "￥28.00元".
                sumPrice += sellerGoods[i].price * sellerGoods[i].num
                val childConvertView = mInflater.inflate(R.layout.item_confirmation_order, null) as LinearLayout
                val itemTitle = childConvertView.findViewById<TextView>(R.id.confirmation_item_title)
                val itemPrice = childConvertView.findViewById<TextView>(R.id.confirmation_item_price)
                val itemNum = childConvertView.findViewById<TextView>(R.id.confirmation_item_number)
                val itemImg = childConvertView.findViewById<ImageView>(R.id.confirmation_item_img)
                val itemWeight = childConvertView.findViewById<TextView>(R.id.confirmation_item_weight)
                val itemColor = childConvertView.findViewById<TextView>(R.id.confirmation_item_color)
                val itemInfo = childConvertView.findViewById<TextView>(R.id.confirmation_item_info)
                val itemFreight = childConvertView.findViewById<TextView>(R.id.confirmation_item_freight)

                itemTitle.text = sellerGoods[i].goods_name

                val df = DecimalFormat("#0.00")
                itemPrice.text = "￥" + df.format(sellerGoods[i].price) + "元"
                itemNum.text = "x" + sellerGoods[i].num
                // Spec parts are joined by underscores in key_name and shown separated by two
                // spaces, so "A_B" becomes "A  B".
                itemInfo.text = "规格：" + sellerGoods[i].key_name.replace("_", "  ")

                // The image URL is the base image host, a slash, the goods' img path, then "?"
                // followed by HttpUtils.BASE_IMG_CONFIG_400.
                val path1 = HttpUtils.BASE_IMG_URL + "/" + sellerGoods[i].img + "?" + HttpUtils.BASE_IMG_CONFIG_400
                // Goods with object 2 are first fetched as a raw Bitmap so a badge can be drawn on
                // before display. All other goods load straight into the ImageView.
                if (sellerGoods[i].`object` == 2) {
                    val target = object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                            showGoodsImg(resource, itemImg)
                        }
                    }
                    Glide.with(mContext).load(path1).asBitmap().into(target)
                } else {
                    Glide.with(mContext)
                            .load(path1)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.mipmap.ic_loading)
                            .error(R.mipmap.ic_load_error)
                            .centerCrop()
                            .dontAnimate()
                            .into(itemImg)
                }
                shopListView.addView(childConvertView)
                i++
            }
        }
        val df = DecimalFormat("#0.00")
        shopPrice.text = "￥" + df.format(sumPrice) + "元"

        val id = mData[position].id
        // The finished row is stored under the item id before its listeners are attached. The
        // listeners below go onto this same view object, so the stored row carries them too.
        mView.putView(id, convertView)

        val orderToMsg = convertView.findViewById<EditText>(R.id.order_to_msg)
        orderToMsg.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Each edit reads the shared message map, or starts an empty LinkedHashMap if none
                // exists yet. It then overwrites this seller's entry with the whole current text
                // and puts the map back, leaving other sellers' messages in place.
                var ordMsgMap: MutableMap<Int, String>? = DataUtils.datas["order_msg"] as MutableMap<Int, String>?
                if (ordMsgMap == null) {
                    ordMsgMap = LinkedHashMap()
                }
                ordMsgMap[mData[position].sellerid] = s.toString()
                DataUtils.datas.put("order_msg", ordMsgMap)
            }
        })

        // A per-row flag: true means the first button (seller delivery) is selected. It starts
        // true, but nothing is written to "order_logistics" for this seller until the user
        // switches options.
        var isToolbar = true
        val logistics1 = convertView.findViewById<TextView>(R.id.order_to_logistics1)
        val logistics2 = convertView.findViewById<TextView>(R.id.order_to_logistics2)
        // Clicking the option that is already selected does nothing. Otherwise the colors swap so
        // the chosen button gets white text on red (-0x1 is opaque white and -0x10000 is opaque
        // red as ARGB ints), and this seller's entry becomes "商家发货".
        logistics1.setOnClickListener {
            if (!isToolbar) {
                logistics1.setTextColor(-0x1)
                logistics1.setBackgroundColor(-0x10000)
                logistics2.setTextColor(-0x10000)
                logistics2.setBackgroundColor(-0x1)
                isToolbar = !isToolbar
                var ordLogMap: MutableMap<Int, String>? = DataUtils.datas["order_logistics"] as MutableMap<Int, String>?
                if (ordLogMap == null) {
                    ordLogMap = LinkedHashMap()
                }
                ordLogMap[mData[position].sellerid] = "商家发货"
                DataUtils.datas.put("order_logistics", ordLogMap)
            }
        }

        // Mirrors the handler above: it selects the second button and records "自提" for this seller
        // in the same shared map.
        logistics2.setOnClickListener(View.OnClickListener {
            if (isToolbar) {
                logistics1.setTextColor(-0x10000)
                logistics1.setBackgroundColor(-0x1)
                logistics2.setTextColor(-0x1)
                logistics2.setBackgroundColor(-0x10000)
                isToolbar = !isToolbar
                var ordLogMap: MutableMap<Int, String>? = DataUtils.datas["order_logistics"] as MutableMap<Int, String>?
                if (ordLogMap == null) {
                    ordLogMap = LinkedHashMap()
                }
                ordLogMap!![mData[position].sellerid] = "自提"
                DataUtils.datas.put("order_logistics", ordLogMap!!)
            }
        })

        return convertView
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is the position, not the item id used to look up stored views.
        return position.toLong()
    }

    override fun getCount(): Int {
        return mData.size
    }
}
