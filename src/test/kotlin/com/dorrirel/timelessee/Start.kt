package com.dorrirel.timelessee

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.Backend
import java.io.File
import java.time.Duration

/**
 * The start: does the Android host's part for this app under Robolectric, against the backend stand-in on loopback.
 * The application is created from the manifest, the launcher activity is started, the main looper runs, each activity
 * that the app starts is started in turn and a permission request is answered as granted, until the app rests.
 * It prints the screen it reached (the activity and its visible texts) and saves it as target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    companion object {
        @JvmStatic @BeforeClass
        fun backend() {
            val url = Backend.start(0).baseUrl
            System.setProperty("timelessee.server", url)
            System.setProperty("rong.server", url)
        }
    }

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        val launcher = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName(launcher.component!!.className) as Class<Activity>
        var activity: Activity = Robolectric.buildActivity(main, launcher).setup().get()
        var answered: Any? = null
        var restingSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - restingSince < 3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            val shadow = shadowOf(activity)
            shadow.lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
                answered = request
                shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            val next = shadow.nextStartedActivity ?: continue
            val component = next.component ?: next.resolveActivity(activity.packageManager)
            if (component == null) continue
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(component.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, next).setup().get()
            restingSince = System.currentTimeMillis()
        }
        println("Screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
