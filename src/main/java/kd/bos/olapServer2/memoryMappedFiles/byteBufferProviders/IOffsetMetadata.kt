package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * Byte offset of a segment in a container; -1 means no segment is allotted.
 */
interface IOffsetMetadata {

    var offset: Long
}
