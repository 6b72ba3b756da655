/*
 * Lists the encoding versions a value format can use, V2 and V3.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

enum class EncodingVersion {
    V2,
    V3
}
