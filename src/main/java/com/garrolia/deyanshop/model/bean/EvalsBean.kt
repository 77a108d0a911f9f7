package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * @ClassName EvalsBean
 * @Description 评价数量实体类
 */
data class EvalsBean (
    var bad : Int = 0,
    var middle : Int = 0,
    var good : Int = 0,
    var total : Int = 0,
    var img_num : Int = 0,
    var avg : Double = 0.0
) : Serializable
