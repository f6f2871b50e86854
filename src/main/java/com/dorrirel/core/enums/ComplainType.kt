/*
 * Complaint targets; each constant's desc holds its Chinese display label.
 */
package com.dorrirel.core.enums

enum class ComplainType(val desc: String) {
    broker("经纪人"),
    platform("平台")
}
