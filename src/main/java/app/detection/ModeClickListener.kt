/*
 * Handles clicks for two buttons. One flips the saved language preference and rebuilds the
 * activity. The other stops monitoring when it is active and otherwise starts the permission
 * request.
 */
package app.detection

import android.content.Context
import android.content.Intent
import android.view.View
import com.mitara.anywatch.edge.MainActivity
import com.mitara.anywatch.edge.MonitoringService

// Mode 0 toggles the UI language, any other mode toggles monitoring.
internal class ModeClickListener(
    private val activity: MainActivity,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val prefs = activity.getSharedPreferences("anywatch_ui", Context.MODE_PRIVATE)
                // apply updates the in-memory preferences at once, so the recreated activity
                // already reads the flipped value.
                prefs.edit().putBoolean("bulgarian", !prefs.getBoolean("bulgarian", false)).apply()
                activity.recreate()
            }
            else -> {
                if (activity.store.isMonitoring) {
                    // The flag is cleared before the UI refresh so the refresh sees monitoring as
                    // off.
                    activity.store.isMonitoring = false
                    activity.stopService(Intent(activity, MonitoringService::class.java))
                    activity.updateMonitoringUi()
                } else {
                    activity.requestPermissions()
                }
            }
        }
    }
}
