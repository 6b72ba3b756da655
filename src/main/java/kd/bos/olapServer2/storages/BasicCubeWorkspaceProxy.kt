/*
 * Adapts one BasicCubeWorkspace to ICubeWorkspaceProxy for a cube that has a single workspace.
 * Writers, query sessions, gc, close, tid map clearing and metadata updates all go to that
 * workspace, which is built when the proxy is constructed. The partition collection exposes it as
 * the only partition, at position -1. The metadata storage forwards database calls to the given
 * database and sends metadata events to the workspace's own metadata storage.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.selects.BasicQuerySession
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.dynamicCalcAndStored.BasicDSCacheCredibleSnapshot
import kd.bos.olapServer2.storages.dynamicCalcAndStored.IDSCacheCredibleSnapshot
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

/**
The basic cube workspace proxy with only one workspace.
 *
 */
class BasicCubeWorkspaceProxy(
        private val owner: CubeWorkspace,
        metadataBase: IMetadataDatabase,
        path: String,
        override val transactionManager: TransactionManager) : ICubeWorkspaceProxy {

    /**
     * Built once, from the owner's metadata at the time the proxy is constructed. Later metadata
     * changes reach it only through onMetadataUpdated, which rebuilds its resource pool in place.
     */
    private val _realWorkspace: BasicCubeWorkspace = BasicCubeWorkspace(metadata, path, owner.healthReports)

    override val metadataStorage: ICubeMetadataStorage = BasicCubeMetadataStorage(metadataBase, _realWorkspace)

    private inline val metadata: Cube get() = owner.metadata

    override val rowCount get() = _realWorkspace.rowCount

    /**
     * Every partition lookup resolves to the single real workspace, and no further workspaces are
     * ever created.
     */
    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace> = BasicCubeWorkspaceCollection()

    override fun gc(metadataLock: ICubeMetadataLock) = _realWorkspace.gc(metadataLock)

    override fun close() = _realWorkspace.close()

    override fun createWriter(
            strategy: IAddOrUpdateStrategy<IMeasureValues>?,
            transaction: WriteTransaction?,
            option: InputRowWriterOption): IInputRowWriter {
        return BasicInputRowWriter(this.owner, _realWorkspace, transaction, strategy, option)
    }

    override fun createQuerySession(query: Query, isParallel: Boolean, ignoreDimensionFields: IntArray): IQuerySession {
        return BasicQuerySession(_realWorkspace, query, isParallel, ignoreDimensionFields)
    }


    /**
     * Returns this same proxy, so callers keep their reference while the real workspace replaces
     * its pool and metadata storage.
     */
    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        _realWorkspace.onMetadataUpdated(newMetadata)
        return this
    }

    /**
     * Always the same shared object, whatever the workspace's state.
     */
    override val dsCacheCredibleSnapshot: IDSCacheCredibleSnapshot get() {
        return BasicDSCacheCredibleSnapshot
    }

    override fun clearTidMap() = _realWorkspace.clearTidMap()

    /**
    The basic implementation of [IPartitionCubeWorkspaceCollection].
     *
     * The size of this collection is 1.
     *
     */
    private inner class BasicCubeWorkspaceCollection : IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace> {

        override val maxPartitionSize: Int = 1

        override fun iterator(): Iterator<AbstractCubeWorkspace> = listOf(_realWorkspace as AbstractCubeWorkspace).iterator()

        override fun getOrCreate(partitionPosition: Int): AbstractCubeWorkspace {
            // Any other position fails the require with IllegalArgumentException. The tryGet
            // method below returns null instead.
            require(partitionPosition == -1)
            return _realWorkspace
        }

        override fun getOrCreate(partitionKey: String): AbstractCubeWorkspace {
            require(partitionKey == "")
            return _realWorkspace
        }

        override fun tryGet(partitionPosition: Int): AbstractCubeWorkspace? = if (partitionPosition == -1) _realWorkspace else null
    }

    private class BasicCubeMetadataStorage(
            private val metaDatabase: IMetadataDatabase,
            private val _realCubeWorkspace: AbstractCubeWorkspace)
        : ICubeMetadataStorage, IMetadataDatabase by metaDatabase {

        override fun invokeEvent(event: MetadataEvent) {
            // The workspace's metadata storage is read on each event, so after onMetadataUpdated
            // swaps it, events go to the new storage.
            _realCubeWorkspace.metadataStorage.invokeEvent(this._realCubeWorkspace, event)
        }

    }
}
