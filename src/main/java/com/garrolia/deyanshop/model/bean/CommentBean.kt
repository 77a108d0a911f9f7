/*
 * Holds one review record with reviewer, rating, text and images, and is Serializable for Java
 * serialization.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class CommentBean(
    var oid: Int? = null,
    var name: String? = null,
    var phone: String? = null,
    var avatar: String? = null,
    var created_at: String? = null,
    var gid: Int = 0,
    var spec: String = "",
    var star: Int = 0,
    var contents: String = "",
    var content: String = "",
    var image: MutableList<String>? = null,
    var anonymous: Int = 0
) : Serializable
