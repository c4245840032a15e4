/*
 * Drives MonitoringService under Robolectric and checks the pending events it stores for each kind
 * of task. Setup gives every test a test WorkManager, an ML Kit context, an installed
 * DeviceCamera, a shut-down camera provider, and prefs that hold a device token with monitoring
 * on; it then creates the service. Teardown destroys the service and closes the edge database.
 * Most tests feed synthetic detections, readings or samples straight into the detection classes
 * with explicit timestamps, and read the results back through awaitEvents. One test sends
 * hand-built YUV frames through analyzeFrame.
 */
package com.mitara.anywatch.edge

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.Looper
import android.util.Size
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.detection.FrameProcessor
import app.detection.FrameSample
import app.detection.MonitoringPrefs
import app.detection.PendingEvent
import app.detection.ReadingDispatcher
import app.detection.TaskSyncAction
import app.detection.closeEdgeDatabase
import app.detection.io
import app.detection.task
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.text.Text
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.DeviceCamera
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class MonitoringServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = MonitoringPrefs(app)
    private lateinit var controller: ServiceController<MonitoringService>
    private val service get() = controller.get()

    @Before
    fun start() {
        // This is set up before the service exists, so any work the service enqueues goes to this
        // test WorkManager, where the first test looks it up.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // What ML Kit's init provider does at process start (once per process, as on a device).
        MlKitContext.initializeIfNeeded(app)
        DeviceCamera.install(app)
        // Each service starts with the camera provider still to be made, as after a process start.
        ProcessCameraProvider.shutdown().get()
        prefs.preferences.edit().putString("device_token", "token").putBoolean("monitoring", true).commit()
        controller = Robolectric.buildService(MonitoringService::class.java).create()
    }

    @After
    fun stop() {
        controller.destroy()
        closeEdgeDatabase()
    }

    /**
     * Reads the private monitoring field by reflection, so tests see whether the service is
     * actually running rather than only what prefs say.
     */
    private val monitoring get() = MonitoringService::class.java.getDeclaredField("monitoring").apply { isAccessible = true }.getBoolean(service)

    private fun events(): List<PendingEvent> = io { EdgeDatabase.provider.getDatabase(app).eventDao().pendingEvents() }

    /** The stored events once there are [count] of them, as kind and payload. */
    private fun awaitEvents(count: Int): List<Pair<String, JSONObject>> {
        waitUntil { events().size >= count }
        // The pause lets any surplus event land as well, so the exact count check below catches a
        // detector that reports too much.
        Thread.sleep(100)
        return events().map { it.kind to JSONObject(it.payloadJson) }.also { assertEquals(count, it.size) }
    }

    /**
     * Example: objectAt(0.2) gives Rect(15, 45, 25, 55), a 10x10 box centred at (20, 50) in the
     * 100x100 frame that detect uses; the default track 1 keeps repeated calls on one tracked
     * object.
     */
    private fun objectAt(x: Double, y: Double = 0.5, track: Int? = 1) =
        DetectedObject(Rect((x * 100).toInt() - 5, (y * 100).toInt() - 5, (x * 100).toInt() + 5, (y * 100).toInt() + 5), track)

    /** One frame of object detections, handed on as the analysis does. */
    private fun detect(tasks: List<app.detection.EdgeTask>, now: Long, vararg objects: DetectedObject) =
        FrameProcessor(0, Size(100, 100), ArrayList(tasks), service, now).invoke(objects.toList())

    /**
     * A dynamic proxy of BarcodeSource answers getRawValue, getFormat and getValueType, so each
     * test sets exactly what a scanned barcode holds.
     */
    private fun barcode(value: String?, format: Int) = Barcode(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
        when (method.name) {
            "getRawValue" -> value
            "getFormat" -> format
            "getValueType" -> 0
            else -> null
        }
    } as BarcodeSource)

    private val closedFrames = ArrayList<Image>()

    /** A grey 64x48 YUV_420_888 camera frame with a bright 10x10 square at each given left edge, wrapped as CameraX wraps it. */
    private fun frame(vararg lefts: Int): ImageProxy {
        // The luma plane has 64 bytes per row. For example, frame(4) whitens x 4..13 on rows
        // 20..29, starting at index 20 * 64 + 4 = 1284.
        val luma = ByteArray(64 * 48) { 128.toByte() }
        for (left in lefts) for (y in 20 until 30) for (x in left until left + 10) luma[y * 64 + x] = 255.toByte()
        // The chroma planes are 32x24, half the luma size in each direction as 4:2:0 gives, and
        // all 128, so the frame has no colour; row stride equals width and pixel stride is 1.
        val planes = listOf(luma to 64, ByteArray(32 * 24) { 128.toByte() } to 32, ByteArray(32 * 24) { 128.toByte() } to 32).map { (bytes, stride) ->
            object : Image.Plane() {
                override fun getRowStride() = stride
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
            }
        }
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = 64
            override fun getHeight() = 48
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = planes.toTypedArray<Image.Plane>()
            override fun close() {
                closedFrames.add(this)
            }
        }
        val wrapper = Class.forName("androidx.camera.core.AndroidImageProxy").getDeclaredConstructor(Image::class.java)
        return wrapper.apply { isAccessible = true }.newInstance(image) as ImageProxy
    }

    private fun grid(value: Double) = FrameSample(2, 2, DoubleArray(4) { value }, value, value, value, value)

    @Test
    fun serviceRunsInTheForegroundFollowsThePausedFlagAndStoresWhatItDispatches() {
        assertEquals("edge-monitoring", shadowOf(service).lastForegroundNotification.channelId)
        // Paused while the camera provider request is still pending: the service stays off.
        prefs.isMonitoring = false
        // Idling the looper, forcing getInstance(app).get() and idling again lets the provider
        // request and the main-thread work it queued finish, so assertFalse checks the service
        // after it has seen the paused flag.
        shadowOf(Looper.getMainLooper()).idle()
        ProcessCameraProvider.getInstance(app).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(monitoring)
        prefs.isMonitoring = true
        waitUntil { monitoring }
        prefs.isMonitoring = false
        waitUntil { !monitoring }
        prefs.isMonitoring = true
        waitUntil { monitoring }

        service.dispatchEvents(listOf(service.createEvent(task("t1"), "barcode_read", "X", "256")))
        assertEquals("X", awaitEvents(1).single().second.getString("value"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("edge-sync").get()
        assertEquals(1, work.size)
    }

    @Test
    fun enabledTasksReachTheServiceByName() {
        // The tasks are stored as b, a, c with c disabled; the regions must come out as a then b,
        // without c.
        io { EdgeDatabase.provider.getDatabase(app).taskDao().replaceAll(listOf(task("b"), task("a"), task("c", enabled = false))) }
        waitUntil { service.regions.map { it.id } == listOf("a", "b") }
    }

    @Test
    fun countTasksRunFromCameraFramesAndEachFrameCloses() {
        io { EdgeDatabase.provider.getDatabase(app).taskDao().replaceAll(listOf(task("zone"), task("line", config = """{"mode":"line_crossing"}"""))) }
        waitUntil { service.regions.size == 2 }
        // The squares sit at x 4..13 and 26..35, then at 12..21 and 34..43, so both move 8 pixels
        // right. One object_count of 2 and one inward line_crossing of 2 are expected.
        service.analyzeFrame(frame(4, 26))
        service.analyzeFrame(frame(12, 34))
        val counts = awaitEvents(2).map { (kind, payload) -> kind + ":" + payload.getInt("count") + ":" + payload.optString("direction") }
        assertEquals(listOf("object_count:2:", "line_crossing:2:in"), counts)
        assertEquals(2, closedFrames.size)
    }

    @Test
    fun countZoneReportsChangesAndRepeatsAfterTheInterval() {
        val zone = listOf(task("zone", config = """{"mode":"zone","report_interval_ms":1000}"""))
        // With a 1000 ms interval, the frame at 1000 reports 2, and 1100 is unchanged, so it
        // reports nothing. At 1200 the count drops to 1 and is reported. At 2300 it is still 1 but
        // 1100 ms after the last report, so it repeats, giving 2, 1, 1.
        detect(zone, 1000, objectAt(0.2, track = 1), objectAt(0.6, track = 2))
        detect(zone, 1100, objectAt(0.2, track = 1), objectAt(0.6, track = 2))
        detect(zone, 1200, objectAt(0.2, track = 1))
        detect(zone, 2300, objectAt(0.2, track = 1))
        assertEquals(listOf(2, 1, 1), awaitEvents(3).map { it.second.getInt("count") })
    }

    @Test
    fun lineCrossingCountsBothWaysWithCooldownForgetsStaleTracksAndKeepsTotalsOverARefresh() {
        val line = listOf(task("line", config = """{"mode":"line_crossing","crossing_cooldown_ms":1000}"""))
        // Track 1 crosses in at 2000. Its return at 2500 comes 500 ms later, inside the 1000 ms
        // cooldown, and has no expected event. The frame at 3600 crosses in again and 4700 crosses
        // out.
        detect(line, 1000, objectAt(0.3))
        detect(line, 2000, objectAt(0.7))
        detect(line, 2500, objectAt(0.3))
        detect(line, 3600, objectAt(0.7))
        detect(line, 4700, objectAt(0.3))
        // After the empty frame at 15000, the sighting at 16000 gives no crossing. After
        // TaskSyncAction reloads the task, the crossing out at 17100 keeps the earlier totals,
        // ending at 2 in and 2 out.
        detect(line, 15000)
        detect(line, 16000, objectAt(0.7))
        TaskSyncAction(service).invoke(line)
        detect(line, 17100, objectAt(0.3))
        val crossings = awaitEvents(4).map { (_, payload) ->
            listOf(payload.getString("direction"), payload.getInt("in_total"), payload.getInt("out_total"))
        }
        assertEquals(listOf(listOf("in", 1, 0), listOf("in", 2, 0), listOf("out", 2, 1), listOf("out", 2, 2)), crossings)
    }

    @Test
    fun missingObjectIsReportedOnceAfterTheDelayAndRestored() {
        val watch = listOf(task("shelf", category = "watch", skill = "object_missing", config = """{"missing_delay_ms":1000}"""))
        // The empty frame at 1000 comes before any sighting and yields nothing. Once the object
        // seen at 2000 is gone, one object_missing warning is expected, then one object_restored
        // event when it returns at 6000.
        detect(watch, 1000)
        detect(watch, 2000, objectAt(0.5))
        detect(watch, 3000)
        detect(watch, 3500)
        detect(watch, 4500)
        detect(watch, 5000)
        detect(watch, 6000, objectAt(0.5))
        // Polled here directly because awaitEvents keeps only kind and payload, and these checks
        // need severity.
        waitUntil { events().size >= 2 }
        Thread.sleep(100)
        val (missing, restored) = events()
        assertEquals(listOf("object_missing", "warning", 1.5), listOf(missing.kind, missing.severity, JSONObject(missing.payloadJson).getDouble("value")))
        assertEquals(listOf("object_restored", "notice"), listOf(restored.kind, restored.severity))
    }

    @Test
    fun movementAndPresenceReportStateChangesAndRepeats() {
        // Both tasks see the same frames: none at first, then an object moving from 0.40 to 0.45
        // (5 pixels of 100), then staying still at 0.45 through 2300.
        val movement = task("belt", category = "watch", skill = "movement", config = """{"stopped_after_ms":1000}""")
        val presence = task("door", category = "watch", skill = "presence", config = """{"report_interval_ms":1000}""")
        detect(listOf(movement, presence), 1000)
        detect(listOf(movement, presence), 1100, objectAt(0.40))
        detect(listOf(movement, presence), 1200, objectAt(0.45))
        detect(listOf(movement, presence), 1600, objectAt(0.45))
        detect(listOf(movement, presence), 2300, objectAt(0.45))
        val states = awaitEvents(6).map { (kind, payload) -> kind.removeSuffix("_state") + ":" + payload.getString("state") }
        assertEquals(
            listOf("movement:stopped", "presence:absent", "presence:present", "movement:moving", "movement:stopped", "presence:present"),
            states
        )
    }

    @Test
    fun barcodesAreReportedOncePerWindowForEachTaskAndValue() {
        val readers = arrayListOf(
            task("r1", category = "read", skill = "barcode", config = """{"repeat_after_ms":1000}"""),
            task("r2", category = "read", skill = "barcode", config = """{"repeat_after_ms":1000}""")
        )
        // At 1000, a duplicate X, a blank value and a null value add just one X read per task. At
        // 1500, X is still inside both 1000 ms windows. At 2100, X is due again and Y is new.
        ReadingDispatcher(readers, service, 1000, 0).invoke(listOf(barcode("X", Barcode.FORMAT_QR_CODE), barcode("X", Barcode.FORMAT_QR_CODE), barcode(" ", 1), barcode(null, 1)))
        ReadingDispatcher(readers, service, 1500, 0).invoke(listOf(barcode("X", Barcode.FORMAT_QR_CODE)))
        ReadingDispatcher(readers, service, 2100, 0).invoke(listOf(barcode("X", Barcode.FORMAT_QR_CODE), barcode("Y", 0)))
        val reads = awaitEvents(6).map { (_, payload) -> payload.getString("task_name") + ":" + payload.getString("value") + ":" + payload.getString("format") }
        assertEquals(listOf("r1:X:256", "r2:X:256", "r1:X:256", "r1:Y:-1", "r2:X:256", "r2:Y:-1"), reads)
    }

    @Test
    fun textIsCappedDisplaysGiveTheirFirstNumberAndBlankReadsEmitNothing() {
        val readers = arrayListOf(task("display", category = "read", skill = "digital_display"), task("label", category = "read", skill = "text"))
        // The blank read adds nothing. The second read is 13 characters plus 1200 x's, 1213 in
        // all, so the text task keeps 1000 characters and the display task takes the first number,
        // -12,5.
        ReadingDispatcher(readers, service, 1000, 1).invoke(Text("  ", emptyList<Any>()))
        ReadingDispatcher(readers, service, 1000, 1).invoke(Text("Temp -12,5 C " + "x".repeat(1200), emptyList<Any>()))
        val reads = awaitEvents(2).associate { (kind, payload) -> kind to payload.getString("value") }
        assertEquals("-12,5", reads["digital_display_read"])
        assertEquals(1000, reads.getValue("text_read").length)
    }

    @Test
    fun learnTasksLearnThenReportAnomaliesWithCooldownAndRestoreTheirBaseline() {
        // With 3 learning samples and sampleIntervalMs 100, the frames at 1000 to 1200 finish
        // learning. The 160.0 frame at 1250, only 50 ms later, yields nothing. 1300 is an anomaly,
        // 1400 falls inside the 1000 ms cooldown, 2400 repeats the anomaly, and 100.0 at 2500 is
        // normal again.
        val config = """{"learning_samples":3,"threshold":0.1,"cooldown_ms":1000}"""
        val learn = task("learn", category = "learn", skill = "visual_change", config = config).copy(sampleIntervalMs = 100)
        val quality = learn.copy(id = "quality", skill = "quality_inspection")
        fun frames(task: app.detection.EdgeTask, vararg frames: Pair<Long, Double>) =
            frames.map { (now, value) -> service.evaluateVisualChange(task, grid(value), now)?.kind }

        assertEquals(
            listOf(null, null, "learning_ready", null, "visual_anomaly", null, "visual_anomaly", "visual_normal"),
            frames(learn, 1000L to 100.0, 1100L to 100.0, 1200L to 100.0, 1250L to 160.0, 1300L to 160.0, 1400L to 160.0, 2400L to 160.0, 2500L to 100.0)
        )
        assertEquals("100.0,100.0,100.0,100.0", prefs.preferences.getString("learn_learn", null))

        // A baseline written into prefs before TaskSyncAction lets the quality task judge its very
        // first frame without learning.
        prefs.preferences.edit().putString("learn_quality", "100,100,100,100").commit()
        TaskSyncAction(service).invoke(listOf(learn, quality))
        assertEquals(listOf("quality_issue", "quality_ok"), frames(quality, 1000L to 160.0, 1100L to 100.0))
        assertNull(service.evaluateVisualChange(learn, grid(100.0), 2600))

        // A larger ROI while learning starts learning again at the new size.
        val resized = learn.copy(id = "resized")
        // One 2x2 sample starts learning, and the three 3x3 samples that follow restart it, so
        // learning_ready comes on the third of them and nine values are stored.
        service.evaluateVisualChange(resized, grid(100.0), 1000)
        val larger = FrameSample(3, 3, DoubleArray(9) { 50.0 }, 50.0, 50.0, 50.0, 50.0)
        assertEquals(listOf(null, null, "learning_ready"), listOf(1100L, 1200L, 1300L).map { service.evaluateVisualChange(resized, larger, it)?.kind })
        assertEquals(List(9) { 50.0 }.joinToString(","), prefs.preferences.getString("learn_resized", null))
    }
}
