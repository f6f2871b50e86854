/*
 * Posts chat notifications keyed by the pair of the targetId tag and the fixed ID. A new message
 * for the same conversation therefore replaces its old notification, and hideNotification removes
 * exactly that one. A tap fires a view intent for a rong conversation URI, limited to this
 * package.
 */
package com.dorrirel.core.im

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import java.util.Locale

/**
 * One notification per conversation, tagged with its target id; a tap opens that conversation.
 */
class NotificationUtils(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun showNotification(conversationType: String, unreadCount: Int, targetId: String, portraitUri: String?, title: String, content: String) {
        val uri = Uri.Builder().scheme("rong").authority(context.packageName)
                .appendPath("conversation").appendPath(conversationType.toLowerCase(Locale.ROOT))
                .appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build()
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code comes from targetId's hash, so each conversation gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one. Two ids
        // with equal hashes share one.
        val pending = PendingIntent.getActivity(context, targetId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Channels exist from Android O on; creating a channel whose id already exists adds no
        // second one, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel(CHANNEL, "消息", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(content)
                .setNumber(unreadCount)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
        manager.notify(targetId, ID, notification)
    }

    fun hideNotification(targetId: String) = manager.cancel(targetId, ID)

    companion object {
        private const val CHANNEL = "im"
        private const val ID = 1
    }
}
