/*
 * Mutable, Serializable data class holding one banner record, with a default for every property.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * Only video may be null; every other field defaults to zero or an empty string.
 */
data class BannerBean(var id: Int = 0,
                      var pos: Int = 0,
                      var name: String = "",
                      var photo: String = "",
                      var video: String? = null,
                      var linksrc: String = "",
                      var show: Int = 0,
                      var sort: Int = 0) : Serializable
