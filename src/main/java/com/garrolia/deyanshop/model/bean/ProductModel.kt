/*
 * Pairs stock entries keyed by spec combination with the spec attribute list; both start empty.
 */
package com.garrolia.deyanshop.model.bean

import java.util.ArrayList
import java.util.LinkedHashMap

class ProductModel {
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order in which stock entries
     * were added.
     */
    var productStocks: Map<String, GoodsSpecBean> = LinkedHashMap()//key:{"尺寸":"均码","颜色":"红色"}
    var attributes: List<SpecBean> = ArrayList() //规格    {"尺寸":["均码"], "颜色":["红色"]}


    override fun toString(): String {
        return "ProductModel(productStocks=$productStocks, attributes=$attributes)"
    }
}
