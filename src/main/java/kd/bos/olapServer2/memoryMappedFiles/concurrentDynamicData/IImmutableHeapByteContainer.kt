package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

/**
 * Read access to a byte heap: get copies the len-coded value stored at offset into ctx (its byte
 * array and length).
 */
interface IImmutableHeapByteContainer {

    fun get(offset: Long, len: Int, ctx: EncodeContext)
}
