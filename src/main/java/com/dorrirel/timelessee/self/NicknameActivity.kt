/*
 * Lets the user edit the nickname passed in through the launching intent and saves it with the
 * lessee API when doRight is invoked. On success it posts a UserInfoChanged event on RxBus2,
 * returns the trimmed nickname to the caller with RESULT_OK and finishes. On failure it shows the
 * error and stays open for another try.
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

class NicknameActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_nickname)
        setTitle("更改昵称", true, "完成")
        findViewById<EditText>(R.id.nickname).setText(intent.getStringExtra("nickname"))
    }

    override fun doRight() {
        val nickname = findViewById<EditText>(R.id.nickname).text.toString().trim()
        // The check runs on the trimmed text, so input of only spaces is rejected before any
        // request is made.
        if (nickname.isBlank()) {
            toastex("请输入昵称！")
        } else {
            val waiting = Dialogs.showWait(this)
            LesseeApi.api.update(nickname).nextOnMain {
                waiting.dismiss()
                RxBus2.getDefault().post(UserInfoChanged())
                setResult(Activity.RESULT_OK, Intent().putExtra("nickname", nickname))
                finish()
            }.error {
                toastex(it)
                waiting.dismiss()
            }
        }
    }
}
