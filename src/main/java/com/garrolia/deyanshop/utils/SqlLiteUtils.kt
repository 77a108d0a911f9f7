/*
 * Holds one read-write SQLite database that is copied on first use from an app asset of the same
 * name. init must run before execSQL or querySql, because both dereference db. close drops the
 * stored context and name and closes the database.
 */
package com.garrolia.deyanshop.utils

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The object keeps a Context in a static field, which this lint check flags, and close sets it
 * back to null.
 */
@SuppressLint("StaticFieldLeak")
object SqlLiteUtils {

    private const val DB_PATH = "/data/data/com.garrolia.deyanshop.ui.activity/databases"
    private var context: Context? = null
    private var db: SQLiteDatabase? = null
    private var dbName: String? = null

    fun init(dbName: String, context: Context) {
        this.context = context
        this.dbName = dbName
        initDbFile()
    }

    private fun initDbFile() {
        val dir = File(DB_PATH)
        // 文件夹不存在就先创建文件夹
        if (!dir.exists()) dir.mkdirs()
        val dbFile = File("$DB_PATH/$dbName")
        // The asset is copied only when no file exists yet, so later runs keep whatever was
        // written to the copy.
        if (!dbFile.exists()) {
            // 第一次运行应用程序时，将数据库文件复制到DB_PATH下
            dbFile.createNewFile()
            try {
                val out = FileOutputStream(dbFile)
                val input = context!!.assets.open(dbName!!)
                val buffer = ByteArray(1024)
                var length = input.read(buffer)
                while (length != -1) {
                    out.write(buffer, 0, length)
                    length = input.read(buffer)
                }
                input.close()
                out.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        // 打开数据库文件
        db = SQLiteDatabase.openDatabase(
            "$DB_PATH/$dbName",
            null,
            SQLiteDatabase.OPEN_READWRITE
        )
    }

    fun execSQL(sql: String,bindArgs: Array<String>) {
        db!!.execSQL(sql,bindArgs)
    }

    fun querySql(sql: String, bindArgs: Array<String>): Cursor {
        // The caller owns the returned Cursor and must close it.
        return db!!.rawQuery(sql, bindArgs)
    }

    fun close() {
        context = null
        dbName = null
        if (db != null)
            db!!.close()
    }


}
