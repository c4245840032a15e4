package app.detection

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** The device's stored credentials and monitoring switch. */
class MonitoringPrefs(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("anywatch_edge", Context.MODE_PRIVATE)

    var isMonitoring: Boolean
        get() = preferences.getBoolean("monitoring", false)
        set(value) = preferences.edit { putBoolean("monitoring", value) }

    /** Paused while monitoring is off; emits the current value first, then each change. */
    val paused: Flow<Boolean> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(!isMonitoring) }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        trySend(!isMonitoring)
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    /** Whether this device has been activated, that is, holds a device token. */
    fun isCompanionPaired(): Boolean = preferences.getString("device_token", null) != null
}
