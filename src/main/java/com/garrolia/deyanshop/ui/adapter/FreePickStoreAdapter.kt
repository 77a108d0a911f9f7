/*
 * Binds a list of FreeStoreBean pickup points into RecyclerView rows. Each row loads the store
 * image, shows name, address and phone, and lays the store's tags out as a nested horizontal list.
 * Tapping the phone opens the dialer. Tapping the location row builds an address from the bean and
 * hands it to an external map app through a route URI, but only after checking that the app's
 * package is installed. setData replaces and appendToList extends the same list object given to
 * the constructor, and both then refresh the whole list.
 */
package com.garrolia.deyanshop.ui.adapter

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.model.bean.FreeStoreBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

//自提点adapter
class FreePickStoreAdapter(context: Context, data: MutableList<FreeStoreBean>) : RecyclerView.Adapter<FreePickStoreAdapter.MyHolder>() {
    var mContext: Context? = null
    /**
     * Holds the caller's list itself, not a copy, so setData and appendToList also change the list
     * the caller passed in.
     */
    val mData: MutableList<FreeStoreBean> = data
    init {
        this.mContext = context
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.adapter_free_pick_store_item, null)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
       return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = mData.get(position)
        bean.apply {
            // The image URL is the base URL, a slash, the image path and the 600 size query; the
            // placeholder shows while loading and the error image shows if the load fails.
            Glide.with(mContext).load(HttpUtils.BASE_IMG_URL + "/" + this.image + "?" + HttpUtils.BASE_IMG_CONFIG_600)
                    .placeholder(R.mipmap.ic_loading)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .error(R.mipmap.ic_load_error)
                    .centerCrop()
                    .dontAnimate()
                    .into(holder.img)
            // Tags are split on the full-width comma, so "A，B" gives ["A", "B"]; an empty tag
            // gives an empty list, so no tags are shown.
            val tagList = if (!TextUtils.isEmpty(this.tag)){
                this.tag.split("，").toMutableList()
            }
            else{
                mutableListOf<String>()
            }
            // A new tag adapter and horizontal layout manager are built on every bind, so a
            // recycled row never keeps the previous store's tags.
            val adapter = ShareBillDetailTipsAdapter(mContext!!,tagList)
            val manager = LinearLayoutManager(mContext!!)
            manager.orientation = LinearLayoutManager.HORIZONTAL
            holder.grid?.layoutManager = manager
            holder.grid?.adapter = adapter
            holder.name?.text = this.name
            holder.address?.text = this.address
            holder.tv_phone?.text = this.phone
            holder.tv_phone?.setOnClickListener (View.OnClickListener {
                //呼叫电话
                val intentPhone = Intent("android.intent.action.DIAL", Uri.parse("tel:" + this.phone))
                // The new-task flag lets the dial screen start even when mContext is not an
                // Activity.
                intentPhone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext?.startActivity(intentPhone)
            })
            holder.ll_gps?.setOnClickListener ( View.OnClickListener (
                fun(v: View?) {
                    goToGaodeMap(this)
                }
            ))

        }
    }
    class MyHolder(view: View) : RecyclerView.ViewHolder(view){
        var img: ImageView? = view.findViewById(R.id.img)
        var name: TextView? = view.findViewById(R.id.tv_name)
        var address: TextView? = view.findViewById(R.id.tv_address)
        var tvGps: TextView? = view. findViewById(R.id.tv_gps)
        var imgGps: ImageView? = view.findViewById(R.id.img_gps)
        var grid: RecyclerView? = view.findViewById(R.id.tv_tips)
        var tv_phone: TextView? = view.findViewById(R.id.tv_phone)
        var ll_gps: LinearLayout? = view.findViewById(R.id.ll_gps)
    }
    /**
     * An empty list is ignored and leaves the current rows in place instead of clearing them.
     */
    fun setData(list: MutableList<FreeStoreBean>){
        if (list.size > 0){
            mData.clear()
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }
    fun appendToList(list: MutableList<FreeStoreBean>){
        if (list.size > 0){
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }
    /**
     * Shows a toast and returns if the package is missing; otherwise it builds the route URI with
     * the joined address as the destination name and starts it.
     */
    private fun goToGaodeMap(bean: FreeStoreBean) {
        if (!isInstalled("com.autonavi.minimap")) {
            Toast.makeText(mContext, "请先安装高德地图客户端", Toast.LENGTH_SHORT).show()
            return
        }
        val sb = java.lang.StringBuffer("androidamap://route?sourceApplication=").append(
                "amap")
        // Each of province, city and area is expected to contain a '-', and only its second part
        // is used, so "P1-P2" contributes "P2".
        val arrProvince = bean?.province?.split("-")
        val arrCity: List<String>? = bean?.city?.split("-")
        val arrArea: List<String>? = bean?.area?.split("-")
        // The parts are joined in the order province, city, area, then the street address.
        val address = arrProvince!![1] + arrCity!![1] + arrArea!![1] + bean.address
        val uriString = sb.append("&dlat=").append("")
                .append("&dlon=").append("")
                .append("&dname=").append(address)
                .append("&dev=").append(0)
                .append("&t=").append(0)
        val intent = Intent("android.intent.action.VIEW", Uri.parse(uriString.toString()))
        // setPackage pins the intent to the checked app, so no other handler of the route URI can
        // take it.
        intent.setPackage("com.autonavi.minimap")
        mContext?.startActivity(intent)
    }

    /**
     * 判断是否安装目标应用
     *
     * @param packageName 目标应用安装后的包名
     * @return 是否已安装目标应用
     */
    private fun isInstalled(packageName: String): Boolean {
        // Walks every installed package and compares names; returns false when mContext or its
        // package manager is null.
        var packages: List<PackageInfo>? = mContext?.packageManager?.getInstalledPackages(0)
        if (packages != null) {
            for (i in packages.indices) {
                val packageInfo = packages[i]
                if (packageInfo.packageName == packageName) {
                    return true
                }
            }
        }
        return false
    }
}
