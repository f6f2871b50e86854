/*
 * Contract for an object that accepts Disposables to add and later remove.
 */
package com.dorrirel.dynkotlins.extensions

import io.reactivex.disposables.Disposable

interface Observer2Subscriber {
    fun addDisposable(disposable: Disposable)
    fun removeDisposable(disposable: Disposable)
}
