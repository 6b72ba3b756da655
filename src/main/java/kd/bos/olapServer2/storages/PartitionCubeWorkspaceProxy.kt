/*
 * Routes a partitioned cube's workspace operations to its per-partition workspaces. Writers, query
 * sessions and DS cache snapshots are built over one shared PartitionCubeWorkspaceCollection.
 * rowCount, gc, clearTidMap and close walk only the partition workspaces that are currently
 * loaded. onMetadataUpdated never mutates this proxy in place. It returns a new proxy that either
 * updates the existing workspaces and shares their slot array, or rescans the partitions when the
 * set of partition items has changed.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.PartitionQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.dynamicCalcAndStored.IDSCacheCredibleSnapshot
import kd.bos.olapServer2.storages.dynamicCalcAndStored.PartitionDSCacheCredibleSnapshot
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

class PartitionCubeWorkspaceProxy : ICubeWorkspaceProxy {
    /**
     * 拥有者
     */
    private val _owner: CubeWorkspace

    /**
     * 元数据存储
     */
    private val _metadataStorage: PartitionCubeMetadataStorage

    /**
     * 子分区
     */
    private val _subCubeWorkspaces: PartitionCubeWorkspaceCollection

    /**
     * 事务管理器
     */
    private val _tranManager: TransactionManager

    /**
     * Used by onMetadataUpdated to wrap a prepared collection. Each call builds a fresh
     * PartitionCubeMetadataStorage over that collection.
     */
    private constructor(
        owner: CubeWorkspace,
        metadataBase: IMetadataDatabase,
        subCubeWorkspaces: PartitionCubeWorkspaceCollection,
        tranManager: TransactionManager
    ) {
        this._owner = owner
        this._metadataStorage = PartitionCubeMetadataStorage(metadataBase, subCubeWorkspaces)
        this._subCubeWorkspaces = subCubeWorkspaces
        this._tranManager = tranManager
    }

    /**
     * Loads partitions from the folder using the owner's current metadata and health reports.
     */
    constructor(
        owner: CubeWorkspace,
        metadataBase: IMetadataDatabase,
        path: String,
        transactionManager: TransactionManager
    ) : this(
        owner,
        metadataBase,
        PartitionCubeWorkspaceCollection(owner.metadata, path, owner.healthReports),
        transactionManager
    ) {
    }

    override val metadataStorage: ICubeMetadataStorage
        get() = _metadataStorage

    override val transactionManager: TransactionManager
        get() = _tranManager

    override fun createWriter(
        strategy: IAddOrUpdateStrategy<IMeasureValues>?, transaction: WriteTransaction?, option: InputRowWriterOption
    ): IInputRowWriter {
        return PartitionInputRowWriter(_owner, transaction, strategy, _subCubeWorkspaces, option)
    }

    override fun createQuerySession(
        query: Query, isParallel: Boolean, ignoreDimensionFields: IntArray
    ): IQuerySession {
        return PartitionQuerySession(_owner.metadata, query, _subCubeWorkspaces, isParallel, ignoreDimensionFields)
    }

    /**
     * Adds only loaded partitions that the owner's metadata reports as base partitions. For
     * example, a base partition with 10 rows and a non-base one with 4 rows give 10.
     */
    override val rowCount: Long get() {
        var count: Long = 0

        for (workspace in _subCubeWorkspaces) {
            if (_owner.metadata.isBasePartition(workspace.partitionItem)) {
                count += workspace.rowCount
            }
        }

        return count
    }

    override fun gc(metadataLock: ICubeMetadataLock) {
        // Partitions that were never loaded are skipped, because iteration yields only filled
        // slots.
        _subCubeWorkspaces.forEach { workspace -> workspace.gc(metadataLock) }
    }

    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        // Compares the new partition items with those of the cube the current collection was built
        // for.
        if (newMetadata.partitionItems
                .equalsCollection(_subCubeWorkspaces.cube.partitionItems)
        ) {
            _subCubeWorkspaces.forEach { workspace ->
                val partitionItem = newMetadata.partitionItems.get(
                    workspace.partitionItem.key
                )
                // Each workspace is updated in place, so the same objects serve the returned proxy
                // through the shared slot array.
                workspace.onMetadataUpdated(newMetadata.getPartitionCubeMetadata(partitionItem), partitionItem)
            }
            //还是用原来的子workspace集合
            return PartitionCubeWorkspaceProxy(
                _owner, _metadataStorage.metaDatabase,
                _subCubeWorkspaces.clone(newMetadata, false),
                _tranManager
            )
        }

        // The partition set differs, so the folder is rescanned. Matching workspaces are reused
        // and the rest are closed inside clone.
        val newSubCubeWorkspaces = _subCubeWorkspaces.clone(newMetadata, true)
        return PartitionCubeWorkspaceProxy(_owner, _metadataStorage.metaDatabase, newSubCubeWorkspaces, _tranManager)
    }

    override val dsCacheCredibleSnapshot: IDSCacheCredibleSnapshot get() {
        return PartitionDSCacheCredibleSnapshot(_owner.metadata, _subCubeWorkspaces)
    }

    override fun clearTidMap() {
        _subCubeWorkspaces.forEach { workspace -> workspace.clearTidMap() }
    }

    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace> get() {
        // Exposes the same collection object under the more general workspace type.
        return _subCubeWorkspaces as IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
    }

    override fun close() {
        // Clones made without a rescan share these workspaces, so closing here also closes the
        // ones they hold.
        _subCubeWorkspaces.forEach { workspace -> workspace.close() }
    }
}
