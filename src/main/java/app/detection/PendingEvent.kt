package app.detection

/**
 * Generated equality covers attempts too, so two copies differing only in retry count compare
 * unequal.
 */
data class PendingEvent(
    val eventUuid: String,
    val kind: String,
    val severity: String,
    val payloadJson: String,
    val occurredAt: String,
    val cameraId: String?,
    val taskId: String?,
    val attempts: Int,
)
