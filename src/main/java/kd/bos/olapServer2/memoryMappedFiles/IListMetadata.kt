package kd.bos.olapServer2.memoryMappedFiles

/**
 * Count and version of a list.
 */
interface IListMetadata : IChangeVersionMetadata {

    var count: Long
}
