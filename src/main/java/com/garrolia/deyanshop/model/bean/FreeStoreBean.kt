/*
 * Holds one store's contact and location details in a serializable data class whose mutable fields
 * all have defaults, so it can be built with no arguments.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * The location runs from area up through city to province, each an empty string until set.
 */
data class FreeStoreBean(var id: Int = 0,
                         var active: Int = 0,
                         var image: String = "",
                         var name: String = "",
                         var phone: String = "",
                         var address: String = "",
                         var sort: String = "",
                         var tag: String = "",
                         var area: String = "",     //地区
                         var city: String = "",     //市
                         var province: String = ""//省
) : Serializable
