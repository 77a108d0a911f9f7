/*
 * Serializable entry; id and sid default to zero, name to empty.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class ModelBean(
        var id: Int = 0,
        var name: String = "",
        var sid: Int = 0
) : Serializable
