package com.branovo.remind

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * INIT reschedules from the stored schedule; CANCEL_ALARM is the alarm notification's Confirm.
 */
class AlarmHandler : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "INIT" -> NotificationHandler(context).scheduleNext()
            "com.branovo.remindCANCEL_ALARM" -> NotificationHandler(context).cancelNotification(intent)
        }
    }
}
