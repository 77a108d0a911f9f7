package com.garrolia.deyanshop.model

import com.garrolia.deyanshop.contract.TestContract
import com.garrolia.deyanshop.utils.HttpUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The model behind TestPresenter: params is a URL, and its body comes back as onSuccess's string.
 */
object TestModel {

    fun getNetData(params: String, contract: TestContract) {
        HttpUtils.getansyByString(params, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                contract.onError()
            }

            override fun onResponse(call: Call?, response: Response?) {
                contract.onSuccess(response?.body()?.string().toString())
                contract.onComplete()
            }
        })
    }
}
