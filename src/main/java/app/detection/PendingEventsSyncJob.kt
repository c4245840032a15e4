package app.detection

import com.mitara.anywatch.edge.EdgeDatabase
import com.mitara.anywatch.edge.MonitoringService
import com.mitara.anywatch.edge.SyncWorker

/**
 * An empty list inserts nothing but still schedules the sync; every insert finishes before it.
 */
suspend fun pendingEventsSyncJob(service: MonitoringService, events: List<PendingEvent>) {
    val dao = EdgeDatabase.provider.getDatabase(service).eventDao()
    events.forEach { dao.insertPendingEvent(it) }
    // Schedule the sync of the stored events
    SyncWorker.schedule(service)
}
