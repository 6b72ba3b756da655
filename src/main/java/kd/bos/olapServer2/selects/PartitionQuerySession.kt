/*
 * Turns a query over a partitioned cube into an array of per-partition tasks that readers claim
 * one by one. The constructor walks the partitions that match the query filter, keeps those whose
 * workspace has rows, and numbers them in order. Readers from createReader share this session and
 * step through the array by index with the two getNext methods, claiming a task through tryEnter;
 * close closes all tasks.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.QueryMatchPartitionRes
import kd.bos.olapServer2.storages.IPartitionCubeWorkspaceCollection
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

class PartitionQuerySession : IQuerySession {
    val cube: Cube

    val query: Query

    val isParallel: Boolean
    private val _cubeQueryPartitions: Array<PartitionConcurrentQueryTask>

    /**
     * Returns null when the collection has no workspace for the partition id, or when
     * excludeDynamicCalcResult is set and the partition is not a base partition.
     */
    private fun tryGetSubCubeWorkspace(subCubeWorkspaces: IPartitionCubeWorkspaceCollection<PartitionCubeWorkspace>, partitionId: Int): PartitionCubeWorkspace?
    {
        val subWorkspace = subCubeWorkspaces.tryGet(partitionId) ?: return null
        if (query.excludeDynamicCalcResult == true && !cube.isBasePartition(subWorkspace.partitionItem))
            return null
        return subWorkspace
    }



    constructor(cube: Cube,
                query: Query,
                subCubeWorkspaces: IPartitionCubeWorkspaceCollection<PartitionCubeWorkspace>,
                isParallel: Boolean,
                ignoreDimensionFields: IntArray = emptyIntArray) {
        this.cube = cube
        this.query = query
        this.isParallel = isParallel

        val matchPartitionQueryIterator = this.cube.partitionItems.createMatchPartitions(this.cube, this.query.filter)

        val bufList = mutableListOf<PartitionConcurrentQueryTask>()
        // Incremented only for tasks actually added, so task indices run from 0 to n-1 and match
        // array positions even when partitions are skipped.
        var index = 0
        while (matchPartitionQueryIterator.next()) {
            val subWorkspace = tryGetSubCubeWorkspace(subCubeWorkspaces, matchPartitionQueryIterator.current.partitionId)
            if (subWorkspace == null)
                continue

            val partitionFilter = matchPartitionQueryIterator.current.filter

            // Partitions with no rows get no task.
            if (subWorkspace!!.rowCount > 0L)
                bufList.add(PartitionConcurrentQueryTask(index++, subWorkspace!!, this.isParallel, this.query, partitionFilter, ignoreDimensionFields))
        }

        this._cubeQueryPartitions = bufList.toTypedArray<PartitionConcurrentQueryTask>()
    }

    /**
     * Scans from currentIndex + 1, so pass -1 to start at the first task; tasks that fail
     * canQuickEnter are skipped before tryEnter is tried, and null is returned past the end.
     */
    internal fun getNextCubeQueryPartitionOnFirstLoop(currentIndex: Int): PartitionConcurrentQueryTask? {
        var _current_index = currentIndex
        while (true)
        {
            ++_current_index
            if (_current_index >= _cubeQueryPartitions.size)
                return null

            val selectedPartition = _cubeQueryPartitions[_current_index]
            if (!selectedPartition.canQuickEnter() || !selectedPartition.tryEnter())
                continue
            return selectedPartition
        }
    }

    /**
     * Tries every later task with tryEnter alone; with three tasks and currentIndex 1, only index
     * 2 is tried before null is returned.
     */
    internal fun getNextCubeQueryPartition(currentIndex: Int): PartitionConcurrentQueryTask?
    {
        var _current_index = currentIndex
        while (true)
        {
            ++_current_index
            if (_current_index >= _cubeQueryPartitions.size)
                return null

            if (!_cubeQueryPartitions[_current_index].tryEnter())
                continue
            return _cubeQueryPartitions[_current_index]
        }
    }

    override fun createReader(): IQueryReader
    {
        return PartitionQueryReader(this)
    }

    override fun close() {
        _cubeQueryPartitions.forEach {
            item->item.close()
        }
    }
}
