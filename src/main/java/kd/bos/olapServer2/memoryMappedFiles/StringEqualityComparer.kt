/*
 * Compares strings by value and hashes them by taking the absolute value of String.hashCode and
 * widening it to Long.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.common.IEqualityComparer
import kotlin.math.abs

object StringEqualityComparer : IEqualityComparer<String> {
    override fun equals(x: String, y: String): Boolean {
        return x == y
    }

    override fun getHashCode(obj: String): Long {
        // Empty strings make require throw IllegalArgumentException.
        require(obj.isNotEmpty())

        return abs(obj.hashCode()).toLong()
    }
}
