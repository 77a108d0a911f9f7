/*
 * Helpers for money and phone formatting, clipboard copying and countdown text built from the gap
 * between two dates.
 */
package com.garrolia.deyanshop.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.TextUtils

import java.text.DecimalFormat
import java.util.Date

object StrinngUtils {

    fun format(money: Double): String {
        // The result always has two decimals and at least one integer digit, so 0.5 gives "0.50".
        val df = DecimalFormat("#0.00")
        return df.format(money)
    }

    fun formatPhone(phone: String): String {
        var str = phone
        if (!TextUtils.isEmpty(str) && phone.length >= 11) {
            // Keeps characters 0-2 and 7-10, so "13812345678" becomes "138****5678". Anything past
            // index 10 is dropped, and shorter input is returned unchanged.
            str = phone.subSequence(0, 3).toString() + "****"
            str += phone.subSequence(7, 11)
        }
        return str
    }


    fun copy(context: Context, copyStr: String): Boolean {
        var result: Boolean = false
        try {
            val myClipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val myClip = ClipData.newPlainText("Label", copyStr)
            myClipboard.primaryClip = myClip
            result = true
        } catch (e: Exception) {
        }
        return result
    }

    fun getDatePoor(endDate: Date, nowDate: Date): String {
        val diff = endDate.time - nowDate.time
        val day = diff / (24 * 60 * 60 * 1000)
        val hour = diff / (60 * 60 * 1000) - day * 24
        val min = diff / (60 * 1000) - day * 24 * 60 - hour * 60
        val sec = diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60

        // Tenths of a second remain. For a gap of 93784500 ms the parts are day 1, hour 2, min 3,
        // sec 4 and tenths 5, giving "2:3:04:5": days are not printed and only seconds are
        // zero-padded.
        val ms = (diff - day * 24 * 60 * 60 * 1000 - hour * 60 * 60 * 1000 - min * 60 * 1000 - sec * 1000) / 100

        val h = hour.toString()
        var s = sec.toString()
        s = if (sec < 10) "0$sec" else s
        return h + ":" + min + ":" + s + ":" + ms
    }

    fun getDateDay(endDate: Date): Long {
        val diff: Long
        val nowDate = Date()
        nowDate.time = System.currentTimeMillis()
        if (nowDate.time > endDate.time) {
            return 0L
        }
        diff = endDate.time - nowDate.time
        // Counts whole days left, truncated, so 36 hours gives 1, and a past end date gives 0.
        return diff / (24 * 60 * 60 * 1000)
    }

}
