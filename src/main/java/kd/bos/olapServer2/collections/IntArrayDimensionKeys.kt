package kd.bos.olapServer2.collections

/**
 * Dimension keys over a bare int array, with no cube attached. The array is not copied, so a
 * caller may refill it in place and reuse the key.
 */
class IntArrayDimensionKeys(values: IntArray) : AbstractIntArrayDimensionKeys(values) {
    override fun toString(): String {
        return values.contentToString()
    }
}
