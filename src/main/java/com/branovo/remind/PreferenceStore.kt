/*
 * Backs Kotlin delegated properties with a SharedPreferences file, so subclasses declare
 * properties through byteArrayPref or booleanPref and every read or write goes through
 * PrefDelegate. The file is opened lazily on first access. On API 24 and later it is first moved
 * into device-protected storage. Writes are applied and then reported to each ChangeListener in
 * the list.
 */
package com.branovo.remind

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import android.util.Log
import kotlin.reflect.KProperty

abstract class PreferenceStore(
    private val context: Context,
    private val prefsName: String? = null
) {

    // On API 24+ existing preferences are moved into device-protected storage
    private val prefs: SharedPreferences by lazy {
        // Without prefsName the file takes the runtime subclass name, so ReminderPrefs uses a file
        // called ReminderPrefs.
        val name = prefsName ?: javaClass.simpleName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val deviceContext = context.createDeviceProtectedStorageContext()
            // A failed move is only logged, and the device-protected context is still used.
            if (!deviceContext.moveSharedPreferencesFrom(context, name)) {
                Log.d("REMINDY", "Failed to migrate shared preferences.")
            }
            deviceContext
        } else {
            context
        }.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    private val listeners = mutableListOf<ChangeListener>()

    private fun notifyListeners(property: KProperty<*>) {
        listeners.forEach {
            it.onChanged(property)
        }
    }

    fun byteArrayPref(key: String? = null, defaultValue: ByteArray? = null) =
        PrefDelegate(key, defaultValue, PrefType.ByteArray)

    /**
     * Typed as Boolean? so that assigning null removes the key.
     */
    fun booleanPref(key: String? = null, defaultValue: Boolean = false) =
        PrefDelegate<Boolean?>(key, defaultValue, PrefType.Boolean)

    enum class PrefType {
        String,
        Int,
        Float,
        Boolean,
        Long,
        StringSet,
        ByteArray
    }

    abstract class PrefKey<T>(
        private val key: String?
    ) {
        fun getKey() = key
    }

    inner class PrefDelegate<T>(
        key: String?,
        private val defaultValue: T,
        private val type: PrefType
    ) : PrefKey<T>(key) {

        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // An explicit key wins; otherwise the property name is the stored key, for example
            // isAlarmStyle.
            val key = getKey() ?: property.name
            // A ByteArray entry that is missing or blank reads back as an empty array.
            return when (type) {
                PrefType.String -> prefs.getString(key, defaultValue as String?)
                PrefType.Int -> prefs.getInt(key, defaultValue as Int)
                PrefType.Float -> prefs.getFloat(key, defaultValue as Float)
                PrefType.Boolean -> prefs.getBoolean(key, defaultValue as Boolean)
                PrefType.Long -> prefs.getLong(key, defaultValue as Long)
                PrefType.StringSet -> prefs.getStringSet(key, defaultValue as Set<String>)
                // Byte arrays are stored as Base64 strings
                PrefType.ByteArray -> prefs.getString(key, "")?.takeIf { it.isNotBlank() }
                    ?.let { Base64.decode(it, Base64.DEFAULT) } ?: byteArrayOf()
            } as T
        }

        @Suppress("UNCHECKED_CAST")
        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // apply() updates memory at once and persists in the background, so listeners can run
            // before the disk write finishes.
            val editor = prefs.edit()
            val key = getKey() ?: property.name
            when (type) {
                PrefType.String -> editor.putString(key, value as String?).apply()
                PrefType.Int -> editor.putInt(key, value as Int).apply()
                PrefType.Float -> editor.putFloat(key, value as Float).apply()
                // A null Boolean deletes the key, so later reads fall back to defaultValue.
                PrefType.Boolean -> (if (value == null) editor.remove(key) else editor.putBoolean(key, value as Boolean)).apply()
                PrefType.Long -> editor.putLong(key, value as Long).apply()
                PrefType.StringSet -> editor.putStringSet(key, value as Set<String>).apply()
                // Uses Base64.DEFAULT, the same flag getValue decodes with.
                PrefType.ByteArray -> editor.putString(key, Base64.encodeToString(value as ByteArray, Base64.DEFAULT)).apply()
            }
            notifyListeners(property)
        }
    }

    /**
     * Receives the property that was just written.
     */
    interface ChangeListener {
        fun onChanged(property: KProperty<*>)
    }
}
