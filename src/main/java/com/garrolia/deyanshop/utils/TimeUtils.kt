/*
 * Validates mobile numbers and drives the verification-code flow. getCode checks the number,
 * starts a one-second countdown on the given view and sends an SMS request chosen by type.
 * mPhoneNo keeps the number from the last getCode call, and selectCodePhone reports whether a
 * number equals it. getCheckMsg sends a separate SMS request and only logs the outcome.
 */
package com.garrolia.deyanshop.utils

import android.util.Log
import android.view.View

import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.utils.java.JAVASMSUtils

import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object TimeUtils{

    val TAG = "TAG=TimeUtils"
    var mPhoneNo = ""
    fun findPhone(mvpView: BaseView, phoneNo: String):Boolean{
       var bol = false

        // Accepts exactly 11 digits: one of the listed three-digit prefixes followed by eight more
        // digits.
        val pattern = Pattern.compile("^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}$")

        val matcher = pattern.matcher(phoneNo)
        if (!matcher.matches()) {
            mvpView.showToast("请输正确的手机号码")
        } else {
            bol = true
        }

        return bol
    }

    fun selectCodePhone(phoneNo:String):Boolean{
       return phoneNo == mPhoneNo
    }

    fun getCode(view: View, phoneNo: String, timer: Timer, mvpView: BaseView, scode: String, type: String) {
        // The number is stored before the pattern check, so a rejected number still replaces the
        // previous one.
        mPhoneNo = phoneNo
        val pattern = Pattern.compile("^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}$")

        val matcher = pattern.matcher(phoneNo)
        if (!matcher.matches()) {
            mvpView.showToast("请输正确的手机号码")
            return
        }

        mvpView.setViewEnable(view, false)

        /**开始计时 */
        timer.schedule(object : TimerTask() {
            // Shows 60 down to 0, one tick per second starting at once, which makes 61 labelled
            // ticks. The tick after that restores the label, re-enables the view and cancels only
            // this task, not the shared Timer.
            private var time = 60
            override fun run() {
                if (time >= 0) {
                    mvpView.setViewText(view, "${time--}秒", "button")
                } else {
                    mvpView.setViewText(view, "获取验证码", "button")
                    mvpView.setViewEnable(view, true)
                    this.cancel()
                }
            }
        }, 0, 1000)

        // The countdown is already running by this point, and a type other than login, bind or
        // find sends no request. Failures show a toast, and only the login callback closes its
        // response.
        when {
            type == "login" -> JAVASMSUtils.sendReg(phoneNo, scode, object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    mvpView.showToast("验证码发送失败，请稍后重试！")
                }

                override fun onResponse(call: Call?, response: Response?) {
                    response?.close()
                }
            })
            type == "bind" -> JAVASMSUtils.sendBind(phoneNo, scode, object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    mvpView.showToast("验证码发送失败，请稍后重试！")
                }

                override fun onResponse(call: Call?, response: Response?) {

                }
            })
            type == "find" -> JAVASMSUtils.sendPasswd(phoneNo, scode, object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    mvpView.showToast("验证码发送失败，请稍后重试！")
                }

                override fun onResponse(call: Call?, response: Response?) {

                }
            })
        }

    }

    fun getCheckMsg(phoneNo: String,portalname:String, characters: String,teachername:String,principal_phone: String){
        // Both outcomes are only logged under TAG.
        JAVASMSUtils.sendCheck(phoneNo,portalname, characters,teachername,principal_phone, object : Callback {
            override fun onResponse(call: Call?, response: Response?) {
               Log.e(TAG,response.toString())
               response?.close()
            }

            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG,e.toString())
            }
        })
    }
}
