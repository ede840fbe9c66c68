/*
 * Turns an Intent that carries a ready-built Notification into a posted notification; the
 * companion keys name the two extras the sender fills.
 */
package com.lorriro.tez.receivers

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Posts the notification that a scheduled alarm carries, under the id it carries with it.
 */
class NotificationBroadCastReciever : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without a notification is ignored.
        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION) ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A missing id falls back to 0, and a repeated id replaces the notification already shown
        // under it.
        manager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification)
    }

    companion object {
        const val NOTIFICATION_ID = "notification-id"
        const val NOTIFICATION = "notification"
    }
}
