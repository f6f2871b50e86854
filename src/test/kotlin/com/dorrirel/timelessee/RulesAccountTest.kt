/*
 * Checks account-wide rules against the local Backend: the API converter's handling of error
 * codes, the token that core.Application keeps in preferences, the rule for publishing location
 * fixes, and the input checks on the safe password screen. LogoutEvent and LocatedEvent are
 * observed through RxBus2, and the location listener is built by reflection so that fixes can be
 * fed to it directly.
 */
package com.dorrirel.timelessee

import android.app.Activity
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.bus.LocatedEvent
import com.dorrirel.core.bus.LogoutEvent
import com.dorrirel.timelessee.self.SafePasswordActivity
import com.dylan.common.rx.RxBus2
import com.dylan.common.utils.Utility
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend

class RulesAccountTest : AppTest() {
    /**
     * Returns null when the call succeeds, otherwise the failure's message, taking the cause first
     * because `blockingFirst` can wrap the original error.
     */
    private fun <T> failure(call: Observable<T>) = try { call.blockingFirst(); null } catch (e: Exception) { (e.cause ?: e).message }

    // BaseApi's converter: a negative code fails with the server's message, -5 also posts LogoutEvent; ApiResult is kept whole, other types unwrapped.
    @Test
    fun converter() {
        val mobile = newMobile()
        val login = customer(mobile)
        val logouts = mutableListOf<LogoutEvent>()
        RxBus2.getDefault().register(LogoutEvent::class.java, Consumer { logouts.add(it) })
        assertEquals(Backend.accounts.all.single { it.mobile == mobile }.token, login.token)
        val page = CommonApi.api.systemMessage(0).blockingFirst()
        // The message list arrives as a whole ApiResult with code 0 and its page data, not
        // unwrapped to the list.
        assertEquals(0L, page.code)
        assertNotNull(page.page)
        // Negative codes other than −5 fail with the server's message and post no LogoutEvent, as
        // the empty check below confirms.
        assertEquals("手机号或密码错误", failure(LesseeApi.api.login(mobile, "wrong")))
        assertEquals("原密码错误", failure(LesseeApi.api.password("wrong", "other")))
        until { Backend.accounts.all.single { it.mobile == mobile }.deviceId != null }
        assertTrue(logouts.isEmpty())
        // Setting an unknown token triggers a request answered with −5, which posts the first
        // LogoutEvent.
        app.userToken = "expired"
        until { logouts.size == 1 }
        assertEquals("登录已失效，请重新登录", failure(LesseeApi.api.info()))
        until { logouts.size == 2 }
        // Each further −5 answer posts one more event, which gives three in total.
        assertEquals("登录已失效，请重新登录", failure(LesseeApi.api.password("secret1", "other")))
        until { logouts.size == 3 }
    }

    // core.Application's token: loaded from and saved to preferences, a repeated value is a no-op, each change calls onUserTokenChanged.
    @Test
    fun token() {
        fun pushStopped() = app.getSharedPreferences("jpush", 0).getBoolean("stopped", false)
        var logouts = 0
        RxBus2.getDefault().register(LogoutEvent::class.java, Consumer { logouts++ })
        // The token is read from the "DEFAULT" preferences when the application asks for it, and
        // this read also restarts push.
        Utility.savePreference(app, "DEFAULT", "userToken", "saved")
        assertEquals("saved", app.userToken)
        assertFalse(pushStopped())
        // The push id sent with the loaded token is answered (-5, no customer's token) before the token changes again.
        until { logouts == 1 }
        // Clearing the token removes the stored preference and stops push.
        app.userToken = null
        assertNull(Utility.readPreference(app, "DEFAULT", "userToken", null))
        assertTrue(pushStopped())
        app.userToken = "fresh"
        assertEquals("fresh", Utility.readPreference(app, "DEFAULT", "userToken", null))
        assertFalse(pushStopped())
        Utility.savePreference(app, "DEFAULT", "userToken", "elsewhere")
        app.getSharedPreferences("jpush", 0).edit().putBoolean("stopped", true).commit()
        // Setting the same "fresh" value again is a no-op: the preference that was changed to
        // "elsewhere" and the stopped push flag both stay as they were.
        app.userToken = "fresh"
        assertEquals("elsewhere", Utility.readPreference(app, "DEFAULT", "userToken", null))
        assertTrue(pushStopped())
    }

    // core.Application's location: a fix is published only without a previous fix or when both coordinates moved, and never with an error code.
    @Test
    fun location() {
        val published = mutableListOf<AMapLocation>()
        RxBus2.getDefault().register(LocatedEvent::class.java, Consumer { published.add(it.location) })
        // The listener is the anonymous class inside `Application.locate`, built through its
        // constructor with the application as its outer instance.
        val listener = Class.forName("com.dorrirel.core.Application\$locate\$locationListener\$1").declaredConstructors[0]
                .apply { isAccessible = true }.newInstance(app) as AMapLocationListener
        fun fix(lat: Double, lon: Double, error: Int = 0) = AMapLocation("gps").apply { latitude = lat; longitude = lon; errorCode = error }
        val first = fix(30.0, 120.0)
        // The first fix has no predecessor, so it is published; the next two each move only one
        // coordinate, the fourth has error code 12, and the null is ignored, so none of those is
        // published.
        listener.onLocationChanged(first)
        listener.onLocationChanged(fix(30.5, 120.0))
        listener.onLocationChanged(fix(30.0, 120.5))
        listener.onLocationChanged(fix(31.0, 121.0, 12))
        listener.onLocationChanged(null)
        assertSame(first, app.location)
        val moved = fix(30.5, 120.5)
        // Both latitude and longitude differ from the kept fix (30.0/120.0 → 30.5/120.5), so this
        // fix is published and kept.
        listener.onLocationChanged(moved)
        until { published.size == 2 }
        assertEquals(listOf(first, moved), published)
        assertSame(moved, app.location)
    }

    // SafePasswordActivity: mobile and captcha required, the two entries must match, the password must be six digits.
    @Test
    fun safePassword() {
        val mobile = newMobile()
        customer(mobile)
        val screen = launch(SafePasswordActivity::class.java)
        fun Activity.text(id: Int, value: String) = findViewById<TextView>(id).setText(value)
        // Returns the latest toast after the click; it can still be an earlier toast if this click
        // shows none.
        fun submit(): String? { screen.findViewById<TextView>(R.id.submit).performClick(); return ShadowToast.getTextOfLatestToast() }
        assertEquals("请输入手机号", submit())
        screen.text(R.id.mobile, mobile)
        assertEquals("请输入验证码", submit())
        captcha(screen, mobile)
        screen.text(R.id.pwd, "123456")
        screen.text(R.id.repwd, "123457")
        assertEquals("两次输入的密码不一致！", submit())
        screen.text(R.id.pwd, "12345")
        screen.text(R.id.repwd, "12345")
        // The six-digit rule is only enforced after the empty and mismatch checks, and its toast
        // may come later, hence the wait.
        submit()
        until { ShadowToast.getTextOfLatestToast() == "安全密码须为6位数字" }
        assertFalse(screen.isFinishing)
        // The rejected password leaves the screen open and the account without a safe password.
        assertNull(Backend.accounts.all.single { it.mobile == mobile }.safePassword)
    }
}
