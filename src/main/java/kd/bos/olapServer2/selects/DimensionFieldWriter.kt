/*
 * Writes each row's dimension member as JSON. The first occurrence of a position is written as an
 * "index:name" string, and later occurrences are written only as that numeric index.
 */
package kd.bos.olapServer2.selects

import com.fasterxml.jackson.core.JsonGenerator

import java.util.HashMap

class DimensionFieldWriter(override val field: IDimensionSelectField, private val jsonGen: JsonGenerator) : ISelectFieldWriter {
    private val map = HashMap<Int, Int>()
    private var targetSize = 0

    private val members = this.field.dimension.members

    override fun write() {
        val position = this.field.current
        val outIndex = map[position]
        // For example, position 42 seen first while targetSize is 0 writes "0:name" and maps 42 to
        // 0.
        if (outIndex == null) {
            map[position] = targetSize
            jsonGen.writeString("${targetSize}:${members.indexToName(position)}")
            ++targetSize
        } else {
            jsonGen.writeNumber(outIndex)
        }
    }
}
