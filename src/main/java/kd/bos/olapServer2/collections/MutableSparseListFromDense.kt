/*
 * Lets a dense list be read past its end, where the default comes back, and written past its end,
 * where the list grows by padding with the default; flushing is passed to the source only when it
 * supports it.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

/**
 * 封装IMutableCanSetList对象为IMutableSparseList对象，使其可以越界访问，越界时将返回默认值，对越界的写访问将直接扩展底层IMutableCanSetList对象。
 * @param source 底层IMutableCanSetList对象。
 * @param defaultValue 配置默认值。
 */
class MutableSparseListFromDense<E, TList: IMutableCanSetList<E>>(private val source: TList, private val defaultValue: E) : IMutableSparseList<E>, Flushable {
    override fun get(index: Long): E {
        return if (index < source.count) source[index] else defaultValue;
    }

    /**
     * Only an index at or past count appends; for example, with count 3 and index 5, two defaults
     * fill slots 3 and 4 before the value lands at 5.
     */
    override fun set(index: Long, value: E) {
        if (index < source.count) source[index] = value;
        else {
            val l = index - source.count
            (0 until l).forEach { _ ->
                source.add(defaultValue)
            }
            source.add(value)
        }
    }

    override fun flush() {
        (source as? Flushable)?.flush();
    }
}
