/*
 * Compares with ==, hashing by hashCode widened to Long and null to 0; getDefault returns one
 * shared stateless instance cast to any T.
 */
package kd.bos.olapServer2.common

internal class DefaultObjectEqualityComparer<T> : IEqualityComparer<T> {
    override fun equals(x: T, y: T): Boolean {
        return x == y
    }

    override fun getHashCode(obj: T): Long {
        return obj?.hashCode()?.toLong() ?: 0
    }

    companion object {
        private val _default = DefaultObjectEqualityComparer<Any?>()

        fun <T> getDefault(): IEqualityComparer<T> {
            @Suppress("UNCHECKED_CAST")
            return _default
        }
    }


}
