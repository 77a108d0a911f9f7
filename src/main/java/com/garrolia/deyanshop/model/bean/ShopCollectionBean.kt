/*
 * Serializable holder pairing two integer ids with an optional mutable list of GoodsBean items.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class ShopCollectionBean(var uid: Int = 0,
                              var gid: Int = 0,
                              var goodsCollects: MutableList<GoodsBean>? = null) : Serializable
