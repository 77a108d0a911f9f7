/*
 * Same collection-row pattern for shops: each SellerBean gets a fresh row with its name, logo and
 * a cancel button. Taps on the button go to CollectionView.sellerNotCollection with the tapped
 * shop. The adapter holds the caller's list object, so its rows follow that list after
 * notifyDataSetChanged.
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
import com.garrolia.deyanshop.model.bean.SellerBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.view.CollectionView

class CollectionSellerAdapter(context: Context, data: MutableList<SellerBean>, view: CollectionView) : BaseAdapter() {
    private var mContext: Context
    private var mData: List<SellerBean>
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

    /**
     * Ids are plain positions, so they shift whenever rows move and give no lasting identity for a
     * shop.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val data = mData[position]
        val view: View
        view = mInflater.inflate(R.layout.collection_item_seller, null)
        val collectionItemName = view.findViewById<TextView>(R.id.collection_item_name) as TextView//名字
        val collectionItemImg = view.findViewById<ImageView>(R.id.collection_item_img) as ImageView//图片
        val collectionItemBtn = view.findViewById<TextView>(R.id.collection_item_btn) as TextView//取消收藏

        // state 0 replaces the shop name with the shop-invalid label, while the logo still loads
        // from the shop's logo path with the 400 size setting.
        if (data.state == 0){
            collectionItemName.text = "店铺已失效"
        }else{
            collectionItemName.text = data.name
        }

        Glide.with(mContext)
                .load(HttpUtils.BASE_IMG_URL + "/" + data.logo + "?${HttpUtils.BASE_IMG_CONFIG_400}")
                .skipMemoryCache(false)//使用内存缓存
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)//缓存原图
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop().dontAnimate()
                .into(collectionItemImg)
        // mData[position] is read at tap time, so the call receives the shop found at that index
        // then.
        collectionItemBtn.setOnClickListener {
            mView.sellerNotCollection(it,mData[position])
        }
        return view
    }
}
