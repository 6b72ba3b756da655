/*
 * Encodes values into a packed long and decodes them from that long alone, with a given length, or
 * with heap bytes.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

interface IEncoding {
    fun encode(value: Any?, ctx: EncodeContext): Long

    /**
     * @param len 内容长度
     */
    fun decode(zipLong: Long, byteArray: ByteArray, len: Int): Any?

    fun decode(zipLong: Long): Any?

    fun decode(zipLong: Long, len: Int): Any?
}
