/*
 * Watches the ai_tasks table through a Room flow and hands each emitted task list to a new
 * TaskSyncAction for the service. Collection runs until the calling coroutine is cancelled.
 */
package app.detection

import androidx.room.coroutines.createFlow
import androidx.sqlite.SQLiteConnection
import app.query.QueryResultMapper
import com.mitara.anywatch.edge.EdgeDatabase
import com.mitara.anywatch.edge.EdgeDatabase_Impl
import com.mitara.anywatch.edge.MonitoringService
import kotlinx.coroutines.flow.collectLatest

class TaskFlowCollector(
    private val service: MonitoringService
) {
    suspend fun collectTasks() {
        val dao = EdgeDatabase.provider.getDatabase(service).taskDao()
        // false means the query runs outside a transaction, and the flow re-queries whenever
        // ai_tasks changes.
        val tasksFlow = createFlow(dao.database as EdgeDatabase_Impl, false, arrayOf("ai_tasks"), QueryResultMapper(5) as (SQLiteConnection) -> List<EdgeTask>)
        tasksFlow.collectLatest { regions ->
            TaskSyncAction(service).invoke(regions)
        }
    }
}
