/*
 * Lets a ds-cache rebuild treat one partition workspace as a cube workspace. Queries go to a
 * DSCacheRebuildQuerySession over the target partition with the collected origin values. Writes
 * are forwarded to the real workspace, but only with the cachePartition option. The row count
 * comes from the origin collection's per-partition snapshot. The transaction manager, the
 * partition collection, metadata updates and tid-map clearing throw NotSupportedException, while
 * gc and close do nothing.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.ICubeMetadataLock
import kd.bos.olapServer2.storages.ICubeMetadataStorage
import kd.bos.olapServer2.storages.ICubeWorkspaceProxy
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.IPartitionCubeWorkspaceCollection
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

class DSCacheRebuildCubeWorkspaceProxy(
    private val realCubeWorkspace: CubeWorkspace,
    private val targetSubCubeWorkspace: PartitionCubeWorkspace,
    private val originValues: CubeOriginValueCollection): ICubeWorkspaceProxy {



    /**
     * Each read builds a new storage object from the real metadata and its extendCube.
     */
    override val metadataStorage: ICubeMetadataStorage
        get() = DSCacheCubeMetadataStorage(realCubeWorkspace.metadata, realCubeWorkspace.metadataStorage.extendCube)


    override val transactionManager: TransactionManager
        get() = throw NotSupportedException()

    override fun createWriter(
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        transaction: WriteTransaction?,
        option: InputRowWriterOption,
    ): IInputRowWriter {
        // Any other option fails the require with IllegalArgumentException before the real
        // workspace is reached.
        require(option == InputRowWriterOption.cachePartition)
        return realCubeWorkspace.createWriter(strategy, transaction, option)
    }

    override fun createQuerySession(
        query: Query,
        isParallel: Boolean,
        ignoreDimensionFields: IntArray,
    ): IQuerySession {
        return DSCacheRebuildQuerySession(
            this.realCubeWorkspace.metadata,
            this.targetSubCubeWorkspace,
            query,
            isParallel,
            this.originValues,
            ignoreDimensionFields
        )
    }

    /**
     * Read from the snapshot taken in the origin collection under the target partition's id, not
     * from a live count.
     */
    override val rowCount: Long
        get() = originValues.partitionRowSizeSnapshot[this.targetSubCubeWorkspace.partitionItem.id]

    override fun gc(metadataLock: ICubeMetadataLock) {}

    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
        get() = throw NotSupportedException()

    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        throw NotSupportedException()
    }

    /**
     * A new snapshot is built on each read. It reports no credible pairs and marks only the target
     * partition as not credible.
     */
    override val dsCacheCredibleSnapshot: IDSCacheCredibleSnapshot
        get() {
            return DSCacheProxyCredibleSnapshot(this.targetSubCubeWorkspace)
        }

    override fun clearTidMap() {
        throw NotSupportedException()
    }

    override fun close() {}

    private class DSCacheProxyCredibleSnapshot(
        private val targetPartitionCubeWorkspace: PartitionCubeWorkspace,
    ) : IDSCacheCredibleSnapshot {
        override val crediblePartitionPairs: List<BaseCachePartitionPair>
            get() {
                return emptyList()
            }

        override val notCrediblePartitions: IntArray get() {
            return intArrayOf(this.targetPartitionCubeWorkspace.partitionItem.id)
        }
    }
}
