package com.branovo.remind

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ScheduleRulesTest {
    private fun nextAlarmOf(vararg slots: Pair<Int, Int>) = NotificationHandler(context).run {
        ReminderPrefs(context).notificationData = schedule(*slots.map { slotIn(it.first, it.second).first }.toTypedArray())
        findNextAlarm()
    }

    @Test
    fun findNextAlarmChoosesTheNextWeeklySlotAndItsDelay() {
        // A later slot this week, whatever the order stored.
        nextAlarmOf(90 to 2, -60 to 1).run {
            assertEquals(2, id)
            assertTrue("$delay", delay in 90 * 60L - 120..90 * 60L)
        }
        // Nothing later: wrap to the first slot, a week on.
        nextAlarmOf(-60 to 2, -120 to 1).run {
            assertEquals(1, id)
            assertTrue("$delay", delay in 7 * 24 * 3600L - 120 * 60L - 120..7 * 24 * 3600L - 120 * 60L)
        }
        // The slot of the current minute is not later than now.
        assertEquals(2, nextAlarmOf(0 to 1, 30 to 2).id)
    }

    @Test
    fun weekDayCountsFromMonday() {
        val days = listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)
        assertEquals((0..6).toList(), days.map { Calendar.getInstance().apply { set(Calendar.DAY_OF_WEEK, it) }.weekDay() })
    }

    @Test
    fun preferencesReadBackWhatWasStored() {
        val prefs = ReminderPrefs(context)
        assertArrayEquals(byteArrayOf(), prefs.notificationData)
        val data = ByteArray(100) { it.toByte() }
        prefs.notificationData = data
        assertArrayEquals(data, ReminderPrefs(context).notificationData)
        // null clears the boolean, which then reads as its default.
        prefs.isAlarmStyle = true
        prefs.isAlarmStyle = null
        assertEquals(false, ReminderPrefs(context).isAlarmStyle)
    }
}
