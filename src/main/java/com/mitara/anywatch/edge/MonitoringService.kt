/*
 * Runs as a foreground service that feeds back-camera frames to per-task analysis and turns the
 * results into pending events. onCreate posts the notification, starts collectors for the pause
 * state, the task list and periodic sync, and starts or stops the camera whenever the pause state
 * changes. startMonitoring gets the camera provider asynchronously, then bindAnalysis attaches
 * analyzeFrame on a single-thread executor. Each frame is split by task category: "learn" tasks
 * run synchronously through sampleFrame, cropFrame and evaluateVisualChange, while "count",
 * "watch" and "read" tasks go to ML Kit. The flags are volatile because the main thread, IO
 * coroutines and the analyzer thread all read or write them.
 */
package com.mitara.anywatch.edge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.IBinder
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import app.detection.AlertThrottle
import app.detection.EdgeTask
import app.detection.FrameProcessor
import app.detection.FrameSample
import app.detection.LineCrossingState
import app.detection.MonitorState
import app.detection.MonitoringPrefs
import app.detection.ObjectPresenceState
import app.detection.PendingEvent
import app.detection.PeriodicSyncLoop
import app.detection.ReadingDispatcher
import app.detection.TaskFlowCollector
import app.detection.TasksCompleteListener
import app.detection.TrackedPoint
import app.detection.VisualChange
import app.detection.WatchReading
import app.detection.pendingEventsSyncJob
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.model.ChangeTracker

class MonitoringService : LifecycleService() {

