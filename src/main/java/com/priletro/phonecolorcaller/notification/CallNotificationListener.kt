package com.priletro.phonecolorcaller.notification

import android.app.Notification
import android.app.PendingIntent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.priletro.phonecolorcaller.AppPhoneColorCaller

/**
 * Keeps the actions of the phone app's call notification ("Answer", "Decline", "Dismiss") by title,
 * so that the call screen can answer and decline through them.
 */
class CallNotificationListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val notification = sbn?.notification ?: return
        // Only call notifications count; any other kind leaves the previously stored actions
        // untouched.
        if (notification.category != Notification.CATEGORY_CALL) return
        // A fresh map each time, so actions of an earlier call notification never linger.
        val intents = HashMap<String, PendingIntent>()
        // Keyed by the displayed title; if a title repeats, the last action wins.
        notification.actions?.forEach { intents[it.title.toString()] = it.actionIntent }
        AppPhoneColorCaller.pendingIntents = intents
    }
}
