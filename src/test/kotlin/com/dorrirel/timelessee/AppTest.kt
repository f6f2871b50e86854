package com.dorrirel.timelessee

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.enums.Gender
import com.dorrirel.core.model.LoginResult
import com.dylan.common.rx.RxBus2
import com.dylan.dyn3rdparts.swipetoloadlayout.SwipeToLoadLayout
import io.reactivex.subjects.PublishSubject
import io.rong.eventbus.EventBus
import io.rong.imkit.RongIM
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * What the job tests share: the backend stand-in on loopback for the whole run, the app pointed at it through its
 * server settings, a customer who registered and logged in through the app's own API, and the waits that the app's
 * background work needs. Every Robolectric test extends it: the app builds its API clients once, on its first call,
 * from the server setting of that moment.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        private val mobiles = AtomicInteger()

        @JvmStatic @BeforeClass
        fun backend() {
            if (Backend.port == 0) Backend.start()
            System.setProperty("timelessee.server", Backend.baseUrl)
            System.setProperty("rong.server", Backend.baseUrl)
        }
    }

    val app: Application get() = Application.application

    /**
     * The IM client and the stand-ins' buses are static and would outlive this test's application and activities, and so
     * would the polls and countdowns of the screens left open, finished ones too: they are paused, stopped and destroyed,
     * as when the user closes them.
     */
    @After
    fun logoutIm() {
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        monitor.getActivitiesInStage(Stage.RESUMED).forEach { instrumentation.callActivityOnPause(it) }
        (monitor.getActivitiesInStage(Stage.PAUSED) + monitor.getActivitiesInStage(Stage.STARTED)).forEach { instrumentation.callActivityOnStop(it) }
        (monitor.getActivitiesInStage(Stage.STOPPED) + monitor.getActivitiesInStage(Stage.CREATED)).forEach { instrumentation.callActivityOnDestroy(it) }
        RongIM.getInstance()?.logout()
        RxBus2::class.java.getDeclaredField("bus").run { isAccessible = true; set(RxBus2.getDefault(), PublishSubject.create<Any>().toSerialized()) }
        EventBus::class.java.getDeclaredField("subscribers").run { isAccessible = true; (get(EventBus.getDefault()) as MutableList<*>).clear() }
    }

    /** Runs the main looper, letting the app's network calls answer, until [done] holds; fails after 10 s. */
    fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun newMobile() = "139" + "%08d".format(mobiles.incrementAndGet())

    /** A new customer, registered and logged in through the app's API, with the token saved and IM connected. */
    fun customer(mobile: String = newMobile(), password: String = "secret1"): LoginResult {
        val captcha = CommonApi.api.captcha(mobile).blockingFirst()
        LesseeApi.api.register(mobile, password, password, captcha.captcha, captcha.uuid, "Tester", null, Gender.male, "1990-01-01").blockingFirst()
        val login = LesseeApi.api.login(mobile, password).blockingFirst()
        app.userToken = login.token
        app.imService.connect(login.imToken)
        until { app.imService.connected }
        return login
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent()): T =
            Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

    /** Asks for a captcha on [screen]: the app fills in nothing from the answer; the code that the text message brings is typed. */
    fun captcha(screen: Activity, mobile: String) {
        screen.findViewById<View>(R.id.sendCaptcha).performClick()
        until { !screen.findViewById<View>(R.id.sendCaptcha).isEnabled }
        assertEquals("", screen.findViewById<TextView>(R.id.captcha).text.toString())
        screen.findViewById<TextView>(R.id.captcha).text = synchronized(Backend) { Backend.accounts.sentCode(mobile)!! }
    }

    /** A load-more on [screen] whose request to [path] fails, then another one, which asks for the same page again. */
    fun loadMoreAfterFailure(screen: Activity, path: String) {
        val pullable = screen.findViewById<SwipeToLoadLayout>(R.id.pullable)
        Backend.failNext += path
        pullable.isLoadingMore = true
        until { !pullable.isLoadingMore }
        pullable.isLoadingMore = true
    }

    /** The activity that [activity] started last, or null. */
    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
