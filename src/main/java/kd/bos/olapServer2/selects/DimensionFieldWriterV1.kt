/*
 * Appends the current member's output index, which is its place in outMembers, to a shared string
 * builder.
 */
package kd.bos.olapServer2.selects

import java.util.HashMap

class DimensionFieldWriterV1(override val field: IDimensionSelectField, val sb: StringBuilder) : ISelectFieldWriter {
    private val outMap = HashMap<Int, Int>()

    /**
     * The cast needs the field to be IDimensionSelectFieldV1. A repeated position keeps its last
     * index.
     */
    init {
        val outMembers = (field as IDimensionSelectFieldV1).outMembers
        for (i in outMembers.indices) {
            outMap[outMembers[i].position] = i
        }
    }

    override fun write() {
        sb.append(outMap[this.field.current])
    }
}
