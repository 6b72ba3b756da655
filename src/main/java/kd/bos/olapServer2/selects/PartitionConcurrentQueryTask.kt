/*
 * Represents one partition's concurrent query task, identified by its index, adding a one-shot
 * check for whether a reader can take the task at once.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

internal class PartitionConcurrentQueryTask(val index: Int, subWorkspace: PartitionCubeWorkspace, isParallel: Boolean, query: Query, filter: Filter?, ignoreDimensionFields: IntArray = emptyIntArray)
    : ConcurrentQueryTask<PartitionCubeWorkspace>(subWorkspace, isParallel, query, filter, ignoreDimensionFields) {


    @Volatile
    private var _canQuickEnter = true
    fun canQuickEnter(): Boolean {
        // The check succeeds only if the task is open, still has data, no user holds it, and it
        // has not been granted before.
        if (!isClosed && !isNotMoreData && userCount <= 0 && _canQuickEnter) {
            if (cubeWorkspace.dataLock.notHasWriter()) {
                // Clearing the flag makes this method return true at most once per task.
                _canQuickEnter = false
                return true
            }
        }
        return false
    }
}
