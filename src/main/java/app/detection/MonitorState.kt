/*
 * Mutable monitoring state holding sample and alert timestamps, a sample counter, an optional
 * baseline array and two flags.
 */
package app.detection

data class MonitorState(
    var lastSampleMs: Long = 0L,
    var lastAlertMs: Long = 0L,
    var sampleCount: Int = 0,
    var baseline: DoubleArray? = null,
    var anomalyActive: Boolean = false,
    var learned: Boolean = false,
) {
    /**
     * Uses contentToString so the baseline prints its elements, or null, instead of an array
     * identity.
     */
    override fun toString(): String =
        "State(lastSampleMs=$lastSampleMs, lastAlertMs=$lastAlertMs, sampleCount=$sampleCount, baseline=${baseline.contentToString()}" +
            ", anomalyActive=$anomalyActive, learned=$learned)"
}
