/*
 * Adapts a plain city name to the address selector's CityInterface.
 */
package com.garrolia.deyanshop.model.bean

import com.yiguo.adressselectorlib.CityInterface

data class CityBean(
        var name: String):CityInterface {
    override fun getCityName(): String {
        return name
    }

}
