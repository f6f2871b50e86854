/*
 * Error callback for user-info loading that shows the throwable via toastex.
 */
package com.dorrirel.timelessee.home

import com.dorrirel.dynkotlins.extensions.toastex

object UserInfoErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        toastex(throwable)
    }
}
