package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.HashMapEntry

/**
 * A hash map entry with a long value.
 */
class LongEntry(hashCode: Long, next: Long, val value: Long) : HashMapEntry(hashCode, next)
