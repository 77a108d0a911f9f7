/*
 * Builds pages and bitmaps for image pagers: a resource-backed ImageView, a view snapshot, a
 * bitmap fetched from a URL, and two overlays, a play icon centred on a video's first frame and a
 * badge near an image's top-left. Both overlays draw onto a new ARGB_8888 bitmap of the source
 * size and return PNG bytes; wholesaleBadge sizes its badge through imageScale.
 */
package com.garrolia.deyanshop.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.ImageView

import com.garrolia.deyanshop.ui.activity.R

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * viewpage 工具
 */
object ImgViewPageUtils {

    /**
     * @param resid  资源id
     * @param context 上下文
     * 获取view
     */
    fun getPageView(resid: Int, context: Context?): View {
        // A null context throws here; CENTER_CROP fills the view and crops the overflow.
        val view = ImageView(context!!)
        view.setImageResource(resid)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        return view
    }

    /**
     * @param v view
     * 从view 中获取 Bitmap
     */
    fun loadBitmapFromView(v: View): Bitmap {
        val w = v.width
        val h = v.height
        // Uses the current size, so the view must be measured already; a zero width or height
        // makes createBitmap throw.
        val bmp = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        v.layout(0, 0, w, h)
        v.draw(c)
        return bmp
    }

    /**
     * @param url 网络图片地址
     * bitmap
     */
    fun returnBitmap(url: String): Bitmap? {
        var bitmap: Bitmap? = null
        // join() below makes the caller wait for this thread, so the call blocks until the fetch
        // ends.
        val thread = Thread(Runnable {
            run {
                var fileUrl: URL? = null
                try {
                    fileUrl = URL(url)
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    return@Runnable
                }

                try {
                    val conn = fileUrl!!.openConnection() as HttpURLConnection
                    conn.doInput = true
                    conn.connect()
                    val `is` = conn.inputStream
                    // Stays null if the URL is malformed, the connection fails or the stream
                    // cannot be decoded.
                    bitmap = BitmapFactory.decodeStream(`is`)
                    `is`.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        })
        thread.start()
        thread.join()
        return bitmap
    }

    /**
     * @param url 视频地址
     * @param context 上下文
     * 获取视频第一帧 预览图
     */
    fun videoFirstImage(url: String,context: Context): ByteArray {
        val mmr = MediaMetadataRetriever()
        val bitmap = try {
            mmr.setDataSource(url, HashMap())
            mmr.frameAtTime
        } finally {
            // Released in finally so the retriever is freed even when setDataSource throws.
            mmr.release()
        }
        val bitmapPlay = BitmapFactory.decodeResource(context.resources,R.mipmap.video_play)
        val bmpW = bitmap.width
        val bmpH = bitmap.height
        val playW = bitmapPlay.width
        val playH = bitmapPlay.height
        val resultBitmap = Bitmap.createBitmap(bmpW,bmpH,Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        // Centres the icon with integer halves, e.g. a 640x360 frame and a 100x100 icon put its
        // corner at (270, 130).
        canvas.drawBitmap(bitmapPlay, ((bmpW -playW) / 2).toFloat(), ((bmpH - playH) / 2).toFloat(), null)
        canvas.save()
        canvas.restore()
        val baos = ByteArrayOutputStream()
        resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        return baos.toByteArray()
    }

    /**
     * Scales each axis on its own, so the aspect ratio can change: 200x100 to 50 by 50 uses
     * factors 0.25 and 0.5.
     */
    fun imageScale(bitmap: Bitmap, dst_w: Float, dst_h: Float): Bitmap {
        val src_w = bitmap.width
        val src_h = bitmap.height
        val scale_w = dst_w / src_w
        val scale_h = dst_h / src_h
        val matrix = Matrix()
        matrix.postScale(scale_w, scale_h)
        return Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix, true)
    }

    /**
     * @param bitmap bitmap
     * @param context 上下文
     * 水印
     */
    fun wholesaleBadge(bitmap: Bitmap, context: Context): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        var bitmapWholesale = BitmapFactory.decodeResource(context.resources, R.mipmap.wholesale_badge)
        // The badge is h/2 wide and (h/2 in whole numbers) times 0.27 tall; for h = 400 that is
        // 200 by 54.
        bitmapWholesale = imageScale(bitmapWholesale,h/2F,h/2*0.27F)
        val resultBitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(bitmap, 0F, 0F, null)
        // Drawn at the left edge, 0.35 of its own height down: 54 * 0.35 = 18.9 px for h = 400.
        canvas.drawBitmap(bitmapWholesale, 0F, bitmapWholesale.height*0.35F, null)
        canvas.save()
        canvas.restore()
        val baos = ByteArrayOutputStream()
        resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        return baos.toByteArray()
    }
}