    /**
     * One thread runs every analyzeFrame call, so frames are analysed in order and never overlap.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val changeTracker = ChangeTracker()
    /**
     * These stores hold per-task state keyed by task id; in this class only visualStateStore is
     * read, through its states map in evaluateVisualChange.
     */
    internal val readStateStore = AlertThrottle<Any>()
    internal val zoneStateStore = AlertThrottle<ObjectPresenceState>()
    internal val countStateStore = AlertThrottle<LineCrossingState>()
    internal val trendStateStore = AlertThrottle<Any>()
    internal val visualStateStore = AlertThrottle<MonitorState>()
    /**
     * Lazy, so MonitoringPrefs is built on first use rather than during construction, before the
     * service has its context; onCreate is the first place that uses it.
     */
    val preferencesLazy = lazy { MonitoringPrefs(this) }
    val taskStates = ConcurrentHashMap<String, Any>()
    /**
     * Each ML Kit client is created only when first used, so a client whose category never appears
     * is not created during analysis.
     */
    private val objectDetectorLazy = lazy {
        ObjectDetection.getClient(ObjectDetectorOptions.Builder().build())
    }
    private val barcodeScannerLazy = lazy { BarcodeScanning.getClient() }
    private val imageLabelerLazy = lazy { ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS) }
    private val textRecognizerLazy = lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    /**
     * analyzeFrame copies this list on each frame, and startMonitoring passes it to bindAnalysis
     * once the camera is ready; volatile so a list set on another thread is seen by the analyzer
     * thread.
     */
    @Volatile var regions: List<EdgeTask> = emptyList()

    @Volatile private var cameraProvider: ProcessCameraProvider? = null
    /**
     * starting is true only while a provider request is pending; together with monitoring it keeps
     * startMonitoring from requesting twice.
     */
    @Volatile private var starting = false
    @Volatile private var monitoring = false
    /**
     * Written by the pause collector on IO and read by analyzeFrame on the analyzer thread.
     */
    @Volatile private var paused = false
    @Volatile private var lastFrameTimeMs = 0L
    @Volatile private var lastEventTimeMs = 0L

    /**
     * super is still called so LifecycleService dispatches its lifecycle events; returning null
     * means the service cannot be bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // The channel must exist before a notification naming "edge-monitoring" is posted;
        // creating it again with the same values does nothing.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                "edge-monitoring",
                "Edge monitoring",
                NotificationManager.IMPORTANCE_LOW
            )
        )

        val notification = NotificationCompat.Builder(this, "edge-monitoring")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("ANYWATCH Edge is monitoring")
            .setContentText("Camera analysis and local AI are active")
            .setOngoing(true)
            .build()

        // The service is placed in the foreground here, before any camera work begins.
        startForeground(NOTIFICATION_ID, notification)

        // Copies the pause flow into the field that analyzeFrame checks, so frames that arrive
        // while paused are closed without analysis.
        lifecycleScope.launch(Dispatchers.IO) {
            preferencesLazy.value.paused.collect { isPaused ->
                paused = isPaused
            }
        }
        // SyncWorker scheduling
        SyncWorker.schedule(this)
        lifecycleScope.launch(Dispatchers.IO) { TaskFlowCollector(this@MonitoringService).collectTasks() }
        lifecycleScope.launch { PeriodicSyncLoop(this@MonitoringService).run(this) }
        // lifecycleScope runs on the main dispatcher, so startMonitoring and stopMonitoring run on
        // the main thread, the same thread as the provider listener.
        lifecycleScope.launch {
            preferencesLazy.value.paused.collect { isPaused ->
                if (isPaused) stopMonitoring() else startMonitoring()
            }
        }
        // The pause collector may also call startMonitoring; the guard in startMonitoring turns
        // the second call into a no-op.
        if (preferencesLazy.value.isCompanionPaired()) startMonitoring()
    }

    fun startMonitoring() {
        if (!monitoring && !starting) {
            starting = true
            val future = ProcessCameraProvider.getInstance(this)
            // The listener runs on the main thread, where monitoring and starting are then
            // updated. stopMonitoring clears starting while the request is pending, and
            // monitoring then stays off.
            future.addListener({
                // The listener runs only after the future completes, so get() returns without
                // blocking.
                cameraProvider = future.get()
                if (starting) monitoring = true
                starting = false
                // Called even after stopMonitoring cleared starting; monitoring is then false, so
                // bindAnalysis only unbinds.
                bindAnalysis(regions)
            }, ContextCompat.getMainExecutor(this))
        }
    }

    /** Binds one frame analysis to the camera while monitoring and while there are tasks. */
    fun bindAnalysis(tasks: List<EdgeTask>) {
        val provider = cameraProvider ?: return
        // Unbinding first means each call replaces the previous analyzer rather than adding
        // another. With monitoring off or no tasks, the camera ends up unbound.
        provider.unbindAll()
        if (!monitoring || tasks.isEmpty()) return
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(executor, ::analyzeFrame)
        // Bound to the service's own lifecycle, so CameraX releases the camera when the service is
        // destroyed.
        provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
    }

    /** Hands one camera frame to the analysis of each task category; the frame closes when all end. */
    @androidx.annotation.OptIn(ExperimentalGetImage::class)
    fun analyzeFrame(image: ImageProxy) {
        // The copy gives the whole frame one consistent task list, even if regions is replaced
        // while the frame is being processed.
        val tasks = ArrayList(regions)
        val mediaImage = image.image
        // Every exit path must close the ImageProxy, because CameraX delivers no further frames
        // while one remains open.
        if (paused || tasks.isEmpty() || mediaImage == null) {
            image.close()
            return
        }
        val now = System.currentTimeMillis()
        lastFrameTimeMs = now
        val frame = sampleFrame(image)
        // The 32x24 sample is taken once and shared by every learn task; each task gets its own
        // ROI crop, evaluated on the analyzer thread.
        val learned = tasks.filter { it.category == "learn" }.mapNotNull { evaluateVisualChange(it, cropFrame(it, frame), now) }
        if (learned.isNotEmpty()) dispatchEvents(learned)
        val rotation = image.imageInfo.rotationDegrees
        val input = InputImage.fromMediaImage(mediaImage, rotation)
        val pending = ArrayList<Task<*>>()
        // A single object-detection pass serves all count and watch tasks; FrameProcessor receives
        // the rotation, frame size, tasks and timestamp along with the results.
        if (tasks.any { it.category == "count" || it.category == "watch" }) {
            val processor = FrameProcessor(rotation, Size(image.width, image.height), tasks, this, now)
            pending.add(objectDetectorLazy.value.process(input).addOnSuccessListener { processor(it) })
        }
        val readTasks = ArrayList(tasks.filter { it.category == "read" })
        if (readTasks.isNotEmpty()) {
            // The barcode and text recognisers both run on the same image for the read tasks; the
            // two ReadingDispatchers differ only in their last argument, 0 or 1.
            pending.add(barcodeScannerLazy.value.process(input).addOnSuccessListener(ReadingDispatcher(readTasks, this, now, 0)))
            pending.add(textRecognizerLazy.value.process(input).addOnSuccessListener(ReadingDispatcher(readTasks, this, now, 1)))
        }
        // whenAllComplete finishes once every task has ended, whether it succeeded or failed, and
        // completes at once for an empty list. The close call is handed to its listener so it runs
        // after ML Kit is done with the image.
        Tasks.whenAllComplete(pending).addOnCompleteListener(TasksCompleteListener({ image.close() }, 0))
    }

    /** A 32x24 luma grid from the Y plane, its mean, and the mean R/G/B of the same points. */
    fun sampleFrame(image: ImageProxy): FrameSample {
        val (yPlane, uPlane, vPlane) = image.planes
        val columns = 32
        val rows = 24
        val luma = DoubleArray(columns * rows)
        var red = 0.0
        var green = 0.0
        var blue = 0.0
        for (row in 0 until rows) {
            for (col in 0 until columns) {
                // Multiplying before dividing spreads the points evenly: on a 640-wide frame,
                // column 5 samples x = 5 * 640 / 32 = 100.
                val x = col * image.width / columns
                val y = row * image.height / rows
                // The offset uses pixelStride and rowStride, so row padding is skipped; and 0xFF
                // reads the byte as unsigned 0..255.
                val value = (yPlane.buffer.get(x * yPlane.pixelStride + y * yPlane.rowStride).toInt() and 0xFF).toDouble()
                // The chroma planes have half the resolution in each direction, so point (x, y)
                // reads chroma sample (x/2, y/2). Subtracting 128 centres U and V on zero.
                val u = (uPlane.buffer.get(x / 2 * uPlane.pixelStride + y / 2 * uPlane.rowStride).toInt() and 0xFF) - 128.0
                val v = (vPlane.buffer.get(x / 2 * vPlane.pixelStride + y / 2 * vPlane.rowStride).toInt() and 0xFF) - 128.0
                luma[row * columns + col] = value
                // This is the BT.601 YUV-to-RGB conversion, with each channel clamped to 0..255
                // before summing. For example, Y 100 with V 50 gives red 100 + 70.1 = 170.1.
                red += (value + 1.402 * v).coerceIn(0.0, 255.0)
                green += (value - 0.344 * u - 0.714 * v).coerceIn(0.0, 255.0)
                blue += (value + 1.772 * u).coerceIn(0.0, 255.0)
            }
        }
        // The colour means divide by all 768 sample points.
        return FrameSample(columns, rows, luma, luma.average(), red / luma.size, green / luma.size, blue / luma.size)
    }

    fun stopMonitoring() {
        // Clearing starting here also makes a still-pending startMonitoring listener leave
        // monitoring false.
        cameraProvider?.unbindAll()
        monitoring = false
        starting = false
    }

    fun dispatchEvents(events: List<PendingEvent>) {
        // Runs on IO, so syncing never delays the analyzer thread or the closing of the frame.
        lifecycleScope.launch(Dispatchers.IO) {
            pendingEventsSyncJob(this@MonitoringService, events)
        }
    }

    /**
     * A config that fails to parse becomes an empty object, so every opt read falls back to its
     * default.
     */
    fun parseConfig(task: EdgeTask): JSONObject =
        runCatching { JSONObject(task.configJson) }.getOrDefault(JSONObject())

    /** Whether the detection's centre lies inside a rectangular ROI; other shapes always match. */
    fun isInsideRoi(detection: TrackedPoint, roi: JSONObject): Boolean {
        // An ROI with no shape key counts as non-rectangular here and matches everything.
        // cropFrame, by contrast, treats a missing shape as a rectangle.
        if (roi.optString("shape") == "rectangle") {
            val x = roi.optDouble("x", 0.0)
            val y = roi.optDouble("y", 0.0)
            val width = roi.optDouble("width", 1.0)
            val height = roi.optDouble("height", 1.0)
            val centerX = detection.x
            // Both edges are inclusive: x 0.2 with width 0.5 accepts centres from 0.2 to 0.7.
            // Centres are compared directly, so they must use the ROI's scale.
            if (x <= centerX && centerX <= width + x) {
                val centerY = detection.y
                if (y <= centerY && centerY <= height + y) {
                    return true
                }
            }
            return false
        }
        return true
    }

    /** Crops the frame to the task's rectangular ROI (normalised coordinates). */
    fun cropFrame(task: EdgeTask, frame: FrameSample): FrameSample {
        val roi = runCatching { JSONObject(task.roiJson) }.getOrDefault(JSONObject())
        // A missing shape defaults to rectangle, so an empty or unparseable roiJson crops with 0,
        // 0, 1, 1, which is the whole frame.
        if (roi.optString("shape", "rectangle") != "rectangle") {
            return frame
        }
        val x = roi.optDouble("x", 0.0)
        val y = roi.optDouble("y", 0.0)
        val width = roi.optDouble("width", 1.0)
        val height = roi.optDouble("height", 1.0)
        // Example on 32x24: x 0.25 and width 0.5 give left 8 and right 24; y 0.5 and height 0.75
        // clamp the bottom to 24, giving 12 rows. The left + 1 and top + 1 floors keep the crop at
        // least 1x1, so count is never zero.
        val left = (x.coerceAtMost(1.0) * frame.width).toInt().coerceIn(0, frame.width - 1)
        val top = (y.coerceAtMost(1.0) * frame.height).toInt().coerceIn(0, frame.height - 1)
        val right = ((x + width).coerceAtMost(1.0) * frame.width).toInt().coerceIn(left + 1, frame.width)
        val bottom = ((y + height).coerceAtMost(1.0) * frame.height).toInt().coerceIn(top + 1, frame.height)
        val cropWidth = right - left
        val cropHeight = bottom - top
        val count = cropWidth * cropHeight
        val values = DoubleArray(count)
        var sum = 0.0
        for (row in 0 until cropHeight) {
            for (col in 0 until cropWidth) {
                val luma = frame.lumaAt(left + col, top + row)
                values[row * cropWidth + col] = luma
                sum += luma
            }
        }
        // Only the luma grid and its mean describe the crop; the colour means are still those of
        // the whole frame.
        return FrameSample(cropWidth, cropHeight, values, sum / count, frame.red, frame.green, frame.blue)
    }

    fun createEvent(task: EdgeTask, type: String, value: String, format: String): PendingEvent {
        val id = UUID.randomUUID().toString()
        // Severity comes from the task config and defaults to "info".
        val severity = parseConfig(task).optString("severity", "info")
        val payload = JSONObject()
            .put("task_name", task.name)
            .put("value", value)
            .put("format", format)
            .toString()
        val createdAt = Instant.now().toString()
        return PendingEvent(id, type, severity, payload, createdAt, task.cameraId, task.id, 0)
    }

    /** Converts a YUV_420_888 frame to an upright JPEG, at most 720 px on the longer side. */
    fun encodeJpeg(image: ImageProxy): ByteArray {
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val width = image.width
        val height = image.height
        val size = width * height
        // NV21 needs width * height luma bytes plus half that again for interleaved chroma;
        // 640x480 needs 307200 + 153600 = 460800 bytes.
        val nv21 = ByteArray(size / 2 + size)
        var index = 0
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Reading through the strides packs the rows tightly, which is why YuvImage can be
                // given null strides.
                nv21[index] = yPlane.buffer.get(col * yPlane.pixelStride + row * yPlane.rowStride)
                index++
            }
        }
        // NV21 stores interleaved V/U samples after the luma plane
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                nv21[index] = vPlane.buffer.get(col * vPlane.pixelStride + row * vPlane.rowStride)
                nv21[index + 1] = uPlane.buffer.get(col * uPlane.pixelStride + row * uPlane.rowStride)
                index += 2
            }
        }
        val yuvStream = ByteArrayOutputStream()
        // check throws IllegalStateException if compression fails. This first JPEG uses quality
        // 72; the final one uses 65.
        check(YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 72, yuvStream))
        val decoded = BitmapFactory.decodeByteArray(yuvStream.toByteArray(), 0, yuvStream.size())
            ?: throw IllegalStateException("Cannot decode camera frame")
        val matrix = Matrix()
        val imageInfo = image.imageInfo
        matrix.postRotate(imageInfo.rotationDegrees.toFloat())
        // The frame's rotationDegrees turns the bitmap upright; at 0 the decoded bitmap is used
        // as-is, with no copy.
        val rotated = if (imageInfo.rotationDegrees == 0) {
            decoded
        } else {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }
        // For a 1280x720 result the scale is 720 / 1280 = 0.5625, giving 720x405; images already
        // within 720 keep scale 1.0 and are not resized.
        val scale = min(1.0, 720.0 / max(rotated.width, rotated.height))
        val scaled = if (scale < 1.0) {
            Bitmap.createScaledBitmap(
                rotated,
                (rotated.width * scale).toInt().coerceAtLeast(1),
                (rotated.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else {
            rotated
        }
        val output = ByteArrayOutputStream()
        check(scaled.compress(Bitmap.CompressFormat.JPEG, 65, output))
        // Only intermediate bitmaps that are separate objects are recycled, so none is recycled
        // twice; decoded is always recycled last.
        if (scaled !== rotated) {
            scaled.recycle()
        }
        if (rotated !== decoded) {
            rotated.recycle()
        }
        decoded.recycle()
        return output.toByteArray()
    }

    fun createStateEvent(task: EdgeTask, reading: WatchReading, config: JSONObject): PendingEvent {
        val id = UUID.randomUUID().toString()
        val type = reading.kind
        val state = reading.state
        // The states missing, open, stopped and red take the configured severity, defaulting to
        // "warning"; every other state is "notice".
        val severity = if (state in setOf("missing", "open", "stopped", "red")) {
            config.optString("severity", "warning")
        } else {
            "notice"
        }
        val payload = JSONObject()
            .put("task_name", task.name)
            .put("state", state)
            .put("value", reading.value)
            .toString()
        val createdAt = Instant.now().toString()
        return PendingEvent(id, type, severity, payload, createdAt, task.cameraId, task.id, 0)
    }

    /**
     * Learns a per-task luma baseline, then reports when the mean absolute
     * difference from it crosses the configured threshold.
     */
    fun evaluateVisualChange(task: EdgeTask, frame: FrameSample, now: Long): PendingEvent? {
        val config = parseConfig(task)
        val taskId = task.id
        // Defaults are 30 learning samples, a threshold of 0.12 of the full luma range, and a 30 s
        // cooldown.
        val learningSamples = config.optInt("learning_samples", 30)
        val threshold = config.optDouble("threshold", 0.12)
        val cooldownMs = config.optLong("cooldown_ms", 30000L)
        val states = visualStateStore.states
        // getOrPut creates the state the first time a task id is seen; the state then persists
        // across frames.
        val state = states.getOrPut(taskId) { MonitorState() }

        // A frame that arrives within sampleIntervalMs of the last sample is ignored, for learning
        // and for detection alike.
        val change: VisualChange? = if (now - state.lastSampleMs >= task.sampleIntervalMs) {
            state.lastSampleMs = now
            val baseline = state.baseline
            val values = frame.luma
            if (state.sampleCount >= learningSamples && baseline != null) {
                // After learning, a frame whose size differs from the baseline produces no event.
                if (baseline.size == values.size) {
                    var total = 0.0
                    for (index in baseline.indices) {
                        total += abs(baseline[index] - values[index])
                    }
                    // Example: an average absolute difference of 30.6 levels gives 30.6 / 255 =
                    // 0.12, which meets the default threshold.
                    val difference = total / baseline.size / 255.0
                    val anomalous = difference >= threshold
                    // A new anomaly is reported at once; while it persists, it is reported again
                    // only after cooldownMs since the last alert. Dropping below the threshold
                    // reports visual_normal once and clears the flag.
                    if (anomalous && (!state.anomalyActive || now - state.lastAlertMs >= cooldownMs)) {
                        state.anomalyActive = true
                        state.lastAlertMs = now
                        VisualChange("visual_anomaly", difference)
                    } else if (!anomalous && state.anomalyActive) {
                        state.anomalyActive = false
                        VisualChange("visual_normal", difference)
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                // Running mean of luma over the learning samples. If a pixel averaged 100 over two
                // samples, a third sample of 130 gives (100 * 2 + 130) / 3 = 110. A frame of another
                // size, for example after the ROI changed, starts learning again at that size.
                val updated = baseline?.takeIf { it.size == values.size } ?: DoubleArray(values.size).also { state.sampleCount = 0 }
                for (index in values.indices) {
                    updated[index] = (updated[index] * state.sampleCount + values[index]) / (state.sampleCount + 1)
                }
                state.baseline = updated
                // learned stays true once set, so learning_ready is emitted at most once per
                // state, even if a size change restarts the baseline.
                if (++state.sampleCount >= learningSamples && !state.learned) {
                    state.learned = true
                    VisualChange("learning_ready", 0.0)
                } else {
                    null
                }
            }
        } else {
            null
        }
        if (change == null) {
            return null
        }

        val changeType = change.type
        if (changeType == "learning_ready") {
            val learnedTaskId = task.id
            // The baseline is saved as comma-separated text under learn_<taskId> only after
            // learning completes; apply writes it asynchronously.
            val baselineText = states[learnedTaskId]
                ?.takeIf { it.learned }
                ?.baseline
                ?.joinToString(",")
            if (baselineText != null) {
                preferencesLazy.value.preferences.edit()
                    .putString("learn_$learnedTaskId", baselineText)
                    .apply()
            }
        }

        val kind = task.skill
        // For quality_inspection tasks, anomaly and normal are renamed quality_issue and
        // quality_ok; learning_ready keeps its name.
        val type = if (kind == "quality_inspection" && changeType == "visual_anomaly") {
            "quality_issue"
        } else if (kind == "quality_inspection" && changeType == "visual_normal") {
            "quality_ok"
        } else {
            changeType
        }
        val id = UUID.randomUUID().toString()
        val severity = if (type in setOf("visual_anomaly", "quality_issue")) {
            config.optString("severity", "warning")
        } else {
            "notice"
        }
        val payload = JSONObject()
            .put("task_name", task.name)
            .put("difference_percent", Math.rint(change.score * 10000.0) / 100.0)
            .put("profile", config.optString("profile_name", "NORMAL"))
            .toString()
        val createdAt = Instant.now().toString()
        return PendingEvent(id, type, severity, payload, createdAt, task.cameraId, task.id, 0)
    }

    override fun onDestroy() {
        // The camera is unbound before the clients close. shutdown lets an analysis already
        // running finish but accepts no new frames.
        stopMonitoring()
        objectDetectorLazy.value.close()
        barcodeScannerLazy.value.close()
        imageLabelerLazy.value.close()
        textRecognizerLazy.value.close()
        executor.shutdown()
        super.onDestroy()
    }

    companion object { private const val NOTIFICATION_ID = 1001 }
}
