/*
 * Stands in for a real cube workspace inside a sandbox: writers send rows to a SandboxInputRowList
 * instead of the real store, and query sessions are built over both the real workspace and that
 * list. Metadata comes from a SandboxCubeMetadataStorage seeded with the real workspace's metadata
 * and extended cube, and operations the sandbox does not handle throw. The proxy holds the
 * metadata lock passed in and releases it on close.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.io.IOException
import java.util.ArrayList

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.query.sandboxs.SandboxQuerySession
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
import kd.bos.olapServer2.storages.dynamicCalcAndStored.IDSCacheCredibleSnapshot
import kd.bos.olapServer2.storages.dynamicCalcAndStored.SandBoxDSCacheCredibleSnapshot
import kd.bos.olapServer2.storages.dynamicCalcAndStored.toIdArray
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

class SandboxCubeWorkspaceProxy(
    private val realCubeWorkspace: CubeWorkspace,
    private val tempPool: ByteBufferResourcePool,
    private val metadataLockInstance: Closeable
) : ICubeWorkspaceProxy {

    private val sandBoxList: SandboxInputRowList

    override val metadataStorage: ICubeMetadataStorage

    override val transactionManager: TransactionManager

    // Resources created so far are closed only if construction fails.
    init {
        // put returns the resource it registers, so each field is assigned and recorded in list in
        // one step; the TransactionManager is not registered.
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        try {
            sandBoxList = resources.put(SandboxInputRowList(realCubeWorkspace, tempPool))
            metadataStorage = resources.put(
                SandboxCubeMetadataStorage(
                    realCubeWorkspace.metadata,
                    realCubeWorkspace.metadataStorage.extendCube
                )
            )
            transactionManager = TransactionManager(0, realCubeWorkspace)
        } catch (ex: Throwable) {
            // Close failures are swallowed so that the original construction error is the one
            // rethrown.
            for (res in list) {
                try {
                    res.close()
                } catch (e: Throwable) {
                }
            }
            throw ex
        }
    }

    override fun createWriter(
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        transaction: WriteTransaction?,
        option: InputRowWriterOption
    ): IInputRowWriter {
        // Sandbox writes take no transaction: passing one throws IllegalArgumentException.
        require(transaction == null)
        return SandboxInputRowWriter(sandBoxList, realCubeWorkspace, strategy)
    }

    override fun createQuerySession(query: Query, isParallel: Boolean, ignoreDimensionFields: IntArray): IQuerySession {
        return SandboxQuerySession(
            query,
            realCubeWorkspace,
            isParallel,
            sandBoxList,
            ignoreDimensionFields
        )
    }

    /**
     * Counts only the rows held in the sandbox list.
     */
    override val rowCount: Long
        get() = sandBoxList.rowCount

    /**
     * Does nothing for a sandbox.
     */
    override fun gc(metadataLock: ICubeMetadataLock) {
    }

    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
        get() {
            throw SandboxUtils.notSupportedException("partitionWorkspaces")
        }

    /**
     * Adjusts the sandbox list to the new cube and keeps this same proxy instead of building a new
     * one.
     */
    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        sandBoxList.onMetadataUpdated(newMetadata)
        return this
    }

    /**
     * Rebuilt on every read from the real workspace's current base partition items.
     */
    override val dsCacheCredibleSnapshot: IDSCacheCredibleSnapshot get() {
        val cube = realCubeWorkspace.metadata
        return SandBoxDSCacheCredibleSnapshot(cube.basePartitionItems.toIdArray())
    }

    override fun clearTidMap() {
        throw NotSupportedException()
    }

    @Throws(IOException::class)
    override fun close() {
        // The sandbox list is closed first, then the metadata lock is released.
        sandBoxList.close()
        metadataLockInstance.close()
    }
}
