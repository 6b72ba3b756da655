/*
 * Wraps the indexes of overridden dimensions with content-based equality and hashing, so groups
 * with equal arrays match as map or set keys.
 */
package kd.bos.olapServer2.computingEngine

internal class OverrideDimensionGroup(private val _overrideDimensions: IntArray) {

    val overrideDimensionIndexes: IntArray
        get() = _overrideDimensions

    val overrideCount: Int
        get() = _overrideDimensions.size

    override fun hashCode(): Int {
        return _overrideDimensions.contentHashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is OverrideDimensionGroup && _overrideDimensions.contentEquals(other._overrideDimensions)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        var pos = 0
        _overrideDimensions.forEach {
            (pos until it).forEach { _ -> sb.append('*') }
            sb.append(it.toString())
            pos = it + 1
        }
        return sb.toString()
    }
}
