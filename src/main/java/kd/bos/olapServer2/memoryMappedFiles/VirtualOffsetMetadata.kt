package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata

/**
 * Offset metadata held in memory only; -1 means no segment is allotted.
 */
class VirtualOffsetMetadata(override var offset: Long) : IOffsetMetadata
