package kd.bos.olapServer2.memoryMappedFiles

/**
 * Metadata with a data version that writers raise after each change.
 */
interface IChangeVersionMetadata {

    var version: Long
}
