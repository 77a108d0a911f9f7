/*
 * Reads region names from the bundled city.db through SqlLiteUtils, one level at a time:
 * provinces, then cities in a province, then names in a city. init must open the database before
 * any query, and close releases it. Each query copies column 0 of every row into a CityBean and
 * closes its cursor. A query that matches nothing returns an empty list.
 */
package com.garrolia.deyanshop.utils

import android.content.Context

import com.garrolia.deyanshop.model.bean.CityBean

object CitiesUtils {
    private val DB_NAME = "city.db"

    fun init(context: Context) {
        SqlLiteUtils.init(DB_NAME, context)
    }
    fun findProvince(): ArrayList<CityBean>{
        val results = ArrayList<CityBean>()
        // Grouping by province returns one row for each distinct province.
        val cursor= SqlLiteUtils.querySql("select province from city group by province", arrayOf<String>())
        while (cursor.moveToNext()){
            val province = cursor.getString(0)
            results.add(CityBean(province))
        }
        cursor.close()
        return results
    }
    fun findCity(province: String): ArrayList<CityBean>{
        val results = ArrayList<CityBean>()
        // The province is bound through the ? placeholder instead of being spliced into the SQL.
        val cursor= SqlLiteUtils.querySql("select city from city where province = ? group by city", arrayOf<String>(province))
        while (cursor.moveToNext()){
            val city = cursor.getString(0)
            results.add(CityBean(city))
        }
        cursor.close()
        return results
    }
    fun findNames(city: String): ArrayList<CityBean>{
        val results = ArrayList<CityBean>()
        // Unlike the other two queries, this one has no grouping, so a repeated name appears once
        // for each row.
        val cursor= SqlLiteUtils.querySql("select name from city where city = ? ", arrayOf<String>(city))
        while (cursor.moveToNext()){
            val name = cursor.getString(0)
            results.add(CityBean(name))
        }
        cursor.close()
        return results
    }
    fun close(){
        SqlLiteUtils.close()
    }
}
