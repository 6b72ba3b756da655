/*
 * Kinds of cube task, shown by name in the task type column of task-center rows.
 */
package kd.bos.olapServer2.asyncTasks

enum class TaskType {
    /**
     * 增量结果集加载任务
     */
    DSCacheIncrement,
    /**
     * 全量结果集加载任务
     */
    DSCacheRebuild,
    /**
     * 沙盒bitmap更新任务
     */
    PartitionUpdateSandboxBitmap
}
