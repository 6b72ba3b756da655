/*
 * Extension overloads giving IMutableDictionaryLong the same shorthand addOrUpdate forms, passing
 * null for the omitted strategy and observer.
 */
@file:JvmName("IMutableDictionaryKt")

package kd.bos.olapServer2.collections

fun <E> IMutableDictionaryLong<E>.addOrUpdate(key: Long, value: E): Long {
    return addOrUpdate(key, value, null, null)
}

fun <E> IMutableDictionaryLong<E>.addOrUpdate(key: Long, value: E, strategy: IAddOrUpdateStrategy<E>): Long {
    return addOrUpdate(key, value, strategy, null)
}
