package com.dorrirel.core.model

/**
 * The wallet balance and the voucher (coupon) amount.
 */
open class WalletResultDto(
        var balance: Double = 0.0,
        var coupon: Double = 0.0
)
