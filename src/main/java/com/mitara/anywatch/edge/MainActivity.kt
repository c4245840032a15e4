/*
 * Builds the launcher screen from MonitoringPrefs and a language flag, and every label passes
 * through localize. updateMonitoringUi recomputes the monitoring button and the status line from
 * stored values, so it is called after each change to them. Activate hands the trimmed token to
 * activate in the activity's lifecycle scope, and the language and monitoring buttons share
 * ModeClickListener with modes 0 and 1. requestPermissions asks the system for permissions. The
 * result callback then either switches monitoring on and starts MonitoringService in the
 * foreground, or reports the denial.
 */
package com.mitara.anywatch.edge

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.detection.ModeClickListener
import app.detection.MonitoringPrefs
import app.detection.activate
import kotlinx.coroutines.launch

/** The launcher screen: activation with a token, the monitoring switch and the language switch. */
class MainActivity : ComponentActivity() {
    lateinit var store: MonitoringPrefs
    lateinit var monitoringButton: Button
    private lateinit var statusText: TextView

    /**
     * Registered as a field initializer because a result launcher must be registered before the
     * activity reaches the started state. A missing camera entry counts as denied, and the
     * notifications answer does not affect the outcome.
     */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted[Manifest.permission.CAMERA] == true) {
                store.isMonitoring = true
                // ContextCompat uses startForegroundService where the platform has it and
                // startService otherwise.
                ContextCompat.startForegroundService(this, Intent(this, MonitoringService::class.java))
                updateMonitoringUi()
            } else {
                setStatus(localize("Camera permission denied: monitoring stays off", "Няма разрешение за камерата: наблюдението остава спряно"))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Assigned before updateMonitoringUi below, which reads it. A lateinit field throws if
        // read earlier.
        store = MonitoringPrefs(this)
        statusText = findViewById(R.id.status)
        val tokenField = findViewById<EditText>(R.id.token)
        tokenField.hint = localize("Activation token", "Код за активиране")
        val activateButton = findViewById<Button>(R.id.activate)
        activateButton.text = localize("Activate", "Активирай")
        activateButton.setOnClickListener {
            // The coroutine is cancelled if the activity is destroyed. An empty token is still
            // sent.
            lifecycleScope.launch { activate(tokenField.text.toString().trim(), this@MainActivity) }
        }
        val languageButton = findViewById<Button>(R.id.language)
        // The button names the other language, so an English screen offers Български.
        languageButton.text = localize("Български", "English")
        languageButton.setOnClickListener(ModeClickListener(this, 0))
        monitoringButton = findViewById(R.id.monitoring)
        monitoringButton.setOnClickListener(ModeClickListener(this, 1))
        updateMonitoringUi()
    }

    fun updateMonitoringUi() {
        val activated = store.isCompanionPaired()
        // The button stays disabled until a device token is stored.
        monitoringButton.isEnabled = activated
        monitoringButton.text = if (store.isMonitoring) {
            localize("Stop monitoring", "Спри наблюдението")
        } else {
            localize("Start monitoring", "Започни наблюдение")
        }
        setStatus(
            when {
                !activated -> localize("Not activated: enter the token", "Не е активирано: въведете кода")
                store.isMonitoring -> localize("Monitoring is on", "Наблюдението е включено")
                else -> localize("Monitoring is off", "Наблюдението е спряно")
            }
        )
    }

    fun setStatus(text: String) {
        statusText.text = text
    }

    /**
     * The flag is read on each call and is false by default, so a fresh install shows English.
     */
    fun localize(english: String, bulgarian: String): String =
        if (getSharedPreferences("anywatch_ui", Context.MODE_PRIVATE).getBoolean("bulgarian", false)) bulgarian else english

    /** Asks for the camera, and for notifications where the system asks for that too. */
    fun requestPermissions() {
        val permissions = mutableListOf(Manifest.permission.CAMERA)
        // Notification permission is asked at runtime only from API 33. Below that, only the
        // camera is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        permissionRequest.launch(permissions.toTypedArray())
    }
}
