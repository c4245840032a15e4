package app.detection

import com.google.android.gms.internal.mlkit_vision_internal_vkp.s5

/**
 * Generated equals compares the luma array by reference, not by contents.
 */
data class FrameSample(
    val width: Int,
    val height: Int,
    val luma: DoubleArray,
    val luminance: Double,
    val red: Double,
    val green: Double,
    val blue: Double,
) {
    fun lumaAt(x: Int, y: Int): Double {
        val clampedX = s5.b(x, 0, width - 1)
        val clampedY = s5.b(y, 0, height - 1)
        // Row-major: with width 4, x=1, y=2 reads index 9.
        return luma[clampedY * width + clampedX]
    }
}
