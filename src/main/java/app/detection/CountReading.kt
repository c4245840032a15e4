/*
 * Holds one counting result: a kind, the visible count, an optional direction, and running in and
 * out totals.
 */
package app.detection

data class CountReading(val kind: String, val visibleCount: Int, val direction: String?, val inTotal: Int, val outTotal: Int)
