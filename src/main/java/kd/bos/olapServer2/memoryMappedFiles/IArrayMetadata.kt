package kd.bos.olapServer2.memoryMappedFiles

/**
 * Length and version of an array.
 */
interface IArrayMetadata : IChangeVersionMetadata {

    var length: Long
}
