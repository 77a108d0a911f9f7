/*
 * Singleton that sends HTTP POST or GET requests through HttpUtils, parses the JSON reply with
 * fastjson into a result bean and reports to a BaseContract. In every method, an okhttp network
 * failure becomes onError. An exception thrown while starting the request becomes onFailure with
 * its text. How a parse failure is reported differs per method. No method here calls onComplete.
 */
package com.garrolia.deyanshop.model

import android.util.Log

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.model.bean.ResultUserBean
import com.garrolia.deyanshop.utils.HttpUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object ResultModel {

    fun getResultBeanByPost(url: String, body: String, contract: BaseContract<ResultBean>) {
        try {
            Log.e("url", url)
            Log.e("body", body)
            // The outer try covers only starting the request; errors inside the callback are
            // handled there.
            HttpUtils.postByString(url, body, object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    contract.onError()
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // toString() on a null string gives the text "null" rather than throwing.
                    val str = response?.body()?.string().toString()
                    Log.e("code", response?.code().toString())
                    Log.e("response", str)

                    // A parse error, or an exception thrown by onSuccess itself, is reported as
                    // onError.
                    try {
                        contract.onSuccess(JSONObject.parseObject(str, ResultBean::class.java))
                    } catch (e: Exception) {
                        Log.e("error", e.toString())
                        contract.onError()
                    }
                }
            })
        } catch (e: Exception) {
            contract.onFailure(e.toString())
        }
    }

    fun getResultPostBeanByPost(url: String, body: String, contract: BaseContract<ResultPostBean>) {
        try {
            Log.e("url", url)
            Log.e("body", body)
            HttpUtils.postByString(url, body, object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    contract.onError()
                }

                override fun onResponse(call: Call?, response: Response?) {
                    try {
                        // A null response throws here and is caught below, so it ends in onError.
                        val str = response!!.body()?.string().toString()
                        Log.e("code", response.code().toString())
                        Log.e("response", str)
                        contract.onSuccess(JSONObject.parseObject(str, ResultPostBean::class.java))
                    } catch (e: Exception) {
                        Log.e("error", e.toString())
                        contract.onError()
                    }
                }
            })
        } catch (e: Exception) {
            contract.onFailure(e.toString())
        }
    }

    fun getResultBeanByGet(url: String, contract: BaseContract<ResultBean>) {
        // Declared outside the callback and reassigned inside it once the body arrives.
        var str = ""
        try {
            Log.e("url", url)
            HttpUtils.getansyByString(url, object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    contract.onError()
                }

                override fun onResponse(call: Call?, response: Response?) {
                    str = response!!.body()?.string()!!
                    Log.e("str", str)
                    Log.e("code", response.code().toString())
                    // Only status 401 is singled out, reported as onFailure("login"). Any other
                    // code, such as 500, still goes on to parsing.
                    when (response.code()) {
                        401 -> contract.onFailure("login")
                        else -> {
                            try {
                                val result = JSONObject.parseObject(str, ResultBean::class.java)
                                contract.onSuccess(result)
                            } catch (e: Exception) {
                                Log.e("err", e.toString())
                                // Unlike the POST methods, a parse failure here goes to onFailure
                                // with the exception text, not to onError.
                                contract.onFailure(e.toString())
                            }

                        }
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("urle", url)
            contract.onFailure(e.toString())
            Log.e("error", e.toString())
        }
    }

    /**
     * Same flow as getResultBeanByGet, but with no status check or logging.
     */
    fun getResultUserBeanByGet(url: String, contract: BaseContract<ResultUserBean>) {
        try {
            HttpUtils.getansyByString(url, object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    contract.onError()
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // On a parse failure onFailure is called and onResponse returns early, so
                    // onSuccess is skipped.
                    val bean = try {
                        JSONObject.parseObject(response!!.body()?.string(), ResultUserBean::class.java)
                    } catch (e: Exception) {
                        contract.onFailure(e.toString())
                        return
                    }
                    contract.onSuccess(bean)
                }
            })
        } catch (e: Exception) {
            contract.onFailure(e.toString())
            Log.e("error", e.toString())
        }
    }
}
