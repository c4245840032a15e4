/*
 * Holds one watch result: a kind, a state string and an optional numeric value.
 */
package app.detection

data class WatchReading(val kind: String, val state: String, val value: Double?)
