/*
 * Extends BaseView with a total-price setter and with calls that pair a CarBean with its View or
 * ImageView, to select, deselect, change a count or open goods.
 */
package com.garrolia.deyanshop.view

import android.view.View
import android.widget.ImageView
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.bean.CarBean

interface CarView : BaseView{

    fun setTotalPrice(num: Double)

    fun selectOne(view: ImageView, carBean: CarBean, flag: Boolean)

    fun selectAll(view: View, carBean: CarBean)

    fun choosing(choose: Boolean)

    fun reduNum(view: View, carBean: CarBean)

    fun addNum(view: View, carBean: CarBean)

    fun openGoods(carBean: CarBean)

    fun unSelectOne(view: View, carBean: CarBean)

    fun unSelectAll(view: View, carBean: CarBean)

    /**
     * Takes two Int-keyed CarBean maps, either of which may be null, and a price and a count for
     * each map, in the same order as the maps.
     */
    fun showWindow(onSalePostCar: MutableMap<Int, CarBean>?, wholeSalePostCar: MutableMap<Int, CarBean>?,
                   onSalePrice: Double, wholeSalePrice: Double, onSaleNum: Int, wholeSaleNum: Int)


    fun onItemLongClickListener(id: Int, view: View)
}
