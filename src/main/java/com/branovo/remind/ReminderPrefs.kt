/*
 * Stores the reminder notification bytes and alarm-style flag under their property names.
 */
package com.branovo.remind

import android.content.Context

class ReminderPrefs(context: Context) : PreferenceStore(context) {
    var notificationData by byteArrayPref()
    var isAlarmStyle: Boolean? by booleanPref()
}
