package com.dorrirel.timelessee.invite

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import com.amap.api.maps2d.model.LatLng
import com.dorrirel.timelessee.AppTest
import com.dorrirel.timelessee.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.util.Date

class RequestActivityTest : AppTest() {
    @Before fun login() {
        customer()
    }

    /** Picks the first activity from the form's list, then fills the hours, time and place. */
    private fun fill(form: RequestActivity) {
        until {
            form.findViewById<View>(R.id.activityName).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (dialog.listView.adapter.count > 0).also { if (it) dialog.listView.performItemClick(null, 0, 0) else dialog.dismiss() }
        }
        form.duration = 2
        form.dateTime = Date()
        form.latLon = LatLng(30.27, 120.16)
    }

    @Test fun publishingOpensTheWaitingScreen() {
        val form = launch(RequestActivity::class.java)
        fill(form)
        assertEquals(1L, form.activityId)
        form.findViewById<View>(R.id.submit).performClick()
        until { form.isFinishing }
        val waiting = started(form)!!
        assertEquals(RequestWaitingActivity::class.java.name, waiting.component!!.className)
        assertTrue(waiting.getLongExtra("requestId", 0) > 0)
    }

    @Test fun invitingOffersTheLeasersOwnActivitiesAndOpensTheWaitingScreen() {
        val form = launch(InviteActivity::class.java, Intent().putExtra("leaserId", 1L))
        fill(form)
        // Leaser 1 offers activity 1 at 150 an hour.
        assertEquals(150f, form.price, 0f)
        form.findViewById<View>(R.id.submit).performClick()
        until { form.isFinishing }
        val waiting = started(form)!!
        assertEquals(InviteWaitingActivity::class.java.name, waiting.component!!.className)
        assertTrue(waiting.getLongExtra("requestId", 0) > 0)
    }
}
