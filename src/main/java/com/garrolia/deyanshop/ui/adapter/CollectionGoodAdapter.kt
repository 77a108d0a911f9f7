/*
 * Lists saved goods, one inflated row per GoodsBean with name, prices, image and a cancel button.
 * Taps on that button go back to the CollectionView together with the item, and the adapter itself
 * changes nothing. The constructor keeps the caller's list object rather than a copy, so the
 * caller changes the rows by editing that list and notifying the adapter.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.CollectionView

class CollectionGoodAdapter(context: Context, data: MutableList<GoodsBean>, view: CollectionView) : BaseAdapter() {

    private var mContext: Context
    private var mData: List<GoodsBean>
    private var mInflater: LayoutInflater

    private val mView: CollectionView

    init {
        mContext = context
        mData = data
        mView = view
        mInflater = LayoutInflater.from(mContext)
    }

    override fun getCount(): Int = mData.size

    override fun getItem(position: Int): Any = mData[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val data = mData[position]
        val view: View
        // A fresh view is made on every call and convertView is ignored, so each row gets its own
        // click listener.
        view = mInflater.inflate(R.layout.collection_item_shop, null)
        val collectionItemName = view.findViewById<TextView>(R.id.collection_item_name) as TextView//名字
        val collectionItemMarketPrice = view.findViewById<TextView>(R.id.collection_item_market_price) as TextView//商场价格
        val collectionItemPrice = view.findViewById<TextView>(R.id.collection_item_price) as TextView//购买价格
        val collectionItemImg = view.findViewById<ImageView>(R.id.collection_item_img) as ImageView//图片
        val collectionItemBtn = view.findViewById<TextView>(R.id.collection_item_btn) as TextView//取消收藏

        collectionItemName.text = data.name
        // onsale 0 marks a good that is no longer for sale: the market price is blanked and the
        // price slot shows the invalid label. Any other value shows both prices with the ￥ prefix.
        if (data.onsale == 0) {
            collectionItemMarketPrice.text = ""
            collectionItemPrice.text = "已失效"
        } else {
            collectionItemMarketPrice.text = "￥" + data.market_price.toString()
            collectionItemPrice.text = "￥" + data.price.toString()
        }

        Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + data.src + "?${HttpUtils.BASE_IMG_CONFIG_350}")
                .skipMemoryCache(false)//使用内存缓存
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)//缓存原图
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop().dontAnimate()
                .into(collectionItemImg)
        // The listener looks up mData[position] when tapped, not when bound, so it passes whatever
        // item sits at that index at tap time.
        collectionItemBtn.setOnClickListener {
            mView.goodNotCollection(it,mData[position])
        }
        return view
    }
}
