/*
 * Shows the alarm's title and its time as two-digit hour and minutes, read from the launching
 * intent's extras; Confirm cancels the notification through NotificationHandler and closes the
 * screen.
 */
package com.branovo.remind

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

/**
 * The full-screen alarm: its title and time, and Confirm to dismiss it.
 */
class AlarmActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)
        findViewById<TextView>(R.id.title)!!.text = intent.getStringExtra("title")
        // Missing hour or minutes extras read as 0, so the time shows 00:00; hour 7 and minutes 5
        // show 07:05.
        findViewById<TextView>(R.id.time)!!.text =
                "%02d:%02d".format(intent.getIntExtra("hour", 0), intent.getIntExtra("minutes", 0))
        findViewById<Button>(R.id.confirm)!!.setOnClickListener {
            NotificationHandler(this).cancelNotification(intent)
            finish()
        }
    }
}
