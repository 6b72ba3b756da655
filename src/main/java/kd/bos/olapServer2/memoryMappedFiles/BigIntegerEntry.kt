package kd.bos.olapServer2.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer2.collections.HashMapEntry

/**
 * A hash map entry with a BigInteger value.
 */
class BigIntegerEntry(hashCode: Long, next: Long, val value: BigInteger) : HashMapEntry(hashCode, next)
