/*
 * Holds four mutable result fields; a no-argument construction gives errCode 0 and null strings.
 */
package com.dorrirel.core.bus

class WechatPayResult(
        var errCode: Int = 0,
        var errStr: String? = null,
        var transaction: String? = null,
        var openId: String? = null
)
