/*
 * Read-only dictionary keyed by primitive Long, iterable as LongPair entries, with a Long count.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.LongPair

interface IImmutableDictionaryLong<TElement>: Iterable<LongPair<TElement>> {
    /**
     * 内容数量
     */
    val count: Long

    /**
     * 获取对应键的值
     */
    fun tryGetValue(key: Long): TElement?
}
