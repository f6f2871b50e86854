/*
 * Loads the leaser named by the leaserId extra and offers that leaser's activities in the
 * inherited form. On submit it sends an invite addressed to that leaser, then opens
 * InviteWaitingActivity with the returned request id.
 */
package com.dorrirel.timelessee.invite

import android.content.Intent
import com.dylan.common.sketch.Dialogs
import com.dorrirel.core.api.InviteApi
import com.dorrirel.core.api.LeaserApi
import com.dorrirel.dynkotlins.extensions.kdateTime
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.R
import kotlinx.android.synthetic.main.activity_invite.*
import org.jetbrains.anko.onClick

/**
 * Invites the leaser of the "leaserId" extra directly, to one of that leaser's activities at its
 * price. The same form as RequestActivity, without gender and age.
 */
class InviteActivity : RequestActivity() {
    /**
     * Zero means no leaser was passed, and form() closes the screen in that case.
     */
    private var leaserId = 0L

    /**
     * Runs from RequestActivity.onCreate before ui(), so activity_invite must hold the view ids
     * that ui() wires up.
     */
    override fun form() {
        setContentView(R.layout.activity_invite)
        setTitle("邀约", true)
        leaserId = intent.getLongExtra("leaserId", 0L)
        // Without a leaser there is nobody to invite.
        if (leaserId == 0L) { finish(); return }
        val location = Application.application.location
        LeaserApi.api.detail(leaserId, location?.longitude, location?.latitude).nextOnMain {
            // A leaser without activities leaves the activity picker empty.
            items = it.activities ?: listOf()
        }.error {
            it.toastex()
            finish()
        }
        submit.onClick { invite() }
    }

    private fun invite() {
        val waiting = Dialogs.showWait(this, "正在发送邀约...")
        // Gender and ages stay null because the invite names one leaser. The fee sent is price
        // times duration, as in PublishRequestClick.
        InviteApi.api.request(brokerId = leaserId, activityId = activityId, duration = duration, price = price * duration,
                gender = null, time = dateTime.kdateTime("yyyy-MM-dd HH:mm"), minAge = null, maxAge = null,
                longitude = latLon?.longitude, latitude = latLon?.latitude, address = address.text(), remark = remark.text())
                .nextOnMain {
                    waiting.dismiss()
                    Intent(this, InviteWaitingActivity::class.java).putExtra("requestId", it).start(this)
                    finish()
                }.error {
                    it.toastex()
                    // The form stays open after an error, so the invite can be sent again.
                    waiting.dismiss()
                }
    }
}
