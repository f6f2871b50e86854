/*
 * Pairs an activity id with a Float price, defaulting to 0 and 0f.
 */
package com.dorrirel.core.model

open class SetActivityItem constructor(
        var activityId: Long = 0,
        var price: Float = 0f
)
