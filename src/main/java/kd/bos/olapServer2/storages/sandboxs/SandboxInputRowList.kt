/*
 * Holds a sandbox's pending writes in two dictionaries built by one SandboxCubeStorage on pooled
 * temp buffers. One is keyed by row index, for rows inside the partition sizes captured at
 * construction. The other is keyed by dimension keys, for all other rows, and its positions act as
 * row indexes for calculation updates. SandboxInputRowWriter calls the mutators while holding
 * dataLock's write lock. close releases the storage, and with it both dictionaries.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.io.Flushable
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.collections.IImmutableDictionaryLong
import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.collections.IMutableDictionaryLong
import kd.bos.olapServer2.collections.addOrUpdate
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspaceUtils
import kd.bos.olapServer2.storages.RowIndexUtil

class SandboxInputRowList(cubeWorkspace: CubeWorkspace, tempPool: ByteBufferResourcePool) : Closeable, Flushable {
    
    companion object {
        /**
         * Partition position that marks a row index as pointing into the added dictionary instead
         * of a real partition; update4Calc compares against it.
         */
        const val SANDBOX_ADD_DATA_PARTITION = Int.MAX_VALUE shr 8
    }

    val dataLock = ReentrantReadWriteLock()
    private val sandboxCubeStorage: SandboxCubeStorage = SandboxCubeStorage(cubeWorkspace.metadata, CachedByteBufferProvider(tempPool))
    val updatedDataMap = sandboxCubeStorage.createMutableSandboxUpdatedDict()
    private var _addedDataMap = sandboxCubeStorage.createSandboxAddedDict()
    /**
     * Captured once, so rows the real cube gains later fall outside the range and are sent to the
     * added dictionary.
     */
    private val partitionRowSizeSnapshot = with(CubeWorkspaceUtils) { cubeWorkspace.partitionRowSizeSnapshot }

    val addedDataCount: Long
        get() = _addedDataMap.count

    val updatedDataCount: Long
        get() = updatedDataMap.count

    /**
     * getRowIndex yields -1 for keys the real cube lacks. The result is always true.
     */
    fun addOrUpdate(key: IDimensionKeys, value: Any?, getRowIndex: GetRowIndexByKeyFun) : Boolean {
        val rowIndex = getRowIndex.invoke(key)

        if (rowIndex != -1L && !isOutOfPartitionRange(rowIndex)) //快照分区内已有的行记入更新字典，其余记入新增字典
            updatedDataMap.addOrUpdate(rowIndex, value)
        else _addedDataMap.addOrUpdate(key, value)

        return true
    }

    /**
     * Uses no range check: any row index outside the added-data partition goes to the updated map,
     * even if it lies past the snapshot.
     */
    fun update4Calc(rowIndex: Long, value: Any?) {
        val partitionIndex = RowIndexUtil.getPartitionPosition(rowIndex)
        if (partitionIndex == SANDBOX_ADD_DATA_PARTITION) {
            // For added rows, the in-partition row index is the position in the added dictionary's
            // value list.
            val partitionRowIndex = RowIndexUtil.getPartitionRowIndex(rowIndex)
            _addedDataMap.update(partitionRowIndex, value)
        } else {
            updatedDataMap.addOrUpdate(rowIndex, value)
        }
    }

    /**
     * Always appends through add and never looks up an existing entry, despite the name.
     */
    fun addOrUpdate4Calc(key: IDimensionKeys, value: Any?) {
        _addedDataMap.add(key, value)
    }

    /**
     * With a snapshot of [100, 50], partition 1 row 49 is in range, row 50 is out, and any
     * partition from 2 up is out. The size test short-circuits first, so the array is never read
     * out of bounds.
     */
    fun isOutOfPartitionRange(rowIndex: Long) : Boolean {
        val partitionIndex = RowIndexUtil.getPartitionPosition(rowIndex)
        val partitionRowIndex = RowIndexUtil.getPartitionRowIndex(rowIndex)
        return  partitionIndex >= partitionRowSizeSnapshot.size || partitionRowIndex >= partitionRowSizeSnapshot[partitionIndex]
    }

    /**
     * Snapshot rows plus every added row; updated rows are already counted in the snapshot.
     */
    val rowCount: Long get() {
        return partitionRowSizeSnapshot.sum() + addedDataCount
    }

    fun createImmutableSandboxUpdatedDict() : IImmutableDictionaryLong<Any?> = sandboxCubeStorage.createImmutableSandboxUpdatedDict()

    fun getAddedDataDimensionList(dimension: Dimension): IImmutableListInt = sandboxCubeStorage.createSandboxAddedImmutableDimensionList(dimension)

    val addedDataMeasureList: IImmutableList<Any> get() = sandboxCubeStorage.createSandboxAddedImmutableListMeasure()

    override fun close() {
        sandboxCubeStorage.close()
    }

    /**
     * Only dictionaries that implement Flushable are flushed; others are skipped silently.
     */
    override fun flush() {
        (updatedDataMap as? Flushable)?.flush()
        (_addedDataMap as? Flushable)?.flush()
    }

    fun onMetadataUpdated(newMetadata: Cube) {
        // A new added dictionary is made only when the storage reports a structure change; maps
        // returned earlier by getAddedDataMap still refer to the old instance.
        if (sandboxCubeStorage.updateAddDictZipStructure(newMetadata)) {
            _addedDataMap = sandboxCubeStorage.createSandboxAddedDict()
        }
    }

    fun getAddedDataMap(): IMutableDictionary<IDimensionKeys, Any?> = _addedDataMap

    /**
     * rowIndex is a position in the added dictionary, not a cube row index.
     */
    fun getAddedDataValue(rowIndex: Long) = _addedDataMap.getAddedDataValue(rowIndex)
}
