package kd.bos.olapServer2.memoryMappedFiles

/**
 * Dynamic int list metadata held in memory only.
 */
class VirtualDynamicIntMetadata(
    override var twoByteStart: Long,
    override var threeByteStart: Long,
    override var fourByteStart: Long,
    override var count: Long
) : IDynamicIntMetadata
