/*
 * Applies a fresh task list to the service. It stores the list, prunes the per-task tracking maps
 * and the per-category state stores down to tasks still present, and restores learned baselines
 * from preferences. It then posts a TaskRunnable to the main thread. Each category store keeps
 * only ids whose task has that category, so a task whose category changes loses its old state
 * there.
 */
package app.detection

import androidx.core.content.ContextCompat
import app.monitoring.TaskRunnable
import com.mitara.anywatch.edge.MonitoringService

class TaskSyncAction(
    private val service: MonitoringService
) {
    fun invoke(regions: List<EdgeTask>) {
        service.regions = regions
        
        val activeIds = regions.map { it.id }.toSet()
        
        // keys is a live view, so retainAll deletes the map entries of tasks that are gone.
        service.changeTracker.stateByTask.keys.retainAll(activeIds)
        service.changeTracker.trackByTask.keys.retainAll(activeIds)
        service.changeTracker.resultByTask.keys.retainAll(activeIds)
        service.countStateStore.states.keys.retainAll(regions.filter { it.category == "count" }.map { it.id }.toSet())
        service.zoneStateStore.states.keys.retainAll(regions.filter { it.category == "watch" }.map { it.id }.toSet())
        val readIds = regions.filter { it.category == "read" }.map { it.id }.toSet()
        service.readStateStore.states.keys.removeAll { it !in readIds }
        service.trendStateStore.states.keys.retainAll(regions.filter { it.category == "measure" }.map { it.id }.toSet())
        service.visualStateStore.states.keys.retainAll(regions.filter { it.category == "learn" }.map { it.id }.toSet())
        
        val learnIds = regions.filter { it.category == "learn" }.map { it.id }.toSet()
        learnIds.forEach { id ->
            val signature = service.preferencesLazy.value.preferences.getString("learn_$id", null)
            signature?.let {
                // Unparseable parts are dropped, so "1.5,x,2" gives [1.5, 2.0]; an empty result
                // leaves the store entry unset.
                val values = it.split(',').mapNotNull { v -> v.toDoubleOrNull() }.toDoubleArray()
                if (values.isNotEmpty()) {
                    service.visualStateStore.states[id] = MonitorState(sampleCount = Int.MAX_VALUE, baseline = values, learned = true)
                }
            }
        }
        
        service.taskStates.keys.retainAll(activeIds)
        
        val task = TaskRunnable(regions, service)
        ContextCompat.getMainExecutor(service).execute(task)
    }
}
