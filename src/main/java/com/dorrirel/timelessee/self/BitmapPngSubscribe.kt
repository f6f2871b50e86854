/*
 * Observable source that compresses the given bitmap to PNG in memory and emits the bytes once,
 * then completes.
 */
package com.dorrirel.timelessee.self

import android.graphics.Bitmap
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.ByteArrayOutputStream

private class BitmapPngSubscribe<T>(private val bitmap: Bitmap) : ObservableOnSubscribe<ByteArray> {
    override fun subscribe(subscriber: ObservableEmitter<ByteArray>) {
        // Compression runs at subscription time, on the subscribing thread, and nothing is emitted
        // until the whole array is ready.
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 60, stream)
        val datas = stream.toByteArray()
        subscriber.onNext(datas)
        subscriber.onComplete()
    }
}
