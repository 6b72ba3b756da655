/*
 * Builds a snapshot of a workspace's task center as a flat, sorted tree list for charting. The
 * constructor copies the center's last error message. It then walks the cube-level queue and each
 * non-empty partition queue, turning every task into a child row whose pid is its partition's
 * header id. One header row per partition seen is appended afterwards with pid 0, and sorting by
 * pid then id places the headers ahead of their grouped children.
 */
package kd.bos.olapServer2.asyncTasks

import java.util.concurrent.ConcurrentLinkedQueue

import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItemCollection
import kd.bos.olapServer2.metadata.partitions.IPartitionItemCollection
import kd.bos.olapServer2.storages.CubeWorkspace

class CubeTaskChartData(cubeWorkspace: CubeWorkspace) {

    var data: MutableList<CubeTaskCenterVO> = ArrayList()

    var isError: Boolean = false
    var errorMsg: String? = null

    init {
        val metadata = cubeWorkspace.metadata
        val partitionItems = metadata.partitionItems

        val cubeTaskCenter = cubeWorkspace.taskCenter
        val cubeLevelTasks = cubeTaskCenter.cubeLevelTasks
        val partitionLevelTasks = cubeTaskCenter.partitionLevelTasks
        val lastError = cubeTaskCenter.lastError
        if (lastError != null) {
            isError = true
            errorMsg = lastError.message
        }

        data = convertTasksToVo(cubeLevelTasks, partitionLevelTasks, partitionItems)

    }

    private fun convertTasksToVo(
        cubeLevelTasks: ConcurrentLinkedQueue<CubeTask>,
        partitionLevelTasks: Array<ConcurrentLinkedQueue<CubeTask>?>,
        partitionItems: IPartitionItemCollection
    ): MutableList<CubeTaskCenterVO> {
        val result = ArrayList<CubeTaskCenterVO>()
        // Maps each partition id to its header row id in first-seen order; header ids count up
        // from 1.
        val partition2rootTask = LinkedHashMap<Int, Int>()
        var rootSeq = 1;
        // Child ids start at partitionItems.size + 10 so they stay apart from header ids, e.g.
        // with 3 partition items child ids start at 13 while header ids count from 1.
        var taskSeq = partitionItems.size + 10; // 默认前面已有partitionItems.size条数据
        val cur = System.currentTimeMillis()
        if (!cubeLevelTasks.isEmpty()) {
            val seq = encapsulate(cubeLevelTasks, partition2rootTask, rootSeq, taskSeq, result, cur)
            rootSeq = seq.first
            taskSeq = seq.second
        }
        // Null or empty slots are skipped; both counters carry across queues so ids stay unique.
        for (queue: ConcurrentLinkedQueue<CubeTask>? in partitionLevelTasks) {
            if (queue.isNullOrEmpty()) continue;
            val seq = encapsulate(queue, partition2rootTask, rootSeq, taskSeq, result, cur)
            rootSeq = seq.first
            taskSeq = seq.second
        }
        // 添加子任务队列头结点
        if (partition2rootTask.isNotEmpty()) {
            for ((k, v) in partition2rootTask) {
                // Header row: empty type and status, times -1, taskId -97, and pid 0 to mark it as
                // a root.
                val parent = CubeTaskCenterVO(
                    convertPartitionIdToName(partitionItems, k),
                    "",
                    -1,
                    -1,
                    "",
                    -97,
                    k,
                    v,
                    0,
                    true
                )
                result.add(parent)
            }
        }
        // Every header (pid 0) sorts first, then children grouped by header id in creation order.
        result.sortWith(compareBy<CubeTaskCenterVO> { it.pid }.thenBy { it.id })
        return result
    }

    /**
     * Ints are passed by value, so the advanced (rootSeq, taskSeq) counters are returned as a Pair
     * for the caller to carry forward.
     */
    private fun encapsulate(
        tasks: ConcurrentLinkedQueue<CubeTask>,
        partition2rootTask: MutableMap<Int, Int>,
        rootSeq: Int,
        taskSeq: Int,
        dataCenter: MutableList<CubeTaskCenterVO>,
        cur: Long
    ): Pair<Int, Int> {
        var tmpRootSeq = rootSeq;
        var tmpTaskSeq = taskSeq;


        for (it: CubeTask in tasks) {
            // Wait time is measured from enterQueueTime, so a task that was never queued fails
            // here.
            require(it.enterQueueTime != -1L)

            val pid = it.partitionId
            // 可能存在同一个分区多个任务
            val pStartId = partition2rootTask[pid] ?: let {
                partition2rootTask[pid] = tmpRootSeq
                tmpRootSeq++
            }
            // Wait runs from queueing to start, or to now if not started; execute is -1 if not
            // started, start-to-now while running, else start-to-end, e.g. queued 100, started
            // 150, not ended, now 400 gives wait 50 and execute 250.
            val task = CubeTaskCenterVO(
                it.taskName,
                it.type.name,
                if (it.startExecuteTime == -1L) cur - it.enterQueueTime else it.startExecuteTime - it.enterQueueTime,
                if (it.startExecuteTime == -1L) -1 else if (it.endTime == -1L) cur - it.startExecuteTime else it.endTime - it.startExecuteTime,
                if (it.isCancel) "CANCEL" else it.status.name,
                it.taskId,
                it.partitionId,
                tmpTaskSeq++,
                pStartId,
                false
            )
            dataCenter.add(task)
        }
        return Pair(tmpRootSeq, tmpTaskSeq)
    }

    private fun convertPartitionIdToName(partitionItems: IPartitionItemCollection, partitionId: Int): String {
        // With an EmptyPartitionItemCollection every header is named Task_Base; otherwise the
        // item's key at that partition id is used.
        val name = if (partitionItems is EmptyPartitionItemCollection) "Base" else partitionItems[partitionId].key
        return "Task_$name"
    }
}
