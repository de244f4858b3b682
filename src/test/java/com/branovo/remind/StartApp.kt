package com.branovo.remind

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/**
 * Starts the app in Robolectric, its Android host, as the launcher does, and plays the Dart side's
 * calls on "project/notification": `mvn -q test -Dtest=StartApp`. Not a test: the test command
 * leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = startApp()
        println("initialPatternId -> ${app.call("initialPatternId").value}")
        val data = schedule(slotIn(60, 1).first, slotIn(180, 2).first, slotIn(24 * 60, 1).first)
        println("scheduleNotification -> ${app.scheduleNotification(data).value}")
        printPending()
        println("cancelScheduledNotification -> ${app.call("cancelScheduledNotification").value}")
        printPending()
    }

    private fun printPending() {
        val alarms = alarmsFor(AlarmPresenter::class.java)
        if (alarms.isEmpty()) println("no alarm pending")
        alarms.forEach {
            it.intent().extras!!.run {
                println("pending at ${Date(it.triggerAtMs)}: id ${getInt("id")}, \"${getString("title")}\", " +
                        "%02d:%02d, patternId ${getString("patternId")}".format(getInt("hour"), getInt("minutes")))
            }
        }
    }
}
