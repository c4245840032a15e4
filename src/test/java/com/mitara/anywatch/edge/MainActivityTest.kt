/*
 * Drives MainActivity on Robolectric the way the launcher would, against a StandInBackend. The
 * backend's address goes into the anywatch.api property when the test instance is built. JUnit
 * builds a new instance for each test, so each test gets its own backend, and the @After method
 * closes it and clears the property. prefs reads the same stored preferences that the activity
 * writes. Asynchronous results, such as activation, are awaited with waitUntil.
 */
package com.mitara.anywatch.edge

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.detection.MonitoringPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInBackend

/** Idles the main looper until the condition holds, for work that comes back from another thread. */
fun waitUntil(condition: () -> Boolean) {
    // check throws IllegalStateException with "timed out" once ten seconds pass, so a stuck
    // condition fails the test. The condition is tested before each idle, so one that already
    // holds returns at once.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend().also { System.setProperty("anywatch.api", it.url) }
    private val prefs = MonitoringPrefs(app)

    @After
    fun stop() {
        backend.close()
        System.clearProperty("anywatch.api")
    }

    /** Starts the screen the way the launcher does. */
    private fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Also checks that the manifest's launch entry resolves to MainActivity.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.activateWith(token: String) {
        findViewById<EditText>(R.id.token).setText(token)
        findViewById<Button>(R.id.activate).performClick()
    }

    @Test
    fun freshStartShowsEnglishWithMonitoringDisabled() {
        // With no device token and no language flag, the screen is in English and the monitoring
        // button is disabled.
        val activity = launch().get()
        assertEquals("Activate", activity.text(R.id.activate))
        assertEquals("Start monitoring", activity.text(R.id.monitoring))
        assertEquals("Not activated: enter the token", activity.text(R.id.status))
        assertFalse(activity.monitoringButton.isEnabled)
    }

    @Test
    fun languageButtonRecreatesTheScreenInBulgarian() {
        val controller = launch()
        controller.get().findViewById<Button>(R.id.language).performClick()
        // The language press takes effect through work queued on the main thread, hence the idle
        // before the labels are read again.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        assertEquals("Активирай", activity.text(R.id.activate))
        assertEquals("English", activity.text(R.id.language))
    }

    @Test
    fun validTokenActivatesSwitchesMonitoringOnAndAsksForTheCamera() {
        val token = backend.issueEnrollmentToken()
        val activity = launch().get()
        activity.activateWith(token)
        // Activation ends on another thread, so the test waits for the stored flag. The stored
        // device id must match what the backend assigned to the issued device token.
        waitUntil { prefs.isMonitoring }
        val deviceToken = prefs.preferences.getString("device_token", null)!!
        assertEquals(backend.deviceIdOf(deviceToken), prefs.preferences.getString("device_id", null))
        assertTrue(activity.monitoringButton.isEnabled)
        // The camera permission was not granted here, so a request for it is recorded.
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun wrongOrEmptyTokenShowsTheServersDetailAndStoresNothing() {
        val activity = launch().get()
        for (token in listOf("wrong", "")) {
            // Clearing the status first makes waitUntil wait for this attempt's message rather
            // than the previous one. The wrong token and the empty token both get the same server
            // detail under the ACTIVATION FAILED heading.
            activity.setStatus("")
            activity.activateWith(token)
            waitUntil { activity.text(R.id.status).isNotEmpty() }
            assertEquals("ACTIVATION FAILED\nInvalid or used activation token", activity.text(R.id.status))
        }
        assertNull(prefs.preferences.getString("device_token", null))
        assertFalse(prefs.isMonitoring)
    }

    @Test
    fun grantedCameraStartsTheServiceAndASecondPressStopsIt() {
        // commit writes synchronously, so the token is stored before the activity reads it at
        // launch, and the monitoring button starts enabled.
        prefs.preferences.edit().putString("device_token", "token").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        activity.monitoringButton.performClick()
        // Idling lets the press finish its main-thread work before the started service is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MonitoringService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(prefs.isMonitoring)
        assertEquals("Stop monitoring", activity.text(R.id.monitoring))

        activity.monitoringButton.performClick()
        // A second press records a stop of the same service and clears the flag.
        assertEquals(MonitoringService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(prefs.isMonitoring)
        assertEquals("Monitoring is off", activity.text(R.id.status))
    }

    @Test
    fun refusedCameraLeavesMonitoringOffAndSaysWhy() {
        prefs.preferences.edit().putString("device_token", "token").commit()
        val activity = launch().get()
        activity.monitoringButton.performClick()
        // Nothing was granted, so the press recorded a permission request. The denial is delivered
        // through the activity's permission result method with that request code, and
        // ComponentActivity passes it on to the registered launcher.
        val request = shadowOf(activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("Camera permission denied: monitoring stays off", activity.text(R.id.status))
        assertFalse(prefs.isMonitoring)
        // The denial branch starts no service, so none was recorded.
        assertNull(shadowOf(app).nextStartedService)
    }
}
