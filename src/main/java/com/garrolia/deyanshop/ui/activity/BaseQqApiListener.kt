/*
 * Implements the Tencent SDK's IRequestListener, which reports the outcome of an SDK request
 * through one success callback carrying the response as a JSONObject and eight failure callbacks,
 * one per exception kind: I/O, malformed URL, JSON parsing, connect timeout, socket timeout, no
 * network, HTTP status, and a catch-all for anything else.
 */
package com.garrolia.deyanshop.ui.activity

import com.tencent.open.utils.HttpUtils
import com.tencent.tauth.IRequestListener

import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException

import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONException
import org.json.JSONObject

class BaseQqApiListener : IRequestListener {
    override fun onComplete(response: JSONObject?) {
        TODO("not implemented")
    }

    override fun onIOException(e: IOException?) {
        TODO("not implemented")
    }

    override fun onMalformedURLException(e: MalformedURLException?) {
        TODO("not implemented")
    }

    override fun onJSONException(e: JSONException?) {
        TODO("not implemented")
    }

    override fun onConnectTimeoutException(e: ConnectTimeoutException?) {
        TODO("not implemented")
    }

    override fun onSocketTimeoutException(e: SocketTimeoutException?) {
        TODO("not implemented")
    }

    /**
     * NetworkUnavailableException and HttpStatusException here are nested in the Tencent SDK's
     * HttpUtils, not in the app's own HttpUtils class.
     */
    override fun onNetworkUnavailableException(e: HttpUtils.NetworkUnavailableException?) {
        TODO("not implemented")
    }

    override fun onHttpStatusException(e: HttpUtils.HttpStatusException?) {
        TODO("not implemented")
    }

    override fun onUnknowException(e: Exception?) {
        TODO("not implemented")
    }
}
