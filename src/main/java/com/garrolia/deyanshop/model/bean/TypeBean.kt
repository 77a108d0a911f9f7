/*
 * Holds a serializable type node that can nest further nodes, forming a tree.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable
import java.util.ArrayList

data class TypeBean(
        var id: Int = 0,
        var name: String = "",
        var pid: Int = 0,
        var level: String? = null,
        var src: String = "",
        var children: ArrayList<TypeBean>? = null
) : Serializable
