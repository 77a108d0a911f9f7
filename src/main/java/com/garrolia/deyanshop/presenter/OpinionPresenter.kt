/*
 * Lets the user pick up to five images, uploads them to OSS storage, and then posts a feedback
 * record that lists the uploaded object keys. selectCommentImg checks the storage permission,
 * opens the gallery picker and keeps the chosen paths in path, which the grid and later uploads
 * read. uploadComment starts one asynchronous put per path and records each key in md5path in the
 * same order. Every completion callback updates a synchronized counter, and the last one posts the
 * feedback through uploadCommentTxt, or shows an error if any upload failed. With no images, the
 * feedback is posted at once.
 */
package com.garrolia.deyanshop.presenter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.FeedbacksBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.ui.activity.ImageActivity
import com.garrolia.deyanshop.ui.adapter.PublishCommentImgAdapter
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.JsonStringUtils
import com.yancy.gallerypick.R
import com.yancy.gallerypick.config.GalleryConfig
import com.yancy.gallerypick.config.GalleryPick
import com.yancy.gallerypick.inter.IHandlerCallBack
import com.yancy.gallerypick.inter.ImageLoader
import com.yancy.gallerypick.widget.GalleryImageView

class OpinionPresenter : BasePresenter<BaseView>() {
    /**
     * Request code 8, sent with the storage permission request in selectCommentImg.
     */
    private val PERMISSIONS_REQUEST_READ_CONTACTS = 8
    private var galleryConfig: GalleryConfig? = null
    /**
     * Local paths from the last gallery pick, shared by the picker config, the grid adapter and
     * uploadCommentImg, so changing its contents changes what is shown and uploaded.
     */
    val path: MutableList<String> = mutableListOf()
    /**
     * Object keys built by uploadCommentImg, one for each entry of path at the same index.
     */
    val md5path: MutableList<String> = mutableListOf()
    val TAG="TAG=OpinionP"
    /**
     * Uploads still in flight; it is set to path.size before the puts start and is decremented by
     * each callback, always under the presenter's lock.
     */
    private var pendingUploads = 0
    /**
     * Once any callback fails this stays true until uploadCommentImg starts a new batch.
     */
    private var uploadFailed = false
    /**
     * The callback that brings pendingUploads to zero takes this value and clears it, so the
     * feedback is posted at most once.
     */
    private var pendingFeedback: FeedbacksBean? = null
    /**
     * Opens the picker only if write storage permission is already granted. Otherwise it shows a
     * settings hint or requests the permission, and returns without opening the picker.
     */
    fun selectCommentImg(view: GridView){
        val iHandlerCallBack = object : IHandlerCallBack {
            override fun onStart() {
                Log.e(TAG, "onStart: 开启")
            }

            override fun onSuccess(photoList: List<String>) {
                Log.e(TAG, "onSuccess: 返回数据" )
                // The picker returns the whole selection, so the list is replaced rather than
                // appended to.
                path.clear()
                photoList.forEach { it ->
                    path.add(it)
                }
                // The adapter swap and click wiring go through runOnMain so they run on the UI
                // thread.
                this@OpinionPresenter.view!!.runOnMain(Runnable {
                    view.adapter = PublishCommentImgAdapter(this@OpinionPresenter.view!!.context,path )
                    view.onItemClickListener = object : AdapterView.OnItemClickListener{
                        override fun onItemClick(
                            parent: AdapterView<*>?,
                            itemView: View?,
                            position: Int,
                            id: Long
                        ) {
                            val bundle = Bundle()
                            // The tapped position indexes path directly, which matches the adapter
                            // built from that list.
                            bundle.putString("imgPath",path[position])
                            this@OpinionPresenter.view!!.openActivity(ImageActivity::class.java,bundle)
                        }
                    }
                })
            }
            override fun onCancel() {
                Log.e(TAG, "onCancel: 取消" )
            }

            override fun onFinish() {
                Log.e(TAG, "onFinish: 结束" )
            }

            override fun onError() {
                Log.e(TAG, "onError: 出错" )
            }
        }
        /**
         * ImageLoader
         */
        val imageLoader = object : ImageLoader {
            override fun displayImage(
                activity: Activity?,
                context: Context?,
                path: String?,
                galleryImageView: GalleryImageView?,
                width: Int,
                height: Int
            ) {
                Glide.with(context).load(path).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.mipmap.gallery_pick_photo).centerCrop().into(galleryImageView)
            }

            override fun clearMemoryCache() {

            }
        }
        // Passing path as pathList shows the current selection again, and multiSelect(true, 5)
        // caps each pick at five images.
        galleryConfig = GalleryConfig.Builder()
            .imageLoader(imageLoader)
            .iHandlerCallBack(iHandlerCallBack)
            .provider("com.yancy.gallerypickdemo.fileprovider")
            .pathList(path)
            .multiSelect(true, 5)
            .crop(false)
            .isShowCamera(false)
            .filePath("/Gallery/Pictures")
            .isOpenCamera(false)
            .build()
        val checkSelfPermission = ContextCompat.checkSelfPermission(
            this.view!!.context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "需要授权 " )
            // True when the user has denied before; then only a toast pointing to app settings is
            // shown and no request is made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this.view!!.context as Activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {// 用户之前拒绝过授权

