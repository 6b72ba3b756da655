/*
 * A segmented sparse list in which left maps each segment to a 1-based slot in right. A slot of 0,
 * or a segment past left.count, reads as defaultValue.
 */
package kd.bos.olapServer2.collections

class ImmutableSparseListAny<out E, out TLeft : IImmutableListLong, out TRight : IImmutableList<E>>(
        private val left : TLeft,
        private val right : TRight,
        private val segmentSize : Long,
        private val defaultValue: E) : IImmutableSparseList<E> {

    override operator fun get(index : Long) : E {
        val segmentIndex = index / segmentSize
        if (segmentIndex !in 0 until left.count)
            return defaultValue
        return when (val realSegmentIndex = left[segmentIndex]) {
            0L -> defaultValue
            else -> {
                // Example: with segmentSize 100, index 250 is segment 2, and if left[2] = 1 the
                // read is right[50].
                return right [
                        (realSegmentIndex - 1) * segmentSize + index % segmentSize]
            }
        }
    }
}
