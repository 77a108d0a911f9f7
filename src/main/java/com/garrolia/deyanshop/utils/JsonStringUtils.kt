/*
 * String helpers: mask a phone number, hash a path's last segment, and label a type code.
 */
package com.garrolia.deyanshop.utils

import java.math.BigInteger
import java.security.MessageDigest

/**
 * json 工具
 */
object JsonStringUtils {

    fun phoneVague(phone: String): String {
        var string = ""
        for (i in phone.indices) {
            // Indices 3 to 6 become stars: "13812345678" gives "138****5678".
            string += if (i in 3..6) {
                "*"
            } else {
                phone[i]
            }
        }
        return string
    }

    fun getMD5(str: String): String {
        val instance: MessageDigest = MessageDigest.getInstance("MD5")//获取md5加密对象
        // Only the text after the last slash is hashed; the hex is padded to 32 digits since
        // BigInteger drops leading zeros.
        val str1: List<String> = str.split("/")
        val str2: String = str1[str1.size -1]
        val digest: ByteArray = str2.toByteArray()//取路径最后一段转为字节
        instance.update(digest)//更新md5对象
        return BigInteger(1, instance.digest()).toString(16).padStart(32, '0')
    }

    fun interestType(type: Int): String {
        return when (type) {
            1 -> "好友购物"
            else -> "购物消费"
        }
    }

}
