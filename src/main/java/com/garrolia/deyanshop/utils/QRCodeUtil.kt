/*
 * Encodes a string as a QR code with ZXing and copies the encoder's bit matrix, one cell per
 * pixel, into an ARGB_8888 bitmap.
 */
package com.garrolia.deyanshop.utils

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QRCodeUtil {

    /**
     * A black-on-white QR code of text, width x height pixels with a one-module quiet zone. Empty
     * text gives null.
     */
    fun createQRCodeBitmap(text: String, width: Int, height: Int): Bitmap? {
        if (text.isEmpty()) return null
        // UTF-8 lets non-ASCII text encode. Level H error correction survives the most damage but
        // needs the most modules.
        val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Pixels are stored row-major, so pixel (x, y) sits at y * width + x. For example,
                // (2, 1) at width 100 is index 102.
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
