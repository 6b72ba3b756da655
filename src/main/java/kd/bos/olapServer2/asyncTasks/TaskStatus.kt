/*
 * Lifecycle states set by CubeTask.invoke(): INIT, then RUNNING, then END.
 */
package kd.bos.olapServer2.asyncTasks

enum class TaskStatus {
    INIT,
    RUNNING,
    END
}
