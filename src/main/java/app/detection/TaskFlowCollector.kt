package app.detection

import androidx.room.coroutines.FlowUtil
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
        // Re-queries whenever the ai_tasks table changes.
        val tasksFlow = FlowUtil.createFlow(dao.db as EdgeDatabase_Impl, false, arrayOf("ai_tasks"), QueryResultMapper(5))
        // collectLatest favours the newest task list. This suspends until the flow ends or is
        // cancelled.
        tasksFlow.collectLatest { regions ->
            TaskSyncAction(service).invoke(regions)
        }
    }
}
