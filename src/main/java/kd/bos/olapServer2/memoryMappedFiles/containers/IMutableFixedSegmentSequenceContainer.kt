/*
 * Contract for a container that allots, resizes and releases byte ranges of a requested size, with
 * snapshots and recycling.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

interface IMutableFixedSegmentSequenceContainer: ISnapshotSource<IImmutableSegmentContainer>, IRecycle {

    fun allot(byteSize:Long):Long

    fun resize(oldByteOffset:Long, newByteSize:Long):Long

    fun release(byteOffset:Long)
}
