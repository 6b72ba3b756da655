/*
 * Adds a flag byte and a partition id to the redo header; the 16-bit head splits the same way as
 * in RedoRecordHead.
 */
package kd.bos.olapServer2.replication

/**
 * 重做日志长度信息的日志头
 */
data class RedoRecordHeadV3(
    override val type: RedoType,
    override val length: Int,
    val bof: Int,
    val eof: Int,
    override val cubeId: Int,
    override val tid: Long,
    val partitionId: Int
) : IRedoRecordHead {
    /**
     * The flag byte is widened through toUByte, so 0xC0 gives bof 1 (top bit) and eof 1 (next bit)
     * and never negative values.
     */
    constructor(head: Short, bofAndEof: Byte, cubeId: Int, tid: Long, partitionId: Int) :
            this(head.toUShort().toInt(), bofAndEof.toUByte().toInt(), cubeId, tid, partitionId)

    private constructor(head: Int, bofAndEof: Int, cubeId: Int, tid: Long, partitionId: Int) :
            this(
                RedoType.byteToRedoType(head ushr 13), head and 0x1fff,
                bofAndEof ushr 7, (bofAndEof and 0x40) ushr 6,
                cubeId, tid, partitionId
            )

    override fun toString(): String {
        return "[$bof-$eof-$cubeId-$tid-$type:$length]"
    }
}
