package com.branovo.remind

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import com.branovo.remind.proto.ReminderProto.Pattern
import com.branovo.remind.proto.ReminderProto.ReminderData
import com.branovo.remind.proto.ReminderProto.TimeSlot
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import java.util.Calendar

// Helpers shared by the tests: schedules built relative to the real clock, the app started as the
// launcher starts it, and the alarms AlarmManager holds.

val context: Context get() = RuntimeEnvironment.getApplication()

/** The slot [minutes] from now, seconds dropped, for pattern [patternId], and its time in ms. */
fun slotIn(minutes: Int, patternId: Int): Pair<TimeSlot, Long> {
    val time = Calendar.getInstance().apply {
        add(Calendar.MINUTE, minutes)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    return TimeSlot.newBuilder().setDay(time.weekDay()).setHour(time.get(Calendar.HOUR_OF_DAY))
            .setMinutes(time.get(Calendar.MINUTE)).setPatternId(patternId).build() to time.timeInMillis
}

/** Patterns 1 and 2 with [slots]. */
fun schedule(vararg slots: TimeSlot): ByteArray = ReminderData.newBuilder()
        .addAllPatterns((1..2).map {
            Pattern.newBuilder().setId(it).setName("Title $it").setDesc("Text $it").setPatternId("p$it").build()
        })
        .addAllTimes(slots.toList()).build().toByteArray()

fun startApp(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

fun MainActivity.call(method: String, arguments: Map<String, Any?>? = null) =
        messenger.send("project/notification", method, arguments)

fun MainActivity.scheduleNotification(data: ByteArray, isAlarmStyle: Boolean = false) =
        call("scheduleNotification", mapOf("data" to data, "isAlarmStyle" to isAlarmStyle))

val alarmManager get() = shadowOf(context.getSystemService(AlarmManager::class.java))

fun ScheduledAlarm.intent(): Intent = shadowOf(operation).savedIntent

fun alarmsFor(receiver: Class<*>) = alarmManager.scheduledAlarms.filter { it.intent().component?.className == receiver.name }
