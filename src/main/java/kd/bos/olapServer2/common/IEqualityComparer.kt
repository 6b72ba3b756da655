package kd.bos.olapServer2.common

/**
 * Equality and a 64-bit hash for the keys of the hash maps. Two values that are equal here must
 * have the same hash.
 */
interface IEqualityComparer<in T> {
    fun equals(x: T, y: T): Boolean

    fun getHashCode(obj: T): Long
}