                Log.e(TAG, "拒绝过了")
                Toast.makeText(
                    this.view!!.context as Activity,
                    "请在 设置-应用管理 中开启此应用的储存授权。",
                    Toast.LENGTH_SHORT
                ).show();
            } else {
                Log.e(TAG, "需要授权")
                // This branch does not open the picker; only the granted branch below does.
                ActivityCompat.requestPermissions(
                    this.view!!.context as Activity, arrayOf(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), PERMISSIONS_REQUEST_READ_CONTACTS
                );
            }
        } else {
            Log.e(TAG, "不需要授权 " )
            GalleryPick.getInstance().setGalleryConfig(galleryConfig)
                .open(this.view!!.context as Activity?)
        }

    }
    /**
     * Order matters: uploadCommentImg fills md5path with the object keys before returning, and
     * uploadCommentTxt reads them. The feedback is posted only after every upload has succeeded.
     */
    fun uploadComment(context:Context ,feedbacks:FeedbacksBean){
        // Stored before any upload starts, so even a callback that finishes early finds the
        // feedback.
        pendingFeedback = feedbacks
        uploadCommentImg(context)
        // With no images no callback ever fires, so the pending slot is cleared and the feedback
        // is posted here with an empty image list.
        if (path.isEmpty()) {
            pendingFeedback = null
            uploadCommentTxt(feedbacks)
        }
    }
    private fun onImageUploaded(failed: Boolean) {
        // Counting down and claiming the feedback happen in one lock so that two callbacks
        // finishing together cannot both post. The return inside leaves onImageUploaded itself.
        val feedbacks = synchronized(this) {
            if (failed) uploadFailed = true
            pendingUploads--
            if (pendingUploads > 0 || pendingFeedback == null) return
            val f = pendingFeedback
            pendingFeedback = null
            // Example with three images where the second fails: the count goes 2, 1, 0, and the
            // third callback takes the feedback, sees uploadFailed and yields null, so showErr
            // runs and nothing is posted.
            if (uploadFailed) null else f
        }
        if (feedbacks != null) uploadCommentTxt(feedbacks) else view?.runOnMain(Runnable { view?.showErr() })
    }
    fun uploadCommentTxt(commentBean: FeedbacksBean){
        // Clears earlier keys so a resubmitted bean gets no duplicates, then copies md5path in
        // order.
        commentBean.image.clear()
        for (i in 0 until md5path.size){
            commentBean.image.add(md5path.get(i))
        }
        val json = JSON.toJSON(commentBean)
        Log.e(TAG, json.toString())
        // The bean is serialized with fastjson and posted to the v1 feedbacks/add endpoint; the
        // callbacks only report back to the view.
        ResultModel.getResultPostBeanByPost(HttpUtils.BASE_URL+"/"+HttpUtils.BASE_URL_VER_V1+"/feedbacks/add",json.toString(),object:BaseContract<ResultPostBean>{
            override fun onSuccess(data: ResultPostBean) {
                // Code "1" and every other code both show the server message as a toast.
                if (data.code != "1"){
                    view?.showToast(data.message!!)
                }else{
                    view?.showToast(data.message!!)
                }
            }

            override fun onFailure(msg: String) {
                // A message of exactly "login" leads to the login screen on the main thread; any
                // other message is shown as a toast.
                if (msg == "login"){
                    view!!.runOnMain(Runnable {
                        view?.runOnMain(Runnable {
                            view?.showUserLogin()
                        })
                    })

                }else{
                    view?.showToast(msg)
                }
            }

            override fun onError() {
                view?.showErr()
            }

            override fun onComplete() {
                TODO("not implemented")
            }
        })
    }
    /**
     * Returns before any put completes, but md5path is fully built by then.
     */
    fun uploadCommentImg(context:Context){
        val endpoint = HttpUtils.BASE_OOS_ALI
        val credentialProvider = OSSStsTokenCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", "")
        val conf = ClientConfiguration()
        // 15 second timeouts, at most 5 requests at once, and up to 2 retries after a failure.
        conf.connectionTimeout = 15 * 1000 // 连接超时
        conf.socketTimeout = 15 * 1000 // socket超时
        conf.maxConcurrentRequest = 5 // 最大并发请求数
        conf.maxErrorRetry = 2 // 失败后最大重试次数
        val oss = OSSClient(context, endpoint, credentialProvider, conf)
        // Keys and failure state are reset for each batch so that nothing carries over from an
        // earlier submission.
        md5path.clear()
        synchronized(this) {
            pendingUploads = path.size
            uploadFailed = false
        }
        for (i in 0 until path.size){
            // The extension comes from the last dot, so each path must contain one; "/x/a.b.jpg"
            // gives ".jpg".
            val indexOf = path.get(i) .lastIndexOf(".")
            val imgTipe=path[i].substring(indexOf)
            // The key is the MD5 of the full path string plus the extension, so picking the same
            // file twice gives the same key.
            val s = "feedback_image/" + JsonStringUtils.getMD5(path.get(i))+imgTipe
            md5path.add(s)
            val upload =  PutObjectRequest("deyuantang", s, path.get(i))
            upload.setProgressCallback(object : OSSProgressCallback<PutObjectRequest> {
                override fun onProgress(request:  PutObjectRequest?, currentSize: Long, totalSize: Long) {
                }

            })
            // A failed upload stops the pending feedback from being posted and shows an error.
            oss.asyncPutObject(upload,object : OSSCompletedCallback<PutObjectRequest,PutObjectResult>{
                override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                    // Both outcomes report to onImageUploaded, which alone decides whether and
                    // when the feedback is posted.
                    onImageUploaded(false)
                }

                override fun onFailure(
                    request: PutObjectRequest?,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    clientException?.printStackTrace()
                    serviceException?.printStackTrace()
                    onImageUploaded(true)
                }
            })
        }

    }
}
