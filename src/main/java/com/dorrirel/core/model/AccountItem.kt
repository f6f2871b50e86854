/*
 * Holds one account entry, with its id, creation time, price, optional name and an AccountType
 * that defaults to cash.
 */
package com.dorrirel.core.model

import com.dorrirel.core.enums.AccountType

import java.util.Date

open class AccountItem(
    var id: Long = 0,
    var createtime: Date = Date(),
    var price: Double = 0.0,
    var name: String? = null,
    var type: AccountType = AccountType.cash
) {}
