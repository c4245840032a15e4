/*
 * Immutable numeric reading of one kind with an optional state label.
 */
package app.detection

data class MeasureReading(
    val kind: String,
    val value: Double,
    val state: String?,
)
