/*
 * Keeps text values keyed by a type string in the base_info table of info.db, running its SQL
 * through SqlLiteUtils, which init sets up with that name and close shuts down. Writes and deletes
 * report failure as false instead of throwing.
 */
package com.garrolia.deyanshop.utils

import android.content.Context
import android.util.Log

/**
 * 记录常用基本数据
 */
object InfoUtils {
    private const val DB_NAME: String = "info.db"

    //初始化
    fun init(context: Context) {
        SqlLiteUtils.init(DB_NAME, context)
    }

    //添加数据
    fun addBaseInfo(type: String, content: String): Boolean {
        var isSuccess = false
        try {
            SqlLiteUtils.execSQL("insert into base_info(type,content) values(?,?)", arrayOf(type, content))
            isSuccess = true
        } catch (e: Exception) {
            Log.e("error", e.toString())
        }
        return isSuccess
    }

    //查询数据
    fun queryBaseInfo(type: String): String? {
        val cursor = SqlLiteUtils.querySql("select content from base_info where type = ?", arrayOf(type))
        var content: String? = null
        // Returns only the first matching row's content, or null when none match; the loop just
        // logs every matching row.
        if (cursor.moveToFirst()) {
            content = cursor.getString(0)
            while (!cursor.isAfterLast) {
                Log.e("TAG==11", cursor.getString(0))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return content
    }

    //删除数据
    fun deleteBaseInfo(type: String): Boolean {
        var isSuccess = false
        try {
            // Removes every row of this type and reports true even when none matched.
            SqlLiteUtils.execSQL("delete from base_info where type = ?", arrayOf(type))
            isSuccess = true
        } catch (e: Exception) {
            Log.e("error", e.toString())
        }
        return isSuccess
    }

    //释放
    fun close() {
        SqlLiteUtils.close()
    }
}
