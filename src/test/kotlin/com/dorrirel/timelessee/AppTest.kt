package com.dorrirel.timelessee

import android.os.Looper
import java.time.Duration
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.LesseeApi
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/**
 * The backend stand-in for a test, on one port for the whole run (the app's APIs keep their first
 * address), and a customer logged in through the app's own APIs.
 */
object AppTest {
    private var port = 0

    fun start() {
        port = Backend.start(port).port
        System.setProperty("timelessee.server", Backend.baseUrl)
        System.setProperty("rong.server", Backend.baseUrl)
    }

    fun login(mobile: String = "13800000000") {
        val captcha = CommonApi.api.captcha(mobile).blockingFirst()
        LesseeApi.api.register(mobile, "pw123456", "pw123456", captcha.captcha, captcha.uuid, "tester").blockingFirst()
        Application.application.userToken = LesseeApi.api.login(mobile, "pw123456").blockingFirst().token
    }

    /** Runs the main looper until the condition holds, while the answers arrive on other threads. */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in time")
            Thread.sleep(20)
        }
    }
}
