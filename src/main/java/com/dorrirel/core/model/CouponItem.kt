/*
 * Holds a coupon's id and price, with an optional end time, CouponStatus and reason that all
 * default to null.
 */
package com.dorrirel.core.model

import com.dorrirel.core.enums.CouponStatus

import java.util.Date

open class CouponItem(
        var id: Long = 0,
        var price: Double = 0.0,
        var endtime: Date? = null,
        var status: CouponStatus? = null,
        var reason: String? = null
) {}
