/*
 * Holds share data in four string fields that all default to empty strings.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class ShareBean(
    var imgUrl: String = "",
    var title: String = "",
    var content: String = "",
    var linkUrl: String = ""
) : Serializable
