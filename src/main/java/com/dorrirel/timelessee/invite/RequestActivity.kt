/*
 * Collects an activity, hours, a start time and a place for a request, and shows the running fee
 * as choices change. onCreate calls form(), which sets the layout and the submit action and which
 * subclasses override. It then calls ui(), which wires the pickers to the shared fields.
 * PublishRequestClick and InviteActivity read those fields when sending.
 */
package com.dorrirel.timelessee.invite

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import com.amap.api.maps2d.model.LatLng
import com.dylan.uiparts.activity.ActivityResult
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.model.ActivityItem
import com.dorrirel.dynkotlins.extensions.kdateTime
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.MapSearchActivity
import com.dorrirel.timelessee.R
import kotlinx.android.synthetic.main.activity_request.*
import org.jetbrains.anko.onClick
import java.util.Calendar
import java.util.Date

/**
 * Publishes a request that any leaser of the chosen gender and age may answer. The activity,
 * hours, time and place are chosen here; PublishRequestClick sends the form.
 */
open class RequestActivity : BaseActivity() {
    /**
     * Null until an activity is picked; price then holds that activity's hourly price.
     */
    var activityId: Long? = null
    /**
     * Hours, from 1 to 12 once picked.
     */
    var duration = 1
    var price = 0f
    var dateTime: Date? = null
    var latLon: LatLng? = null
    /**
     * Filled asynchronously, so the picker shows whatever has arrived when it is tapped.
     */
    protected var items: List<ActivityItem> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        form()
        ui()
    }

    protected open fun form() {
        setContentView(R.layout.activity_request)
        setTitle("发布邀约", true)
        age.setCurrentRange(18f, 35f)
        Application.application.activites { items = it }
        submit.onClick(PublishRequestClick(this))
    }

    private fun ui() {
        activityName.onClick {
            // Labels round the price with %.0f, so an item priced 49.5 shows as ¥50/小时.
            AlertDialog.Builder(this).setItems(items.map { String.format("%s ¥%.0f/小时", it.name, it.price) }.toTypedArray()) { _, which ->
                activityId = items[which].id
                price = items[which].price
                activityName.text = items[which].name
                showFee()
            }.show()
        }
        hours.onClick {
            // Index 0 is one hour, so picking the third entry sets duration to 3.
            AlertDialog.Builder(this).setItems((1..12).map { "${it}小时" }.toTypedArray()) { _, which ->
                duration = which + 1
                hours.text = "${duration}小时"
                showFee()
            }.show()
        }
        time.onClick {
            val calendar = Calendar.getInstance()
            // Reopening starts the pickers at the previously chosen time.
            dateTime?.let { calendar.time = it }
            // The time picker opens only after a date is set. Both go into one calendar, so the
            // seconds keep the value Calendar.getInstance gave.
            DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, day ->
                TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                    calendar.set(year, month, day, hour, minute)
                    dateTime = calendar.time
                    time.text = dateTime.kdateTime()
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        // Request code 101 must match onPlacePicked's annotation.
        address.onClick { startActivityForResult(Intent(this, MapSearchActivity::class.java), 101) }
    }

    /**
     * Runs after either picker changes; for example, ¥80 per hour for 2 hours shows ¥160.
     */
    private fun showFee() {
        fee.text = String.format("¥%.0f", price * duration)
    }

    @ActivityResult(requestCode = 101)
    private fun onPlacePicked(resultCode: Int, data: Intent) {
        if (resultCode != RESULT_OK) return
        // LatLng takes latitude first, and a missing extra becomes 0.0.
        latLon = LatLng(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0))
        address.text = data.getStringExtra("title")
    }
}
