/*
 * Tests alarm delivery under Robolectric. fire() starts the app, schedules two slots an hour
 * apart, fires the pending AlarmPresenter alarm through the shadow AlarmManager and returns the
 * posted notification. The tests check the plain and alarm-style notifications, the Confirm action
 * and the alarm screen. They also check that the INIT alarm rebuilds the pending alarm from the
 * stored data.
 */
package com.branovo.remind

import android.app.Notification
import android.app.NotificationManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AlarmDeliveryTest {
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * Pattern 1's slot one hour from now; its hour and minutes are what the alarm screen must
     * show.
     */
    private val first = slotIn(60, 1).first

    /** Schedules slots 1 and 2 an hour apart, fires the pending alarm as AlarmManager would. */
    private fun fire(isAlarmStyle: Boolean): Notification {
        // Slot 1 at +60 minutes comes before slot 2 at +120, so slot 1 is the single pending
        // alarm.
        startApp().scheduleNotification(schedule(first, slotIn(120, 2).first), isAlarmStyle)
        alarmManager.fireAlarm(alarmsFor(AlarmPresenter::class.java).single())
        // Runs what the main looper has pending; the clock has not moved, so the following slot is
        // still slot 1, as the check below expects.
        ShadowLooper.idleMainLooper()
        // The receiver scheduled the next slot again.
        assertEquals(1, alarmsFor(AlarmPresenter::class.java).single().intent().getIntExtra("id", 0))
        // Looked up by 1, the id extra of the fired alarm, which is pattern 1's numeric id.
        return notifications.getNotification(1)
    }

    @Test
    fun plainAlarmPostsANotificationThatOpensTheApp() {
        val notification = fire(false)
        assertEquals("Notifications", notification.channelId)
        assertEquals("Title 1", notification.extras.getString(Notification.EXTRA_TITLE))
        // Neither flag is set: a plain notification is neither ongoing nor insistent.
        assertEquals(0, notification.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_INSISTENT))
        assertNull(notification.fullScreenIntent)
        // A tap opens MainActivity with the pattern's string id p1, which MainActivity passes to
        // setInitialPatternId.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("p1", open.getStringExtra("patternId"))
    }

    @Test
    fun alarmStylePostsAnInsistentFullScreenAlarm() {
        val notification = fire(true)
        assertEquals("Alarms", notification.channelId)
        assertEquals(Notification.FLAG_ONGOING_EVENT or Notification.FLAG_INSISTENT,
                notification.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_INSISTENT))
        assertNull(notification.contentIntent)
        val screen = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, screen.component!!.className)
        assertEquals("Confirm", notification.actions.single().title)
    }

    @Test
    fun confirmRemovesTheAlarm() {
        // Sends the Confirm action's PendingIntent as a tap on Confirm would.
        fire(true).actions.single().actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun alarmScreenShowsTheAlarmAndConfirmCloses() {
        val notification = fire(true)
        val screen = Robolectric.buildActivity(AlarmActivity::class.java,
                shadowOf(notification.fullScreenIntent).savedIntent).setup().get()
        assertEquals("Title 1", screen.requireViewById<TextView>(R.id.title).text.toString())
        // The check uses the same format as the activity, so 9:05 reads 09:05.
        assertEquals("%02d:%02d".format(first.hour, first.minutes), screen.requireViewById<TextView>(R.id.time).text.toString())
        screen.requireViewById<TextView>(R.id.confirm).performClick()
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun initSchedulesFromTheStoredSchedule() {
        val app = startApp()
        val (slot, time) = slotIn(90, 2)
        app.scheduleNotification(schedule(slot))
        // Removes the pending alarm, so any alarm found afterwards can only come from the INIT
        // alarm's handler.
        app.call("cancelScheduledNotification")
        // Fires the INIT alarm that startup left with AlarmManager; AlarmHandler then calls
        // scheduleNext.
        alarmManager.fireAlarm(alarmsFor(AlarmHandler::class.java).single())
        ShadowLooper.idleMainLooper()
        // Allows 2000 ms for the clock moving while the test runs.
        assertEquals(time.toDouble(), alarmsFor(AlarmPresenter::class.java).single().triggerAtMs.toDouble(), 2000.0)
    }
}
