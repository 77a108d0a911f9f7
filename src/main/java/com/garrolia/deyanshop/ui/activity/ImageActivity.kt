/*
 * Shows one server image full screen: the "imgPath" extra is joined onto HttpUtils.BASE_IMG_URL
 * with a slash, with BASE_IMG_CONFIG_600 as the query, and Glide loads it center-cropped into
 * image_full. A tap closes the screen; a long press opens a confirm dialog.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.utils.HttpUtils
import kotlinx.android.synthetic.main.activity_image_full.*

/**
 * 查看大图
 */
class ImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image_full)
        var path: String? = null
        val intent: Intent = intent
        path = intent.extras?.getString("imgPath")

        Glide.with(this).load(HttpUtils.BASE_IMG_URL + "/" + path
                + "?" + HttpUtils.BASE_IMG_CONFIG_600).skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .into(image_full)

        image_full.setOnClickListener { doFinish() }
        image_full.setOnLongClickListener {

            showDiyAlertDialog("提示","是否保存此图片","取消",
                    DialogInterface.OnClickListener { dialog1, which ->
                        dialog1.dismiss()
                    },"保存", DialogInterface.OnClickListener { dialog, which ->
                showToast("出于版权隐私保护暂不开发")
                // The save button only shows a toast; nothing is written to storage.
                dialog.dismiss()
            })
            // Returning true consumes the long press, so the tap listener does not also close the
            // screen.
            true
        }
    }

    fun close(view: View) {
        doFinish()
    }
}
