/*
 * Lets the user pick comment images and publishes product comments for an order in two stages:
 * images are put to object storage, then the comment list is posted as JSON. selectCommentImg
 * builds a GalleryPick configuration and opens the picker only when storage write permission is
 * already granted. uploadComment starts uploadCommentImg, which on a background thread uploads
 * each bean's local images and rewrites the entries of bean.image in place to their object keys.
 * After all puts succeed, it calls uploadCommentTxt, which posts the order id, the api token and
 * the rewritten beans. md5path is presenter state that is filled during that loop.
 */
package com.garrolia.deyanshop.presenter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.CommentBean
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.JsonStringUtils
import com.yancy.gallerypick.config.GalleryConfig
import com.yancy.gallerypick.config.GalleryPick
import com.yancy.gallerypick.inter.IHandlerCallBack
import com.yancy.gallerypick.inter.ImageLoader

class PublishCommentPresenter : BasePresenter<BaseView>() {
    /**
     * Rebuilt on every selectCommentImg call; it is handed to GalleryPick only in the granted
     * branch.
     */
    private var galleryConfig: GalleryConfig? = null
    /**
     * Passed to requestPermissions so the Activity's permission-result handler can recognise this
     * request.
     */
    private val PERMISSIONS_REQUEST_READ_CONTACTS = 8 //权限请求码
    /**
     * Holds object keys for the bean currently being uploaded; it is cleared at the start of each
     * bean, so after the loop it holds only the last bean's keys.
     */
    val md5path :MutableList<String> = mutableListOf()
    fun selectCommentImg(iHandlerCallBack: IHandlerCallBack, imageLoader: ImageLoader) {
        galleryConfig = GalleryConfig.Builder()
                .imageLoader(imageLoader)   // ImageLoader 接口自己实现，必填
                .iHandlerCallBack(iHandlerCallBack)     // 监听接口（必填）
                .provider("com.yancy.gallerypickdemo.fileprovider")   // provider(必填)
                .pathList(ArrayList())                         // 记录已选的图片
                .multiSelect(true, 3)           // 多选，最大数量3
                .crop(false)
                .isShowCamera(false)            // 是否显示相机按钮
                .filePath("/Gallery/Pictures")  // 图片存放路径
                .isOpenCamera(false)     // 是否直接开启相机
                .build()
        // The view's context is cast to Activity here and below, so the view must be backed by an
        // Activity or a ClassCastException is thrown.
        if (ContextCompat.checkSelfPermission(getView()!!.getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            Log.i("TAG==image", "需要授权 ")
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getView()!!.getContext() as Activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Android reports a rationale only after an earlier denial; this branch only shows
                // a toast pointing to settings and neither requests permission nor opens the
                // picker.
                Log.i("TAG==image", "拒绝过了")
                //告诉用户为什么要这个权限
                Toast.makeText(getView()!!.getContext() as Activity, "请在 设置-应用管理 中开启此应用的储存授权。", Toast.LENGTH_SHORT).show()
            } else {
                // Requesting permission does not open the picker in this call; opening it takes
                // another call once permission is granted.
                Log.i("TAG==image", "需要授权")
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getView()!!.getContext() as Activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST_READ_CONTACTS)
                //PERMISSIONS_REQUEST_READ_CONTACTS是自定义的常量
            }
        } else {
            // This is the only path that opens the picker, configured for multi-select of at most
            // 3 images with the camera disabled.
            Log.i("TAG==image", "不需要授权 ")
            // 跳转到图片选择界面。
            GalleryPick.getInstance().setGalleryConfig(galleryConfig).open(getView()!!.getContext() as Activity)
        }
    }
     /**
      * Only delegates; the text is posted by uploadCommentImg after its uploads, so callers get no
      * result from this method.
      */
     fun uploadComment(context: Context,list:List<CommentBean>,oid:Int) {
        uploadCommentImg(context,list,oid)

    }

    /**
     * An empty list sends nothing and produces no toast or callback.
     */
    fun uploadCommentTxt(list:List<CommentBean>,oid: Int) {
        if (list.size>0) {
            //编辑要上传的评价数据
            val json = JSON.toJSON(list)
            val datajo = JSONObject()
            datajo.put("api_token", DataUtils.getApi_token())
            datajo.put("oid",oid)
            datajo.put("goodsevals",json as JSONArray)
            Log.e("TAG=jsonObject", datajo.toString())
            // The v3 goodsevals/add endpoint receives the JSON object as a string body; both
            // result codes end in a toast of the server message.
            ResultModel.getResultPostBeanByPost(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V3 + "/goodsevals/add", datajo.toString(), object: BaseContract<ResultPostBean> {
                override fun onSuccess(data: ResultPostBean) {
                    //请求完成
                    when(data.code){
                        "1"->{
                            getView()?.showToast(data.message!!)
                        }else->{
                        getView()?.showToast(data.message!!)
                         }
                    }
                }
                override fun onFailure(msg: String) {
                    if (msg == "login") {
                        getView()!!.runOnMain(Runnable {
                            getView()?.runOnMain(Runnable {
                                getView()?.showUserLogin()
                            })
                        })
                    }else{
                        getView()?.showToast(msg)
                    }
                }
                override fun onError() {
                    //请求错误
                    getView()?.showErr()
                }
                override fun onComplete() {
                }
            }) }
    }


    /**
     * An empty list starts no thread, so neither the images nor the text are sent.
     */
    fun uploadCommentImg(context: Context, list:List<CommentBean>, oid: Int) {
        if (list.size>0) {
            val ossServer = HttpUtils.BASE_OOS_ALI
            val endpoint = ossServer//设置成自己选择的发布区域
            val credentialProvider = OSSStsTokenCredentialProvider(
                    "YOUR_ACCESS_KEY_ID",
                    "YOUR_ACCESS_KEY_SECRET", "")

            // Each request gets 15000 ms connection and socket timeouts, with at most 5 concurrent
            // requests and 2 retries per failed request.
            val conf = ClientConfiguration()
            //设置连接超时
            conf.connectionTimeout = 15 * 1000
            //设置socket超时
            conf.socketTimeout = 15 * 1000
            //设置最大并发请求数
            conf.maxConcurrentRequest = 5
            //设置失败请求重试次数
            conf.maxErrorRetry = 2
            // putObject blocks on network I/O, which Android forbids on the main thread; every
            // view call from this thread is wrapped in runOnMain.
            Thread( Runnable {
                //子线程的操作
                val oss = OSSClient(context, endpoint, credentialProvider, conf)
                //上传评价图片
                for (bean in list){
                    md5path.clear()
                    // Beans without images are skipped here, but their text is still posted
                    // afterwards.
                    if (bean.image!=null){
                        for (i in 0 until bean.image!!.size) {
                            val uploadImag = bean.image!![i]
                            // Takes the extension from the last dot, so
                            // "/storage/emulated/0/test.jpg" gives ".jpg"; the path must contain a
                            // dot, otherwise substring(-1) throws.
                            val imagetype = uploadImag.substring(uploadImag.lastIndexOf("."))
                            //本地文件地址，如 /storage/emulated/0/test.jpg
                            md5path.add("evaluation_image/" + JsonStringUtils.getMD5(bean.image!![i]) + imagetype)
                            // uploadImag keeps the original local path as the file to read,
                            // because the next line overwrites bean.image[i].
                            val put = PutObjectRequest("deyuantang", "evaluation_image/" + JsonStringUtils.getMD5(bean.image!![i]) + imagetype, uploadImag)
                            // The right side is evaluated from the still-unchanged path before the
                            // assignment. The caller's list is changed in place, so keys already
                            // rewritten stay rewritten even if a later put fails.
                            bean.image!![i] = ("evaluation_image/" + JsonStringUtils.getMD5(bean.image!![i]) + imagetype)
                            put.progressCallback = OSSProgressCallback<PutObjectRequest> { putObjectRequest, currentSize, totalSize -> }
                            try {
                                // The call is synchronous and returns only after the object has
                                // been stored or an exception has been thrown.
                                oss.putObject(put)
                            } catch (clientException: ClientException) {
                                // 请求异常
                                clientException.printStackTrace()
                                getView()?.runOnMain(Runnable { getView()?.showErr() })
                                // Ends the whole thread, so the remaining images and
                                // uploadCommentTxt are skipped and no comment is posted when any
                                // image fails.
                                return@Runnable
                            } catch (serviceException: ServiceException) {
                                // A rejection reported by the storage service is handled the same
                                // way as a client-side failure.
                                serviceException.printStackTrace()
                                getView()?.runOnMain(Runnable { getView()?.showErr() })
                                return@Runnable
                            }
                        }
                    }
                  }  //编辑要上传的评价数据
                // Called once every image put for every bean has finished successfully.
                uploadCommentTxt(list, oid)
            }
            ).start()
        }
    }
}
