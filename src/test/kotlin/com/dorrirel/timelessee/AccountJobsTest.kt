/*
 * Runs the account screens end to end under Robolectric against the stub Backend. A test launches
 * or builds a screen, types into its views by id and clicks. It then waits with until for the
 * asynchronous answer before asserting on toasts, the intents a screen started, app.userToken, the
 * IM service's connection or the accounts held by Backend. When one screen opens another for a
 * result, the result is handed back by hand with receiveResult, because Robolectric does not
 * deliver it.
 */
package com.dorrirel.timelessee

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.GridView
import android.widget.TextView
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.bus.UserInfoChanged
import com.dorrirel.core.enums.Gender
import com.dorrirel.timelessee.home.HomeActivity
import com.dorrirel.timelessee.self.PasswordActivity
import com.dorrirel.timelessee.self.SafePasswordActivity
import com.dorrirel.timelessee.self.SecurityActivity
import com.dorrirel.timelessee.self.SettingActivity
import com.dorrirel.timelessee.user.LoginActivity
import com.dorrirel.timelessee.user.LogonActivity
import com.dorrirel.timelessee.user.RetrieveActivity
import com.dorrirel.timelessee.user.WelcomeActivity
import com.dylan.common.rx.RxBus2
import com.dylan.dyn3rdparts.pickerview.DateTimePicker
import com.dylan.dyn3rdparts.pickerview.PickerView
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.io.File
import java.util.GregorianCalendar

class AccountJobsTest : AppTest() {
    /**
     * Only the latest toast is read, so each check must come right after the step that shows it,
     * or be polled with until.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun Activity.text(id: Int, value: String) = findViewById<TextView>(id).setText(value)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Calls the API directly and blocks for its first answer. Any exception, a refused password
     * included, yields false, so the result says whether the pair logs in.
     */
    private fun login(mobile: String, password: String) = try { LesseeApi.api.login(mobile, password).blockingFirst(); true } catch (e: Exception) { false }

    /** The splash activity started from the launcher, with its permission request answered. */
    private fun splash(granted: Boolean): SplashActivity {
        // Waits until the splash screen has asked for permissions, then answers every permission
        // it asked for alike, under request code 100.
        val splash = launch(SplashActivity::class.java)
        until { shadowOf(splash).lastRequestedPermission != null }
        val asked = shadowOf(splash).lastRequestedPermission.requestedPermissions
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // One result per asked permission; for example, two refused permissions give two
        // PERMISSION_DENIED entries.
        splash.onRequestPermissionsResult(100, asked, IntArray(asked.size) { answer })
        return splash
    }

    /** Waits for the next activity that [activity] starts. */
    private fun next(activity: Activity): Intent {
        var intent: Intent? = null
        // The block stores each intent it sees, so when until stops, the last stored one is
        // non-null.
        until { started(activity).also { intent = it } != null }
        // Relies on until returning only after its condition held.
        return intent!!
    }

    // Job 1: a fresh install goes to welcome, a saved login to home with IM connected, a refused permission asks again or exits.
    @Test
    fun start() {
        assertEquals(WelcomeActivity::class.java.name, started(splash(true))?.component?.className)
        customer()
        // Disconnecting first means the wait below proves that the home path reconnects IM.
        app.imService.disconnect()
        until { !app.imService.connected }
        val home = started(splash(true))!!
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // The user info travels to home as a string extra.
        assertNotNull(home.getStringExtra("userInfo"))
        until { app.imService.connected }
        val refused = splash(false)
        // A refused permission leaves an alert. Its positive button must ask again, and its
        // negative one must close the splash screen.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val first = shadowOf(refused).lastRequestedPermission
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Compared by identity, so a fresh request counts even when it asks for the same
        // permissions.
        until { shadowOf(refused).lastRequestedPermission !== first }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        until { refused.isFinishing }
    }

