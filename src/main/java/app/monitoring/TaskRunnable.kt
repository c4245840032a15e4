package app.monitoring

import app.detection.EdgeTask
import com.mitara.anywatch.edge.MonitoringService

/** Runs on the main thread: binds the camera analysis to the current task list. */
class TaskRunnable(
    private val tasks: List<EdgeTask>,
    private val service: MonitoringService
) : Runnable {
    override fun run() {
        service.bindAnalysis(tasks)
    }
}
