/*
 * Runs one background sync pass between the device and the backend. It reads the device token from
 * preferences, then in a fixed order reports health, uploads pending events, refreshes camera ids
 * and tasks, syncs the model catalog and polls remote commands. Every request goes through
 * sendRequest, which turns a 401 or 403 into UnauthorizedException. doWork answers that by wiping
 * local state and stopping, while any other exception makes WorkManager retry the whole pass.
 * schedule enqueues the pass as unique work named "edge-sync", the same name cleanUp cancels.
 */
package com.mitara.anywatch.edge

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.detection.EdgeTask
import app.detection.MonitoringPrefs
import app.detection.UnauthorizedException
import app.model.ModelRepository
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class SyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    private val monitoringPrefs = MonitoringPrefs(context)
    /**
     * The same database instance backs the event queue read in uploadEvents, the task list written
     * in syncTasks and the wipe in cleanUp.
     */
    private val database = EdgeDatabase.provider.getDatabase(context)
    private val eventDao = database.eventDao()

    override suspend fun doWork(): Result {
        // Without a stored token no request can be authorised, so the run ends as failure and is
        // not retried; cleanUp removes this key, so every run after a revocation stops here.
        val token = monitoringPrefs.preferences.getString("device_token", null) ?: return Result.failure()
        // Steps run in this order and any thrown exception skips the ones after it; for example, a
        // failing camera sync leaves tasks, models and commands for the retried run, while health
        // and events have already gone out.
        return try {
            reportHealth(token)
            uploadEvents(token)
            syncCameras(token)
            syncTasks(token)
            ModelRepository(applicationContext).syncModelCatalog(token)
            pollCommands(token)
            Result.success()
        } catch (e: UnauthorizedException) {
            // A 401 or 403 from any step lands here, before the remaining steps run.
            cleanUp()
            Result.success() // don't retry unauthorized
        } catch (e: Exception) {
            Result.retry()
        }
    }

    /**
     * Puts the device back into an unregistered state: monitoring off and its service stopped, all
     * database tables and downloaded models deleted, every preference including device_token
     * cleared, and pending "edge-sync" work cancelled.
     */
    private fun cleanUp() {
        monitoringPrefs.isMonitoring = false
        applicationContext.stopService(Intent(applicationContext, MonitoringService::class.java))
        database.clearAllTables()
        val modelDir = applicationContext.filesDir.resolve("models")
        modelDir.deleteRecursively()
        monitoringPrefs.preferences.edit().clear().apply()
        WorkManager.getInstance(applicationContext).cancelUniqueWork("edge-sync")
    }

    /** Sends a request to the backend and returns the status code with the response body. */
    private fun sendRequest(method: String, path: String, token: String, body: JSONObject?): Pair<Int, String> {
        // The base URL can be overridden through the anywatch.api system property; path is
        // appended as-is, so it must start with a slash.
        val url = URL(System.getProperty("anywatch.api", "https://api.sync-service.example/api/v1") + path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
        }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        // Non-2xx responses carry their body on errorStream, which can be null; orEmpty then
        // yields an empty string instead of failing.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()
        // This check runs after the body is read and the connection closed, so callers never
        // receive 401 or 403 as a code; every other status is returned for the caller to judge.
        if (code == 401 || code == 403) {
            throw UnauthorizedException()
        }
        return Pair(code, text)
    }

    private fun syncCameras(token: String) {
        val response = sendRequest("GET", "/devices/me/cameras", token, null)
        // The body must be a JSON array of objects that each have a string id; duplicate ids
        // collapse into one entry in the set.
        if (response.first !in 200..299) throw IllegalStateException("Camera sync failed")
        val array = JSONArray(response.second)
        val ids = buildSet {
            for (i in 0 until array.length()) add(array.getJSONObject(i).getString("id"))
        }
        // The stored set replaces the previous one, so cameras dropped by the backend disappear
        // here too.
        monitoringPrefs.preferences.edit().putStringSet("camera_ids", ids).apply()
    }

    private suspend fun syncTasks(token: String) {
        val response = sendRequest("GET", "/devices/me/tasks", token, null)
        if (response.first !in 200..299) throw IllegalStateException("Task sync failed")
        val array = JSONArray(response.second)
        // Any missing or mistyped field throws from the org.json getter and aborts the whole list,
        // so nothing is written unless every entry parsed; roi and config are kept as JSON text.
        val tasks = buildList {
            for (i in 0 until array.length()) {
                val task = array.getJSONObject(i)
                add(
                    EdgeTask(
                        task.getString("id"),
                        task.getString("camera_id"),
                        task.getString("name"),
                        task.getString("category"),
                        task.getString("skill"),
                        task.getJSONObject("roi").toString(),
                        task.getJSONObject("config").toString(),
                        task.getLong("sample_interval_ms"),
                        task.getBoolean("enabled"),
                        task.getInt("version"),
                    )
                )
            }
        }
        // The complete list is handed over in a single call.
        database.taskDao().replaceAll(tasks)
    }

    private suspend fun pollCommands(token: String) {
        val response = sendRequest("GET", "/devices/me/commands", token, null)
        if (response.first !in 200..299) throw IllegalStateException("Command poll failed")
        val array = JSONArray(response.second)
        // Commands are handled in order; an exception in a handler ends the loop, leaving that
        // command and all later ones unacknowledged for the next run.
        for (i in 0 until array.length()) {
            val cmd = array.getJSONObject(i)
            val type = cmd.getString("command_type")
            val handled = when (type) {
                "refresh_tasks" -> { syncTasks(token); true }
                "pause_monitoring" -> {
                    monitoringPrefs.isMonitoring = false
                    applicationContext.stopService(Intent(applicationContext, MonitoringService::class.java))
                    true
                }
                "resume_monitoring" -> {
                    monitoringPrefs.isMonitoring = true
                    applicationContext.startForegroundService(Intent(applicationContext, MonitoringService::class.java))
                    true
                }
                else -> false
            }
            // Unknown command types are not acknowledged, so the backend keeps returning them; the
            // acknowledge response code is not checked.
            if (handled) {
                sendRequest("POST", "/devices/me/commands/${cmd.getString("id")}/acknowledge", token, null)
            }
        }
    }

    /**
     * Camera and AI status both follow isMonitoring, while microphone, network and app version are
     * sent as fixed values.
     */
    private fun reportHealth(token: String) {
        val battery = applicationContext.getSystemService(BatteryManager::class.java)
        val activityManager = applicationContext.getSystemService(ActivityManager::class.java)
        // getMemoryInfo fills the passed object in place, and also returns that object so availMem
        // can be read below.
        val memoryInfo = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
        val body = JSONObject().apply {
            put("battery_percent", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            put("charging", battery.isCharging)
            put("free_storage_bytes", Environment.getDataDirectory().freeSpace)
            put("camera_status", if (monitoringPrefs.isMonitoring) "active" else "paused")
            put("microphone_status", "ready")
            put("ai_status", if (monitoringPrefs.isMonitoring) "active" else "paused")
            put("network_status", "online")
            put("app_version", "1.0.1")
            put("available_memory_bytes", memoryInfo.availMem)
        }
        val response = sendRequest("POST", "/devices/me/health", token, body)
        if (response.first !in 200..299) throw IllegalStateException("Health sync failed")
    }

    private suspend fun uploadEvents(token: String) {
        // Each event is posted separately; a non-2xx reply records a failure for that event and
        // the loop continues, so one rejected event does not abort the run, though a 401 or 403
        // still does.
        val events = eventDao.pendingEvents()
        events.forEach { event ->
            val body = JSONObject().apply {
                put("event_uuid", event.eventUuid)
                put("kind", event.kind)
                put("severity", event.severity)
                put("payload", JSONObject(event.payloadJson))
                put("occurred_at", event.occurredAt)
                // Absent ids are left out of the JSON rather than sent as null.
                event.cameraId?.let { put("camera_id", it) }
                event.taskId?.let { put("task_id", it) }
            }
            val response = sendRequest("POST", "/devices/me/events", token, body)
            if (response.first in 200..299) {
                eventDao.markDelivered(event.eventUuid)
            } else {
                eventDao.recordFailure(event.eventUuid)
            }
        }
    }

    companion object {
        /**
         * Runs only while a network connection is available.
         */
        @JvmField
        val CONSTRAINTS: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Enqueues one sync run; a run that is already waiting is kept. */
        @JvmStatic
        fun schedule(context: Context) {
            // With KEEP, calling schedule while an edge-sync run is already pending changes
            // nothing.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "edge-sync",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(CONSTRAINTS).build()
            )
        }
    }
}
