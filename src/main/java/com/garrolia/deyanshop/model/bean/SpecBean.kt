/*
 * Describes a spec whose equality and hash depend only on id, type_id and name.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class SpecBean(
    var id: Int = 0,
    var type_id: Int = 0,
    var name: String = "",
    var items: List<SpecItemBean>? = null
) : Serializable {

    // Items are ignored when comparing specs
    override fun equals(other: Any?): Boolean {
        return if (other is SpecBean){
            other.name == this.name && other.id == this.id && other.type_id == this.type_id
        }else false
    }

    /**
     * Mixes the three fields that equals compares, so equal specs hash the same whatever their
     * items.
     */
    override fun hashCode(): Int = 31 * (31 * id + type_id) + name.hashCode()
}
