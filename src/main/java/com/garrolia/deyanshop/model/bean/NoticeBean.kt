/*
 * Serializable notice record: an integer id plus nullable title, image, url and content text.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class NoticeBean(
        var id: Int = 0,
        var title: String?="",
        var image: String?="",
        var url: String?="",
        var content: String?=""
) : Serializable
