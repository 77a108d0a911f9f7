package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * 收藏记录返回
 */
data class GoodCollectionBean(var uid: Int = 0,
                              var gid: Int = 0,
                              var goodsCollects: List<GoodsBean>? = null
) : Serializable
