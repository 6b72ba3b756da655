package kd.bos.olapServer2.collections

/**
 * One entry of a chained hash map: the hashcode of its key and the index of the next entry of the
 * same chain (negative at the end of the chain).
 */
open class HashMapEntry(var hashCode: Long, var next: Long) {
    constructor() : this(0L, -1L)
}
