/*
 * Decodes a 16-bit measure head: the top bit is decodeType, the next 4 bits are the index and the
 * low 11 bits are the length.
 */
package kd.bos.olapServer2.replication

data class RedoRecordMeasureHead(val decodeType: Boolean, val index: Int, val length: Int) {

    constructor(head: Int) : this(
        (head and 0x8000) != 0,
        (head ushr 11) and 0xf,
        head and 0x7ff
    )

    constructor(head: Short) : this(head.toUShort().toInt())
}
