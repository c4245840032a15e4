package app.model

import java.util.concurrent.ConcurrentHashMap

/** Per-task frame-analysis state, keyed by task id and pruned when the task list changes. */
class ChangeTracker {
    val stateByTask = ConcurrentHashMap<String, Any>()
    val trackByTask = ConcurrentHashMap<String, Any>()
    val resultByTask = ConcurrentHashMap<String, Any>()
}
