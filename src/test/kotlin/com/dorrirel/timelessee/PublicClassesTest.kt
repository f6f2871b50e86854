/*
 * Checks three shared classes on their own: TtsEngine speaking through Robolectric's TextToSpeech
 * shadow, the RxJava 1 Observer wrapper's callbacks and one-time subscription, and a
 * ProgressDrawable subclass's percent, running state and posting. Each test drives the object
 * directly and idles the main looper where work is posted.
 */
package com.dorrirel.timelessee

import android.graphics.Canvas
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.dorrirel.core.pullable.ProgressDrawable
import com.dorrirel.dynkotlins.extensions.Observer
import com.dorrirel.tts.TtsEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import rx.Observable

class PublicClassesTest : AppTest() {
    /**
     * Runs everything already queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Job 30: TtsEngine speaks through the speech stand-in once the engine is ready, skips blank text, and stops.
    @Test
    fun tts() {
        val engine = TtsEngine.get().setup(app)
        assertSame(engine, TtsEngine.get())
        engine.play("你好")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speech queued before the engine is ready must only be spoken once init reports SUCCESS
        // and the looper idles.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        assertEquals("你好", tts.lastSpokenText)
        engine.play(" ")
        engine.play("再见")
        // The blank " " adds nothing, so only two texts were spoken.
        assertEquals(listOf("你好", "再见"), tts.spokenTextList)
        engine.stop()
        assertTrue(tts.isStopped)
    }

    // Job 32: Observer hands items, the end and errors to its handlers, and subscribes only once.
    @Test
    fun observer() {
        val seen = mutableListOf<Any>()
        val observer = Observer(Observable.just(1, 2)).next { seen.add(it) }.complete { seen.add("done") }
        assertNotNull(observer.subscribe())
        // A second subscribe returns null, and the items are not delivered again.
        assertNull(observer.subscribe())
        assertEquals(listOf(1, 2, "done"), seen)
        val failure = IllegalStateException("broken")
        Observer(Observable.error<Int>(failure)).next { seen.add(it) }.error { seen.add(it) }.subscribe()
        // The error reaches the error handler as the same exception object, and the next handler
        // gets nothing.
        assertEquals(listOf(1, 2, "done", failure), seen)
    }

    // Job 33: a ProgressDrawable subclass gets its progress and running state; posted callbacks run later on the main thread.
    @Test
    fun progressDrawable() {
        val drawable = object : ProgressDrawable(app) {
            var progress = 0f
            var byUser = true
            override fun setPercent(progress: Float, isUser: Boolean) { this.progress = progress; byUser = isUser }
            override fun draw(canvas: Canvas) {}
            override fun start() = setRunning(true)
            override fun stop() = setRunning(false)
            fun later(action: Runnable) = post(action)
        }
        // The one-argument `setPercent` forwards with `isUser` false, as the next checks require.
        drawable.setPercent(0.4f)
        assertEquals(0.4f, drawable.progress)
        assertFalse(drawable.byUser)
        drawable.start()
        assertTrue(drawable.isRunning)
        drawable.stop()
        assertFalse(drawable.isRunning)
        var ranOn: Thread? = null
        val worker = Thread { drawable.later(Runnable { ranOn = Thread.currentThread() }) }
        worker.start()
        worker.join()
        // Posted from a worker thread, the action has not run before the main looper idles.
        assertNull(ranOn)
        idle()
        assertSame(Looper.getMainLooper().thread, ranOn)
    }
}
