/*
 * Handles the alarm broadcast by passing the intent's pattern id, id, title, text, hour and
 * minutes to NotificationHandler, which posts the reminder, and then sets up the following slot.
 */
package com.branovo.remind

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the pending alarm: shows its reminder, then schedules the next weekly slot.
 */
class AlarmPresenter : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationHandler(context).apply {
            // A missing patternId, title or text extra throws at its !! before anything is posted.
            showNotification(
                    intent.getStringExtra("patternId")!!,
                    intent.getIntExtra("id", 0),
                    intent.getStringExtra("title")!!,
                    intent.getStringExtra("text")!!,
                    intent.getIntExtra("hour", 0),
                    intent.getIntExtra("minutes", 0)
            )
            // Runs after posting, so each alarm that fires leaves the next one pending.
            scheduleNext()
        }
    }
}
