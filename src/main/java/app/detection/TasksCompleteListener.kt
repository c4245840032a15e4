/*
 * Lets a plain callback serve as the completion listener of a gms Task whose result is a list of
 * tasks. The callback runs on completion whatever the outcome, and the task itself is not read.
 */
package app.detection

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class TasksCompleteListener(
    private val callback: () -> Unit,
    private val mode: Int,
) : OnCompleteListener<List<Task<*>>> {
    override fun onComplete(task: Task<List<Task<*>>>) {
        // Every mode runs the same callback.
        when (mode) {
            0 -> callback()
            1 -> callback()
            else -> callback()
        }
    }
}
