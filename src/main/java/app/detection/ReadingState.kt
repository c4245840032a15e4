/*
 * Mutable per-task reading state with the last sample and report times plus the last value and
 * state label.
 */
package app.detection

data class ReadingState(
    var lastSampleAt: Long = 0L,
    var lastReportAt: Long = 0L,
    var lastValue: Double? = null,
    var lastState: String? = null,
) {
    override fun toString(): String =
        "State(lastSampleAt=$lastSampleAt, lastReportAt=$lastReportAt, lastValue=$lastValue, lastState=$lastState)"
}
