/*
 * Serializable member detail; numbers default to zero, created_at to null.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable
import java.util.Date

data class MemberDetailedBean(
        var id: Int = 0,
        var type: Int = 0,
        var experience: Int = 0,
        var created_at: Date? = null
) : Serializable
