package app.detection

data class MonitorState(
    var lastSampleAt: Long = 0L,
    var lastAlertAt: Long = 0L,
    var samples: Int = 0,
    var baseline: DoubleArray? = null,
    var anomalous: Boolean = false,
    var readyReported: Boolean = false,
) {
    /**
     * Overridden so the baseline array prints its contents instead of an identity hash.
     */
    override fun toString(): String =
        "State(lastSampleAt=$lastSampleAt, lastAlertAt=$lastAlertAt, samples=$samples, baseline=${baseline.contentToString()}" +
            ", anomalous=$anomalous, readyReported=$readyReported)"
}
