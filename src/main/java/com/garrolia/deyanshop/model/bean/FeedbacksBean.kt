package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * @ClassName FeedbacksBean
 * @Description 反馈 bean
 */
data class FeedbacksBean (
    var api_token : String = "",
    var content: String = "",
    var image : ArrayList<String> = ArrayList()
) : Serializable
