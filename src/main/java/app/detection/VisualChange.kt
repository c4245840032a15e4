package app.detection

/** A change found by the learn analysis: its event type and the difference that caused it. */
data class VisualChange(val type: String, val score: Double)
