package app.detection

/** The centre of one detected object, normalised to 0..1, with its track id. */
data class TrackedPoint(val id: Int, val x: Double, val y: Double)
