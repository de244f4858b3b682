/*
 * Exercises the "project/notification" method channel by calling it as the Dart side would,
 * through the activity's messenger. It checks what startup sets up and what initialPatternId
 * answers. It checks that scheduleNotification stores the data and arms the next slot, that
 * cancelScheduledNotification clears the alarm, and that unknown methods answer notImplemented.
 */
package com.branovo.remind

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MethodChannelTest {
    @Test
    fun startRegistersTheHandlerCreatesTheChannelsAndSetsInit() {
        val app = startApp()
        // A launcher intent has no patternId extra, so the answer is null.
        assertNull(app.call("initialPatternId").value)
        val channels = context.getSystemService(NotificationManager::class.java)!!.notificationChannels
        assertEquals(setOf("Notifications", "Alarms"), channels.map { it.id }.toSet())
        // Startup leaves exactly one AlarmHandler alarm, with action INIT.
        assertEquals("INIT", alarmsFor(AlarmHandler::class.java).single().intent().action)
    }

    @Test
    fun initialPatternIdAnswersThePatternThatOpenedTheApp() {
        val app = startApp(Intent(context, MainActivity::class.java).putExtra("patternId", "p2"))
        assertEquals("p2", app.call("initialPatternId").value)
    }

    @Test
    fun scheduleNotificationStoresTheScheduleAndSetsTheNextSlot() {
        val app = startApp()
        val (next, nextTime) = slotIn(120, 2)
        // The -60 slot is past and the +240 slot comes after +120, so pattern 2's slot at +120
        // must be chosen; true is stored as the alarm style.
        val reply = app.scheduleNotification(schedule(slotIn(-60, 1).first, slotIn(240, 1).first, next), true)
        assertTrue(reply.implemented)
        // success(null): the reply carries no value.
        assertNull(reply.value)

        val alarm = alarmsFor(AlarmPresenter::class.java).single()
        assertEquals(nextTime.toDouble(), alarm.triggerAtMs.toDouble(), 2000.0)
        alarm.intent().extras!!.run {
            // The extras carry the pattern's numeric id, its name as title and its desc as text,
            // the slot's hour and minutes, and the pattern's string id.
            assertEquals(listOf(2, "Title 2", "Text 2", next.hour, next.minutes, "p2"),
                    listOf(getInt("id"), getString("title"), getString("text"), getInt("hour"), getInt("minutes"), getString("patternId")))
        }
        // Stored: a new handler reads both back.
        assertEquals(true, ReminderPrefs(context).isAlarmStyle)
        assertEquals("p2", NotificationHandler(context).findNextAlarm().patternId)

        // Patterns with no time slot leave no alarm.
        assertNull(app.scheduleNotification(schedule()).value)
        // The earlier alarm is gone, so a new schedule replaces the pending alarm rather than
        // adding one.
        assertTrue(alarmsFor(AlarmPresenter::class.java).isEmpty())
        // An empty ReminderData, no patterns and no times, is no bytes.
        app.scheduleNotification(byteArrayOf())
        assertTrue(alarmsFor(AlarmPresenter::class.java).isEmpty())
    }

    @Test
    fun cancelScheduledNotificationLeavesNoAlarm() {
        val app = startApp()
        app.scheduleNotification(schedule(slotIn(30, 1).first))
        app.call("cancelScheduledNotification")
        assertTrue(alarmsFor(AlarmPresenter::class.java).isEmpty())
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        // An unknown name such as snooze gets notImplemented, which clears the reply's implemented
        // flag.
        assertFalse(startApp().call("snooze").implemented)
    }
}
