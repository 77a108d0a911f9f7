package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * @ClassName ExperienceBean
 * @Description 经验和会员等级
 */
data class ExperienceBean (
    var id: Int = 0,
    var experience: Int = 0,
    var lv : String = "",
    var discount: Int = 0
) : Serializable
