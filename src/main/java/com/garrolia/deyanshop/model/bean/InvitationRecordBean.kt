/*
 * Serializable invitation record; all fields default, so it builds without arguments.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable
import java.util.Date

data class InvitationRecordBean(
        var id: Int = 0,
        var created_at: Date? = null,
        var user: UserBean? = null
) : Serializable
