package app.detection

import com.mitara.anywatch.edge.MonitoringService

internal class RoomCallback(
    private val callback: () -> Unit,
    private val mode: Int,
) : z1.b_2 {
    override fun a(context: z1.i_2) {
        // Every mode runs the same callback.
        when (mode) {
            0 -> callback()
            1 -> callback()
            else -> callback()
        }
    }
}
