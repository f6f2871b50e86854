/*
 * Error callback that toasts the throwable, then dismisses the wait dialog it holds.
 */
package com.dorrirel.timelessee.self

import com.dylan.common.sketch.Dialogs
import com.dorrirel.dynkotlins.extensions.toastex

internal class WaitingErrorHandler(val waiting: Dialogs.WaitingDialog) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.toastex()
        waiting.dismiss()
    }
}
