/*
 * Binds cart rows (CarBean) in a RecyclerView and forwards every user action to the given CarView:
 * opening the goods, selecting, changing the quantity and long-pressing. Each bind puts the row in
 * one of three states (invalid, out of stock or purchasable) and shows or hides the quantity
 * controls to match. The check icon follows the shared postCar map from DataUtils. Wholesale items
 * are fetched as bitmaps, given a badge, then loaded again into the row.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.garrolia.deyanshop.model.bean.CarBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ImgViewPageUtils
import com.garrolia.deyanshop.view.CarView

import java.text.DecimalFormat

/**
 * mData must be non-null by the time the RecyclerView asks for the count or a bind, since both
 * dereference it with !!. mView receives every click callback.
 */
class CarListAdapter(val mContext: Context, val mData: List<CarBean>?, val mView: CarView) : RecyclerView.Adapter<CarListAdapter.CarListViewHolder>() {
    /**
     * postCar is read from the shared DataUtils map under the key "postCar" at each bind. It is null
     * when that key is absent, and is keyed by CarBean.id.
     */
    val postCar: MutableMap<Int, CarBean>? get() = DataUtils.getDatas()["postCar"] as MutableMap<Int, CarBean>?

    class CarListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Views are looked up once per holder and reused for every position it is bound to. The
        // layout must contain these ids for the !! uses in onBindViewHolder to succeed.
        var title: TextView? = itemView.findViewById(R.id.car_list_list_item_title)
        var image: ImageView? = itemView.findViewById(R.id.car_list_item_img)
        var price: TextView? = itemView.findViewById(R.id.car_list_item_price)
        var num: TextView? = itemView.findViewById(R.id.car_list_item_num)
        var selectImg: ImageView? = itemView.findViewById(R.id.car_list_item_title_img)
        var reduBtn: ImageView? = itemView.findViewById(R.id.car_list_item_redu_btn)
        var addBtn: ImageView? = itemView.findViewById(R.id.car_list_item_add_btn)
        var specView: TextView? = itemView.findViewById(R.id.car_list_list_item_spec)
        var imgBtn: LinearLayout? = itemView.findViewById(R.id.car_list_item_title_img_btn)

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CarListViewHolder {
        // Inflating with the parent but attachToRoot false gives the item its layout params from
        // the RecyclerView while leaving attachment to the RecyclerView.
        return CarListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.car_list_item_list_item, viewGroup, false))
    }

    override fun onBindViewHolder(holder: CarListViewHolder, position: Int) {
        val bean =  mData!![position]
        holder.title!!.text =  bean.goods_name
        val df = DecimalFormat("#0.00")
        holder.specView!!.text = "规格：" + mData[position].key_name
        // This listener is set first for every row. The invalid and out-of-stock branches below
        // replace it with null, so only purchasable rows open their goods on tap.
        holder.itemView.setOnClickListener { mView.openGoods(mData[position]) }
        // The invalid check comes first: a row with onsale 0 or any deleted_at value shows the
        // invalid label even when kc_num is positive. Such rows pass false to selectOne.
        if (mData[position].onsale == 0 || mData[position].deleted_at != null) {
            Log.e("TAG=mData[position]1", mData[position].toString())
            holder.imgBtn?.setOnClickListener { mView.selectOne(holder.selectImg as ImageView, mData[position], false) }
            holder.price!!.text = "已失效"
            holder.num!!.visibility = View.GONE
            holder.reduBtn!!.visibility = View.GONE
            holder.addBtn!!.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
        } else if (mData[position].kc_num <= 0) {
            Log.e("TAG=mData[position]2", mData[position].toString())
            holder.imgBtn?.setOnClickListener { mView.selectOne(holder.selectImg as ImageView, mData[position], false) }
            holder.price!!.text = "库存不足"
            holder.num!!.visibility = View.GONE
            holder.reduBtn!!.visibility = View.GONE
            holder.addBtn!!.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
        } else {
            holder.imgBtn?.setOnClickListener {
                // The click is forwarded to selectImg before selectOne is called with true.
                holder.selectImg?.performClick()
                // 更新选中状态
                mView.selectOne(holder.selectImg as ImageView, mData[position], true)
            }
            // For example, a price of 12.5 shows as 12.50.
            holder.price!!.text = df.format(bean.price).toString()
            holder.num!!.text =  mData[position].num.toString()
            // Visibility is set back explicitly because a recycled holder may have been hidden by
            // an earlier invalid or out-of-stock bind.
            holder.num!!.visibility = View.VISIBLE
            holder.reduBtn!!.visibility = View.VISIBLE
            holder.addBtn!!.visibility = View.VISIBLE
            // The bean's num is changed first, then mView gets the count TextView and the bean so
            // it can show and act on the new value.
            holder.reduBtn!!.setOnClickListener {
                mData[position].num =  mData[position].num - 1
                mView.reduNum(holder.num!!, mData[position])
            }
            holder.addBtn!!.setOnClickListener {
                mData[position].num = mData[position].num + 1
                mView.addNum(holder.num!!, mData[position])
            }
        }
        // The check icon is set for ids present in postCar, and cleared for the others.
        if (postCar?.get(mData[position].id) != null) {
            holder.selectImg!!.setImageResource(R.mipmap.ic_car_check)
        } else holder.selectImg!!.setImageResource(R.mipmap.ic_car_ucheck)
        // The long press is wired for every row, including invalid ones. It returns true so the
        // event is consumed.
        holder.itemView.setOnLongClickListener {
            mView.onItemLongClickListener(mData[position].id, holder.itemView)
            true
        }
        val imgUrl: String = HttpUtils.BASE_IMG_URL + "/" + bean.img + "?" + HttpUtils.BASE_IMG_CONFIG_400
        // The URL is stored as the row's tag so the async bitmap callback can tell whether this
        // holder still shows the same item when the image arrives.
        holder.itemView.tag = imgUrl
        if (bean.`object` == 2){ // 批发
            // Clearing any earlier request on this ImageView and showing ic_loading keeps a
            // previous row's image or pending load from appearing here.
            Glide.clear(holder.image)
            holder.image!!.setImageResource(R.mipmap.ic_loading)
            Glide.with(mContext)
                    .load(imgUrl)
                    .asBitmap()
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                            // The result is skipped if the holder was rebound to a different URL
                            // in the meantime.
                            if (holder.itemView.tag == imgUrl) {
                                showGoodsImg(resource, holder)
                            }
                        }
                    })
        }else{
            // Non-wholesale rows load directly into the ImageView, with placeholder and error
            // images, disk caching of the source and a crop to fill.
            Glide.with(mContext)
                    .load(imgUrl)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.mipmap.ic_loading)
                    .error(R.mipmap.ic_load_error)
                    .centerCrop()
                    .dontAnimate()
                    .into(holder.image)
        }
    }
    /**
     * Passes the downloaded bitmap through ImgViewPageUtils.wholesaleBadge, which yields bytes. It
     * then loads those bytes with the same placeholder, error, cache and crop settings as ordinary
     * rows.
     */
    private fun showGoodsImg(resource: Bitmap, holder: CarListViewHolder) {
        val bytes: ByteArray = ImgViewPageUtils.wholesaleBadge(resource, mContext)
        Glide.with(mContext)
                .load(bytes)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.ic_loading)
                .error(R.mipmap.ic_load_error)
                .centerCrop()
                .dontAnimate()
                .into(holder.image)
    }
    override fun getItemCount(): Int {
        // Counts every bean, including invalid and out-of-stock ones.
        return mData!!.size
    }
}
