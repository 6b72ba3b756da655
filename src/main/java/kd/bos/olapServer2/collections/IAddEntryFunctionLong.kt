package kd.bos.olapServer2.collections

/**
 * The long-key form of IAddEntryFunction.
 */
fun interface IAddEntryFunctionLong {
    operator fun invoke(key: Long, hashcode: Long, next: Long): Long
}
