/*
 * A read-only Boolean list over a bitmap of 64-bit words. It caches the last word it read, so
 * sequential reads fetch each word from the bitmap only once.
 */
package kd.bos.olapServer2.collections

import java.io.Closeable

class ImmutableListBooleanByBitmap(private val bitmap : IImmutableBitmap, val count : Long) : IImmutableListBoolean {
    private var _lastGetLongIndex : Long = -1
    private var _lastGetLongValue = 0L

    override operator fun get(index : Long): Boolean {
        require(index in 0 until count)
        val longIndex = index shr 6
        val longValue = when (longIndex) {
            _lastGetLongIndex -> _lastGetLongValue
            else -> {
                val longValue = bitmap[longIndex]
                _lastGetLongIndex = longIndex
                _lastGetLongValue = longValue
                longValue
            }
        }
        // Example: index 130 reads word 2 (130 shr 6) and tests bit 2 (130 and 63).
        return longValue and (1L shl (index and 63).toInt()) != 0L
    }

    override fun close() {
        (bitmap as? Closeable)?.close()
    }
}
