/*
 * Defines keys as a fixed count of member positions, one per dimension, with value equality and a
 * 64-bit hash computed in the companion.
 */
package kd.bos.olapServer2.dataEntities

interface IDimensionKeys {
    val count: Int

    operator fun get(dimensionIndex: Int): Int

    val array: IntArray

    fun equals2(other: IDimensionKeys): Boolean {
        return IDimensionKeys.equals(this, other)
    }

    fun hashCode2(): Long {
        return getHashCode(this)
    }

    companion object {
        fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean
        {
            var count = x.count
            if (y.count != count)
                return false

            for (i in 0 until count)
                if (x[i] != y[i])
                    return false

            return true
        }

        fun getHashCode(values: IDimensionKeys): Long
        {
            var result: Long = 1
            var count = values.count
            for (i in 0 until count)
            {
                var memberId = values.get(i)
                if (memberId != 0)
                {
                    // Zero positions are skipped, so [0, 5] and [5, 0] both hash to
                    // 909090909090909091 + 5; the product wraps on overflow.
                    result = 909090909090909091L * result + memberId
                }
            }

            return result
        }
    }
}
