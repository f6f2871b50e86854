/*
 * Error callback that shows the throwable as a toast, then closes the given waiting dialog.
 */
package com.dorrirel.timelessee.self

import com.dylan.common.sketch.Dialogs
import com.dorrirel.dynkotlins.extensions.toastex

internal class SaveImageErrorHandler(private val waiting: Dialogs.WaitingDialog) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        toastex(throwable)
        waiting.dismiss()
    }
}
