/*
 * Stores a long-indexed sparse list as fixed-size segments. `left` maps each segment number to a
 * 1-based position of a block in `right`, with 0 meaning no block yet, and `right` holds the
 * blocks one after another. Reads of unallocated or out-of-range segments return `defaultValue`
 * without allocating anything. Writes of a non-default value allocate a whole segment at the end
 * of `right`, growing `left` first when the segment lies past its length.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

class MutableSparseListAny<E>(
        private val left: IMutableArrayLong,
        private val right: IMutableCanSetList<E>,
        private val segmentSize: Long,
        private val defaultValue: E) : IMutableSparseList<E>, Flushable {

    /**
     * Finds the segment, then maps the in-segment offset into `right`; for example, with
     * segmentSize 4 and index 9, segment 2 with left[2]=3 reads right[(3-1)*4+1] = right[9].
     */
    override fun get(index: Long): E {
        val segmentIndex = index / segmentSize
        if (0 <= segmentIndex && segmentIndex < left.length) {
            val realSegmentIndex = left[segmentIndex]
            if (realSegmentIndex != 0L) {
                val offset = (realSegmentIndex-1) * segmentSize + index % segmentSize
                return right[offset]
            }
        }
        return defaultValue
    }

    override fun set(index: Long, value: E) {
        val segmentIndex = index / segmentSize
        if (0 <= segmentIndex && segmentIndex < left.length) {
            val realSegmentIndex = left[segmentIndex]
            if (realSegmentIndex != 0L) {
                val offset = (realSegmentIndex-1) * segmentSize + index % segmentSize
                right[offset] = value
            }
            else {
                // Writing the default into a missing segment is a no-op, so untouched segments
                // never take space.
                if (value == defaultValue) return
                //新建
                val segmentOffset = (index % segmentSize).toInt()
                val segmentLength = segmentSize.toInt()
                (0 until segmentLength).forEach {
                    if (it == segmentOffset)
                        right.add(value)
                    else
                        right.add(defaultValue)
                }
                // After the append, count / segmentSize is the 1-based number of the new block,
                // which is why a stored 0 can mean unallocated.
                val rightIndex = right.count / segmentSize
                left[segmentIndex] = rightIndex
            }
        } else {
            //扩容
            if (value == defaultValue) return
            // Grows `left` to cover the segment, then retries so the in-range branch allocates the
            // block.
            left.resize(segmentIndex + 1)
            set(index, value)
        }
    }

    override fun flush() {
        if (left is Flushable) left.flush()
        if (right is Flushable) right.flush()
    }
}
