/*
 * Coupon states, each with a Chinese label read through desc.
 */
package com.dorrirel.core.enums

enum class CouponStatus(val desc: String) {
    unused("未使用"),
    used("已使用"),
    expired("已过期")
}
