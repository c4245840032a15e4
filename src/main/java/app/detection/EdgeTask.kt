/*
 * Describes one camera task: its skill, its ROI and config as JSON strings, its sample interval,
 * enabled flag and version.
 */
package app.detection

data class EdgeTask(
    @JvmField val id: String,
    @JvmField val cameraId: String,
    @JvmField val name: String,
    @JvmField val category: String,
    @JvmField val skill: String,
    @JvmField val roiJson: String,
    @JvmField val configJson: String,
    @JvmField val sampleIntervalMs: Long,
    @JvmField val enabled: Boolean,
    @JvmField val version: Int,
)
