/*
 * Order states in declared order, each paired with a Chinese label.
 */
package com.dorrirel.core.enums

enum class OrderStatus(val desc: String) {
    matching("匹配中"),
    waitpay("待付款"),
    waitmeet("待见面"),
    meeting("见面中"),
    finish("已完成"),
    cancel("已取消")
}
