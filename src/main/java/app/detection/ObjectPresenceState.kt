/*
 * Holds mutable per-task presence state: sample, report and motion times, the last state, missing
 * tracking, a baseline luminance and positions keyed by Int.
 */
package app.detection

data class ObjectPresenceState(
    var lastSampleAt: Long = 0,
    var lastReportAt: Long = 0,
    var lastState: String? = null,
    var lastMotionAt: Long = 0,
    var hasSeenObject: Boolean = false,
    var missingSince: Long? = null,
    var missingReported: Boolean = false,
    var baselineLuminance: Double? = null,
    val positions: MutableMap<Int, Pair<Double, Double>> = mutableMapOf(),
) {
    /**
     * Labels the output TaskState, like LineCrossingState, and lists every field.
     */
    override fun toString(): String =
        "TaskState(lastSampleAt=$lastSampleAt, lastReportAt=$lastReportAt, lastState=$lastState, " +
            "lastMotionAt=$lastMotionAt, hasSeenObject=$hasSeenObject, missingSince=$missingSince, " +
            "missingReported=$missingReported, baselineLuminance=$baselineLuminance, positions=$positions)"
}
