package kd.bos.olapServer2.memoryMappedFiles

/**
 * List metadata held in memory only, for lists whose count is not persisted.
 */
class VirtualListMetadata(override var count: Long) : IListMetadata {

    override var version: Long = 0L
}
