/*
 * Holds one frame's per-pixel luma with frame-wide luminance and colour averages.
 */
package app.detection

data class FrameSample(
    val width: Int,
    val height: Int,
    val luma: DoubleArray,
    val luminance: Double,
    val red: Double,
    val green: Double,
    val blue: Double,
) {
    /**
     * Reads row-major luma at index y * width + x and clamps out-of-range coordinates to the edge;
     * on width 10, x = -3 reads column 0. Width and height must be at least 1.
     */
    fun lumaAt(x: Int, y: Int): Double {
        val clampedX = x.coerceIn(0, width - 1)
        val clampedY = y.coerceIn(0, height - 1)
        return luma[clampedY * width + clampedX]
    }
}
