/*
 * Helpers that put weekly slots and the calendar on one scale: seconds from Monday 00:00 for
 * comparing slots, plus a Monday-based weekday index.
 */
package com.branovo.remind

import com.branovo.remind.proto.ReminderProto.TimeSlot
import java.util.Calendar

fun TimeSlot.inSeconds() =
        ((day * 24 + hour) * 60 + minutes) * 60

fun compareTimes(f1: TimeSlot, f2: TimeSlot) =
        f1.compareTo(f2)

private operator fun TimeSlot.compareTo(f2: TimeSlot): Int =
        inSeconds().compareTo(f2.inSeconds())

// Day of the week counted from Monday = 0 to Sunday = 6
fun Calendar.weekDay(): Int {
    val day = get(Calendar.DAY_OF_WEEK)
    return when (day) {
        // Any value not listed, MONDAY included, yields 0.
        Calendar.SUNDAY -> 6
        Calendar.TUESDAY -> 1
        Calendar.WEDNESDAY -> 2
        Calendar.THURSDAY -> 3
        Calendar.FRIDAY -> 4
        Calendar.SATURDAY -> 5
        else -> 0
    }
}
