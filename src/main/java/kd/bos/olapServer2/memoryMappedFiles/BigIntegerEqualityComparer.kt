package kd.bos.olapServer2.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer2.common.IEqualityComparer

/**
 * Compares BigInteger keys by value; the hash is the non-negative value of BigInteger.hashCode.
 */
object BigIntegerEqualityComparer : IEqualityComparer<BigInteger> {
    override fun equals(x: BigInteger, y: BigInteger): Boolean = x == y

    override fun getHashCode(obj: BigInteger): Long = (obj.hashCode().toLong() and 0x7FFFFFFFL)
}
