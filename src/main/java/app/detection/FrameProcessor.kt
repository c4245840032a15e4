/*
 * Turns one frame's detections into normalized center points, corrected for rotation, and runs
 * every "count" and "watch" task over the points that fall inside each task's region. Count tasks
 * either count line crossings per track id or report how many points are inside the region. Watch
 * tasks report missing and restored objects, movement state, or presence. Per-task state lives in
 * the monitor's stores, keyed by task id, so each result depends on earlier frames and on
 * timestampMs values that rise from frame to frame. Events from both task groups are sent in one
 * dispatch call, and only when there is at least one.
 */
package app.detection

import android.util.Size
import com.google.mlkit.vision.objects.DetectedObject
import com.mitara.anywatch.edge.MonitoringService
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

/**
 * Holds one frame's rotation, size and timestamp, and is invoked as a callback with that frame's
 * detection list.
 */
class FrameProcessor(
    private val rotation: Int,
    private val imageSize: Size,
    private val tasks: ArrayList<EdgeTask>,
    private val monitor: MonitoringService,
    private val timestampMs: Long
) : (List<DetectedObject>) -> Unit {

    override fun invoke(detections: List<DetectedObject>) {
        // A rotation of 90 or 270 swaps width and height, so a 640x480 image gives frameWidth 480
        // and frameHeight 640. Any other value, including 180, keeps them as they are.
        val rotated = rotation == 90 || rotation == 270
        val frameWidth =
            if (rotated) {
                imageSize.height.toDouble()
            } else {
                imageSize.width.toDouble()
            }
        val frameHeight =
            if (rotated) {
                imageSize.width.toDouble()
            } else {
                imageSize.height.toDouble()
            }
        val midpoints = mutableListOf<TrackedPoint>()
        for (det in detections) {
            // This is the sum of left and right, so the next line halves it and divides by the
            // width. For example, left 100, right 300 and width 400 give 400, then 0.5.
            val x = (det.boundingBox.left + det.boundingBox.right).toDouble()
            val x2 = x / 2.0 / frameWidth
            // Only the upper bound is clamped to 1.0. A box extending past the left or top edge
            // can give a value below zero.
            val centerY = ((det.boundingBox.top + det.boundingBox.bottom).toDouble() / 2.0 / frameHeight).coerceAtMost(1.0)
            val centerX = x2.coerceAtMost(1.0)
            // Without a tracker id, the point is keyed by its cell on a 20x20 grid
            val trackId = det.trackingId ?: ((centerY * 20.0).toInt() + (centerX * 20.0).toInt() * 100)
            // Fallback ids are row + column*100. For example, x 0.5 and y 0.25 give 5 + 10*100 =
            // 1005. Untracked objects in the same cell share one id.
            midpoints.add(TrackedPoint(trackId, centerX, centerY))
        }
        val accumulated = ArrayList<PendingEvent>()
        for (task in tasks.filter { it.category == "count" }) {
            // ROI or config JSON that fails to parse becomes an empty object, so every opt* lookup
            // below falls back to its default.
            val roi = try {
                JSONObject(task.roiJson)
            } catch (throwable: Throwable) {
                null
            } as? JSONObject ?: JSONObject()
            val config = try {
                JSONObject(task.configJson)
            } catch (throwable: Throwable) {
                null
            } as? JSONObject ?: JSONObject()
            val insidePoints = midpoints.filter { point: TrackedPoint ->
                monitor.isInsideRoi(point, roi)
            }
            val mode = config.optString("mode", "zone")
            // The state is created on first use and persists across frames, so totals and sides
            // carry over between invocations.
            val lineCrossingState = monitor.countStateStore.states.getOrPut(task.id) { LineCrossingState() }
            var observations: List<CountReading> = emptyList()
            // Frames within sampleIntervalMs of the last sample produce no readings and change no
            // state. For example, with an interval of 500, a last sample at 1000 and a frame at
            // 1400, the frame is skipped.
            if (timestampMs - lineCrossingState.lastSampleAt >= task.sampleIntervalMs) {
                lineCrossingState.lastSampleAt = timestampMs
                if (mode == "line_crossing") {
                    val crossingResult = config.optString("line_orientation", "vertical")
                    val position = config.optDouble("line_position", 0.5)
                    val cooldownMs = config.optLong("crossing_cooldown_ms", 1500L)
                    val crossings = mutableListOf<CountReading>()
                    // observations refers to the same list, so crossings added in the loop become
                    // this task's readings.
                    observations = crossings
                    for (point in insidePoints) {
                        val value = if (crossingResult == "horizontal") point.y else point.x
                        // A point counts as past the line at or beyond the position. For example,
                        // with a vertical line at 0.5, x 0.6 gives true.
                        var putResult = value >= position
                        // put returns the previous side, which is null for a new id, so a track's
                        // first sighting never counts as a crossing.
                        val previousSide = lineCrossingState.sides.put(point.id, putResult)
                        val lastSeen = timestampMs
                        lineCrossingState.lastSeenAt[point.id] = lastSeen
                        if (previousSide != null && previousSide != putResult) {
                            val lastCrossing = lineCrossingState.lastCrossingAt[point.id] ?: 0L
                            // The cooldown applies per id. With no earlier crossing, lastCrossing
                            // is 0, so the first flip counts as soon as timestampMs reaches
                            // cooldownMs.
                            if (timestampMs - lastCrossing >= cooldownMs) {
                                lineCrossingState.lastCrossingAt[point.id] = timestampMs
                                // Because the side changed, a false-to-true flip gives "in" and a
                                // true-to-false flip gives "out".
                                var direction = if (previousSide || !putResult) "out" else "in"
                                if (direction == "in") {
                                    lineCrossingState.inTotal++
                                } else {
                                    lineCrossingState.outTotal++
                                }
                                // Each reading carries the current inside count and the running
                                // totals after this increment.
                                crossings.add(
                                    CountReading(
                                        "line_crossing",
                                        insidePoints.size,
                                        direction,
                                        lineCrossingState.inTotal,
                                        lineCrossingState.outTotal
                                    )
                                )
                            }
                        }
                    }
                    // Forget tracks that have not been seen for 10 seconds
                    val staleBefore = timestampMs - 10000L
                    // Only points inside the region refresh lastSeenAt. A track that stays outside
                    // the region for 10 seconds therefore loses its side and cooldown, and
                    // restarts as new.
                    val staleIds = lineCrossingState.lastSeenAt.filterValues { seenAt: Long ->
                        seenAt < staleBefore
                    }.keys.toList()
                    for (staleId in staleIds) {
                        lineCrossingState.lastSeenAt.remove(staleId)
                        lineCrossingState.sides.remove(staleId)
                        lineCrossingState.lastCrossingAt.remove(staleId)
                    }
                } else {
                    // Zone mode reports when the inside count changes, or when report_interval_ms
                    // (default 10000) has passed since the last report even if the count is
                    // unchanged.
                    val previousCount = insidePoints.size
                    val countChanged = lineCrossingState.lastVisibleCount != previousCount
                    lineCrossingState.lastVisibleCount = previousCount
                    if (countChanged || timestampMs - lineCrossingState.lastReportAt >= config.optLong("report_interval_ms", 10000L)) {
                        lineCrossingState.lastReportAt = timestampMs
                        observations = listOf(
                            CountReading("object_count", insidePoints.size, null, 0, 0)
                        )
                    }
                }
            }
            // Each reading becomes one event with a fresh UUID and the configured severity.
            // net_total is in minus out, which is 0 for zone readings. The event time comes from
            // the wall clock, not from timestampMs.
            for (observation in observations) {
                val id = UUID.randomUUID().toString()
                val transientSeverity = config.optString("severity", "info")
                val eventPayload = JSONObject().put("task_name", task.name)
                    .put("mode", config.optString("mode", "zone"))
                    .put("count", observation.visibleCount)
                    .put("direction", observation.direction)
                    .put("in_total", observation.inTotal)
                    .put("out_total", observation.outTotal)
                    .put("net_total", observation.inTotal - observation.outTotal)
                accumulated.add(
                    PendingEvent(
                        id,
                        observation.kind,
                        transientSeverity,
                        eventPayload.toString(),
                        Instant.now().toString(),
                        task.cameraId,
                        task.id,
                        0
                    )
                )
            }
        }
        val accumulatedWatch = ArrayList<PendingEvent>()
        // Watch tasks read their config through the monitor. Their ROI falls back to an empty
        // object in the same way as for count tasks.
        for (task in tasks.filter { it.category == "watch" }) {
            val config = monitor.parseConfig(task)
            val roi = try {
                JSONObject(task.roiJson)
            } catch (throwable: Throwable) {
                null
            } as? JSONObject ?: JSONObject()
            val matches = midpoints.filter { point: TrackedPoint ->
                monitor.isInsideRoi(point, roi)
            }
            val reportIntervalMs = config.optLong("report_interval_ms", 60000L)
            val delay = config.optLong("missing_delay_ms", 5000L)
            val movementThreshold = config.optDouble("movement_threshold", 0.035)
            val stoppedAfterMs = config.optLong("stopped_after_ms", 3000L)
            val zoneState = monitor.zoneStateStore.states.getOrPut(task.id) { ObjectPresenceState() }
            // Any skill other than "object_missing" or "movement" takes the presence branch.
            val mode = task.skill
            var observations: List<WatchReading> = emptyList()
            if (timestampMs - zoneState.lastSampleAt >= task.sampleIntervalMs) {
                zoneState.lastSampleAt = timestampMs
                if (mode == "object_missing") {
                    // A missing report needs the object to have been seen at least once. A restore
                    // reading is produced only after a missing report was made.
                    if (matches.isNotEmpty()) {
                        zoneState.hasSeenObject = true
                        zoneState.missingSince = null
                        if (zoneState.missingReported) {
                            zoneState.missingReported = false
                            zoneState.lastState = "present"
                            observations = listOf(
                                WatchReading(
                                    "object_restored",
                                    "present",
                                    null
                                )
                            )
                        }
                    } else if (zoneState.hasSeenObject) {
                        // missingSince is set on the first empty sample and kept until the object
                        // reappears.
                        val missingSince = zoneState.missingSince ?: run {
                            val currentTimestamp = timestampMs
                            zoneState.missingSince = currentTimestamp
                            currentTimestamp
                        }
                        if (!zoneState.missingReported) {
                            val missingSinceDuration = timestampMs - missingSince
                            // Missing is reported once per absence. For example, with a 5000 ms
                            // delay, missingSince 10000 and a frame at 15200, the reading carries
                            // 5.2 seconds.
                            if (missingSinceDuration >= delay) {
                                zoneState.missingReported = true
                                zoneState.lastState = "missing"
                                observations = listOf(
                                    WatchReading(
                                        "object_missing",
                                        "missing",
                                        missingSinceDuration / 1000.0
                                    )
                                )
                            }
                        }
                    }
                } else if (mode == "movement") {
                    var maxDelta = 0.0
                    for (point in matches) {
                        // The delta is the straight-line distance in normalized units, and the
                        // largest one across points is used. For example, a move from (0.40, 0.50)
                        // to (0.43, 0.54) gives 0.05, which is above the default 0.035.
                        val previousPoint = zoneState.positions.put(point.id, Pair(point.x, point.y))
                        if (previousPoint != null) {
                            maxDelta = Math.max(
                                maxDelta,
                                Math.hypot(point.x - previousPoint.first, point.y - previousPoint.second)
                            )
                        }
                    }
                    // Ids absent from this sample are dropped, so a returning id has no previous
                    // position and adds no delta.
                    zoneState.positions.keys.retainAll(matches.map { match -> match.id }.toSet())
                    if (maxDelta >= movementThreshold) {
                        zoneState.lastMotionAt = timestampMs
                    }
                    val movementState = if (maxDelta >= movementThreshold) {
                        "moving"
                    } else {
                        val lastMotion = zoneState.lastMotionAt
                        // The state stays "moving" for stoppedAfterMs after the last motion. A
                        // lastMotionAt of 0 counts as no motion yet.
                        if (lastMotion > 0L && timestampMs - lastMotion < stoppedAfterMs) {
                            "moving"
                        } else {
                            "stopped"
                        }
                    }
                    // The current state, its label, the timestamp, the report interval and
                    // maxDelta go to AlertThrottle.collectChanges, which returns this task's
                    // readings.
                    observations = AlertThrottle.collectChanges(
                        zoneState,
                        movementState,
                        "movement_state",
                        timestampMs,
                        reportIntervalMs,
                        maxDelta
                    )
                } else {
                    val presenceStatus = if (matches.isEmpty()) "absent" else "present"
                    observations = AlertThrottle.collectChanges(
                        zoneState,
                        presenceStatus,
                        "presence_state",
                        timestampMs,
                        reportIntervalMs,
                        null
                    )
                }
            }
            for (reading in observations) {
                // The monitor builds each watch event from the task, the reading and the parsed
                // config.
                accumulatedWatch.add(monitor.createStateEvent(task, reading, config))
            }
        }
        // Count events come before watch events in the single dispatched list.
        if (accumulated.isNotEmpty() || accumulatedWatch.isNotEmpty()) {
            var finalEvents = accumulated + accumulatedWatch
            monitor.dispatchEvents(finalEvents)
        }
    }
}
