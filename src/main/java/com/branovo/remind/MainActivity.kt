package com.branovo.remind

import android.os.Bundle
import io.flutter.app.FlutterActivity

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHandler.registerWith(registrarFor("com.branovo.remind.NotificationHandler"))
        // Set when a plain notification opened the app, null from the launcher.
        NotificationHandler.setInitialPatternId(intent.getStringExtra("patternId"))
        NotificationHandler(this).apply {
            createChannels()
            initAlarm()
        }
    }
}
