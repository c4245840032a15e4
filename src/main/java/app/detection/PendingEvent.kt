/*
 * Describes one stored event waiting for sync, with its optional camera and task IDs and its
 * attempt count.
 */
package app.detection

data class PendingEvent(
    @JvmField val eventUuid: String,
    @JvmField val kind: String,
    @JvmField val severity: String,
    @JvmField val payloadJson: String,
    @JvmField val occurredAt: String,
    @JvmField val cameraId: String?,
    @JvmField val taskId: String?,
    @JvmField val attempts: Int,
)
