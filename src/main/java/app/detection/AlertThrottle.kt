/*
 * Rate-limits reports per task: shouldEmit gates each trimmed value on its own timer, and
 * collectChanges reports a presence state when it changes or once the repeat interval has passed.
 */
package app.detection

import java.util.concurrent.ConcurrentHashMap

internal class AlertThrottle<T : Any> {
    /** Per-task state of the category that this store serves, keyed by task id. */
    val states = ConcurrentHashMap<String, T>()

    private val lastEmitTimes = ConcurrentHashMap<String, Long>()

    fun shouldEmit(taskId: String, value: String, now: Long, minIntervalMs: Long): Boolean {
        val cleaned = value.trim()
        if (cleaned.isEmpty()) return false
        // Joining task id and value gives each value its own timer; e.g. a last emit at 10000 with
        // interval 30000 blocks until 40000, when 30000 < 30000 is false.
        val key = "$taskId|$cleaned"
        val last = lastEmitTimes[key]
        if (last != null && now - last < minIntervalMs) return false
        lastEmitTimes[key] = now
        return true
    }

    companion object {
        fun collectChanges(
            presence: ObjectPresenceState,
            state: String,
            kind: String,
            now: Long,
            minIntervalMs: Long,
            value: Double?,
        ): List<WatchReading> {
            val changed = presence.lastState != state
            val dueToRepeat = now - presence.lastReportAt >= minIntervalMs
            // lastState is always updated, but lastReportAt only advances when a reading is
            // returned, so repeats are timed from the last report.
            presence.lastState = state
            if (!changed && !dueToRepeat) return emptyList()
            presence.lastReportAt = now
            return listOf(WatchReading(kind, state, value))
        }
    }
}
