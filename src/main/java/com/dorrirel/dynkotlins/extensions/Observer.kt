/*
 * Adapts an RxJava 1 Observable to lambda callbacks. The setters store optional handlers and
 * return this for chaining, then subscribe() attaches this object to the held observable. Any
 * event without a handler is ignored.
 */
package com.dorrirel.dynkotlins.extensions

import rx.Observable
import rx.Subscription

class Observer<T>(var observable: Observable<T>?) : rx.Observer<T>  {

    private var next: ((T)->Unit)? = null
    private var error: ((Throwable)->Unit)? = null
    private var completed: (()->Unit)?  = null

    override fun onError(e: Throwable) {
        error?.invoke(e)
    }

    override fun onNext(t: T) {
        next?.invoke(t)
    }

    override fun onCompleted() {
        completed?.invoke()
    }

    fun next(next: (T)->Unit): Observer<T> {
        this.next = next
        return this
    }

    fun error(error: (Throwable)->Unit): Observer<T> {
        this.error = error
        return this
    }

    fun complete(completed: ()->Unit): Observer<T> {
        this.completed = completed
        return this
    }

    fun subscribe(): Subscription? {
        val result: Subscription? = observable?.subscribe(this)
        // Dropping the observable makes later calls return null rather than subscribing this
        // observer a second time.
        observable = null
        return result
    }
}
