/*
 * System message categories, each with a Chinese label in desc.
 */
package com.dorrirel.core.enums

enum class SystemMessageType(val desc: String) {
    broker("时间经纪人"),
    assistant("时间助手"),
    complain("投诉与建议")
}
