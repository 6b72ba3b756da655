/*
 * One row of the task-center tree: id and pid link task rows to partition header rows, which have
 * pid 0.
 */
package kd.bos.olapServer2.asyncTasks

class CubeTaskCenterVO(
    val taskName: String,
    val taskType: String,
    val waitTime: Long,
    val executeTime: Long,
    val taskStatus: String,
    val taskId: Long,
    val partitionId: Int,
    val id: Int,
    val pid: Int,
    val isParent: Boolean
)
