package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.memoryMappedFiles.containers.IRecycle
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource

/**
 * A byte heap: add stores the first newLength bytes of newValue and returns their offset, remove
 * frees a value; freed space is reused after gc.
 */
interface IMutableHeapByteContainer : ISnapshotSource<IImmutableHeapByteContainer>, IRecycle {

    fun add(newValue: ByteArray, newLength: Int): Long

    fun remove(byteOffset: Long, length: Int)
}
