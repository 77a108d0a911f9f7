/*
 * Displays one message passed in through intent extras: its title, its creation time, HTML content
 * in a WebView and an optional video. The content is wrapped in a small HTML page with a viewport
 * and an img max-width rule, so images shrink to the screen width. A non-empty video value is
 * resolved against BASE_IMG_URL and plays once prepared; otherwise the VideoView is hidden. When
 * is_read is not 1, the token and mid are posted to messageread/add; success or failure of that
 * post is only logged.
 */
package com.garrolia.deyanshop.ui.activity

import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultPostBean
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import java.text.SimpleDateFormat
import java.util.Date

class MessageDetailedActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detailed)
        init()
    }

    //初始化
    private fun init() {
        val user_bean = DataUtils.userBean
        // Bundle.getInt returns 0 when the key is absent, so mid is null only when there are no
        // extras at all.
        val mid: Int? = this.intent.extras?.getInt("mid")
        val title = this.intent.extras?.getString("title")
        val content = this.intent.extras?.getString("content")
        val video = this.intent.extras?.getString("video")
        var is_read = this.intent.extras?.getInt("is_read")
        // The createdAt extra must be a Date; the cast to a non-null Date throws if it is missing.
        val createdAt = this.intent.extras?.getSerializable("createdAt") as Date
        //显示
        findViewById<TextView>(R.id.message_title).text = title
        // 24-hour clock with seconds, formatted in the device's default locale and time zone.
        val simpl = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        findViewById<TextView>(R.id.message_created).text  = simpl.format(createdAt)
        //解析html字符串
        var packaged: String = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}</style></head><body>"+content+"</body></html>"
        // The charset goes in the MIME type because the encoding argument is null.
        findViewById<WebView>(R.id.message_detailed).loadData(packaged,"text/html; charset=UTF-8",null)
        //显示视频，播放视频
        if (video != ""){
            // The video extra is a path relative to BASE_IMG_URL, joined with a "/".
            var path_video = HttpUtils.BASE_IMG_URL + "/" + video
            Log.e("TAG==",path_video)
            var viewByIds:VideoView = findViewById<VideoView>(R.id.message_video)
            viewByIds.setVideoPath(path_video)
            findViewById<VideoView>(R.id.message_video).setMediaController(MediaController(context))
            // Playback starts only in onPrepared, once the source is ready; the MediaController
            // gives the user play, pause and seek controls.
            findViewById<VideoView>(R.id.message_video).setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer?) {
                    findViewById<VideoView>(R.id.message_video).start()
                }
            })
        }else{
            findViewById<VideoView>(R.id.message_video).visibility = View.GONE
        }
        //查询是否阅读过此消息
        if (is_read != 1 ){//未读，添加阅读记录
            val obj = JSONObject()
            obj.put("api_token",DataUtils.api_token)
            obj.put("mid",mid)
            val datas = obj.toString()
            val url = HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1+"/messageread/add"
            ResultModel.getResultPostBeanByPost(url,datas,object : BaseContract<ResultPostBean>{
                override fun onSuccess(data: ResultPostBean) {
                    if (data.code != "1") {//失败
                        Log.e("TAG=", "添加阅读失败")
                    } else {//成功
                        Log.e("TAG=", "添加阅读成功")
                    }
                }

                override fun onComplete() {
                    TODO("not implemented")
                }

                override fun onFailure(msg: String) {
                    // Transport failures show a toast, while a non-"1" server code is only logged.
                    this@MessageDetailedActivity.showToast(msg)
                }

                override fun onError() {
                    this@MessageDetailedActivity.showErr()
                }

            })
        }
        //按已读处理
        is_read = 1
    }

    //关闭
    fun close(view: View) {
        doFinish()
    }

}
