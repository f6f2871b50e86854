/*
 * Holds one order's data in an open, mutable class whose constructor parameters all have defaults,
 * so it can be built with no arguments and filled in later.
 */
package com.dorrirel.core.model

import com.dorrirel.core.enums.Gender
import com.dorrirel.core.enums.OrderStatus
import com.dorrirel.core.enums.OrderType

import java.util.Date

/**
 * Only id, nickname, enEvaluate and enReceive are non-null; enReceive defaults to true, and every
 * nullable field starts as null.
 */
open class OrderDetail(
        var id: Long = 0,
        var nickname: String = "",
        var avatar: String? = null,
        var gender: Gender? = null,
        var requestId: Long? = null,
        var brokerId: Long? = null,
        var customerId: Long? = null,
        var address: String? = null,
        var remark: String? = null,
        var activityName: String? = null,
        var activityTime: Date? = null,
        var createtime: Date? = null,
        var activityEndtime: Date? = null,
        var kilometer: Float? = null,
        var status: OrderStatus? = null,
        var endtime: Date? = null,
        var enEvaluate: Boolean = false,
        var enReceive: Boolean = true,
        var type: OrderType? = null,
        var price: Double? = null,
        var payPrice: Double? = null,
        var latitude: Double? = null,
        var longitude: Double? = null
)
