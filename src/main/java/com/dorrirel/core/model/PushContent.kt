/*
 * Holds six nullable fields that all default to null, so an instance can be built empty; equality
 * is by identity.
 */
package com.dorrirel.core.model

import com.dorrirel.core.enums.OrderStatus
import com.dorrirel.core.enums.OrderType

open class PushContent(
        var badge: Int? = null,
        var responseId: Long? = null,
        var requestId: Long? = null,
        var orderType: OrderType? = null,
        var orderStatus: OrderStatus? = null,
        var msgId: Long? = null
)
