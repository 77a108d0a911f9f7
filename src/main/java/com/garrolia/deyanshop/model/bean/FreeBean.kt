package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * @ClassName FreeBean
 */
data class FreeBean (
    var active: Int = -1,
    var created_at: String = "",
    var id: Int = 0,
    var image: String = "",
    var name: String = "",
    var updated_at: String = ""
) : Serializable
