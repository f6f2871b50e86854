/*
 * Settings screen that measures and clears an image cache folder inside the app cache directory,
 * logs the user out, and opens the about, security and complaint screens. onCreate wires the click
 * handlers and then measures the cache once. Clearing runs the recursive delete on an IO thread;
 * on completion, on the main thread, it blanks the size label and measures again. Logout clears
 * the stored token, disconnects the IM service, opens the welcome screen and posts a LogoutEvent
 * on the default RxBus2 bus.
 */
package com.dorrirel.timelessee.self

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.dylan.common.rx.RxBus2
import com.dylan.uiparts.textview.SmartTextView
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.LogoutEvent
import com.dorrirel.dynkotlins.extensions.activity
import com.dorrirel.dynkotlins.extensions.completeOnMain
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.home.AboutActivity
import com.dorrirel.timelessee.order.ComplainActivity
import com.dorrirel.timelessee.user.WelcomeActivity
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.jetbrains.anko.onClick

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_setting)
        setTitle("设置", true)
        ui()
        calcCacheSize()
    }

    /**
     * Deletes depth-first, removing each child before its directory, because a non-empty directory
     * cannot be deleted. A directory whose listing is null or empty is deleted directly, and the
     * results of File.delete are ignored.
     */
    fun delete(file: File) {
        if (file.isFile) {
            file.delete()
        } else if (file.isDirectory) {
            val childFiles = file.listFiles()
            if (childFiles == null || childFiles.size == 0) {
                file.delete()
            } else {
                for (childFile in childFiles) {
                    delete(childFile)
                }
                file.delete()
            }
        }
    }

    private fun ui() {
        findViewById<LinearLayout>(R.id.swipe).onClick {
            // Runs on the IO scheduler and completes without emitting a value, so only the
            // completion callback on the main thread fires.
            Observable.create<Boolean> {
                val cache = cacheDir
                val picassoCache = File(cache.absolutePath + "/picasso-cache")
                if (picassoCache.exists())
                    delete(picassoCache)
                it.onComplete()
            }.subscribeOn(Schedulers.io()).completeOnMain {
                // Blanks the label first so the old size does not stay on screen while the new
                // measurement runs.
                findViewById<TextView>(R.id.cacheSize).text = ""
                calcCacheSize()
            }
        }
        findViewById<SmartTextView>(R.id.logout).onClick {
            Application.application.userToken = null
            Application.application.imService.disconnect()
            activity(WelcomeActivity::class.java)
            RxBus2.getDefault().post(LogoutEvent())
        }
        findViewById<TextView>(R.id.about).onClick { activity(AboutActivity::class.java) }
        findViewById<TextView>(R.id.security).onClick { activity(SecurityActivity::class.java) }
        findViewById<TextView>(R.id.help).onClick { Intent(this, ComplainActivity::class.java).putExtra("title", "投诉与建议").start(this) }
    }

    fun calcCacheSize() {
        // Sums the lengths of the files directly inside the folder without descending into
        // subdirectories, and emits one total; a missing folder gives 0.
        Observable.create<Long> {
            val cache = cacheDir
            val picassoCache = File(cache?.absolutePath + "/picasso-cache")
            var size: Long = 0
            if (picassoCache.exists()) {
                val files = picassoCache.listFiles()
                for (file in files)
                    size += file.length()
            }
            it.onNext(size)
            it.onComplete()
        }.subscribeOn(Schedulers.io()).nextOnMain {
            var text = ""
            // Above 524288 bytes the label shows megabytes, above 512 bytes kilobytes, otherwise
            // it stays empty. For example, 2,000,000 bytes becomes "2.00MB" and 3,000 bytes
            // becomes "3.00KB".
            if (it > 512 * 1024) {
                text = String.format("%.2fMB", it / 1000f / 1000f)
            } else if (it > 512) {
                text = String.format("%.2fKB", it / 1000f)
            }
            findViewById<TextView>(R.id.cacheSize).text = text
        }
    }
}
