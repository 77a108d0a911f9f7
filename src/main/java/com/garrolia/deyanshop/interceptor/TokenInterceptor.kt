/*
 * Attaches the token kept in DataUtils.datas to every outgoing request as x-access-token, then
 * inspects the reply. A non-empty token in the response header replaces the stored one. The body
 * is read from a cloned buffer and parsed as JSON. When its code is 401, the interceptor logs in
 * again with the stored credentials and resends the request once with the fresh token.
 */
package com.garrolia.deyanshop.interceptor

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.nio.charset.Charset

class TokenInterceptor() : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        val request: Request? = chain?.request()
        var token = ""
        //将token添加到请求头上
        if (DataUtils.datas["token"] != null) {
            val to = DataUtils.datas["token"]
            token = to.toString()
        }
        val request1 = request!!.newBuilder()
            .header("x-access-token", token)
            .build()
        val response = chain?.proceed(request1)
        val responseBody = response?.body()!!
        //将responseBody信息是讲到peeBody中，不会清除originalResponse的body。
        //在实际应用中originalResponse的body也会作为返回结果。
        val peekBody = responseBody.source()
        // Buffers the whole body so the clone below holds all of it; reading the clone leaves the
        // original buffer unconsumed, so the returned response still carries its body.
        peekBody.request(java.lang.Long.MAX_VALUE)
        //首先声明一个默认格式
        val buffer = peekBody.buffer()
        var charset = Charset.forName("utf-8")
        val contentType = responseBody.contentType()
        if (contentType != null) {
            charset = contentType.charset(Charset.forName("utf-8"))
        }
        // Only a non-empty header value overwrites the stored token; replies without the header
        // keep the old one.
        if (response != null) {
            val get = response.header("x-access-token")
            if (get != null) {
                if (get != "") {
                    DataUtils.datas["token"] = get
                }
            }
        };
        //复制响应体内容并解析为JSON
        val info = buffer.clone().readString(charset)
        // A body that is not JSON yields null, which skips the 401 branch and returns the response
        // as received.
        val getJSON = try { JSONObject.parseObject(info) } catch (e: Exception) { null }
        //token失效时重新登录，并用新token重发请求
        if (getJSON?.getIntValue("code") == 401) {
            val user = DataUtils.datas["username"]
            val username = user?.toString()
            val pass = DataUtils.datas["passwd"]
            val password = pass?.toString()
            val phone = DataUtils.datas["phone"]
            val phoneNumber = phone?.toString()
            var url = ""
            // Username and password take precedence over phone when both are stored.
            if (username != null){
                url = HttpUtils.BASE_URL + "/user/login/" + username + "/" + password
            }else if (phoneNumber != null){
                url = HttpUtils.BASE_URL + "/user/loginByPhone/" + phoneNumber
            }
            val newToken = HttpUtils.getByString(url)
            // If the login reply carries no token, the original 401 response is returned.
            val getToken = newToken.header("x-access-token") ?: return response!!
            val newRequest = request1.newBuilder().header("x-access-token",getToken)
                .build()
            responseBody.close()
            // The retried response is returned without a second 401 check, so at most one re-login
            // happens per call.
            val newResponse = chain?.proceed(newRequest)
            return newResponse!!
        }
        return response!!
    }
}
