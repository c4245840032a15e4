/*
 * Runs SyncWorker under Robolectric against an in-process StandInBackend HTTP server, found
 * through the anywatch.api system property. Each test then checks both what the backend recorded
 * and what the device stored. Setup enrolls the device through MainActivity with a fresh
 * enrollment token, saves the returned device token and turns monitoring on, so every sync starts
 * as an activated device. Teardown stops the server, closes the edge database and clears the
 * property. Each test calls sync() to run doWork once directly instead of waiting for WorkManager
 * to schedule it.
 */
package com.mitara.anywatch.edge

import android.content.Context
import androidx.room.util.performBlocking
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.detection.EdgeModel
import app.detection.MonitoringPrefs
import app.detection.PendingEvent
import app.detection.closeEdgeDatabase
import app.detection.enroll
import app.detection.io
import app.detection.task
import app.query.ModelQuery
import app.query.QueryResultMapper
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInBackend
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend()
    private val prefs = MonitoringPrefs(context)
    private val database get() = EdgeDatabase.provider.getDatabase(context)
    /**
     * Kept so the revoke test can revoke exactly the device enrolled in setup.
     */
    private lateinit var deviceToken: String

    @Before
    fun activate() {
        // Set before enrollment so every request reaches this server; backend.url carries the port
        // the OS picked for port 0.
        System.setProperty("anywatch.api", backend.url)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // getOrThrow fails setup if enrollment failed; the pair's second value is the device
        // token.
        val enrollment = runBlocking { enroll(backend.issueEnrollmentToken(), activity) }.getOrThrow()
        deviceToken = enrollment.second
        prefs.preferences.edit().putString("device_token", deviceToken).commit()
        prefs.isMonitoring = true
    }

    @After
    fun stop() {
        backend.close()
        closeEdgeDatabase()
        System.clearProperty("anywatch.api")
    }

    /** One run of the worker, off the main thread as WorkManager runs it. */
    private fun sync(): ListenableWorker.Result = io { TestListenableWorkerBuilder<SyncWorker>(context).build().doWork() }

    private fun taskJson(id: String) = JSONObject().put("id", id).put("camera_id", "cam-1").put("name", id)
        .put("category", "count").put("skill", "object_count").put("roi", JSONObject()).put("config", JSONObject())
        .put("sample_interval_ms", 0).put("enabled", true).put("version", 1)

    @Test
    fun oneSyncRunReportsUploadsAndStoresWhatTheBackendHolds() {
        // refused differs from good only by the severity bogus, which StandInBackend answers with
        // 422. So only good reaches the backend, and refused stays pending with attempts raised
        // from 0 to 1.
        val good = PendingEvent("good", "object_count", "info", "{\"count\":2}", "2026-01-01T00:00:00Z", "cam-1", "t1", 0)
        val refused = good.copy(eventUuid = "refused", severity = "bogus")
        io {
            database.eventDao().insertPendingEvent(good)
            database.eventDao().insertPendingEvent(refused)
            database.taskDao().replaceAll(listOf(task("old")))
        }
        backend.addCamera("cam-1", "Gate")
        backend.addCamera("cam-2", "Hall")
        backend.addTask(taskJson("t1"))
        // The first three commands are expected to be acknowledged and removed and reboot to
        // remain, while pause followed by resume leaves monitoring on.
        listOf("refresh_tasks", "pause_monitoring", "resume_monitoring", "reboot").forEach(backend::addCommand)

        assertEquals(ListenableWorker.Result.success(), sync())

        val health = backend.healthReports.single()
        assertEquals(listOf("active", "active", "1.0.1"), listOf(health["camera_status"], health["ai_status"], health["app_version"]))
        assertEquals(listOf("good"), backend.events.map { it.getString("event_uuid") })
        assertEquals(2, backend.events.single().getJSONObject("payload").getInt("count"))
        assertEquals(listOf(refused.copy(attempts = 1)), io { database.eventDao().pendingEvents() })
        assertEquals(setOf("cam-1", "cam-2"), prefs.preferences.getStringSet("camera_ids", null))
        // The stored task list must now hold only t1, which replaces old.
        assertEquals(listOf("t1"), io { performBlocking(database, true, false, QueryResultMapper(5)) as List<*> }.map { (it as app.detection.EdgeTask).id })
        assertEquals(listOf("reboot"), backend.pendingCommands())
        assertTrue(prefs.isMonitoring)
    }

    @Test
    fun modelsAreVerifiedInstalledAndReported() {
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        backend.addModel("good", bytes)
        // corrupt declares the checksum of a single byte rather than of its content, so it must be
        // reported as failed.
        backend.addModel("corrupt", bytes, checksum = StandInBackend.sha256(byteArrayOf(1)))
        backend.addModel("newer", bytes, minimumAgentVersion = "1.1.0")

        assertEquals(ListenableWorker.Result.success(), sync())
        val reports = backend.installations.associate { it.getString("model_id") to it }
        assertEquals("installed", reports.getValue("good")["status"])
        assertEquals("failed", reports.getValue("corrupt")["status"])
        assertEquals("Agent update required", reports.getValue("newer")["error_message"])
        val installed = io { performBlocking(database, true, false, ModelQuery("good")) } as EdgeModel
        assertEquals("installed", installed.status)
        assertTrue(File(installed.localPath).readBytes().contentEquals(bytes))
        // The models folder must hold only the installed file.
        assertEquals(listOf(File(installed.localPath).name), File(context.filesDir, "models").list()!!.toList())

        sync()
        // A second sync must not report good's installation again.
        assertEquals(1, backend.installations.count { it.getString("model_id") == "good" })
    }

    @Test
    fun failuresRetryOrFailAndARevokedDeviceIsWiped() {
        backend.addTask(JSONObject().put("id", "broken"))
        // A task with only an id makes the run ask for a retry.
        assertEquals(ListenableWorker.Result.retry(), sync())

        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request gets 503 with no body (length -1); port 0 lets the OS pick a free port.
        failing.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        failing.start()
        System.setProperty("anywatch.api", "http://127.0.0.1:${failing.address.port}/api/v1")
        assertEquals(ListenableWorker.Result.retry(), sync())
        failing.stop(0)
        System.setProperty("anywatch.api", backend.url)

        // Scheduled work, a models folder and a task are put in place first, so the wipe after
        // revocation can be observed.
        SyncWorker.schedule(context)
        File(context.filesDir, "models").mkdirs()
        io { database.taskDao().replaceAll(listOf(task("t1"))) }
        // revokeDevice drops the token, so the backend answers 401 from then on.
        backend.revokeDevice(deviceToken)
        assertEquals(ListenableWorker.Result.success(), sync())
        assertFalse(prefs.isMonitoring)
        assertNull(prefs.preferences.getString("device_token", null))
        assertEquals(emptyList<Any>(), io { performBlocking(database, true, false, QueryResultMapper(5)) })
        assertFalse(File(context.filesDir, "models").exists())
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("edge-sync").get()
        assertEquals(listOf(WorkInfo.State.CANCELLED), work.map { it.state })

        // With the device token now cleared, a further run fails.
        assertEquals(ListenableWorker.Result.failure(), sync())
    }
}
