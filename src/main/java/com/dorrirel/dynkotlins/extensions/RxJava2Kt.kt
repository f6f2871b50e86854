/*
 * Kotlin extensions that subscribe an Observer2 to an RxJava 2 Observable and return that
 * observer, so more handlers can be chained onto it. The OnMain variants first move delivery to
 * the Android main thread with observeOn. The other variants deliver on whatever thread the
 * upstream emits on.
 */
package com.dorrirel.dynkotlins.extensions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Here the handler is set on the returned observer after subscribing, while the variants without
 * OnMain set it before subscribing.
 */
fun <T> Observable<T>.nextOnMain(next: (T)->Unit): Observer2<T> = observeOn(AndroidSchedulers.mainThread()).subscribeObserver(Observer2<T>()).next(next)

fun <T> Observable<T>.errorOnMain(error: (Throwable)->Unit): Observer2<T> = observeOn(AndroidSchedulers.mainThread()).subscribeObserver(Observer2<T>()).error(error)

fun <T> Observable<T>.completeOnMain(complete: ()->Unit): Observer2<T> = observeOn(AndroidSchedulers.mainThread()).subscribeObserver(Observer2<T>()).complete(complete)

fun <T> Observable<T>.next(next: (T)->Unit): Observer2<T> = subscribeObserver(Observer2<T>().next(next))

fun <T> Observable<T>.error(error: (Throwable)->Unit): Observer2<T> = subscribeObserver(Observer2<T>().error(error))

fun <T> Observable<T>.complete(completed: ()->Unit): Observer2<T> = subscribeObserver(Observer2<T>().complete(completed))

fun <T> Observable<T>.subscribe(completed: (d: Disposable)->Unit): Observer2<T> = subscribeObserver(Observer2<T>().subscribe(completed))

fun <T> Observable<T>.subscribe(subscriber: Observer2Subscriber): Observer2<T> = subscribeObserver(Observer2<T>().subscribe(subscriber))

/**
 * Returns the same instance it subscribed, which is what lets every extension above chain setters
 * onto the result.
 */
fun <T> Observable<T>.subscribeObserver(observer: Observer2<T>): Observer2<T> {
    this.subscribe(observer)
    return observer
}
