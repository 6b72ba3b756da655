/*
 * Marks the rows holding any dropped member of one dimension, in every workspace that has rows.
 * For each workspace it builds a query bitmap of the dropped members. Each word that bitmap yields
 * is ORed into the stored dropped-member bitmap. The row-valid bitmap is rewritten as that result
 * ORed with the valid-data bitmap. Both bitmaps are then flushed and the pool's data version is
 * incremented. Partitioned cubes run their workspaces on a thread pool; unpartitioned cubes use
 * their single workspace.
 */
package kd.bos.olapServer2.storages.rowValid

import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.common.DefaultThreadPoolExecutor
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapContainer
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.IndexIterator
import kd.bos.olapServer2.query.ValidValueIterator
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.BasicCubeWorkspace
import kd.bos.olapServer2.storages.CubeResourcePool
import kd.bos.olapServer2.storages.CubeWorkspace

//增量的删除称员
class MemberDropBitmapWriter(private val cubeWorkspace: CubeWorkspace, private val dimension: Dimension, private val dropMembers : Array<Member>)
{
    fun setBitmap()
    {
        val cube = cubeWorkspace.metadata
        val enablePartition = cube.enabledPartition
        if (enablePartition)
        {
            partitionSetBitmap()
        }
        else
        {
            // Without partitioning, only the first workspace is used, and anything other than a
            // BasicCubeWorkspace is rejected.
            val workspace = cubeWorkspace.partitionWorkspacesWithOutCache.iterator().next()
            if (workspace is BasicCubeWorkspace)
            {
                basicSetBitmap(workspace)
            }
            else
            {
                throw IllegalArgumentException("error,must be BasicCubeWorkspace.")
            }
        }
    }

    private fun basicSetBitmap(basicCubeWorkspace: BasicCubeWorkspace)
    {
        // Empty workspaces are skipped because AutoMergeMutableBitmapX requires rowCount > 0.
        if (basicCubeWorkspace.rowCount == 0L)
            return

        setBitmap(basicCubeWorkspace)
    }

    private fun getDropMemberQueryBitmap(pool : CubeResourcePool): IQueryBitmap
    {
        return pool.dataStorage.createQueryBitmap(dimension, dropMembers, pool.splitCount, pool.rowCount)
    }

    private fun partitionSetBitmap()
    {
        DefaultThreadPoolExecutor("MemberDeleteBitmapWriter").use {
            threadPool->
            cubeWorkspace.partitionWorkspacesWithOutCache.forEach {
                // Same zero-row guard as the unpartitioned path, applied before a task is
                // submitted.
                if (it.rowCount == 0L)
                    return@forEach

                threadPool.submit {
                    setBitmap(it)
                }
            }
        }
    }

    private fun setBitmap(workspace: AbstractCubeWorkspace)
    {
        val rowCount = workspace.rowCount
        val resourcePool = workspace.resourcePool
        val droppingQueryBitmap = getDropMemberQueryBitmap(resourcePool)
        droppingQueryBitmap.run{
            // Nothing is written or versioned when afterValueIsZero(0) holds for the
            // dropped-member query.
            if (afterValueIsZero(0))
                return
        }
        val rowValidBitmaps = resourcePool.dataStorage.rowValidBitmaps
        // The dropped-member UUID is opened twice: as a query view to read the existing words and
        // as a mutable bitmap to write the merged ones.
        val droppedMemberBitmap = rowValidBitmaps.createQueryMutableBitmap(MutableBitmapContainer.DROPPED_MEMBER_UUID)
        val droppedResultBitmap = rowValidBitmaps.createMutableBitmap(MutableBitmapContainer.DROPPED_MEMBER_UUID)
        val validDataBitmap = rowValidBitmaps.createQueryMutableBitmap(MutableBitmapContainer.VALID_DATA_RULE_UUID)
        val rowValidBitmap = rowValidBitmaps.createMutableBitmap(MutableBitmapContainer.ROW_VALID_UUID)
        // main gets the merged dropped words; target, the row-valid bitmap, gets them ORed with
        // the valid-data words.
        val rowValidMergeBitmap = AutoMergeMutableBitmapX(rowCount, droppedResultBitmap, arrayOf(validDataBitmap), rowValidBitmap)
        val indexScanner = droppingQueryBitmap.indexScanner
        val longCount = rowCount.bitCountToLongCount()
        // Limits the scan to word indexes 0 until longCount of this workspace.
        val index = IndexIterator(indexScanner, 0, longCount)
        val validValueItr = ValidValueIterator(droppingQueryBitmap, index)
        while (validValueItr.next())
        {
            val idx = validValueItr.index
            val value = validValueItr.value
            // Example: stored dropped word 0b0001 and query word 0b0100 give 0b0101 in the dropped
            // bitmap.
            rowValidMergeBitmap.set(idx, droppedMemberBitmap[idx] or value)
        }
        rowValidMergeBitmap.flush()
        // Incremented only after both bitmaps have been flushed.
        workspace.resourcePool.dataVersion++
    }
}
