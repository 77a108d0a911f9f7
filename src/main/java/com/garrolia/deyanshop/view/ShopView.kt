/*
 * Shop view callbacks for sharing goods, filling a dialog and changing specs; each has an empty
 * default body, so implementers override only what they need.
 */
package com.garrolia.deyanshop.view

import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.GoodsSpecBean

interface ShopView : BaseView {
    fun goodsShare(goods: GoodsBean, type: Int) {
    }

    fun setDialogShopInfo(goods: GoodsBean) {
    }

    fun onItemConfig(config: String, position: Int, old: Int) {
    }

    fun onItemUpdata(goodsSpecBean: GoodsSpecBean, config: String) {
    }
}