    // Job 2: register from welcome with captcha, picked and cropped avatar, gender, birthday and agreement.
    @Test
    fun register() {
        val welcome = launch(WelcomeActivity::class.java)
        welcome.click(R.id.logon)
        val logon = Robolectric.buildActivity(LogonActivity::class.java, started(welcome)).setup().get()
        // Submitting the empty form must be refused with the mobile prompt before any other field
        // is checked.
        logon.click(R.id.submit)
        assertEquals("请输入手机号", toast())
        val mobile = newMobile()
        logon.text(R.id.mobile, mobile)
        logon.text(R.id.nickname, "Newcomer")
        logon.text(R.id.pwd, "secret2")
        logon.text(R.id.repwd, "secret2")
        captcha(logon, mobile)
        logon.click(R.id.genderLine)
        ShadowDialog.getLatestDialog().apply {
            // Item 1 of the gender picker is female, as the label check below shows.
            findViewById<PickerView>(R.id.picker).setCurrentItem(1)
            findViewById<View>(R.id.ok).performClick()
        }
        assertEquals(Gender.female.desc, logon.findViewById<TextView>(R.id.tvGender).text.toString())
        logon.click(R.id.ageLine)
        ShadowDialog.getLatestDialog().apply {
            // GregorianCalendar months start at zero, so 5 here is the sixth month.
            findViewById<DateTimePicker>(R.id.picker).setDate(GregorianCalendar(1995, 5, 15).time)
            findViewById<View>(R.id.ok).performClick()
        }
        // Only the suffix is checked, since the age depends on the day the test runs.
        assertTrue(logon.findViewById<TextView>(R.id.age).text.endsWith("岁"))
        logon.click(R.id.submit)
        // With every field filled but no avatar, submit stops at the avatar.
        assertEquals("请上传头像", toast())
        pickAvatar(logon)
        val accept = logon.findViewById<CheckBox>(R.id.accept)
        // Clearing the agreement shows that it is checked after the avatar.
        accept.isChecked = false
        logon.click(R.id.submit)
        assertEquals("请同意使用协议", toast())
        accept.isChecked = true
        logon.click(R.id.submit)
        assertEquals(HomeActivity::class.java.name, next(logon).component?.className)
        // single fails if no account or more than one holds this mobile, so registration must
        // create exactly one.
        val customer = Backend.accounts.all.single { it.mobile == mobile }
        assertEquals(customer.token, app.userToken)
        assertEquals("female", customer.gender)
        // An avatar URL under Backend's files/ shows that the upload reached the stub server.
        assertTrue(customer.avatar!!.startsWith(Backend.baseUrl + "files/"))
        until { app.imService.connected }
    }

