/*
 * A single shared key with zero dimensions: every index access throws, and it equals any
 * IDimensionKeys whose count is 0.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * The key with no dimension.
 */
object EmptyDimensionKeys : IDimensionKeys {
    override val count: Int
        get() = 0

    override operator fun get(dimensionIndex: Int): Int {
        // Every index is out of range here, including 0 and negative values.
        throw IndexOutOfBoundsException("dimensionIndex: $dimensionIndex, count: 0")
    }

    override val array: IntArray
        get() = emptyIntArray

    override fun equals(other: Any?): Boolean = other is IDimensionKeys && other.count == 0

    override fun hashCode(): Int = 1

    override fun toString(): String = ""
}
