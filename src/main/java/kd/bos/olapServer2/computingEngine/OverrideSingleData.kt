/*
 * Override of exactly one dimension. get returns newValue at overrideDimensionIndex and -1
 * everywhere else, which matches the -1 convention of OverrideMultiData arrays. The measure is
 * fixed at -1, meaning no measure override.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.tools.Res

internal class OverrideSingleData(
        dimensions: DimensionCollection,
        val overrideDimensionIndex: Int,
        private val newValue: Int
) : OverrideData(dimensions, -1) {
    private val Count = dimensions.count

    init {
        // At least one dimension is required, and both the index and the value must be
        // non-negative.
        require(Count > 0)
        require(overrideDimensionIndex >= 0)
        require(newValue >= 0)
    }

    override val count: Int
        get() = Count

    override fun isEmptyScope(): Boolean =
        newValue == -2

    override fun get(dimensionIndex: Int): Int {
        // An out-of-range index throws through Res instead of reading as -1.
        if (dimensionIndex < 0 || dimensionIndex >= count) {
            throw Res.getIndexOutOfBoundsException(
                    Res.overrideSingleDataException_1,
                    count)
        }

        // With 3 dimensions, index 1 and value 9, the override reads as [-1, 9, -1].
        return if (dimensionIndex == overrideDimensionIndex) newValue else -1
    }

    override val overrideCount: Int
        get() = 1

    override fun createOverrideDimensionGroup(): OverrideDimensionGroup {
        return OverrideDimensionGroup(intArrayOf(overrideDimensionIndex))
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false

        return when (other) {
            is OverrideSingleData -> {
                // Two single overrides are equal when index, dimension count, value and measure
                // all match.
                overrideDimensionIndex == other.overrideDimensionIndex &&
                        count == other.count && newValue == other.newValue &&
                        overrideMeasure == other.overrideMeasure
            }
            is OverrideMultiData -> {
                // A multi-array counterpart must override exactly one dimension, have the same
                // size and hold this value at this index.
                other.overrideCount == 1 &&
                        count == other.count && newValue == other[overrideDimensionIndex] &&
                        overrideMeasure == other.overrideMeasure
            }
            else -> false
        }
    }

    /**
     * For count 3, index 1 and value 9, the hash is ((31+3)*31+1)*31+9 = 32714; the measure is
     * skipped because it is -1.
     */
    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + count
        result = 31 * result + overrideDimensionIndex
        result = 31 * result + newValue

        if (overrideMeasure >= 0) result = 31 * result + overrideMeasure
        return result
    }
}
