/*
 * Decodes a redo record header by splitting a 16-bit head into a 3-bit redo type and a 13-bit
 * length, kept with the cube id and tid.
 */
package kd.bos.olapServer2.replication

data class RedoRecordHead  (
    override val type: RedoType,
    override val length: Int,
    override val cubeId: Int,
    override val tid: Long
) : IRedoRecordHead {
    companion object {
        const val RECORD_HEAD = 19
    }
    /**
     * toUShort stops a negative Short from sign-extending, so head 0xA005 gives type bits 5 and
     * length 5.
     */
    constructor(head: Short, cubeId: Int, tid: Long) :
            this(head.toUShort().toInt(), cubeId, tid)

    private constructor(head: Int, cubeId: Int, tid: Long) :
            this(
                RedoType.byteToRedoType(head ushr 13), head and 0x1fff,
                cubeId, tid
            )
    override fun toString(): String {
        return "[${cubeId}-${tid}-${type}:$length]"
    }
}
