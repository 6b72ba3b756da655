package kd.bos.olapServer2.memoryMappedFiles

/**
 * A list whose entries below start are not stored; validCount entries are stored from start on.
 */
interface IValidListMetadata {

    var start: Long

    var validCount: Long
}
