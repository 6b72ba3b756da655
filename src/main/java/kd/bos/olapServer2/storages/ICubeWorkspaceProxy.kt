/*
 * Front for one cube's data across its partitions: it hands out row writers and query sessions,
 * reports the row count, and exposes the metadata storage and transaction manager it works with.
 * Being Closeable, it must be closed when done. onMetadataUpdated returns a proxy for the new cube
 * version, which need not be this instance.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.dynamicCalcAndStored.IDSCacheCredibleSnapshot
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

interface ICubeWorkspaceProxy : Closeable {
    val metadataStorage: ICubeMetadataStorage
    val transactionManager: TransactionManager

    /**
     * Both strategy and transaction may be null.
     */
    fun createWriter(
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        transaction: WriteTransaction?,
        option: InputRowWriterOption
    ): IInputRowWriter

    //ignoreDimensionFields 在查询时不读取指定字段
    fun createQuerySession(query: Query, isParallel: Boolean, ignoreDimensionFields: IntArray = emptyIntArray): IQuerySession
    val rowCount: Long

    fun gc(metadataLock : ICubeMetadataLock)

    val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>

    /**
     * @param newMetadata metadata of new version
     */
    fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy

    val dsCacheCredibleSnapshot: IDSCacheCredibleSnapshot

    fun clearTidMap()
}
