/*
 * Packs a dimension position into the high 32 bits of a long and a member position or marker into
 * the low 32 bits, and unpacks them again.
 */
package kd.bos.olapServer2.metadata

object LongMapKeyConverter {
    fun indexKeyToLong(dimensionPosition: Int, memberPosition: Int): Long {
        require(dimensionPosition >= 0 && memberPosition >= 0)
        return ((dimensionPosition.toLong())shl 32) or memberPosition.toLong()
    }

    fun mainKeyToLong(dimensionPosition: Int): Long {
        require(dimensionPosition >= 0)
        // All ones in the low bits mark the main key, e.g. dimension 2 gives 0x2FFFFFFFF.
        return ((dimensionPosition.toLong()) shl 32) or 0xFFFFFFFFL
    }

    fun indexKeyToLong(dimensionPosition: Int): Long {
        require(dimensionPosition >= 0)
        return ((dimensionPosition.toLong()) shl 32) or 0xFFFFFFFEL
    }

    fun longToIndexKey(value: Long): Pair<Int, Int> {
        val dimensionPosition: Int = longToMainKey(value)
        // toInt keeps the low 32 bits, so a main key decodes to member -1 and the single-argument
        // index key to -2.
        val memberPosition = value.toInt()
        return Pair(dimensionPosition, memberPosition)
    }

    fun longToMainKey(value: Long): Int {
        return (value ushr 32).toInt()
    }
}
