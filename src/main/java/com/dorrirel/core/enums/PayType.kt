/*
 * Payment methods, each holding a Chinese display label in desc.
 */
package com.dorrirel.core.enums

enum class PayType(val desc: String) {
    alipay("支付宝支付"),
    wxpay("微信支付"),
    wallet("钱包支付")
}
