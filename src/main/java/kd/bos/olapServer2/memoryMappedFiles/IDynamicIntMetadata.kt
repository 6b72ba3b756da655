package kd.bos.olapServer2.memoryMappedFiles

/**
 * Count of a dynamic int list and the indexes where its two, three and four byte ranges start
 * (-1 while a range does not exist).
 */
interface IDynamicIntMetadata {

    var count: Long

    var twoByteStart: Long

    var threeByteStart: Long

    var fourByteStart: Long
}
