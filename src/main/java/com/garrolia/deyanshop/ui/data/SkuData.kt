/*
 * Holds shared SKU selection state: a dialog, the spec items picked so far, and a map from string
 * keys to GoodsSpecBean.
 */
package com.garrolia.deyanshop.ui.data

import android.app.Dialog
import com.garrolia.deyanshop.model.bean.GoodsSpecBean
import com.garrolia.deyanshop.model.bean.SpecItemBean

class SkuData {
    var bottomSheetDialog: Dialog? = null
    var selectedEntities: MutableList<SpecItemBean> = mutableListOf()
    var result: Map<String, GoodsSpecBean> = mutableMapOf()
}
