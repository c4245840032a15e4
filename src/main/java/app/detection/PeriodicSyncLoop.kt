/*
 * Waits two minutes, then schedules a sync for the service, and repeats until the scope's Job is
 * found inactive at the top of an iteration.
 */
package app.detection

import com.mitara.anywatch.edge.MonitoringService
import com.mitara.anywatch.edge.SyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class PeriodicSyncLoop(
    private val service: MonitoringService
) {
    suspend fun run(scope: CoroutineScope) {
        while (true) {
            // With no Job in the scope this check never ends the loop, and only cancellation of
            // the calling coroutine stops it.
            val job = scope.coroutineContext[Job]
            if (job != null && !job.isActive) {
                break
            }
            delay(120000L)
            SyncWorker.schedule(service)
        }
    }
}
