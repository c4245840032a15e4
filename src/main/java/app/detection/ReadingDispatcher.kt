package app.detection

import com.mitara.anywatch.edge.MonitoringService
import s1.g7
import s1.w8
import java.util.regex.Pattern

// Mode 0 handles a list of scanned barcodes, any other mode a recognized text block.
internal class ReadingDispatcher(
    private val readings: ArrayList<MonitorTask>,
    private val service: MonitoringService,
    private val windowStart: Long,
    private val mode: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val barcodes = value as List<i2.a_2>
                val events = ArrayList<DetectionEvent>()
                for (task in readings) {
                    val config = service.configOf(task)
                    val taskEvents = ArrayList<DetectionEvent>()
                    for (barcode in barcodes) {
                        val source = barcode.a
                        // Source type 28 is read as w8, all others as g7; a null raw value becomes
                        // an empty string, which the throttle drops.
                        val rawValue: String? = when (source.H) {
                            28 -> (source.I as w8).c
                            else -> (source.I as g7).b
                        }
                        val scanned = (rawValue ?: "").trim()
                        // Each task's config may override the 30 s repeat window.
                        val repeatAfterMs = config.optLong("repeat_after_ms", 30000L)
                        // All barcodes in a batch share windowStart, so one code seen twice in a
                        // batch emits once while repeat_after_ms is positive.
                        val event = if (!service.throttle.shouldEmit(task.id, scanned, windowStart, repeatAfterMs)) {
                            null
                        } else {
                            var format = barcode.a.m()
                            // Unknown or out-of-range formats are reported as -1
                            if (format > 4096 || format == 0) {
                                format = -1
                            }
                            service.buildEvent(task, "barcode_read", scanned, format.toString())
                        }
                        if (event != null) {
                            taskEvents.add(event)
                        }
                    }
                    events.addAll(taskEvents)
                }
                // Events from all tasks go out in a single report; nothing is sent when empty.
                if (events.isNotEmpty()) {
                    service.reportEvents(events)
                }
            }

            else -> {
                val text = value as r2.d_2
                val events = ArrayList<DetectionEvent>()
                for (task in readings) {
                    val reading: String
                    if (task.type == "digital_display") {
                        // Take the first number shown on the display
                        val matcher = Pattern.compile("[-+]?\\d+(?:[.,]\\d+)?").matcher(text.a)
                        // For "Temp -12,5 C" this gives "-12,5", with the comma kept; no number
                        // gives an empty reading that is never emitted.
                        reading = if (matcher.find(0)) matcher.group() else ""
                    } else {
                        // The 1000-character cap also bounds the throttle key built from this
                        // text.
                        reading = text.a.trim().take(1000)
                    }
                    val repeatAfterMs = service.configOf(task).optLong("repeat_after_ms", 30000L)
                    val event = if (!service.throttle.shouldEmit(task.id, reading, windowStart, repeatAfterMs)) {
                        null
                    } else {
                        service.buildEvent(
                            task,
                            if (task.type == "digital_display") "digital_display_read" else "text_read",
                            reading,
                            "text",
                        )
                    }
                    if (event != null) {
                        events.add(event)
                    }
                }
                if (events.isNotEmpty()) {
                    service.reportEvents(events)
                }
            }
        }
    }
}
