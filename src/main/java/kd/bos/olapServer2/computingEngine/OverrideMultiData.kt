/*
 * Override data backed by a full per-dimension array. An entry of -1 leaves that dimension
 * untouched, -2 marks an empty scope, and other values are the replacing member positions.
 * Equality and hashing are arranged so that an array with exactly one override matches an
 * OverrideSingleData with the same content. The companion equals keeps other-cube overrides apart
 * from same-cube ones.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.DimensionCollection

open class OverrideMultiData(
        dimensions: DimensionCollection,
        private val overrideArray: IntArray,
        override val overrideCount: Int,
        overrideMeasure: Int
) : OverrideData(dimensions, overrideMeasure) {
    final override val count: Int
        get() = overrideArray.size

    final override fun get(dimensionIndex: Int): Int =  overrideArray[dimensionIndex]

    final override fun createOverrideDimensionGroup(): OverrideDimensionGroup {
        // Collects the indexes of non-negative entries in ascending order. For example, [-1, 4,
        // -1, 0] gives [1, 3].
        val overrideDimIndexes = IntArray(overrideArray.count { it >= 0 })
        var i = 0
        overrideArray.forEachIndexed { j, it ->
            if (it >= 0) overrideDimIndexes[i++] = j
        }
        return OverrideDimensionGroup(overrideDimIndexes)
    }

    /**
     * A -2 in any dimension makes the whole scope empty.
     */
    final override fun isEmptyScope(): Boolean =
        overrideArray.contains(-2)

    /**
     * The override count is taken from the entries that are not -1, and a measure of -1 means no
     * measure override.
     */
    constructor(dimensions: DimensionCollection, overrideArray: IntArray) : this(dimensions, overrideArray, getOverrideCount(overrideArray), -1)

    override fun equals(other: Any?): Boolean {
        if (other == null) return false

        return when (other) {
            is OverrideMultiData -> overrideArray.contentEquals(other.overrideArray) && overrideMeasure == other.overrideMeasure
            is OverrideSingleData -> {
                // A single-dimension override can only be equal when this array also overrides
                // exactly one dimension, with the same value at the same index.
                if (overrideCount == 1) {
                    val (overrideDimensionIndex, newValue) = getSingleDimensionIndex(overrideArray)
                    newValue == other[overrideDimensionIndex] && overrideMeasure == other.overrideMeasure
                } else false
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = 1
        // This branch hashes size, index, value and then the measure, the same order
        // OverrideSingleData.hashCode uses, so objects that compare equal across the two classes
        // hash alike.
        if (overrideCount == 1) {
            val (overrideDimensionIndex, newValue) = getSingleDimensionIndex(overrideArray)

            result = 31 * result + overrideArray.size
            result = 31 * result + overrideDimensionIndex
            result = 31 * result + newValue

            if (overrideMeasure >= 0) result = 31 * result + overrideMeasure
        } else {
            // With more or fewer overrides, each entry's index and value are folded into the hash
            // in order.
            overrideArray.forEachIndexed { index, it ->
                result = result * 31 + index
                result = result * 31 + it
            }

            if (overrideMeasure >= 0) result = 31 * result + overrideMeasure
        }

        return result
    }

    companion object {
        fun equals(left: OverrideData, right: OverrideData): Boolean {
            // Two other-cube overrides are compared by cubeId and array only; a mixed pair is
            // never equal; any other pair uses the regular equals.
            return if (left is OverrideOtherCubeData && right is OverrideOtherCubeData) {
                val v1 = (left as OverrideMultiData).overrideArray
                val v2 = (right as OverrideMultiData).overrideArray
                left.cubeId == right.cubeId && v1.contentEquals(v2)
            } else {
                !(left is OverrideOtherCubeData || right is OverrideOtherCubeData) && left == right
            }
        }

        private fun getOverrideCount(overrideArray: IntArray): Int {
            var overrideCount = 0
            overrideArray.forEach {
                if (it != -1) {
                    overrideCount++
                }
            }

            return overrideCount
        }

        @JvmStatic
        protected fun getSingleDimensionIndex(overrideArray: IntArray): Pair<Int, Int>{
            overrideArray.forEachIndexed { i, it ->
                if (it != -1) return Pair(i, it)
            }
            throw NotSupportedException()
        }
    }
}
