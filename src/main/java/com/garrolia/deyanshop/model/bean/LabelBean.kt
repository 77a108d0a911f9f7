/*
 * Serializable label values; all fields except spec default to -1, not zero.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class LabelBean(
        var free_people: Int = -1,
        var group_people: Int = -1,
        var spec: Int = 0,
        var subsidy: Int = -1,
        var vouchers: Double = -1.0
) : Serializable
