/*
 * Holds mutable per-task line-crossing state: sample and report times, the last visible count, in
 * and out totals, and three maps keyed by Int.
 */
package app.detection

data class LineCrossingState(
    var lastSampleAt: Long = 0,
    var lastReportAt: Long = 0,
    var lastVisibleCount: Int? = null,
    var inTotal: Int = 0,
    var outTotal: Int = 0,
    val sides: MutableMap<Int, Boolean> = mutableMapOf(),
    val lastSeenAt: MutableMap<Int, Long> = mutableMapOf(),
    val lastCrossingAt: MutableMap<Int, Long> = mutableMapOf(),
) {
    /**
     * Replaces the generated text so that it starts with the label TaskState, but it still lists
     * every field.
     */
    override fun toString(): String =
        "TaskState(lastSampleAt=$lastSampleAt, lastReportAt=$lastReportAt, lastVisibleCount=$lastVisibleCount, " +
            "inTotal=$inTotal, outTotal=$outTotal, sides=$sides, lastSeenAt=$lastSeenAt, lastCrossingAt=$lastCrossingAt)"
}
