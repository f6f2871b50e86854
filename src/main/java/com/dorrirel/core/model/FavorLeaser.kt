/*
 * Holds a broker and a customer, each by id and nickname, plus an optional avatar and intro.
 */
package com.dorrirel.core.model

open class FavorLeaser(
    var brokerId: Long = 0,
    var brokerNickname: String = "",
    var customerId: Long = 0,
    var customerNickname: String = "",
    var avatar: String? = null,
    var intro: String? = null
)
