/*
 * Bridges a Flutter method channel to Android alarms and notifications for a weekly reminder
 * schedule. A scheduleNotification call stores the serialized ReminderData and the alarm-style
 * flag in ReminderPrefs. scheduleNext then cancels any pending alarm and, when the data holds both
 * times and patterns, asks findNextAlarm for the soonest slot and sets one exact wake-up alarm
 * that broadcasts to AlarmPresenter. showNotification later reads the same preferences to choose
 * between a plain reminder that opens MainActivity and an insistent alarm-style one with a
 * full-screen AlarmActivity and a Confirm action. On Android O and above, createChannels has to
 * run before notifications can post to the two channel ids.
 */
package com.branovo.remind

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.branovo.remind.alarm.Alarm
import com.branovo.remind.proto.ReminderProto.ReminderData
import com.branovo.remind.proto.ReminderProto.TimeSlot
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Holds no schedule state itself: everything persists in prefs, so a fresh instance built from any
 * Context can reschedule or show notifications.
 */
class NotificationHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    private val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)!!
    private val prefs = ReminderPrefs(context)

    /**
     * Shared across all instances: the channel set by registerWith, and a pattern id that the Dart
     * side reads through the initialPatternId method.
     */
    companion object {
        fun setInitialPatternId(initialPatternId: String?) {
            NotificationHandler.initialPatternId = initialPatternId
        }

        private var initialPatternId: String? = null

        fun getChannel(): MethodChannel? {
            return channel
        }

        fun setChannel(channel: MethodChannel?) {
            NotificationHandler.channel = channel
        }

        private var channel: MethodChannel? = null

        // Creates the channel with a handler bound to the registrar's context and keeps it in the
        // companion, where getChannel returns it.
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val channel = MethodChannel(registrar.messenger(), "project/notification")
            channel.setMethodCallHandler(NotificationHandler(registrar.context()))
            setChannel(channel)
        }
    }

    /**
     * Rebuilds a PendingIntent equal to the one set by scheduleAlarm, with the same AlarmPresenter
     * target and request code 0, so AlarmManager can find and drop it; extras take no part in that
     * match.
     */
    private fun cancelAlarm() {
        val intent = Intent(context, AlarmPresenter::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        alarmManager.cancel(pendingIntent)
    }

    /**
     * True when both lists are non-empty, as findNextAlarm needs a time slot and its pattern.
     */
    fun hasSchedule() =
            ReminderData.parseFrom(prefs.notificationData)
                    .let { it.patternsList.isNotEmpty() && it.timesList.isNotEmpty() }

    /**
     * Chained inside-out, MinuteComparator(HourComparator(DayComparator())) orders by day, then
     * hour, then minutes, each level deciding only on a tie. Elements are cast to TimeSlot, so any
     * other type throws ClassCastException.
     */
    class DayComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int =
                compareValues((o1 as TimeSlot).day, (o2 as TimeSlot).day)
    }

    /**
     * Returns the wrapped comparator's result unless it is 0, and only then compares hours.
     */
    class HourComparator<T>(private val c: Comparator<T>) : Comparator<T> {
        override fun compare(o1: T, o2: T): Int =
                c.compare(o1, o2)
                        .takeIf { it != 0 } ?: compareValues((o1 as TimeSlot).hour, (o2 as TimeSlot).hour)

    }

    class MinuteComparator<T>(private val c: Comparator<T>) : Comparator<T> {
        override fun compare(o1: T, o2: T): Int =
                c.compare(o1, o2)
                        .takeIf { it != 0 } ?: compareValues((o1 as TimeSlot).minutes, (o2 as TimeSlot).minutes)
    }


    /**
     * Runs only on Android O and above, where channels exist. Both channels share vibration and
     * light settings and differ only in their raw sound. Once a channel exists, creating it again
     * does not change its sound or vibration.
     */
    fun createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannelNotices = NotificationChannel("Notifications", "Notifications", NotificationManager.IMPORTANCE_HIGH)
            notificationChannelNotices.enableVibration(true)
            notificationChannelNotices.lightColor = 0xFF47A2F8.toInt()
            notificationChannelNotices.vibrationPattern = longArrayOf(500, 500, 500, 500)
            context.resources.apply {
                // The sound is addressed as an android.resource URI built from the resource's
                // package, type and entry names.
                notificationChannelNotices.setSound(
                        Uri.Builder()
                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                .authority(getResourcePackageName(R.raw.alarm))
                                .appendPath(getResourceTypeName(R.raw.alarm))
                                .appendPath(getResourceEntryName(R.raw.alarm))
                                .build(),
                        AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                .build()
                )
            }

            val notificationChannelAlarms = NotificationChannel("Alarms", "Alarms", NotificationManager.IMPORTANCE_HIGH)
            notificationChannelAlarms.enableVibration(true)
            notificationChannelAlarms.lightColor = 0xFF47A2F8.toInt()
            notificationChannelAlarms.vibrationPattern = longArrayOf(500, 500, 500, 500)

            context.resources.apply {
                notificationChannelAlarms.setSound(
                        Uri.Builder()
                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                .authority(getResourcePackageName(R.raw.music_alarm))
                                .appendPath(getResourceTypeName(R.raw.music_alarm))
                                .appendPath(getResourceEntryName(R.raw.music_alarm))
                                .build(),
                        AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                .build()
                )
            }
            NotificationManagerCompat.from(context).createNotificationChannel(notificationChannelNotices)
            NotificationManagerCompat.from(context).createNotificationChannel(notificationChannelAlarms)
        }
    }

    /**
     * Fires a broadcast to AlarmHandler with action INIT right away. Its different target keeps it
     * apart from the AlarmPresenter PendingIntent that cancelAlarm drops.
     */
    fun initAlarm() {
        val intent = Intent(context, AlarmHandler::class.java)
                .setAction("INIT")
        val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager,
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), pendingIntent)
    }

    /**
     * Always clears the old alarm first, so an empty schedule leaves no alarm at all. hasSchedule
     * guards findNextAlarm, whose first() calls throw on empty lists.
     */
    fun scheduleNext() {
        cancelAlarm()
        if (hasSchedule())
            findNextAlarm().also {
                scheduleAlarm(it)
            }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "scheduleNotification" -> {
                // Serialized ReminderData bytes. Both arguments are required, and a missing one
                // throws at the !!.
                val data = call.argument<ByteArray>("data")!!
                val isAlarmStyle = call.argument<Boolean>("isAlarmStyle")!!
                // Prefs are written before scheduleNext because findNextAlarm and showNotification
                // read them back instead of taking arguments.
                prefs.isAlarmStyle = isAlarmStyle
                prefs.notificationData = data
                scheduleNext()
                result.success(null)
            }
            "cancelScheduledNotification" -> {
                // Only the pending alarm is dropped. The stored schedule stays, so a later
                // scheduleNext sets it again.
                cancelAlarm()
                result.success(null)
            }
            "initialPatternId" -> {
                result.success(initialPatternId)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    fun findNextAlarm(): Alarm {
        val data = ReminderData.parseFrom(prefs.notificationData)

        val sortedTimes = data
                .timesList
                .sortedWith(
                        MinuteComparator<TimeSlot>(
                                HourComparator<TimeSlot>(
                                        DayComparator<TimeSlot>()
                                )
                        )
                )

        // Uses the default time zone, so slots are read as local wall-clock times.
        val calendar = Calendar.getInstance()

        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val day = calendar.weekDay()
        val minutes = calendar.get(Calendar.MINUTE)
        val seconds = calendar.get(Calendar.SECOND)

        val currentTime =
                TimeSlot.newBuilder()
                        .setDay(day)
                        .setHour(hour)
                        .setMinutes(minutes).build()

        // First time later in the week than now, otherwise wrap around to the earliest one
        val nextTime = sortedTimes.firstOrNull { compareTimes(it, currentTime) > 0 }
                ?: sortedTimes.first()

        // Throws NoSuchElementException if no pattern matches the slot's patternId; hasSchedule
        // does not check this.
        val nextPattern = data.patternsList.first { it.id == nextTime.patternId }
        val targetTimeAbsoluteSeconds = nextTime.inSeconds()
        // Unlike currentTime, this value includes seconds, so the delay is exact to the second.
        val realTimeAbsoluteSeconds = ((day * 24 + hour) * 60 + minutes) * 60 + seconds
        val timeDelta = targetTimeAbsoluteSeconds - realTimeAbsoluteSeconds
        // A slot later than now always gives a positive delta. When the fallback slot is used
        // instead, delta is zero or negative and a week is added. For example, now is Wednesday
        // (2) 10:30:15, which is 210615 s. A single slot at Wednesday 10:30 is 210600 s, so delta
        // is -15 and delay is 604785 s, which lands next week.
        val delaySeconds = timeDelta.takeIf { it > 0 } ?: (timeDelta + (TimeUnit.DAYS.toSeconds(7)
                .toInt()))

        return Alarm(
                nextPattern.id,
                nextPattern.name,
                nextPattern.desc,
                nextTime.hour,
                nextTime.minutes,
                delaySeconds.toLong(),
                nextPattern.patternId
        )
    }

    /**
     * The extras carry everything AlarmPresenter needs when the alarm fires. Request code 0 with
     * FLAG_UPDATE_CURRENT replaces any earlier alarm's extras rather than adding a second
     * PendingIntent.
     */
    private fun scheduleAlarm(alarm: Alarm) {
        val intent = Intent(context, AlarmPresenter::class.java)
        intent.putExtra("id", alarm.id)
        intent.putExtra("title", alarm.title)
        intent.putExtra("text", alarm.text)
        intent.putExtra("hour", alarm.hour)
        intent.putExtra("minutes", alarm.minutes)
        intent.putExtra("patternId", alarm.patternId)
        val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Converting to seconds and back drops the sub-second part. For example, 1000750 ms plus a
        // 45 s delay is 1045750 ms, which becomes 1045 s and then 1045000 ms.
        val triggerTime = TimeUnit.SECONDS.toMillis(
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() + alarm.delay * 1000)
        )

        AlarmManagerCompat.setExactAndAllowWhileIdle(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
        )
        Log.d("REMINDY", "Scheduled notification in ${alarm.delay} seconds")
    }

    fun showNotification(patternId: String, id: Int, title: String, text: String, hour: Int, minutes: Int) {
        // A missing preference counts as plain style.
        val isAlarmStyle = prefs.isAlarmStyle ?: false
        // The channel given here is replaced by setChannelId in either branch below.
        val builder = NotificationCompat.Builder(context, "Notifications")
        builder.setContentTitle(title)
        builder.setContentText(text)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
        builder.setGroup("ALARMS")
        builder.setStyle(NotificationCompat.BigTextStyle()
                .bigText(text)
                .setBigContentTitle(title))
        // Before O, priority decides how prominently the notification shows; from O on, the
        // channel's importance does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        }
        builder.setAutoCancel(true)

        if (isAlarmStyle) {
            builder.setChannelId("Alarms")
            // Request code 0 with FLAG_UPDATE_CURRENT means alarm-style notifications share one
            // full-screen PendingIntent, whose extras become those of the latest call.
            builder.setFullScreenIntent(PendingIntent.getActivity(context, 0, Intent(context, AlarmActivity::class.java).apply {
                putExtra("title", title)
                putExtra("hour", hour)
                putExtra("minutes", minutes)
                putExtra("id", id)
            }, PendingIntent.FLAG_UPDATE_CURRENT), true)
            builder.setOngoing(true)
            // This sound applies only before O; from O on, the Alarms channel's own sound is used.
            builder.setSound(
                    context.resources.let {
                        Uri.Builder()
                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                .authority(it.getResourcePackageName(R.raw.music_alarm))
                                .appendPath(it.getResourceTypeName(R.raw.music_alarm))
                                .appendPath(it.getResourceEntryName(R.raw.music_alarm))
                                .build()
                    },
                    AudioManager.STREAM_NOTIFICATION
            )
            // The Confirm broadcast puts the notification id under the same key that
            // cancelNotification reads, since an ongoing notification cannot be swiped away.
            builder.addAction(0, "Confirm",
                    PendingIntent.getBroadcast(context, 0, Intent(context, AlarmHandler::class.java).apply {
                        putExtra("id", id)
                    }.setAction("com.branovo.remindCANCEL_ALARM"), PendingIntent.FLAG_UPDATE_CURRENT))
        } else {
            // Plain reminders open MainActivity with the pattern id, and autoCancel removes the
            // notification on that tap.
            builder.setContentIntent(PendingIntent.getActivity(context, 0,
                    Intent(context, MainActivity::class.java)
                            .putExtra("patternId", patternId),
                    PendingIntent.FLAG_UPDATE_CURRENT))
            builder.setChannelId("Notifications")
            builder.setSound(
                    context.resources.let {
                        Uri.Builder()
                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                .authority(it.getResourcePackageName(R.raw.alarm))
                                .appendPath(it.getResourceTypeName(R.raw.alarm))
                                .appendPath(it.getResourceEntryName(R.raw.alarm))
                                .build()
                    },
                    AudioManager.STREAM_NOTIFICATION
            )
        }

        val notification = builder.build()
        // Set on the built notification so the sound keeps repeating until the notification is
        // handled or cancelled.
        if (isAlarmStyle) {
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
        }


        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    fun cancelNotification(intent: Intent) {
        // A missing extra falls back to id 0.
        val id = intent.getIntExtra("id", 0)
        NotificationManagerCompat.from(context).cancel(id)
    }

}
