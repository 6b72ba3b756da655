package kd.bos.olapServer2.memoryMappedFiles.containers

/**
 * Segments of one fixed size. allot returns the byte offset of a free segment (-1 when the
 * container cannot grow); a released segment is reused after gc.
 */
interface IMutableFixedSegmentContainer : ISnapshotSource<IImmutableSegmentContainer>, IRecycle {

    fun allot(): Long

    fun release(byteOffset: Long)
}
