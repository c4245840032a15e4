/*
 * Runs enrollment with the token off the main thread. On success it stores the returned device id
 * and device token in the activity's preferences and switches monitoring on. On failure it shows a
 * localized failure status followed by the error message.
 */
package app.detection

import androidx.core.content.edit
import com.mitara.anywatch.edge.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activate(
    token: String,
    activity: MainActivity,
) {
    val result = withContext(Dispatchers.IO) { enroll(token, activity) }
    val enrollment = result.getOrNull()
    if (enrollment != null) {
        activity.store.preferences.edit {
            putString("device_id", enrollment.first)
            putString("device_token", enrollment.second)
        }
        activity.store.isMonitoring = true
        activity.monitoringButton.isEnabled = true
        activity.updateMonitoringUi()
        // Permissions are requested only after enrollment has succeeded and the credentials are
        // saved.
        activity.requestPermissions()
    } else {
        val error = result.exceptionOrNull()
        if (error != null) {
            activity.setStatus(activity.localize("ACTIVATION FAILED", "АКТИВИРАНЕТО НЕ УСПЯ") + "\n${error.message}")
        }
    }
}
