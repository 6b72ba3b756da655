package kd.bos.olapServer2.memoryMappedFiles.containers

/**
 * Segments of any size up to a maximum, appended one after another; allot returns the byte
 * offset of the new segment (-1 when the container cannot grow).
 */
interface IMutableUnFixedSegmentContainer : ISnapshotSource<IImmutableSegmentContainer> {

    fun allot(byteSize: Long): Long
}
