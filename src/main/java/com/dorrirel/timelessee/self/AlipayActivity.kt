/*
 * Edits the Alipay account bound to the user. The field is filled from the "account" extra, and
 * the trimmed text is sent through the shared profile update call. On success a toast is shown and
 * the account is returned to the caller as "aliAccount" with RESULT_OK. On error a toast is shown
 * and the screen stays open.
 */
package com.dorrirel.timelessee.self

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.dylan.common.sketch.Dialogs
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R

class AlipayActivity : BaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alipay_account)
        setTitle("绑定支付宝账号", true, "完成")
        findViewById<EditText>(R.id.account).setText(intent.getStringExtra("account"))
    }

    public override fun doRight() {
        val et = findViewById<EditText>(R.id.account)
        val account = et.text.toString().trim()
        // Blank input stops here, before any wait dialog or request.
        if (account.isBlank()) {
            toastex("请输入支付宝账号！")
            return
        }
        val waiting = Dialogs.showWait(this)
        // update takes twenty positional arguments. Only the nineteenth carries the account, and
        // the rest are passed as null.
        LesseeApi.api.update(null, null, null, null, null,
                null, null, null, null, null,
                null, null, null, null, null,
                null, null, null, account, null)
                .nextOnMain {
                    toastex("绑定支付宝账号成功！")
                    waiting.dismiss()
                    // The caller reads the new value from the "aliAccount" extra.
                    setResult(Activity.RESULT_OK, Intent().putExtra("aliAccount", account))
                    finish()
                }
                .error {
                    // The dialog is dismissed on both paths, so a failed call does not leave the
                    // screen blocked.
                    waiting.dismiss()
                    it.toastex()
                }
    }
}
