/*
 * Edits the user's career text. The field is prefilled from the "career" extra, and the trimmed
 * text is saved through the shared profile update call. Unlike AlipayActivity, a successful save
 * also posts UserInfoChanged on RxBus2 so that subscribers can react. It then returns the value to
 * the caller with RESULT_OK and finishes.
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

class CareerActivity : BaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_career)
        setTitle("更改职业", true, "完成")
        findViewById<EditText>(R.id.career).setText(intent.getStringExtra("career"))
    }

    public override fun doRight() {
        val et = findViewById<EditText>(R.id.career)
        val career = et.text.toString().trim()
        // Empty or whitespace-only input shows a toast and sends nothing.
        if (career.isBlank()) {
            toastex("请输入职业信息！")
            return
        }
        val waiting = Dialogs.showWait(this)
        // Of the twenty positional arguments, the career is the fourteenth (six, six, then two),
        // and all the others are null.
        LesseeApi.api.update(null, null, null, null, null, null,
                null, null, null, null, null, null,
                null, career, null, null, null,
                null, null, null)
                .nextOnMain {
                    waiting.dismiss()
                    // The event is posted before finish, so listeners hear of the change even when
                    // the caller ignores the result.
                    RxBus2.getDefault().post(UserInfoChanged())
                    setResult(Activity.RESULT_OK, Intent().putExtra("career", career))
                    finish()
                }
                .error {
                    it.toastex()
                    waiting.dismiss()
                }
    }
}
