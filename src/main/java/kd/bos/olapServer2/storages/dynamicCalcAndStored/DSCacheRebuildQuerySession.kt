/*
 * Builds a query session that sees only one partition's workspace, and hands out readers that go
 * through DSCacheRebuildQueryReader. The init block fills a partition array with a single slot,
 * wraps it in a PartitionCubeWorkspaceCollection and creates a PartitionQuerySession on it. It
 * also forces the query to include the row index field, which the wrapping reader needs.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.PartitionQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspaceCollection

// 用在重建数据源缓存
class DSCacheRebuildQuerySession(private val cube: Cube,
                                 private val partitionCubeWorkspace: PartitionCubeWorkspace, // 部分有数据源缓存的分区
                                 query: Query,
                                 isParallel: Boolean,
                                 private val originValues: CubeOriginValueCollection,
                                 ignoreDimensionFields: IntArray = emptyIntArray) : IQuerySession {
    private val subCubeWorkspaces: PartitionCubeWorkspaceCollection
    private val sourceQuerySession: IQuerySession

    /**
     * Each call opens a new source reader from the partition session and wraps it, so closing a
     * reader closes only its own source reader.
     */
    override fun createReader(): IQueryReader { // 重建DS时，客户端的查询需要经过母版操作
        return DSCacheRebuildQueryReader(sourceQuerySession.createReader(), this.originValues, cube.measures)
    }

    override fun close() {
        sourceQuerySession.close()
    }

    init {
        // The array is indexed by partition item id and only this workspace's slot is filled. For
        // example, with 4 partitions and id 2 it holds [null, null, ws, null], so the query
        // reaches just that partition.
        val items = arrayOfNulls<PartitionCubeWorkspace>(cube.partitionItems.size)
        items[partitionCubeWorkspace.partitionItem.id] = partitionCubeWorkspace
        subCubeWorkspaces = PartitionCubeWorkspaceCollection(cube, "https://error", items, partitionCubeWorkspace.healthReports)
        sourceQuerySession = PartitionQuerySession(cube, query, subCubeWorkspaces, isParallel, ignoreDimensionFields)

        // DSCacheRebuildQueryReader casts the "__rowIndex__" field and fails without it, so the
        // flag is forced on.
        if (!query.includeRowIndexField) { // 是否包含索引
            query.includeRowIndexField = true
        }
    }
}
