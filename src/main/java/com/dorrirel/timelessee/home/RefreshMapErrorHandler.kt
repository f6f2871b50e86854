/*
 * Error callback for map refreshes that shows the throwable via toastex.
 */
package com.dorrirel.timelessee.home

import com.dorrirel.dynkotlins.extensions.toastex

object RefreshMapErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        toastex(throwable)
    }
}
