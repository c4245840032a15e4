package app.detection

/**
 * Equality covers version and configJson; any edit gives an unequal task.
 */
data class EdgeTask(
    val id: String,
    val cameraId: String,
    val name: String,
    val category: String,
    val skill: String,
    val roiJson: String,
    val configJson: String,
    val sampleIntervalMs: Long,
    val enabled: Boolean,
    val version: Int,
)