    /** Chooses an image in the gallery picker, crops it and returns it to [logon], which uploads it. */
    private fun pickAvatar(logon: LogonActivity) {
        // A 200 by 120 PNG in the cache directory serves as the only gallery image.
        val image = File(app.cacheDir, "gallery.png")
        image.outputStream().use { Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Any MediaStore query answers one row whose DATA column is that file's path, so the
        // picker lists exactly this image.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                    MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(image.path)) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        logon.click(R.id.avatarLine)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.album).performClick()
        val toGrid = started(logon)!!
        // The gallery and crop screens are built from the classes their intents name, since this
        // test names neither.
        val grid = Robolectric.buildActivity(Class.forName(toGrid.component!!.className) as Class<Activity>, toGrid).setup().get()
        // Views are reached by position: child 1 of the root is the grid, and clicking child 0
        // after selecting the first cell starts the crop screen.
        val root = grid.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (root.getChildAt(1) as GridView).performItemClick(null, 0, 0)
        root.getChildAt(0).performClick()
        val toCrop = started(grid)!!
        val crop = Robolectric.buildActivity(Class.forName(toCrop.component!!.className) as Class<Activity>, toCrop).setup().get()
        (crop.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        // Results flow back in reverse: crop to gallery, then gallery to the registration screen,
        // which starts the upload.
        shadowOf(grid).receiveResult(toCrop, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        shadowOf(logon).receiveResult(toGrid, shadowOf(grid).resultCode, shadowOf(grid).resultIntent)
        val waiting = ShadowDialog.getLatestDialog()
        // The upload's wait dialog closing marks the end of the upload.
        until { !waiting.isShowing }
    }

    // Job 3: log in; blank fields and a wrong password give their messages; the box reveals the password.
    @Test
    fun login() {
        val mobile = newMobile()
        customer(mobile)
        // Clearing the token leaves the app logged out before welcome opens.
        app.userToken = null
        val welcome = launch(WelcomeActivity::class.java)
        welcome.click(R.id.login)
        val toLogin = started(welcome)!!
        val left = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        left.onBackPressed()
        // Backing out of login must leave welcome open; the result is delivered by hand.
        shadowOf(welcome).receiveResult(toLogin, shadowOf(left).resultCode, shadowOf(left).resultIntent)
        assertFalse(welcome.isFinishing)
        // A second login screen from the same intent makes the real attempt.
        val screen = launch(LoginActivity::class.java, toLogin)
        screen.submit.performClick()
        assertEquals("请输入用户名", toast())
        screen.username.setText(mobile)
        screen.submit.performClick()
        assertEquals("请输入密码", toast())
        screen.password.setText("wrong")
        // The reveal box is visible once a password is typed, and checking it switches the field
        // to plain text.
        assertEquals(View.VISIBLE, screen.showPassword.visibility)
        screen.showPassword.isChecked = true
        assertTrue(screen.password.transformationMethod is HideReturnsTransformationMethod)
        screen.submit.performClick()
        // The wrong password is refused by the server, so its toast is polled.
        until { toast() == "手机号或密码错误" }
        screen.password.setText("secret1")
        screen.submit.performClick()
        assertEquals(HomeActivity::class.java.name, next(screen).component?.className)
        shadowOf(welcome).receiveResult(toLogin, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // A successful login result closes welcome too.
        assertTrue(welcome.isFinishing)
        assertEquals(Backend.accounts.all.single { it.mobile == mobile }.token, app.userToken)
        until { app.imService.connected }
        // The password goes in the request's body, not in its URL.
        assertTrue(ShadowLog.getLogsForTag("dynkotlins").none { it.msg.startsWith("url:") && it.msg.contains("secret1") })
    }

    // Job 4: retrieve the password with a captcha; the old password stops working.
    @Test
    fun retrieve() {
        val mobile = newMobile()
        customer(mobile)
        val screen = launch(RetrieveActivity::class.java)
        screen.text(R.id.mobile, mobile)
        captcha(screen, mobile)
        screen.text(R.id.pwd, "renewed1")
        screen.text(R.id.repwd, "renewed1")
        screen.click(R.id.submit)
        // Finishing is the sign of success here.
        until { screen.isFinishing }
        // The old password must be refused and the new one accepted by the API itself.
        assertFalse(login(mobile, "secret1"))
        assertTrue(login(mobile, "renewed1"))
    }

    // Job 5: log out from the settings; an expired token answered with -5 also logs out from home.
    @Test
    fun logout() {
        customer()
        val settings = launch(SettingActivity::class.java)
        settings.click(R.id.logout)
        // Logout clears the token at once, before IM has gone down.
        assertTrue(app.userToken.isNullOrEmpty())
        until { !app.imService.connected }
        assertEquals(WelcomeActivity::class.java.name, started(settings)?.component?.className)
        customer()
        val home = launch(HomeActivity::class.java)
        // Drains the intents home started at launch, so the next started(home) is the one the
        // logout causes.
        while (started(home) != null) Unit
        // Home reacts to UserInfoChanged. With this token the answer is the -5 that must send it
        // to welcome and clear the token.
        app.userToken = "expired"
        RxBus2.getDefault().post(UserInfoChanged())
        until { home.isFinishing }
        assertEquals(WelcomeActivity::class.java.name, started(home)?.component?.className)
        assertTrue(app.userToken.isNullOrEmpty())
    }

    // Job 6: change the login password and set the safe password with a captcha, from the security screen.
    @Test
    fun passwords() {
        val mobile = newMobile()
        customer(mobile)
        val security = launch(SecurityActivity::class.java)
        security.click(R.id.password)
        val change = Robolectric.buildActivity(PasswordActivity::class.java, started(security)).setup().get()
        change.text(R.id.oldPwd, "secret1")
        change.text(R.id.pwd, "changed1")
        change.text(R.id.repwd, "changed1")
        change.click(R.id.submit)
        // The change screen closes on success, before the toast is read.
        until { change.isFinishing }
        assertEquals("修改密码成功！", toast())
        // Backend holds the changed password as typed.
        assertEquals("changed1", Backend.accounts.all.single { it.mobile == mobile }.password)
        security.click(R.id.safePassword)
        val safe = Robolectric.buildActivity(SafePasswordActivity::class.java, started(security)).setup().get()
        safe.text(R.id.mobile, mobile)
        captcha(safe, mobile)
        // The safe password is a six-digit code, checked on Backend like the login password.
        safe.text(R.id.pwd, "246810")
        safe.text(R.id.repwd, "246810")
        safe.click(R.id.submit)
        until { safe.isFinishing }
        assertEquals("设置安全密码成功！", toast())
        assertEquals("246810", Backend.accounts.all.single { it.mobile == mobile }.safePassword)
    }
}
