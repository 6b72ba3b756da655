package kd.bos.olapServer2.memoryMappedFiles

/**
 * Array metadata held in memory only, for arrays whose length is not persisted.
 */
class VirtualArrayMetadata(override var length: Long) : IArrayMetadata {

    override var version: Long = 0L
}
