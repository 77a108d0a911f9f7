/*
 * Holds server, download and image-service addresses and OSS resize query strings, and sends HTTP
 * requests through one shared OkHttpClient. The init block runs once on first use: it may swap the
 * hosts for one named by a system property, then builds the client. The post methods and
 * getansyByString enqueue a request and report to the caller's Callback; getByString executes on
 * the calling thread and returns the Response.
 */
package com.garrolia.deyanshop.utils

import java.io.File
import java.io.IOException

import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * http请求
 */
object HttpUtils {
    /**
     * Setters are private, so only the init block can change these addresses.
     */
    var BASE_URL: String = "https://api.shop.example"    //后台请求地址
        private set
    var BASE_URL_INVITATION: String = "http://admin.shop.example"
        private set
    var BASE_URL_VER_V1: String = "api/v1"    //后台请求地址版本V1
        private set
    var BASE_URL_VER_V2: String = "api/v2"    //后台请求地址版本V2
        private set
    var BASE_URL_VER_V3: String = "api/v3"    //后台请求地址版本V3
        private set
    // The older screens' base address: the same server at v1, read when called so it follows BASE_URL.
    val BASE_NEW_URL: String get() = BASE_URL + "/" + BASE_URL_VER_V1
    var BASE_DOWN_APK: String = "http://media.shop.example/app-release.apk"    //APP 下载地址
        private set
    var BASE_OOS_ALI: String = "http://oss-cn-hangzhou.aliyuncs.com"       //阿里云 OSS 地址
        private set
    var BASE_SHARE_URL: String = "http://download.shop.example"       //分享宣传页url
        private set
    var BASE_MED_URL: String = "https://bucket.shop.example/about"
        private set
    var BASE_IMG_URL: String = "https://bucket.shop.example"       //阿里云图片地址
        private set
    var BASE_UPLOAD_IMG_URL: String = "https://manager.shop.example/index.php/Ueditor/imageUp/savepath/user&temp/pictitle/user/dir/user.html"       //图片上传地址
        private set
    /**
     * Each asks OSS for the width and height written in it, so _100 yields 60 by 60; the number in
     * a name is not the pixel size.
     */
    var BASE_IMG_CONFIG_100: String = "x-oss-process=image/resize,w_60,h_60"
        private set
    var BASE_IMG_CONFIG_150: String = "x-oss-process=image/resize,w_90,h_90"
        private set
    var BASE_IMG_CONFIG_200: String = "x-oss-process=image/resize,w_120,h_120"
        private set
    var BASE_IMG_CONFIG_250: String = "x-oss-process=image/resize,w_150,h_150"
        private set
    var BASE_IMG_CONFIG_300: String = "x-oss-process=image/resize,w_180,h_180"
        private set
    var BASE_IMG_CONFIG_350: String = "x-oss-process=image/resize,w_210,h_210"
        private set
    var BASE_IMG_CONFIG_400: String = "x-oss-process=image/resize,w_240,h_240"
        private set
    var BASE_IMG_CONFIG_450: String = "x-oss-process=image/resize,w_270,h_270"
        private set
    var BASE_IMG_CONFIG_600: String = "x-oss-process=image/resize,w_360,h_360"
        private set
    var BASE_IMG_CONFIG_1200: String = "x-oss-process=image/resize,w_720,h_720"
        private set
    var BASE_IMG_CONFIG_1200_400: String = "x-oss-process=image/resize,w_720,h_240"
        private set

    /**
     * Shared by every call; assigned in init only after the address overrides.
     */
    private val okHttpClient: OkHttpClient

    init {
        // A run away from the real servers (the stand-in in stubs/server) names its address in the system property shop.server.
        System.getProperty("shop.server")?.let { s ->
            BASE_URL = s; BASE_URL_INVITATION = s; BASE_DOWN_APK = "$s/app-release.apk"; BASE_OOS_ALI = s
            BASE_SHARE_URL = s; BASE_MED_URL = "$s/about"; BASE_IMG_URL = s
        }
        okHttpClient = OkHttpClient().newBuilder().build()
    }

    /**
     * 以string传参 post
     */
    fun postByString(url: String, body: String, callback: Callback) {
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val request: Request = Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, body))
                .build()
        // Returns at once; OkHttp calls the callback later on its own worker thread, not the
        // Android main thread.
        okHttpClient.newCall(request).enqueue(callback)
    }

    /**
     * 以文件方式 post
     */
    fun postByFile(url: String, filename: String, filePath: String, callback: Callback) {
        // E.g. "/sdcard/pics" and "a.jpg" give "/sdcard/pics/a.jpg"; the file is read only when
        // the request is written, so a missing one reaches the callback as a failure.
        val file = File("$filePath/$filename")
        val requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        // Sent as one form part named "image", with filename as its file name.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("image", filename, requestBody).build()
        val request = Request.Builder().url(url).post(body).build()
        okHttpClient.newCall(request).enqueue(callback)
    }

    /**
     * 以 Multipart 方式 post
     */
    fun postByMultipart(requestBody: RequestBody, url: String, callback: Callback) {
        val request = Request.Builder().url(url).post(requestBody).build()
        okHttpClient.newCall(request).enqueue(callback)
    }

    /**
     * 以string传参 get 异步
     */
    fun getansyByString(url: String, callback: Callback) {
        val request = Request.Builder().url(url).build()
        okHttpClient.newCall(request).enqueue(callback)
    }

    /**
     * 以string传参 get 同步
     */
    @Throws(IOException::class)
    fun getByString(url: String): Response {
        val request = Request.Builder().url(url).build()
        // Blocks the calling thread and throws IOException on failure; the caller must close the
        // returned Response.
        return okHttpClient.newCall(request).execute()
    }

}
