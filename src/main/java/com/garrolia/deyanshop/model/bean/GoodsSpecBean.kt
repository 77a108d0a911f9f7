/*
 * Holds one specification of a goods item, tied to it by gid, with its four prices, count, type
 * and image; copyFromNew overwrites an instance in place from another.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

//商品规格实体

data class GoodsSpecBean(var id: Int = 0,
                         var key: String = "",
                         var key_name: String = "",     //规格key名称
                         var gid: Int = 0,
                         var price: Double = 0.0,           //销售价格
                         var market_price: Double = 0.0,    //市场价格
                         var group_price: Double = 0.0,     //团购价格
                         var cost_price: Double = 0.0,      //成本价格
                         var num: Int = 0,
                         var type: Int = 0,
                         var pre_image: String = "" //规格图片
) : Serializable {

    /**
     * Assigns all eleven constructor fields, so every holder of this reference sees the new
     * values; a field added to the constructor is not copied unless added here.
     */
    fun copyFromNew(obj: GoodsSpecBean){
        this.id=obj.id
        this.key=obj.key
        this.key_name=obj.key_name
        this.gid=obj.gid
        this.price=obj.price
        this.market_price=obj.market_price
        this.group_price=obj.group_price
        this.cost_price=obj.cost_price
        this.num=obj.num
        this.type=obj.type
        this.pre_image=obj.pre_image
    }
}
