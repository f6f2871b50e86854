/*
 * Holds an activity's id, name, icon, optional description and a Float price.
 */
package com.dorrirel.core.model

open class ActivityItem(
        var id: Long = 0L,
        var name: String = "",
        var icon: String = "",
        var description: String? = null,
        var price: Float = 0f
) {
}
