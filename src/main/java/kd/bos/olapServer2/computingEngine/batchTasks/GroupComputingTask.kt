/*
 * Runs an array of computing tasks as a single task, passing start, execution and close to each
 * member in array order, with all members sharing one resource container and context.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer

class GroupComputingTask(private val tasks: Array<ComputingTask>) : ComputingTask() {
    override fun onStarting() {
        for (task in tasks) {
            task.onStarting()
        }
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        for (task in tasks) {
            task.executeJob(res, ctx)
        }
    }

    override fun closeCore() {
        for (task in tasks) {
            task.close()
        }
    }
}
