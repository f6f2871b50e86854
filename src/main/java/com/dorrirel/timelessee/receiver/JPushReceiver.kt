/*
 * Handles JPush broadcasts and branches on the intent action. A registration broadcast stores the
 * registration id on the Application. Every other action is ignored while the Application has no
 * blank-free user token. A received notification whose JSON extra has no request id is removed
 * from the notification bar. An opened notification is parsed into PushContent and opens a waiting
 * screen or the order detail screen for its request.
 */
package com.dorrirel.timelessee.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import com.dorrirel.core.enums.OrderStatus
import com.dorrirel.core.enums.OrderType
import com.dorrirel.core.model.PushContent
import com.dorrirel.dynkotlins.extensions.logis
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.invite.InviteWaitingActivity
import com.dorrirel.timelessee.invite.RequestWaitingActivity
import com.dorrirel.timelessee.order.OrderDetailActivity

class JPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        // This branch comes before the token check, so the registration id is saved even when no
        // user is signed in.
        if ("cn.jpush.android.intent.REGISTRATION" == intent.action) {
            val regId = bundle.getString("cn.jpush.android.REGISTRATION_ID")
            (context.applicationContext as Application).setRegistrationID(regId)
        } else {
            // A null or blank token ends handling here, so neither the received nor the opened
            // branch runs without a signed-in user.
            if ((context.applicationContext as Application).userToken.isNullOrBlank()) return
            if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action) {
                val content = bundle.getString("cn.jpush.android.EXTRA")
                logis(content)
                // The parsed push is checked for null below before its fields are read.
                val push = Gson().fromJson<PushContent>(content, PushContent::class.java)
                // Pushes that carry no request are removed from the notification bar
                if (push == null || push.requestId == null) {
                    // The id comes from the same broadcast, so only this one notification is
                    // removed and the others stay.
                    JPushInterface.clearNotificationById(context, bundle.getInt("cn.jpush.android.NOTIFICATION_ID"))
                }
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action) {
                var content = bundle.getString("cn.jpush.android.EXTRA")
                val push = Gson().fromJson<PushContent>(content, PushContent::class.java)
                if (push != null) {
                    (if (OrderType.publish == push.orderType && OrderStatus.matching == push.orderStatus) {
                        Intent(context, RequestWaitingActivity::class.java)
                    } else if (OrderType.direct == push.orderType && OrderStatus.matching == push.orderStatus) {
                        Intent(context, InviteWaitingActivity::class.java)
                    } else {
                        Intent(context, OrderDetailActivity::class.java)
                    }).putExtra("requestId", push.requestId)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .start(context)
                }
            }
        }
    }
}
