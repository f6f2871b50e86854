/*
 * Holds one applicant for an order, with order, broker and response ids, a nickname, and optional
 * avatar, kilometer, gender and remark.
 */
package com.dorrirel.core.model

import com.dorrirel.core.enums.Gender

open class AppliedLeaser(
        var orderId: Long = 0L,
        var brokerId: Long = 0L,
        var responseId: Long = 0L,
        var nickname: String = "",
        var avatar: String? = null,
        var kilometer: Float? = null,
        var gender: Gender? = null,
        var remark: String? = null
) {
}
