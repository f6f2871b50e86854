/*
 * Lets the user edit their self-introduction: the field is prefilled from the "intro" extra, and
 * the right title button sends the trimmed text through the update call behind a wait dialog, then
 * on success posts UserInfoChanged and returns the new text as RESULT_OK.
 */
package com.dorrirel.timelessee.self

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Dialogs
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.UserInfoChanged
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R

class IntroActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_intro)
        setTitle("更改个人介绍", back = true, right = "完成")
        findViewById<EditText>(R.id.intro).setText(intent.getStringExtra("intro"))
    }

    override fun doRight() {
        val intro = findViewById<EditText>(R.id.intro).text.trim().toString()
        // Input that is blank after trimming, such as "   ", stops here with a toastex message and
        // sends no request.
        if (intro.isBlank()) return toastex("请简单介绍一下自己吧！")
        val dialog = Dialogs.showWait(this)
        LesseeApi.api.update(intro = intro).nextOnMain {
            dialog.dismiss()
            RxBus2.getDefault().post(UserInfoChanged())
            setResult(Activity.RESULT_OK, Intent().putExtra("intro", intro))
            finish()
        }.error {
            // On failure the screen stays open with the typed text, so the user can tap the button
            // again.
            toastex(it)
            dialog.dismiss()
        }
    }
}
