/*
 * Reads the app's version name and builds a path under external storage's Download folder for a
 * file named after a URL's last segment.
 */
package com.garrolia.deyanshop.utils

import android.content.Context
import android.os.Environment

object VersionUtils {

    /**
     * 获取版本名称
     */
    fun getVersionName(context: Context): String {
        val packageManager = context.packageManager
        // 按应用包名查询包信息，0 表示不附加额外标志
        val packInfo = packageManager.getPackageInfo(context.packageName, 0)
        return packInfo.versionName
    }

    /**
     * 获取下载文件的保存路径
     */
    fun getSaveFilePath(fileUrl: String): String {

        // With no slash, index -1 plus 1 keeps the whole URL.
        val fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length)

        return Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName
    }

}
