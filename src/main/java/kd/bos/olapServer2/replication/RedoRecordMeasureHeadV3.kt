/*
 * 32-bit form: the top bit is decodeType, the next 15 bits are the index and the low 16 bits are
 * the length.
 */
package kd.bos.olapServer2.replication

data class RedoRecordMeasureHeadV3(val decodeType: Boolean, val index: Int, val length: Int) {

    constructor(head: Int) : this(
        (head and 0x80000000.toInt()) != 0,
        (head ushr 16) and 0x7fff,
        head and 0xffff
    )
}
