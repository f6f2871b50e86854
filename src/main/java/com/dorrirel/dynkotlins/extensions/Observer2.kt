/*
 * Adapts RxJava 2's Observer to optional lambdas that are chained before subscribing. Given an
 * Observer2Subscriber, it registers the upstream Disposable there on subscribe and removes it
 * again on error or completion. The subscriber then holds only subscriptions that have not ended.
 */
package com.dorrirel.dynkotlins.extensions

import io.reactivex.disposables.Disposable

/**
 * The RxJava 2 twin of Observer: optional handlers set by chaining, and the subscription itself
 * as a Disposable. An error with no handler is dropped.
 */
class Observer2<T> : io.reactivex.Observer<T>, Disposable {

    private var next: ((T)->Unit)? = null
    private var error: ((Throwable)->Unit)? = null
    private var completed: (()->Unit)? = null
    private var onSubscribe: ((Disposable)->Unit)? = null
    private var subscriber: Observer2Subscriber? = null
    private var disposable: Disposable? = null

    override fun onSubscribe(d: Disposable) {
        // Stored first, so dispose and isDisposed already work inside the onSubscribe callback.
        disposable = d
        onSubscribe?.invoke(d)
        subscriber?.addDisposable(d)
    }

    override fun onNext(t: T) {
        next?.invoke(t)
    }

    override fun onError(e: Throwable) {
        // Removed from the subscriber before the handler runs.
        disposable?.let { subscriber?.removeDisposable(it) }
        error?.invoke(e)
    }

    override fun onComplete() {
        disposable?.let { subscriber?.removeDisposable(it) }
        completed?.invoke()
    }

    override fun dispose() {
        disposable?.dispose()
    }

    /**
     * False before onSubscribe, when there is nothing to dispose yet.
     */
    override fun isDisposed(): Boolean = disposable?.isDisposed ?: false

    fun next(next: (T)->Unit): Observer2<T> {
        this.next = next
        return this
    }

    fun error(error: (Throwable)->Unit): Observer2<T> {
        this.error = error
        return this
    }

    fun complete(completed: ()->Unit): Observer2<T> {
        this.completed = completed
        return this
    }

    fun subscribe(onSubscribe: (Disposable)->Unit): Observer2<T> {
        this.onSubscribe = onSubscribe
        return this
    }

    fun subscribe(subscriber: Observer2Subscriber): Observer2<T> {
        this.subscriber = subscriber
        return this
    }
}
