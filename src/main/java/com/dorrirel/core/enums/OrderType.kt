/*
 * Two ways an order arises, each with a Chinese label.
 */
package com.dorrirel.core.enums

enum class OrderType(val desc: String) {
    publish("发布需求"),
    direct("直接邀约")
}
