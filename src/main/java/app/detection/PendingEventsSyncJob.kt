package app.detection

import com.google.android.gms.internal.mlkit_vision_internal_vkp.S7
import com.mitara.anywatch.edge.EdgeDatabase
import com.mitara.anywatch.edge.MonitoringService

/**
 * An empty list inserts nothing but still reaches the S7.a call; every insert finishes before it.
 */
suspend fun pendingEventsSyncJob(service: MonitoringService, events: List<PendingEvent>) {
    val dao = EdgeDatabase.provider.getDatabase(service).eventDao()
    events.forEach { dao.insertPendingEvent(it) }
    // Schedule the sync of the stored events
    S7.a(service)
}
