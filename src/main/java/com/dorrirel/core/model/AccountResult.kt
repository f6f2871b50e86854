/*
 * Holds two optional account strings, wxAccount and aliAccount, which are both null unless set.
 */
package com.dorrirel.core.model

open class AccountResult(
        var wxAccount: String? = null,
        var aliAccount: String? = null
) {
}
