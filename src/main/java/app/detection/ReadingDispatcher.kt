/*
 * Turns ML Kit scan results into events for each task. Each reading is cleaned and passed through
 * the service's readStateStore throttle, using the task's repeat_after_ms (30000 ms by default)
 * and windowStart as the time. All surviving events are sent in one dispatchEvents call.
 */
package app.detection

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.text.Text
import com.mitara.anywatch.edge.MonitoringService
import java.util.regex.Pattern

// Mode 0 handles a list of scanned barcodes, any other mode a recognized text block.
internal class ReadingDispatcher(
    private val readings: ArrayList<EdgeTask>,
    private val service: MonitoringService,
    private val windowStart: Long,
    private val mode: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val barcodes = value as List<Barcode>
                val events = ArrayList<PendingEvent>()
                for (task in readings) {
                    val config = service.parseConfig(task)
                    val taskEvents = ArrayList<PendingEvent>()
                    for (barcode in barcodes) {
                        // A null raw value becomes
                        // an empty string, which the throttle drops.
                        val rawValue: String? = barcode.rawValue
                        val scanned = (rawValue ?: "").trim()
                        // Every barcode in one call shares windowStart, so a value repeated within
                        // the batch is dropped: its gap is 0, below any positive interval.
                        val repeatAfterMs = config.optLong("repeat_after_ms", 30000L)
                        val event = if (!service.readStateStore.shouldEmit(task.id, scanned, windowStart, repeatAfterMs)) {
                            null
                        } else {
                            var format = barcode.format
                            // Unknown or out-of-range formats are reported as -1
                            if (format > 4096 || format == 0) {
                                format = -1
                            }
                            service.createEvent(task, "barcode_read", scanned, format.toString())
                        }
                        if (event != null) {
                            taskEvents.add(event)
                        }
                    }
                    // Events are collected per task first, so output order follows task order,
                    // then barcode order.
                    events.addAll(taskEvents)
                }
                if (events.isNotEmpty()) {
                    service.dispatchEvents(events)
                }
            }

            else -> {
                val text = value as Text
                val events = ArrayList<PendingEvent>()
                for (task in readings) {
                    val reading: String
                    if (task.skill == "digital_display") {
                        // Take the first number shown on the display
                        val matcher = Pattern.compile("[-+]?\\d+(?:[.,]\\d+)?").matcher(text.text)
                        // find(0) resets the matcher and searches from the start; e.g. "Temp 23,5
                        // C" yields "23,5", and text with no number yields an empty reading, which
                        // the throttle rejects.
                        reading = if (matcher.find(0)) matcher.group() else ""
                    } else {
                        // Other skills report the whole trimmed text, capped at 1000 characters.
                        reading = text.text.trim().take(1000)
                    }
                    val repeatAfterMs = service.parseConfig(task).optLong("repeat_after_ms", 30000L)
                    // Each task has its own throttle key, so the same text can produce one event
                    // per task.
                    val event = if (!service.readStateStore.shouldEmit(task.id, reading, windowStart, repeatAfterMs)) {
                        null
                    } else {
                        service.createEvent(
                            task,
                            if (task.skill == "digital_display") "digital_display_read" else "text_read",
                            reading,
                            "text",
                        )
                    }
                    if (event != null) {
                        events.add(event)
                    }
                }
                if (events.isNotEmpty()) {
                    service.dispatchEvents(events)
                }
            }
        }
    }
}
